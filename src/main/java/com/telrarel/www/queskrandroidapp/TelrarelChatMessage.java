/*
 * Builds a chat message from a database snapshot or a plain map and keeps its sender details in
 * step with the sender's user record. It also puts messages into or takes them out of a question's
 * message list, and writes new messages. Both constructors copy the same keys with defaults of
 * empty strings, a null time and a zero timestamp. If sender_id is present, they ask TelrarelUser
 * for that user; once the user is loaded, the message copies its name, URL and online state and
 * registers a change listener that repeats the copy on each later change. The add and remove
 * methods find the question by feed entry ID through TelrarelApplication and match messages by ID.
 * postTelrarelChatMessage pushes a new record under question_chat/<question id>.
 */
package com.telrarel.www.queskrandroidapp;

import com.google.firebase.database.DataSnapshot;

import java.util.HashMap;
import java.util.Map;

import org.joda.time.Instant;

public class TelrarelChatMessage {

    /**
     * Stays false until the sender's user record has loaded, and stays false when there is no
     * sender_id.
     */
    private boolean mOnline = false;
    private String mID;
    private String mMessage;
    private String mSenderName;
    private String mSenderID;
    /**
     * Null when the record has no time_posted.
     */
    private Instant mTimePosted;
    /**
     * Zero when the record has no timestamp; postTelrarelChatMessage writes milliseconds since the
     * epoch.
     */
    private long mTimeStamp;
    private String mSenderURL;
    private String mSentTo;
    /**
     * Set inside the load callback and registered on the sender, after which the sender's changes
     * flow into this message's fields.
     */
    private TelrarelUser.TelrarelUserChangeListener mUserChangeListener;
    /**
     * Holds what TelrarelUser.getUser returns; the sender name, URL and online fields are updated
     * separately through the callbacks.
     */
    private TelrarelUser mSender;

    /**
     * Precondition: the snapshot must hold an object, because its value is cast to a map and read
     * without a null check.
     */
    public TelrarelChatMessage(DataSnapshot messageSnapshot) {

        // The snapshot key becomes the message ID, which the add and remove methods use for
        // matching.
        mID = messageSnapshot.getKey();
        Map<String, Object> chatObject = (Map<String, Object>) messageSnapshot.getValue();

        mMessage = "";
        mSenderName = "";
        mSenderID = "";
        mTimePosted = null;
        mTimeStamp = 0;
        mSenderURL = "";
        mSentTo = "";

        if (chatObject.get("sent_to") != null)
            this.mSentTo = (String) chatObject.get("sent_to");
        if (chatObject.get("message") != null)
            this.mMessage = (String) chatObject.get("message");
        if (chatObject.get("sender_name") != null)
            this.mSenderName = (String) chatObject.get("sender_name");
        if (chatObject.get("sender_url") != null)
            this.mSenderURL = (String) chatObject.get("sender_url");
        // Parsed as an ISO-8601 instant, the format that postTelrarelChatMessage writes; a
        // malformed string makes parse throw.
        if (chatObject.get("time_posted") != null)
            this.mTimePosted = Instant.parse((String) chatObject.get("time_posted"));
        // The cast requires the stored number to come back as a Long.
        if (chatObject.get("timestamp") != null)
            this.mTimeStamp = (long) chatObject.get("timestamp");

        // Only a message with a sender subscribes to user updates; without one, the stored name
        // and URL remain and mOnline stays false.
        if (chatObject.get("sender_id") != null) {
            this.mSenderID = (String) chatObject.get("sender_id");

            mSender = TelrarelUser.getUser(this.mSenderID, new TelrarelUser.TelrarelUserLoadedListener() {
                @Override
                public void onCompleted(TelrarelUser user) {
                    // The loaded user's name and URL replace the values copied from the message
                    // record, which may be out of date.
                    if (!TelrarelChatMessage.this.mSenderName.equals(user.getName())) {
                        TelrarelChatMessage.this.mSenderName = user.getName();
                    }
                    if (!TelrarelChatMessage.this.mSenderURL.equals(user.getURL())) {
                        TelrarelChatMessage.this.mSenderURL = user.getURL();
                    }
                    if (user.isOnline()) {
                        TelrarelChatMessage.this.mOnline = true;
                    } else {
                        TelrarelChatMessage.this.mOnline = false;
                    }
                    // Repeats the same three updates on every later change to the sender.
                    mUserChangeListener = new TelrarelUser.TelrarelUserChangeListener() {
                        @Override
                        public void onChanged(TelrarelUser user) {
                            if (!TelrarelChatMessage.this.mSenderName.equals(user.getName())) {
                                TelrarelChatMessage.this.mSenderName = user.getName();
                            }
                            if (!TelrarelChatMessage.this.mSenderURL.equals(user.getURL())) {
                                TelrarelChatMessage.this.mSenderURL = user.getURL();
                            }
                            if (user.isOnline()) {
                                TelrarelChatMessage.this.mOnline = true;
                            } else {
                                TelrarelChatMessage.this.mOnline = false;
                            }
                        }
                    };
                    user.addChangeListener(mUserChangeListener);
                }
            });
        }
    }

    /**
     * Same field rules as the snapshot constructor, for callers that already have the ID and the
     * map.
     */
    public TelrarelChatMessage(String messageID, Map<String, Object> chatObject) {

        this.mID = messageID;

        this.mMessage = "";
        this.mSenderName = "";
        this.mSenderID = "";
        this.mTimePosted = null;
        this.mTimeStamp = 0;
        this.mSenderURL = "";
        this.mSentTo = "";

        if (chatObject.get("sent_to") != null)
            this.mSentTo = (String) chatObject.get("sent_to");
        if (chatObject.get("message") != null)
            this.mMessage = (String) chatObject.get("message");
        if (chatObject.get("sender_name") != null)
            this.mSenderName = (String) chatObject.get("sender_name");
        if (chatObject.get("sender_url") != null)
            this.mSenderURL = (String) chatObject.get("sender_url");
        if (chatObject.get("time_posted") != null)
            this.mTimePosted = Instant.parse((String) chatObject.get("time_posted"));
        if (chatObject.get("timestamp") != null)
            this.mTimeStamp = (long) chatObject.get("timestamp");

        if (chatObject.get("sender_id") != null) {
            this.mSenderID = (String) chatObject.get("sender_id");

            mSender = TelrarelUser.getUser(this.mSenderID, new TelrarelUser.TelrarelUserLoadedListener() {
                @Override
                public void onCompleted(TelrarelUser user) {
                    if (!TelrarelChatMessage.this.mSenderName.equals(user.getName())) {
                        TelrarelChatMessage.this.mSenderName = user.getName();
                    }
                    if (!TelrarelChatMessage.this.mSenderURL.equals(user.getURL())) {
                        TelrarelChatMessage.this.mSenderURL = user.getURL();
                    }
                    if (user.isOnline()) {
                        TelrarelChatMessage.this.mOnline = true;
                    } else {
                        TelrarelChatMessage.this.mOnline = false;
                    }
                    mUserChangeListener = new TelrarelUser.TelrarelUserChangeListener() {
                        @Override
                        public void onChanged(TelrarelUser user) {
                            if (!TelrarelChatMessage.this.mSenderName.equals(user.getName())) {
                                TelrarelChatMessage.this.mSenderName = user.getName();
                            }
                            if (!TelrarelChatMessage.this.mSenderURL.equals(user.getURL())) {
                                TelrarelChatMessage.this.mSenderURL = user.getURL();
                            }
                            if (user.isOnline()) {
                                TelrarelChatMessage.this.mOnline = true;
                            } else {
                                TelrarelChatMessage.this.mOnline = false;
                            }
                        }
                    };
                    user.addChangeListener(mUserChangeListener);
                }
            });
        }
    }

    /**
     * Returns true only when the message was added. It returns false for a null feed ID or message
     * ID, an unknown question, a message whose ID is already present, or a survey message the
     * current user may not see.
     */
    public boolean addMessagetoFeedQuestion(String question_feed_id) {
        TelrarelQuestion question;

        if (question_feed_id == null) {
            return false;
        }
        if (this.mID == null) {
            return false;
        }

        question = TelrarelApplication.findQuestionByFeedEntryID(question_feed_id);

        if (question == null) {
            return false;
        }

        if (question.chatMessageExists(this.mID) == false) {
            // On a survey question, a message is kept only if the current user sent it or it was
            // sent to them. For example, a message from S with sent_to T, read by user U, is
            // rejected.
            if (question.isSurveyQuestion() && !(this.mSenderID.equals(TelrarelApplication.User.getID()))
                    && !this.mSentTo.equals(TelrarelApplication.User.getID())) {
                return false;
            } else {
                question.getChatMessages().add(this);
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns true when a message with this ID was present, and removes the first match.
     */
    public boolean removeMessagefromFeedQuestion(String question_feed_id) {
        TelrarelQuestion question = TelrarelApplication.findQuestionByFeedEntryID(question_feed_id);
        if (question == null) {
            return false;
        }
        if (question.chatMessageExists(this.mID)) {
            // The stored message is found by ID: a removal comes as a new instance.
            for (int i = 0; i < question.getChatMessages().size(); i++) {
                if (question.getChatMessages().get(i).getID().equals(this.mID)) {
                    question.getChatMessages().remove(i);
                    break;
                }
            }

            return true;
        } else {
            return false;
        }
    }

    @Override
    public String toString() {
        // Omits the sender URL, sent_to and online state.
        return "ID: " + this.mID + ", Message: " + this.mMessage +
                ", Sender ID: " + this.mSenderID + ", Sender name: " + this.mSenderName +
                ", Time posted: " + this.mTimePosted + ", Timestamp: " + this.mTimeStamp;
    }

    public String getID() { return mID; }
    public String getMessage() { return mMessage; }
    public String getSenderName() { return mSenderName; }
    public String getSenderID() { return mSenderID; }
    public String getSenderURL() { return mSenderURL; }
    public Instant getTimePosted() { return mTimePosted; }
    public long getTimeStamp() { return mTimeStamp; }
    public TelrarelUser getSender() { return mSender; }
    public boolean getOnline() { return mOnline; }

    /**
     * Writes the current user's ID, name and URL with the message, plus the post time as an ISO
     * string and as milliseconds.
     */
    public static void postTelrarelChatMessage(TelrarelQuestion question, String message) {

        Map<String, Object> chatObject = new HashMap();
        chatObject.put("message", message);
        chatObject.put("sender_id", TelrarelApplication.User.getID());
        chatObject.put("sender_name", TelrarelApplication.User.getName());
        chatObject.put("sender_url", TelrarelApplication.User.getURL());
        // The two now() calls are separate, so time_posted and timestamp can differ by a few
        // milliseconds.
        chatObject.put("time_posted", Instant.now().toString());
        chatObject.put("timestamp", Instant.now().getMillis());

        // sent_to is set only when a non-creator posts on a survey question. A creator's survey
        // message has an empty sent_to, so addMessagetoFeedQuestion accepts it only for the
        // creator.
        if (!question.isUserCreator()) {
            if (question.isSurveyQuestion()) {
                chatObject.put("sent_to", question.getCreatorID());
            }
        }

        // push() creates a new unique child key for the message. The write is asynchronous, so
        // stopWritingActivity runs without waiting for it to finish.
        TelrarelApplication.firebaseRef.child("question_chat").child(question.getID()).push().setValue(chatObject);

        question.stopWritingActivity();
    }
}
