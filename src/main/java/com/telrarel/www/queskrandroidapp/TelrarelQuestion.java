/*
 * Models one question in a Firebase-backed question-and-answer feed: its text, type, place, link,
 * date, pictures, recipients, answers and the current user's own choices. A question is built
 * blank for composing, copied from another question so the current user can re-send it, or loaded
 * from the database. Loading runs a chain of single-value reads (question node, creator,
 * recipients, optional chat, answers, pictures, sharer) that ends in the loading listener.
 * setUserAnswer toggles the current user's choice locally and mirrors it through plain writes and
 * counter transactions, guarded by wait flags that the transaction callbacks clear. The remaining
 * methods turn this state into display strings, and a background loop keeps a chat-activity entry
 * in place while a draft chat message keeps changing.
 */
package com.telrarel.www.queskrandroidapp;

import android.content.res.Resources;
import android.os.AsyncTask;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;
import org.joda.time.Instant;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Constructors and most methods read TelrarelApplication.User and TelrarelApplication.firebaseRef
 * directly, so the current user and the database reference must exist before a question is built
 * or used.
 */
public class TelrarelQuestion {
    /**
     * Database key of the question. The loading constructor builds every read path from it, and
     * setUserAnswer, takeBackRating and the typing loop build their write paths from it, so it
     * must be set before any of them run.
     */
    private String mQuestionID;
    private int mPrivType;
    private String mQuestion;
    /**
     * Compared with the TelrarelApplication QUESTION_TYPE constants by the is...Question checks,
     * which choose the default answer count and decide whether the rating counters are updated.
     */
    private int mQuestionType;
    private TelrarelUser mCreator;
    private Instant mTimePosted;
    /**
     * One flag per answer slot, true where the current user has chosen that answer. The index
     * matches mTelrarelAnswers.
     */
    private List<Boolean> myAnswers;
    /**
     * mWaitAnswer, mWaitAmountRating and mWaitSumRating are set by setUserAnswer and cleared by
     * its transaction callbacks; while any of them is true, setUserAnswer returns without doing
     * anything.
     */
    private boolean mWaitAnswer;
    private Instant mDate, mTOD;
    private String mPlace, mPlaceID, mPlaceAttributions;
    private String mLink;
    private double mPlaceLng, mPlaceLat;
    private boolean mShareable;
    /**
     * Holds a CONTACT_TYPE_ string; getRecipientString compares it with the hidden, regular and
     * broadcast group values to choose its phrasing.
     */
    private String mSentTo;
    private boolean mLoaded,mRead;
    private boolean mMultipleAnswers;
    private boolean mWaitAmountRating;
    private boolean mWaitSumRating;
    /**
     * Number of answer slots. Loading derives it from the type when the stored data has none, and
     * a value of 0 makes loading skip the answer reads entirely.
     */
    private long mAmountAnswers;
    /**
     * How many picture children, keyed "0" up to n - 1, loading reads from question_pics for this
     * question.
     */
    private long question_pics_amount;
    /**
     * mSumRatings and mAmountRatings mirror the question node's sum_ratings and amount_ratings
     * totals, which getRatingAverageResult divides.
     */
    private long mSumRatings;
    private long mAmountRatings;
    /**
     * When non-empty, getTimeText returns this text instead of a computed age.
     */
    private String mTimeText;
    /**
     * Group the question was sent to, or empty for none. A "public_feed" prefix marks a public
     * feed question, and a known group ID makes getCreatorPic show the group's image.
     */
    private String mSentToGroupID;
    private String mFollowup;
    private TelrarelQuestionLoadingListener questionListener;
    /**
     * Keys carry a type prefix, as in "user:" + ID or "group:" + ID, and values are display names;
     * getQuestionUserRecipients and getReadByString depend on these prefixes.
     */
    private Map<String, String> mQuestionRecipients;
    private ArrayList<String> mQuestionPics;
    private ArrayList<String> mQuestionPicDescriptions;
    /**
     * Answers in ascending getIndex order once loading is done, so list position and answer index
     * match, which setUserAnswer relies on when it writes paths from list positions.
     */
    private ArrayList<TelrarelAnswer> mTelrarelAnswers;
    /**
     * Negative posting time in milliseconds, so sorting in ascending order lists newer questions
     * first: a time of 2000 becomes -2000, which sorts before -1000.
     */
    private Long mReverseTimestamp;
    private boolean mDeleted, surveyQuestion;
    boolean mChatEnabled;
    private List<TelrarelChatMessage> mChatMessages;
    /**
     * Draft chat text; the typing loop compares successive reads of it to decide whether the user
     * is still typing.
     */
    String tempChatMessage;
    /**
     * killThread ends the typing loop, and runningThread is true while that loop runs, which keeps
     * setTempChatMessage from starting a second loop.
     */
    private boolean killThread = false, runningThread = false;
    boolean hidden_recipients;
    /**
     * The user's feed entry for this question. setUserAnswer writes my_answers under it, and chat
     * messages read during loading are passed this value.
     */
    private String feedEntryID = "";
    /**
     * Line built by updateChatActivityString naming the other users who are writing; empty when
     * nobody else is.
     */
    private String chatActivityString;

    public List<String> targetingTags;
    public List<String> targetingCountries;
    public boolean targetAll;

    /**
     * Callback for the loading constructor. It is called once, when the last read the question
     * needs has finished.
     */
    public interface TelrarelQuestionLoadingListener {
        void onQuestionLoaded();
    }

    /**
     * Count read from the question node's read_by field, compared with the recipient count by
     * getReadByString and getReadByIcon.
     */
    private long amount_read;

    /**
     * Set only when the loading constructor gets a non-empty shared_by and reaches the sharer
     * lookup; isSharedQuestion and isSharedByUser test it for null.
     */
    private TelrarelUser mSharedBy;

    /**
     * Must be called before a loading constructor's reads finish, because each path that ends the
     * chain calls onQuestionLoaded without a null check.
     */
    public void setTelrarelQuestionLoadingListener(TelrarelQuestionLoadingListener listener) {
        questionListener = listener;
    }

    /**
     * Listeners that clearListeners detaches. Only the loading constructor creates these maps, so
     * on questions built any other way they start out null.
     */
    public Map<DatabaseReference,ChildEventListener> ChildEventListeners;
    public Map<DatabaseReference,ValueEventListener> ValueEventListeners;


    /**
     * Blank yes/no question owned by the current user, with the placeholder ID DUMMY. Unlike the
     * other constructors that build a new question, it leaves the targeting lists and listener
     * maps null.
     */
    public TelrarelQuestion() {
        mPrivType = TelrarelApplication.PRIV_TYPE_OPEN;
        mQuestion = "";
        mQuestionType = TelrarelApplication.QUESTION_TYPE_YES_NO;
        mCreator = TelrarelApplication.User;
        mTimeText = "";
        mTimePosted = new Instant();
        mQuestionID = "DUMMY";
        mPlace = "";
        mPlaceID = "";
        mPlaceAttributions = "";
        mLink = "";
        mDate = null;
        mTOD = null;
        mPlaceLat = 0.0;
        mPlaceLng = 0.0;
        mMultipleAnswers = false;
        mAmountAnswers = 0;
        mSumRatings = 0;
        mAmountRatings = 0;
        myAnswers = new ArrayList<>();
        mShareable = true;
        mSentTo = "CONTACT_TYPE_SELF";
        mSentToGroupID = "";
        mFollowup = "";
        questionListener = null;
        mQuestionRecipients = new HashMap<>();
        mQuestionPics = new ArrayList<>();
        mQuestionPicDescriptions = new ArrayList<>();
        mTelrarelAnswers = new ArrayList<>();
        mRead = false;
        mLoaded = false;
        mWaitAnswer = false;
        mWaitAmountRating = false;
        mWaitSumRating = false;
        mReverseTimestamp = Instant.now().getMillis() * -1;
        mDeleted = false;
        mChatMessages = new ArrayList<>();
        mChatEnabled = false;
        tempChatMessage = "";
        hidden_recipients = false;
        amount_read = 0;
        chatActivityString = "";
    }

    /**
     * Builds a new, unsent question owned by the current user from other: text, type, place, date,
     * link and settings carry over, while the ID, timestamps, counters, chat and the user's own
     * choices start afresh.
     */
    public TelrarelQuestion(TelrarelQuestion other) {
        mPrivType = other.getPrivType();
        mQuestion = other.getQuestion();
        mQuestionType = other.getQuestionType();
        mTimeText = "";
        mTimePosted = Instant.now();
        mQuestionID = "";
        mPlace = other.getPlace();
        mLink = other.getLink();
        mPlaceID = other.getPlaceID();
        mPlaceAttributions = other.getPlaceAttributions();
        mPlaceLat = other.getPlaceLat();
        mPlaceLng = other.getPlaceLng();
        mDate = other.getDate();
        mTOD = other.getTOD();
        mShareable = other.getShareable();
        mSentTo = other.getSentTo();
        mSentToGroupID = other.getSentToGroupID();
        mFollowup = "";
        questionListener = null;
        mMultipleAnswers = other.isMultipleAnswers();
        mAmountAnswers = 0;
        mSumRatings = 0;
        mAmountRatings = 0;
        // Starts empty, so isMyAnswer gives false for every index until flags are added.
        myAnswers = new ArrayList<>();
        question_pics_amount = 0;
        // A copy, so the put and remove below leave other's recipients as they are.
        mQuestionRecipients = new HashMap<>(other.getQuestionRecipients());

        //The original creator becomes a recipient and the current user becomes the creator.
        mQuestionRecipients.put("user:" + other.getCreatorID(), other.getCreatorName());
        // Trace: if other was created by the current user, the put above adds "user:" + their ID
        // and this line removes it again, so the recipients stay as other had them.
        mQuestionRecipients.remove("user:" + TelrarelApplication.User.getID());
        mCreator = TelrarelApplication.User;

        // Pictures, descriptions and answer objects are shared with other, so an edit to them
        // shows in both questions.
        mQuestionPics = other.getQuestionPics();
        mQuestionPicDescriptions = other.getQuestionPicDescriptions();
        mTelrarelAnswers = other.getAnswers();
        mRead = false;
        mLoaded = false;
        mWaitAnswer = false;
        mWaitAmountRating = false;
        mWaitSumRating = false;
        mReverseTimestamp = Instant.now().getMillis() * -1;
        mDeleted = false;
        mChatMessages = new ArrayList<>();
        mChatEnabled = other.isChatEnabled();
        tempChatMessage = "";
        hidden_recipients = false;
        targetingTags = new ArrayList<>();
        targetingCountries = new ArrayList<>();
        targetAll = false;
        amount_read = 0;
        chatActivityString = "";

    }

    /**
     * New question by the current user with the given audience, text, type and posting time; every
     * other field takes the same blank defaults as the no-argument form, plus empty targeting
     * lists.
     */
    public TelrarelQuestion(String sentTo, String question, int questionType, Instant timePosted) {
        mPrivType = TelrarelApplication.PRIV_TYPE_OPEN;
        mQuestion = question;
        mQuestionType = questionType;
        mCreator = TelrarelApplication.User;
        mTimeText = "";
        mTimePosted = timePosted;
        mQuestionID = "";
        mPlace = "";
        mLink = "";
        mPlaceID = "";
        mPlaceAttributions = "";
        mPlaceLat = 0.0;
        mPlaceLng = 0.0;
        mDate = null;
        mTOD = null;
        mShareable = true;
        mSentTo = sentTo;
        mSentToGroupID = "";
        mFollowup = "";
        questionListener = null;
        mMultipleAnswers = false;
        mAmountAnswers = 0;
        mSumRatings = 0;
        mAmountRatings = 0;
        myAnswers = new ArrayList<>();
        mQuestionRecipients = new HashMap<>();
        mQuestionPics = new ArrayList<>();
        mQuestionPicDescriptions = new ArrayList<>();
        mTelrarelAnswers = new ArrayList<>();
        mRead = false;
        mLoaded = false;
        mWaitAnswer = false;
        mWaitAmountRating = false;
        mWaitSumRating = false;
        mReverseTimestamp = Instant.now().getMillis() * -1;
        mDeleted = false;
        mChatMessages = new ArrayList<>();
        mChatEnabled = false;
        tempChatMessage = "";
        hidden_recipients = false;
        targetingTags = new ArrayList<>();
        targetingCountries = new ArrayList<>();
        targetAll = false;
        amount_read = 0;
        chatActivityString = "";
    }

//Loads the question with the given ID from the database

    public TelrarelQuestion(final String questionID, final String sentTo, final String timePosted, final String shared_by) {

        // The defaults set here stand until the asynchronous reads fill them in, so the object is
        // usable but mostly empty until onQuestionLoaded. timePosted must be a string
        // Instant.parse accepts, and shared_by is a user ID or empty but not null, since it is
        // compared with equals.
        mQuestionID = questionID;
        mQuestion = "";
        mSentTo = sentTo;
        mSentToGroupID = "";
        mFollowup = "";
        mTimeText = "";
        mPlace = "";
        mPlaceID = "";
        mPlaceAttributions = "";
        mLink = "";
        mDate = null;
        mTOD = null;
        mPlaceLat = 0.0;
        mPlaceLng = 0.0;
        // Defaults to false here, unlike the other constructors, so a loaded question whose data
        // lacks can_be_shared cannot be shared.
        mShareable = false;
        mQuestionRecipients = new HashMap<>();
        mQuestionPics = new ArrayList<>();
        mQuestionPicDescriptions = new ArrayList<>();
        questionListener = null;
        mMultipleAnswers = false;
        mAmountAnswers = 0;
        mSumRatings = 0;
        mAmountRatings = 0;
        question_pics_amount = 0;
        mTelrarelAnswers = new ArrayList<>();
        myAnswers = new ArrayList<>();
        mRead = false;
        mLoaded = false;
        mWaitAnswer = false;
        mWaitAmountRating = false;
        mWaitSumRating = false;
        mReverseTimestamp = Instant.now().getMillis() * -1;
        mDeleted = false;
        ChildEventListeners = new HashMap<>();
        ValueEventListeners = new HashMap<>();
        mChatMessages = new ArrayList<>();
        mChatEnabled = false;
        tempChatMessage = "";
        hidden_recipients = false;
        amount_read = 0;
        chatActivityString = "";

        // First step of the chain. A missing question node gives null data and ends the chain with
        // no callback, and cancelled reads here and further down are ignored, so the listener is
        // not called in either case.
        TelrarelApplication.firebaseRef.child("questions").child(questionID).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Map<String, Object> data = (Map<String, Object>) dataSnapshot.getValue();

                if (data != null) {
                    // The posting time comes from the caller's string, not from the question node.
                    mTimePosted = Instant.parse(timePosted);
                    // Each field is read only when present, so absent keys keep the defaults
                    // above. A value of the wrong type makes its cast throw; the catch logs it,
                    // every later field in this block keeps its default, and loading goes on
                    // regardless.
                    try {
                        if (data.get("question") != null) {
                            mQuestion = (String) data.get("question");
                        }
                        if (data.get("question_type") != null) {
                            // Stored as a type name and mapped to the int constant; getPrivTypeInt
                            // does the same for the privacy type below.
                            mQuestionType = TelrarelApplication.getQuestionTypeInt((String) data.get("question_type"));
                        }
                        if (data.get("priv_type") != null) {
                            mPrivType = TelrarelApplication.getPrivTypeInt((String) data.get("priv_type"));
                        }
                        if (data.get("question_pics_amount") != null) {
                            question_pics_amount = (Long) data.get("question_pics_amount");
                        }
                        if (data.get("place") != null) {
                            mPlace = (String) data.get("place");
                        }
                        if (data.get("place_id") != null) {
                            mPlaceID = (String) data.get("place_id");
                        }
                        if (data.get("place_attributions") != null) {
                            mPlaceAttributions = (String) data.get("place_attributions");
                        }
                        if (data.get("link") != null) {
                            mLink = (String) data.get("link");
                        }
                        if (data.get("place_lat") != null) {
                            // Read as Number, so both whole and decimal stored values convert to a
                            // double.
                            mPlaceLat = ((Number) data.get("place_lat")).doubleValue();
                        }
                        if (data.get("place_lng") != null) {
                            mPlaceLng = ((Number) data.get("place_lng")).doubleValue();
                        }
                        if (data.get("can_be_shared") != null) {
                            mShareable = (Boolean) data.get("can_be_shared");
                        }
                        if (data.get("multiple_answers") != null) {
                            mMultipleAnswers = (Boolean) data.get("multiple_answers");
                        }
                        if (data.get("amount_of_answers") != null) {
                            mAmountAnswers = (Long) data.get("amount_of_answers");
                        } else {
                            if (isYesNoQuestion()) {
                                mAmountAnswers = 2;
                            } else if (isYesMaybeNoQuestion()) {
                                mAmountAnswers = 3;
                            } else if (is5StarsQuestion()) {
                                mAmountAnswers = 6;
                            } else if (is1to10Question()) {
                                mAmountAnswers = 11;
                            } else if (is1to100Question()) {
                                mAmountAnswers = 101;
                            }
                        }
                        if (data.get("sum_ratings") != null) {
                            mSumRatings = (Long) data.get("sum_ratings");
                        }
                        if (data.get("amount_ratings") != null) {
                            mAmountRatings = (Long) data.get("amount_ratings");
                        }
                        if (data.get("followup") != null) {
                            mFollowup = (String) data.get("followup");
                        }
                        if (data.get("date") != null) {
                            mDate = Instant.parse((String) data.get("date"));
                        }
                        if (data.get("tod") != null) {
                            mTOD = Instant.parse((String) data.get("tod"));
                        }
                        if (data.get("chat_enabled") != null) {
                            mChatEnabled = (Boolean) data.get("chat_enabled");
                        }
                        if (data.get("hidden_recipients") != null) {
                            hidden_recipients = (Boolean) data.get("hidden_recipients");
                        }
                        if (data.get("read_by") != null) {
                            // read_by is stored as a count here, not as a list of readers.
                            amount_read = (Long) data.get("read_by");
                        }
                        if (data.get("question_survey") != null) {
                            surveyQuestion = (Boolean) data.get("question_survey");
                        }

                    } catch (Exception ex) {
                        Log.d("Telrarel", "TelrarelQuestion: " + ex.getMessage());
                    }
                    // One false flag per answer slot, so myAnswers is as long as setUserAnswer's
                    // loop needs; for example, 3 answers give [false, false, false].
                    for (int i = 0; i < mAmountAnswers; i++) {
                        myAnswers.add(false);
                    }

                    // Second step: mCreator takes what getUser returns, and the rest of the chain
                    // runs from its completion callback, so recipients are read only once the
                    // creator lookup reports back.
                    mCreator = TelrarelUser.getUser((String) data.get("creator"), new TelrarelUser.TelrarelUserLoadedListener() {
                        @Override
                        public void onCompleted(TelrarelUser newUser) {
                            // Third step: the recipient map replaces the empty default only when
                            // the node exists.
                            TelrarelApplication.firebaseRef.child("question_recipients").child(questionID).addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(DataSnapshot dataSnapshot) {
                                    Map<String, String> data = (Map<String, String>) dataSnapshot.getValue();
                                    if (data != null) {
                                        mQuestionRecipients = new HashMap<String, String>(data);
                                    }

                                    // Chat messages load in a side read that nothing waits for;
                                    // the chain goes on at once, so onQuestionLoaded can fire
                                    // before they arrive.
                                    if (mChatEnabled) {
                                        TelrarelApplication.firebaseRef.child("question_chat").child(mQuestionID).addListenerForSingleValueEvent(new ValueEventListener() {
                                            @Override
                                            public void onDataChange(DataSnapshot dataSnapshot) {
                                                Map<String, Object> data = (Map<String, Object>) dataSnapshot.getValue();
                                                TelrarelChatMessage tempChatMessage;
                                                if (data != null) {
                                                    for (Map.Entry<String, Object> mapEntry : data.entrySet()) {
                                                        // The entry's key becomes the message ID and its
                                                        // value the message fields; the message is then
                                                        // passed feedEntryID as it stands when this read
                                                        // returns.
                                                        tempChatMessage = new TelrarelChatMessage(mapEntry.getKey(), (Map<String, Object>) mapEntry.getValue());
                                                        tempChatMessage.addMessagetoFeedQuestion(feedEntryID);
                                                    }
                                                }
                                            }

                                            @Override
                                            public void onCancelled(DatabaseError databaseError) {

                                            }
                                        });

                                    }
                                    // A question with no answer slots needs only its pictures
                                    // before reporting it is loaded. This path does not look up
                                    // shared_by, so mSharedBy stays null here.
                                    if (mAmountAnswers == 0) {

                                        if (question_pics_amount > 0) {
                                            TelrarelApplication.firebaseRef.child("question_pics").child(questionID).addListenerForSingleValueEvent(new ValueEventListener() {
                                                @Override
                                                public void onDataChange(DataSnapshot dataSnapshot) {
                                                    // Children are read by the index strings "0" up to
                                                    // question_pics_amount - 1, and a missing index is
                                                    // skipped: with an amount of 3 and only "0" and "2"
                                                    // stored, two pictures load.
                                                    for (int i = 0; i < question_pics_amount; i++) {
                                                        Map<String, Object> data = (Map<String, Object>) dataSnapshot.child(String.valueOf(i)).getValue();
                                                        if (data != null) {
                                                            mQuestionPics.add((String) data.get("URL"));
                                                            mQuestionPicDescriptions.add((String) data.get("description"));
                                                        }
                                                    }
                                                    questionListener.onQuestionLoaded();
                                                }

                                                @Override
                                                public void onCancelled(DatabaseError firebaseError) {

                                                }
                                            });
                                        } else {
                                            questionListener.onQuestionLoaded();
                                        }

                                    } else {
                                        // Each TelrarelAnswer fetches itself and is put at its
                                        // index, whatever order they arrive in. The next step
                                        // starts once every answer has arrived.
                                        for (int i = 0; i < mAmountAnswers; i++) {
                                            new TelrarelAnswer(mQuestionID, i, new TelrarelAnswer.TelrarelAnswerLoadingListener() {
                                                @Override
                                                public void onAnswerLoaded(TelrarelAnswer newAnswer) {
                                                    // Sorted insertion keeps the list ordered by
                                                    // getIndex whatever the arrival order: answers 2, 0,
                                                    // 1 arriving in turn give [2], then [0, 2], then [0,
                                                    // 1, 2].
                                                    int at = 0;
                                                    while (at < mTelrarelAnswers.size() && mTelrarelAnswers.get(at).getIndex() < newAnswer.getIndex()) at++;
                                                    mTelrarelAnswers.add(at, newAnswer);
                                                    // Only the arrival that brings the list up to
                                                    // mAmountAnswers goes on with the chain. If any
                                                    // answer never reports, onQuestionLoaded is not
                                                    // reached.
                                                    if (mTelrarelAnswers.size() == mAmountAnswers) {
                                                        if (question_pics_amount > 0) {
                                                            TelrarelApplication.firebaseRef.child("question_pics").child(questionID).addListenerForSingleValueEvent(new ValueEventListener() {
                                                                @Override
                                                                public void onDataChange(DataSnapshot dataSnapshot) {
                                                                    // Same indexed read as in the no-answers path,
                                                                    // except that URL and description are each added
                                                                    // only when present.
                                                                    for (int i = 0; i < question_pics_amount; i++) {
                                                                        Map<String, Object> data = (Map<String, Object>) dataSnapshot.child(String.valueOf(i)).getValue();
                                                                        if (data != null) {
                                                                            if (data.get("URL") != null) {
                                                                                mQuestionPics.add((String) data.get("URL"));
                                                                            }
                                                                            if (data.get("description") != null) {
                                                                                mQuestionPicDescriptions.add((String) data.get("description"));
                                                                            }
                                                                        }
                                                                    }
                                                                    // A non-empty shared_by adds one more lookup, for
                                                                    // the sharer, before the listener is told.
                                                                    if (!shared_by.equals("")) {
                                                                        mSharedBy = TelrarelUser.getUser(shared_by, new TelrarelUser.TelrarelUserLoadedListener() {
                                                                            @Override
                                                                            public void onCompleted(TelrarelUser newUser) {
                                                                                questionListener.onQuestionLoaded();

                                                                            }
                                                                        });
                                                                    } else {
                                                                        questionListener.onQuestionLoaded();
                                                                    }

                                                                }

                                                                @Override
                                                                public void onCancelled(DatabaseError firebaseError) {

                                                                }
                                                            });
                                                        } else {
                                                            // Same sharer step for a question with answers but
                                                            // no pictures to read.
                                                            if (!shared_by.equals("")) {
                                                                mSharedBy = TelrarelUser.getUser(shared_by, new TelrarelUser.TelrarelUserLoadedListener() {
                                                                    @Override
                                                                    public void onCompleted(TelrarelUser newUser) {
                                                                        questionListener.onQuestionLoaded();

                                                                    }
                                                                });
                                                            } else {
                                                                questionListener.onQuestionLoaded();
                                                            }
                                                        }
                                                    }
                                                }
                                            });
                                        }
                                    }
                                }

                                @Override
                                public void onCancelled(DatabaseError firebaseError) {

                                }
                            });

                        }
                    });
                }
            }

            @Override
            public void onCancelled(DatabaseError firebaseError) {

            }
        });

    }

    public String getQuestion() {
        return mQuestion;
    }

    public void setQuestion(String question) {
        mQuestion = question;
    }

    public Instant getTimePosted() {
        return mTimePosted;
    }

    /**
     * Builds a short age label unless mTimeText overrides it. Under 5 minutes gives the now
     * string; 5 to 59 minutes gives the count plus the minutes string, e.g. 42; over 60 minutes on
     * the same calendar day gives a clock time. Otherwise under 8 days gives weekday and hour,
     * later in the same month gives a day count, the same year gives "MMM d" and older gives "MMM
     * d, y".
     */
    public String getTimeText() {
        DateTime nowtime = new DateTime();
        DateTime thentime = new DateTime(mTimePosted);
        Duration theDuration = new Duration(mTimePosted, new Instant());
        if (mTimeText.equals("")) {
            if (theDuration.getStandardMinutes() < 5) {
                return TelrarelApplication.mContext.getResources().getString(R.string.time_indicator_now);
            } else if (theDuration.getStandardMinutes() < 60) {
                return theDuration.getStandardMinutes() + " " + TelrarelApplication.mContext.getResources().getString(R.string.time_indicator_minutes);
            } else if (theDuration.getStandardMinutes() > 60) {
                if (nowtime.getDayOfYear() == thentime.getDayOfYear() && nowtime.getYear() == thentime.getYear()) {
                    // K is the 0 to 11 hour, so 12:30 in the afternoon prints as 0:30PM.
                    DateTimeFormatter formatter = DateTimeFormat.forPattern("K:mma");
                    thentime = thentime.withZone(DateTimeZone.getDefault());
                    return formatter.print(thentime);
                }
            }
            // Example: a question posted 3 days ago at 15:00 prints with the weekday and the hour,
            // as in Tue 3PM, in the default time zone.
            if (theDuration.getStandardDays() < 8) {
                DateTimeFormatter formatter = DateTimeFormat.forPattern("E Ka");
                thentime = thentime.withZone(DateTimeZone.getDefault());
                return formatter.print(thentime);
            } else if (nowtime.getYear() == thentime.getYear() && nowtime.getMonthOfYear() == thentime.getMonthOfYear()) {
                return theDuration.getStandardDays() + " " + TelrarelApplication.mContext.getResources().getString(R.string.time_indicator_days);
            } else if (nowtime.getYear() == thentime.getYear()) {
                DateTimeFormatter formatter = DateTimeFormat.forPattern("MMM d");
                thentime = thentime.withZone(DateTimeZone.getDefault());
                return formatter.print(thentime);
            } else {
                DateTimeFormatter formatter = DateTimeFormat.forPattern("MMM d, y");
                thentime = thentime.withZone(DateTimeZone.getDefault());
                return formatter.print(thentime);
            }
        } else {
            return mTimeText;
        }
    }

    public void setTimeText(String timeText) {
        mTimeText = timeText;
    }

    /**
     * Indexes follow mTelrarelAnswers order. An out-of-range index logs and returns 0, for example
     * while answers are still loading.
     */
    public long getAnswerResult(int answerIndex) {
        if (answerIndex >= mTelrarelAnswers.size()) {
            Log.d("Telrarel","getAnswerResult out of bounds. Question: " + this.getID() + ", Answer: " + answerIndex);
            return 0;
        }
        return mTelrarelAnswers.get(answerIndex).getResult();
    }

    /**
     * Changes only the local count; the database total is changed by the transactions in
     * setUserAnswer and takeBackRating.
     */
    public void setAnswerResult(int answerIndex, long value) {
        mTelrarelAnswers.get(answerIndex).setResult(value);
    }

    public String getQuestionPic(int i) {
        return mQuestionPics.get(i);
    }

    /**
     * Replaces the URL in place and keeps the description at the same index.
     */
    public void setQuestionPic(int index, String newPic) {
        mQuestionPics.set(index, newPic);
    }

    public String getQuestionPicDescription(int i) {
        return mQuestionPicDescriptions.get(i);
    }

    public ArrayList<String> getQuestionPicDescriptions() {
        return mQuestionPicDescriptions;
    }

    /**
     * Pictures and descriptions are parallel lists, so a new picture gets the default picture
     * string as its description to keep both lists the same length.
     */
    public void addQuestionPic(String newPic) {
        mQuestionPics.add(newPic);
        mQuestionPicDescriptions.add(TelrarelApplication.mContext.getResources().getString(R.string.picture));
    }

    /**
     * Finds the first picture equal to pic and sets its description; a pic that is not in the list
     * changes nothing.
     */
    public void setQuestionPicDescription(String pic, String description) {
        int i = mQuestionPics.indexOf(pic);
        if (i >= 0) {
            mQuestionPicDescriptions.set(i, description);
        }
    }

    //Use these to edit the description without changing the picture URL.
    public void setQuestionPicDescription(int index, String description) {
        if (index >= 0 && index < mQuestionPicDescriptions.size()) {
            mQuestionPicDescriptions.set(index, description);
        }
    }

    /**
     * Removes the picture and its description at the same index, so the two lists stay parallel.
     */
    public void removeQuestionPic(String pic) {
        int i = mQuestionPics.indexOf(pic);
        mQuestionPics.remove(i);
        mQuestionPicDescriptions.remove(i);
    }

    public void removeQuestionPic(int index) {
        mQuestionPics.remove(index);
        mQuestionPicDescriptions.remove(index);
    }

    public int getPrivType() {
        return mPrivType;
    }

    public void setPrivType(int privType) {
        mPrivType = privType;
    }

    /**
     * A group question shows the group's image when the group is known to TelrarelApplication;
     * with no group ID, or an unknown one, the creator's URL is used.
     */
    public String getCreatorPic() {
        if (mSentToGroupID.equals("")) {
            return mCreator.getURL();
        }
        if (TelrarelApplication.findGroupByID(mSentToGroupID) != null) {
            return TelrarelApplication.findGroupByID(mSentToGroupID).getImageURL();
        }
        return mCreator.getURL();
    }

    public String getCreatorType() {
        return mCreator.getType();
    }

    public TelrarelUser getCreator() {
        return mCreator;
    }

    public String getCreatorName() {
        return mCreator.getName();
    }

    public String getCreatorID() {
        return mCreator.getID();
    }

    public String getCreatorEmail() {
        return mCreator.getEmail();
    }

    /**
     * ID is stored as given, so callers pass the prefixed key, such as "user:" + ID, that the
     * other recipient methods expect.
     */
    public void addRecipient(String ID, String name) {
        mQuestionRecipients.put(ID, name);
    }

    public void removeRecipient(String recipient) {
        mQuestionRecipients.remove(recipient);
    }

    /**
     * Returns an HTML line with <b> tags describing who sent the question to whom, built from
     * resource strings; preSend switches the verb to the will-send form. Cases are tried in order:
     * notification text, the creator's own phrasing by recipient count, shared questions, public
     * feed, hidden groups, plain groups, then counts as seen by a recipient. Names come from
     * HashMap values, so which names appear first is not fixed.
     */
    public String getRecipientString(boolean preSend) {

        if (this.isNotification()) {
            return this.getQuestion();
        }

        Resources mResControl = TelrarelApplication.mContext.getResources();
        String mEndOfLine = mResControl.getString(R.string.sent_string);
        if (preSend) {
            mEndOfLine = mResControl.getString(R.string.will_send_string);
        }

        if (this.isPublicFeedQuestion()) {
            if (this.isUserCreator()) {
                return mResControl.getString(R.string.you_ask) + "<b> " + mResControl.getString(R.string.everyone) + "</b> " + mResControl.getString(R.string.a_question_string);
            }
        }

        // Works on a copy, so the removal below leaves mQuestionRecipients unchanged.
        Map<String, String> mQuestionRecipientsTemp = new HashMap<>(mQuestionRecipients);
        mQuestionRecipientsTemp.remove(TelrarelApplication.User.getID());

        List<String> mRecipientNames = new ArrayList<>(mQuestionRecipientsTemp.values());

        // Counts every key in the stored recipient map, groups included, and this count picks the
        // branch below.
        int amountOfRecipients = mQuestionRecipients.size();

        // For the creator, two recipients A and B give You sent A and B a question, with each word
        // taken from resources; four or more recipients name three and add the others string.
        if (this.isUserCreator()) {
            if (this.isPublicFeedQuestion() || amountOfRecipients == 0) {
                mEndOfLine = mResControl.getString(R.string.you_ask) + "<b> " + mResControl.getString(R.string.everyone) + "</b> " + mResControl.getString(R.string.a_question_string);
            } else if (amountOfRecipients == 1) {
                mEndOfLine = "<b>" + mResControl.getString(R.string.you_string_capital) + "</b> " + mEndOfLine + " " + "<b>" + mRecipientNames.get(0) + "</b> " + mResControl.getString(R.string.a_question_string);
            } else if (amountOfRecipients == 2) {
                mEndOfLine = "<b>" + mResControl.getString(R.string.you_string_capital) + "</b> "
                        + mEndOfLine + " " + "<b>" + mRecipientNames.get(0) + "</b>"
                        + " " + mResControl.getString(R.string.and_string) + " "
                        + "<b>" + mRecipientNames.get(1) + "</b> "
                        + mResControl.getString(R.string.a_question_string);
            } else if (amountOfRecipients == 3) {
                mEndOfLine = "<b>" + mResControl.getString(R.string.you_string_capital) + "</b> "
                        + mEndOfLine + " " + "<b>" + mRecipientNames.get(0) + "</b>"
                        + ", <b>" + mRecipientNames.get(1) + "</b> "
                        + mResControl.getString(R.string.and_string) + " <b>"
                        + mRecipientNames.get(2) + "</b> "
                        + mResControl.getString(R.string.a_question_string);
            } else if (amountOfRecipients > 0) {
                mEndOfLine = "<b>" + mResControl.getString(R.string.you_string_capital) + "</b> "
                        + mEndOfLine + " " + "<b>" + mRecipientNames.get(0) + "</b>"
                        + ", <b>" + mRecipientNames.get(1) + "</b>"
                        + ", <b>" + mRecipientNames.get(2) + "</b> "
                        + mResControl.getString(R.string.and_string) + " "
                        + mResControl.getString(R.string.others_string) + " "
                        + mResControl.getString(R.string.a_question_string);
            }

        } else if (this.isSharedQuestion()) {
            // mSharedBy is set whenever this branch runs, since isSharedQuestion tests it for
            // null.
            if (isSharedByUser()) {
                mEndOfLine = "<b>" + mResControl.getString(R.string.you_string_capital) + "</b> " + mResControl.getString(R.string.shared_string) + " <b>" + this.getCreatorName() + "</b>'s " + mResControl.getString(R.string.question_string) + ".";
            } else {
                mEndOfLine = "<b>" + mSharedBy.getName() + "</b> " + mResControl.getString(R.string.shared_string) + " <b>" + this.getCreatorName() + "</b>'s " + mResControl.getString(R.string.question_string) + ".";
            }

        } else if (this.isPublicFeedQuestion()) {
            mEndOfLine = "<b>" + this.getCreatorName() + "</b> " + mResControl.getString(R.string.asks_a_question_string);
        } else if (mSentTo.equals("CONTACT_TYPE_GROUP_HIDDEN") && TelrarelApplication.HiddenGroups.containsKey(mSentToGroupID)) {
            mEndOfLine = "<b>" + this.getCreatorName() + "</b> " + mResControl.getString(R.string.asks_a_question_string);
        } else if ((mSentTo.equals("CONTACT_TYPE_GROUP_HIDDEN") || this.isHiddenRecipients())) {
            mEndOfLine = "<b>" + this.getCreatorName() + "</b> " + mResControl.getString(R.string.sent_you_a_question_string);
        } else if ((mSentTo.equals("CONTACT_TYPE_GROUP_REGULAR") || mSentTo.equals("CONTACT_TYPE_GROUP_BROADCAST")) && amountOfRecipients > 0) {
            mEndOfLine = "<b>" + this.getCreatorName() + "</b> " + mResControl.getString(R.string.sent_string) + "<b> " + mRecipientNames.get(0) + "</b> " + mResControl.getString(R.string.a_question_string);

        } else if (amountOfRecipients == 1) {
            // Seen by a recipient, one recipient must be the reader, so the line only says the
            // creator sent them a question.
            mEndOfLine = "<b>" + this.getCreatorName() + "</b> " + mResControl.getString(R.string.sent_you_a_question_string);
        } else if (amountOfRecipients == 2) {
            // The reader's own name is dropped, so the name shown is the other recipient's: with
            // the reader and B as recipients, the line reads that the creator sent you and B a
            // question.
            mRecipientNames.remove(TelrarelApplication.User.getName());
            mEndOfLine = "<b>" + this.getCreatorName() + "</b> " + mResControl.getString(R.string.sent_string) + " <b>" + mResControl.getString(R.string.you_string) + "</b> " + mResControl.getString(R.string.and_string) + " <b>" + mRecipientNames.get(0) + "</b> " + mResControl.getString(R.string.a_question_string);
        } else if (amountOfRecipients == 3) {
            mRecipientNames.remove(TelrarelApplication.User.getName());
            mEndOfLine = "<b>" + this.getCreatorName() + "</b> " + mResControl.getString(R.string.sent_string) + " <b>" + mResControl.getString(R.string.you_string) + "</b>, <b>" + mRecipientNames.get(0) + "</b> " + mResControl.getString(R.string.and_string) + " <b>" + mRecipientNames.get(1) + "</b> " + mResControl.getString(R.string.a_question_string);
        } else if (amountOfRecipients > 3) {
            mRecipientNames.remove(TelrarelApplication.User.getName());
            mEndOfLine = "<b>" + this.getCreatorName() + "</b> " + mResControl.getString(R.string.sent_string) + " <b>" + mResControl.getString(R.string.you_string) + "</b>"
                    + ", <b>" + mRecipientNames.get(0) + "</b>, <b>" + mRecipientNames.get(1) + "</b> "
                    + mResControl.getString(R.string.and_string) + " " + mResControl.getString(R.string.others_string) + " "
                    + mResControl.getString(R.string.a_question_string);
        } else {
            // Reached when there are no recipients and none of the earlier cases apply.
            mEndOfLine = TelrarelApplication.mContext.getResources().getString(R.string.someone_sent_someone_a_question);
        }

        return mEndOfLine;
    }

    public int getQuestionType() {
        return mQuestionType;
    }

    /**
     * Returns the position of the first answer whose rating equals result, or -1 when none does.
     */
    public int getRatingAnswerIndex(int result) {
        for (int i = 0; i < mTelrarelAnswers.size(); i++) {
            if (mTelrarelAnswers.get(i).getRating() == result) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns -1 when no ratings exist, so callers can tell that case from a real average; for
     * example, a sum of 14 over 4 ratings gives 3.5.
     */
    public float getRatingAverageResult() {
        if (mAmountRatings == 0) {
            return -1;
        }
        return (float) mSumRatings / (float) mAmountRatings;
    }

    public ArrayList<String> getQuestionPics() {
        return mQuestionPics;
    }

    public Map<String, String> getQuestionRecipients() {
        return mQuestionRecipients;
    }

    /**
     * Gives the current user plus every recipient key starting with "user", with the
     * five-character "user:" prefix cut off, so "user:abc" becomes "abc"; each ID maps to true and
     * group keys are left out.
     */
    public Map<String, Object> getQuestionUserRecipients() {
        Map<String, Object> users = new HashMap<>();

        users.put(TelrarelApplication.User.getID(), true);

        for (Map.Entry<String, String> recipient : this.getQuestionRecipients().entrySet()) {
            if (recipient.getKey().startsWith("user")) {
                users.put(recipient.getKey().substring(5), true);
            }
        }

        return users;
    }

    /**
     * Negative or out-of-range indexes, and an empty list, give false rather than throwing.
     */
    public boolean isMyAnswer(int answerIndex) {
        if (myAnswers.size() > 0 && answerIndex < myAnswers.size() && answerIndex >= 0) {
            return myAnswers.get(answerIndex);
        }
        return false;
    }

    /**
     * Indexes outside the list are ignored, so this never grows myAnswers.
     */
    public void setMyAnswer(int answerIndex, boolean newValue) {
        if (answerIndex < myAnswers.size() && answerIndex >= 0) {
            myAnswers.set(answerIndex, newValue);
        }
    }

    /**
     * Queues a message telling the creator that the current user answered or changed an answer.
     * newAnswer picks the message type and text.
     */
    private void sendAnswerFCM(final boolean newAnswer) {
        // Only an answer by someone other than the creator is reported, and questions with 100 or
        // more recipients send nothing.
        if (!this.isUserCreator() && this.getQuestionRecipients().size() < 100) {
            final Map<String, Object> messageMapTemp = new HashMap<>();
            final Map<String, Boolean> targetTokenListTemp = new HashMap<>();

            String message;

            if (newAnswer) {
                messageMapTemp.put("message_type", "question_answer_new");
                message = TelrarelApplication.User.getName() + " " + TelrarelApplication.mContext.getString(R.string.answered_your_question) + ".";
            } else {
                messageMapTemp.put("message_type", "question_answer_update");
                message = TelrarelApplication.User.getName() + " " + TelrarelApplication.mContext.getString(R.string.updated_their_answer_to_your_question) + ".";

            }

            messageMapTemp.put("message_text", message);
            messageMapTemp.put("handled", false);
            messageMapTemp.put("question_id", this.getID());
            messageMapTemp.put("sender_id", TelrarelApplication.User.getID());
            messageMapTemp.put("sender_name", TelrarelApplication.User.getName());
            // Locale tag such as en-US, built from the default language and country.
            messageMapTemp.put("locale", Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry());

            TelrarelApplication.firebaseRef.child("users").child(this.getCreatorID()).child("device_tokens").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // Every token value becomes a key in fcm_list mapped to true; with no tokens,
                    // fcm_list is empty but the message is still queued.
                    Map<String, Object> tokens = (Map<String, Object>) dataSnapshot.getValue();
                    if (tokens != null) {
                        for (Map.Entry<String, Object> token : tokens.entrySet()) {
                            targetTokenListTemp.put((String) token.getValue(), true);
                        }
                    }
                    messageMapTemp.put("fcm_list", targetTokenListTemp);

                    // push() stores the message under a new unique key. A cancelled token read
                    // queues nothing.
                    TelrarelApplication.firebaseRef.child("messages_dispatch_queue").push().setValue(messageMapTemp);


                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
        }
    }

    /**
     * First chosen index, or -1 when nothing is chosen or myAnswers is empty.
     */
    public int getMyAnswer() {
        for (int i = 0; i < myAnswers.size(); i++) {
            if (myAnswers.get(i)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns null only when no answers are loaded; otherwise index must be within the list.
     */
    public TelrarelAnswer getAnswer(int index) {
        if (mTelrarelAnswers.size() == 0) {
            return null;
        }
        return mTelrarelAnswers.get(index);
    }

    /**
     * Matches answerName against each answer's text, picture, place or place ID and returns the
     * first matching position, or -1.
     */
    public int getAnswerIndex(String answerName) {
        for (int i = 0; i < mTelrarelAnswers.size(); i++) {
            if (mTelrarelAnswers.get(i).getText().equals(answerName) || mTelrarelAnswers.get(i).getPicture().equals(answerName) || mTelrarelAnswers.get(i).getPlace().equals(answerName) || mTelrarelAnswers.get(i).getPlaceID().equals(answerName)) {
                return i;
            }
        }
        return -1;
    }

    public ArrayList<TelrarelAnswer> getAnswers() {
        return mTelrarelAnswers;
    }

    public void setAnswerText(int answer, String text) {
        mTelrarelAnswers.get(answer).setText(text);
    }

    public void setQuestionType(int questionType) {
        mQuestionType = questionType;
    }

    /**
     * Toggles the current user's choice of answer answerToCheck and mirrors it to the database.
     * answerToCheck must be a valid index into both myAnswers and mTelrarelAnswers, because neither
     * list is bounds-checked here. mQuestionID and feedEntryID form the database paths, so both
     * must be set first.
     */
    public void setUserAnswer(final int answerToCheck) {

        // Returns at once while an earlier answer's writes are still pending, so taps made during
        // that time are dropped.
        if (mWaitAnswer == false && mWaitAmountRating == false && mWaitSumRating == false) {

            mWaitAnswer = true;
            // Rating types also wait on the two question-level counters, so all three flags must
            // clear before the next toggle.
            if (is5StarsQuestion() || is1to10Question() || is1to100Question()) {
                mWaitAmountRating = true;
                mWaitSumRating = true;
            }

            boolean toReportChosen = false;
            boolean toReportUnChosen = false;
            boolean otherAnswersRemoved = false;

            String userID = TelrarelApplication.User.getID();

            // Choosing: the local flag, the answer's actions and the local count change first, and
            // the database writes follow without waiting for them.
            if (myAnswers.get(answerToCheck) == false) {
                setMyAnswer(answerToCheck, true);
                mTelrarelAnswers.get(answerToCheck).runActions(true);
                setAnswerResult(answerToCheck, getAnswerResult(answerToCheck) + 1);

                // Three plain writes record the choice under the question's users per answer, the
                // user's feed entry and the question's recent answers; unchoosing writes null to
                // the same paths, which deletes them.
                TelrarelApplication.firebaseRef.child("question_user_answers").child(mQuestionID).child(String.valueOf(answerToCheck)).child("user:" + userID).setValue(true);
                TelrarelApplication.firebaseRef.child("user_feed").child(TelrarelApplication.User.getID()).child(feedEntryID).child("my_answers").child(String.valueOf(answerToCheck)).setValue(true);
                TelrarelApplication.firebaseRef.child("question_recent_user_answers").child(mQuestionID).child(TelrarelApplication.User.getID()).child(String.valueOf(answerToCheck)).setValue(true);

                // A history entry with the chosen index, the time and a negative timestamp is
                // pushed to the question's answer feed, so ascending order by timestamp lists
                // newer entries first.
                Map<String, Object> historyActionTemp = new HashMap<>();

                historyActionTemp.put("user_id", TelrarelApplication.User.getID());
                historyActionTemp.put("answer", String.valueOf(answerToCheck));
                historyActionTemp.put("time_posted", new Instant().toString());
                historyActionTemp.put("reverse_timestamp", (Instant.now().getMillis() * -1));
                historyActionTemp.put("action", "ACTION_CHOOSE");

                TelrarelApplication.firebaseRef.child("question_answer_feed").child(mQuestionID).push().setValue(historyActionTemp);

                // The shared result is raised by a transaction, which reruns on conflicting
                // writes, so answers made by others at the same time are not lost; a missing value
                // starts at 1.
                TelrarelApplication.firebaseRef.child("question_answers").child(mQuestionID).child(String.valueOf(answerToCheck)).child("result").runTransaction(new Transaction.Handler() {
                    @Override
                    public Transaction.Result doTransaction(MutableData currentData) {
                        if (currentData.getValue() == null) {
                            currentData.setValue(1);
                        } else {
                            currentData.setValue((Long) currentData.getValue() + 1);
                        }
                        return Transaction.success(currentData);
                    }

                    @Override
                    public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot currentData) {
                        mWaitAnswer = false;
                    }
                });

                if (is5StarsQuestion() || is1to10Question() || is1to100Question()) {
                    TelrarelApplication.firebaseRef.child("questions").child(mQuestionID).child("amount_ratings").runTransaction(new Transaction.Handler() {
                        @Override
                        public Transaction.Result doTransaction(MutableData mutableData) {
                            if (mutableData.getValue() == null) {
                                mutableData.setValue(1);
                            } else {
                                mutableData.setValue((Long) mutableData.getValue() + 1);
                            }
                            return Transaction.success(mutableData);
                        }

                        @Override
                        public void onComplete(DatabaseError databaseError, boolean b, DataSnapshot dataSnapshot) {
                            // mWaitAmountRating clears one second after this transaction
                            // completes, on the timer's own thread, and the timer is cancelled
                            // after its single run.
                            final Timer timer = new Timer();
                            timer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    mWaitAmountRating = false;
                                    timer.cancel();
                                }
                            }, 1000);
                        }
                    });
                    TelrarelApplication.firebaseRef.child("questions").child(mQuestionID).child("sum_ratings").runTransaction(new Transaction.Handler() {
                        @Override
                        public Transaction.Result doTransaction(MutableData mutableData) {
                            if (mutableData.getValue() == null) {
                                // The answer's rating is added to the sum: choosing an answer
                                // rated 4 in a 5-stars question raises sum_ratings by 4 and
                                // amount_ratings by 1.
                                mutableData.setValue(mTelrarelAnswers.get(answerToCheck).getRating());
                            } else {
                                mutableData.setValue((Long) mutableData.getValue() + mTelrarelAnswers.get(answerToCheck).getRating());
                            }
                            return Transaction.success(mutableData);
                        }

                        @Override
                        public void onComplete(DatabaseError databaseError, boolean b, DataSnapshot dataSnapshot) {
                            mWaitSumRating = false;
                        }
                    });
                }
                // Chosen and unchosen flags decide which message sendAnswerFCM sends at the end.
                toReportChosen = true;

                TelrarelApplication.ReportEvent("AnswerChosen");

            } else {
                // Unchoosing deletes the same three entries the choosing branch wrote.
                TelrarelApplication.firebaseRef.child("question_user_answers").child(mQuestionID).child(String.valueOf(answerToCheck)).child("user:" + userID).setValue(null);
                TelrarelApplication.firebaseRef.child("user_feed").child(TelrarelApplication.User.getID()).child(feedEntryID).child("my_answers").child(String.valueOf(answerToCheck)).setValue(null);
                TelrarelApplication.firebaseRef.child("question_recent_user_answers").child(mQuestionID).child(TelrarelApplication.User.getID()).child(String.valueOf(answerToCheck)).setValue(null);

                Map<String, Object> historyActionTemp = new HashMap<>();

                historyActionTemp.put("user_id", TelrarelApplication.User.getID());
                historyActionTemp.put("answer", String.valueOf(answerToCheck));
                historyActionTemp.put("time_posted", new Instant().toString());
                historyActionTemp.put("reverse_timestamp", (Instant.now().getMillis() * -1));
                historyActionTemp.put("action", "ACTION_REMOVE");

                TelrarelApplication.firebaseRef.child("question_answer_feed").child(mQuestionID).push().setValue(historyActionTemp);

                setMyAnswer(answerToCheck, false);
                mTelrarelAnswers.get(answerToCheck).runActions(false);
                setAnswerResult(answerToCheck, getAnswerResult(answerToCheck) - 1);

                // A missing count becomes 0 rather than -1.
                TelrarelApplication.firebaseRef.child("question_answers").child(mQuestionID).child(String.valueOf(answerToCheck)).child("result").runTransaction(new Transaction.Handler() {
                    @Override
                    public Transaction.Result doTransaction(MutableData currentData) {
                        if (currentData.getValue() == null) {
                            currentData.setValue(0);
                        } else {
                            currentData.setValue((Long) currentData.getValue() - 1);
                        }
                        return Transaction.success(currentData);
                    }

                    @Override
                    public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot currentData) {
                        mWaitAnswer = false;
                    }
                });

                if (is5StarsQuestion() || is1to10Question() || is1to100Question()) {
                    // Reverses both counters: unchoosing an answer rated 4 lowers amount_ratings
                    // by 1 and sum_ratings by 4.
                    takeBackRating(answerToCheck);
                }

                toReportUnChosen = true;
                TelrarelApplication.ReportEvent("AnswerUnChosen");
            }
            // A single-answer question keeps at most one chosen answer. Every other chosen answer
            // goes through the same unchoose steps, and for rating types its rating is taken back
            // out of the sum. These writes share the wait flags, so whichever transaction finishes
            // first clears them. The loop reads myAnswers up to mTelrarelAnswers.size(), so
            // myAnswers must be at least that long.
            if (!isMultipleAnswers()) {
                // Example on a 5-stars question with the answer rated 2 already chosen: choosing
                // the answer rated 4 adds 1 and 4, then this loop takes off 1 and 2, so
                // amount_ratings is unchanged and sum_ratings rises by 2.
                for (int i = 0; i < mTelrarelAnswers.size(); i++) {
                    if (i != answerToCheck) {
                        final String index = String.valueOf(i);
                        if (myAnswers.get(i)) {
                            otherAnswersRemoved = true;

                            TelrarelApplication.firebaseRef.child("question_user_answers").child(mQuestionID).child(String.valueOf(i)).child("user:" + userID).setValue(null);
                            TelrarelApplication.firebaseRef.child("user_feed").child(TelrarelApplication.User.getID()).child(feedEntryID).child("my_answers").child(String.valueOf(i)).setValue(null);
                            TelrarelApplication.firebaseRef.child("question_recent_user_answers").child(mQuestionID).child(TelrarelApplication.User.getID()).child(String.valueOf(i)).setValue(null);

                            Map<String, Object> historyActionTemp = new HashMap<>();

                            historyActionTemp.put("user_id", TelrarelApplication.User.getID());
                            historyActionTemp.put("answer", String.valueOf(i));
                            historyActionTemp.put("time_posted", new Instant().toString());
                            historyActionTemp.put("reverse_timestamp", (Instant.now().getMillis() * -1));
                            historyActionTemp.put("action", "ACTION_REMOVE");

                            TelrarelApplication.firebaseRef.child("question_answer_feed").child(mQuestionID).push().setValue(historyActionTemp);

                            setMyAnswer(i, false);
                            mTelrarelAnswers.get(i).runActions(false);
                            setAnswerResult(i, getAnswerResult(i) - 1);
                            TelrarelApplication.firebaseRef.child("question_answers").child(mQuestionID).child(index).child("result").runTransaction(new Transaction.Handler() {
                                @Override
                                public Transaction.Result doTransaction(MutableData currentData) {
                                    if (currentData.getValue() == null) {
                                        currentData.setValue(0);
                                    } else {
                                        currentData.setValue((Long) currentData.getValue() - 1);
                                    }
                                    return Transaction.success(currentData);
                                }

                                @Override
                                public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot currentData) {
                                    mWaitAnswer = false;
                                }
                            });

                            if (is5StarsQuestion() || is1to10Question() || is1to100Question()) {
                                takeBackRating(i);
                            }
                            TelrarelApplication.ReportEvent("AnswerUnChosen");
                        }
                    }
                }
            }

            // The creator hears of a fresh choice as a new answer, and of a switch or a removal as
            // an update.
            if (toReportChosen) {
                if (otherAnswersRemoved) {
                    sendAnswerFCM(false);
                } else {
                    sendAnswerFCM(true);
                }
            } else if (toReportUnChosen) {
                sendAnswerFCM(false);
            }

        }
    }

    /**
     * Takes the rating of answer answerIndex back out of the question's amount_ratings and
     * sum_ratings, and clears the two rating wait flags once done.
     */
    private void takeBackRating(final int answerIndex) {
        // Both counters treat a missing value as 0 instead of going negative.
        TelrarelApplication.firebaseRef.child("questions").child(mQuestionID).child("amount_ratings").runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData mutableData) {
                if (mutableData.getValue() == null) {
                    mutableData.setValue(0);
                } else {
                    mutableData.setValue((Long) mutableData.getValue() - 1);
                }
                return Transaction.success(mutableData);
            }

            @Override
            public void onComplete(DatabaseError firebaseError, boolean committed, DataSnapshot dataSnapshot) {
                // Same one-second delay as when a rating is added, before the amount flag clears.
                final Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        mWaitAmountRating = false;
                        timer.cancel();
                    }
                }, 1000);
            }
        });
        TelrarelApplication.firebaseRef.child("questions").child(mQuestionID).child("sum_ratings").runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData mutableData) {
                if (mutableData.getValue() == null) {
                    mutableData.setValue(0);
                } else {
                    // The rating is read from mTelrarelAnswers at answerIndex each time the
                    // transaction body runs.
                    mutableData.setValue((Long) mutableData.getValue() - mTelrarelAnswers.get(answerIndex).getRating());
                }
                return Transaction.success(mutableData);
            }

            @Override
            public void onComplete(DatabaseError firebaseError, boolean committed, DataSnapshot dataSnapshot) {
                mWaitSumRating = false;
            }
        });
    }

    /**
     * Falls back to the yes/no type name when the current type has no entry in QuestionTypes.
     */
    public String getQuestionTypeString() {
        if (TelrarelApplication.QuestionTypes.get(this.getQuestionType()) != null) {
            return TelrarelApplication.QuestionTypes.get(this.getQuestionType());
        } else {
            return TelrarelApplication.QuestionTypes.get(TelrarelApplication.QUESTION_TYPE_YES_NO);
        }
    }

    /**
     * Opens a date picker on today's date and, once a date is chosen, stores that day at the hour
     * and minute of the current date (midnight when none is set), then calls listener. The
     * picker's month is 0-based, hence the + 1: March arrives as 2 and becomes month 3.
     */
    public void updateDate(final AppCompatActivity activity, final TelrarelOnCompletedListener listener) {

        int hour = 0;
        int minute = 0;
        if (getDate() != null) {
            hour = getDate().toDateTime().getHourOfDay();
            minute = getDate().toDateTime().getMinuteOfHour();
        }
        final DateTime now = new DateTime();
        final int cHour = hour;
        final int cMinute = minute;
        DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {

                // The local date and time are read in the default time zone before conversion to
                // an Instant.
                DateTime onDate = new DateTime(year, monthOfYear + 1, dayOfMonth, cHour, cMinute);
                setDate(new Instant(onDate));
                listener.onCompleted();
            }
        }, now.getYear(), now.getMonthOfYear() - 1, now.getDayOfMonth());

        datePickerDialog.show(activity.getSupportFragmentManager(), "");

    }

    /**
     * Opens a 24-hour time picker at the current time, then stores the chosen hour and minute on
     * the date part of the current time of day, or on 1 January 1970 when none is set; seconds are
     * dropped, and listener is called afterwards.
     */
    public void updateTOD(final AppCompatActivity activity, final TelrarelOnCompletedListener listener) {

        int year = 1970;
        int month = 1;
        int day = 1;
        if (getTOD() != null) {
            year = getTOD().toDateTime().getYear();
            month = getTOD().toDateTime().getMonthOfYear();
            day = getTOD().toDateTime().getDayOfMonth();
        }
        final DateTime now = new DateTime();
        final int cYear = year;
        final int cMonth = month;
        final int cDay = day;
        TimePickerDialog timePickerDialog = TimePickerDialog.newInstance(new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePickerDialog view, int hourOfDay, int minute, int second) {
                DateTime onDate = new DateTime(cYear, cMonth, cDay, hourOfDay, minute);
                setTOD(new Instant(onDate));
                listener.onCompleted();
            }
        }, now.getHourOfDay(), now.getMinuteOfHour(), true);

        timePickerDialog.show(activity.getSupportFragmentManager(), "");

    }

    /**
     * Maps the three known privacy constants to their names and anything else to UNRECOGNIZED.
     */
    public String getPrivTypeString() {
        if (getPrivType() == TelrarelApplication.PRIV_TYPE_OPEN) {
            return "PRIV_TYPE_OPEN";
        } else if (getPrivType() == TelrarelApplication.PRIV_TYPE_CLOSED) {
            return "PRIV_TYPE_CLOSED";
        } else if (getPrivType() == TelrarelApplication.PRIV_TYPE_PARTIAL) {
            return "PRIV_TYPE_PARTIAL";
        }
        return "UNRECOGNIZED";
    }

    public String getID() {
        return mQuestionID;
    }

    public void setID(String id) {

        mQuestionID = id;

    }

    public String getSentTo() {
        return mSentTo;
    }

    /**
     * Same field report as toString, but without the ID, chat and hidden-recipient fields and in a
     * different order; a missing date or time of day adds NONE with no line break.
     */
    public String toStringPriorToPosting() {
        String reportString = "mCreatorID: " + mCreator.getID() + "\n";
        reportString += "mQuestion: " + mQuestion + "\n";
        reportString += "mTimePosted: " + mTimePosted.toString() + "\n";
        reportString += "mPrivType: " + getPrivTypeString() + "\n";
        reportString += "mQuestionType: " + getQuestionTypeString() + "\n";
        reportString += "answer_amount: " + String.valueOf(mAmountAnswers) + "\n";
        reportString += "mTelrarelAnswers: " + TelrarelAnswersToString();
        reportString += "question_pics_amount: " + String.valueOf(question_pics_amount) + "\n";
        reportString += "mQuestionPics: " + mQuestionPics.toString() + "\n";
        reportString += "mQuestionPicDescriptions: " + mQuestionPicDescriptions.toString() + "\n";
        reportString += "mQuestionRecipients: " + mQuestionRecipients.toString() + "\n";
        reportString += "mShareable: " + getShareableString() + "\n";
        reportString += "mPlace: " + mPlace + "\n";
        reportString += "mPlaceID: " + mPlaceID + "\n";
        reportString += "mPlaceAttributions: " + mPlaceAttributions + "\n";
        reportString += "mLink: " + mLink + "\n";
        reportString += (mDate != null ? "mDate: " + mDate.toString() + "\n" : "NONE");
        reportString += (mTOD != null ? "mTOD: " + mTOD.toString() + "\n" : "NONE");
        reportString += "mPlaceLat: " + mPlaceLat + "\n";
        reportString += "mPlaceLng: " + mPlaceLng + "\n";

        return reportString;
    }

    public String getLink() {
        return mLink;
    }

    public Instant getDate() {
        return mDate;
    }

    public void setDate(Instant date) {
        mDate = date;
    }

    public Instant getTOD() {
        return mTOD;
    }

    public void setTOD(Instant TOD) {
        mTOD = TOD;
    }

    public void setLink(String link) {
        mLink = link;
    }

    public String getPlace() {
        return mPlace;
    }

    public void setPlace(String place) {
        mPlace = place;
    }

    public String getPlaceID() {
        return mPlaceID;
    }

    public void setPlaceID(String placeID) {
        mPlaceID = placeID;
    }

    public double getPlaceLat() {
        return mPlaceLat;
    }

    public void setPlaceLat(double placeLat) {
        mPlaceLat = placeLat;
    }

    public double getPlaceLng() {
        return mPlaceLng;
    }

    public void setPlaceLng(double placeLng) {
        mPlaceLng = placeLng;
    }

    public String getPlaceAttributions() {
        return mPlaceAttributions;
    }

    public void setPlaceAttributions(String placeAttributions) {
        mPlaceAttributions = placeAttributions;
    }

    public boolean getShareable() {
        return mShareable;
    }

    public String getShareableString() {
        if (mShareable) {
            return "true";
        }
        return "false";
    }

    public boolean isMultipleAnswers() {
        return mMultipleAnswers;
    }

    public void setMultipleAnswers(boolean b) {
        mMultipleAnswers = b;
    }

    public String getMultipleAnswersString() {
        if (mMultipleAnswers) {
            return "true";
        }
        return "false";
    }

    /**
     * Compares IDs, so a different TelrarelUser object for the same account still counts as the
     * creator.
     */
    public boolean isUserCreator() {
        if (mCreator.getID().equals(TelrarelApplication.User.getID())) {
            return true;
        }
        return false;
    }

    /**
     * Formats in the default time zone, for example Tue, Mar 5.
     */
    public String getDateString() {
        if (mDate != null) {
            DateTimeFormatter formatter = DateTimeFormat.forPattern("E, MMM d");
            return formatter.print(mDate.toDateTime());
        }
        return "";
    }

    /**
     * k is the 1 to 24 hour, so 14:30 prints as 14:30 and midnight as 24:00.
     */
    public String getTODString() {
        if (mTOD != null) {
            DateTimeFormatter formatter = DateTimeFormat.forPattern("k:mm");
            return formatter.print(mTOD.toDateTime());
        }
        return "";
    }

    public void setShareable(boolean shareable) {
        mShareable = shareable;
    }

    public long getSumRatings() {
        return mSumRatings;
    }

    public long getAmountRatings() {
        return mAmountRatings;
    }

    public void setAmountRatings(long amountRatings) {
        mAmountRatings = amountRatings;
    }

    public long getAmountAnswers() {
        return mAmountAnswers;
    }

    /**
     * Takes an int, which is widened to the long field.
     */
    public void setAmountAnswers(int amount) {
        mAmountAnswers = amount;
    }

    public void setSumRatings(long sumRatings) {
        mSumRatings = sumRatings;
    }

    public String getSentToGroupID() {
        return mSentToGroupID;
    }

    public void setSentToGroupID(String toID) {
        mSentToGroupID = toID;
    }

    public String getFollowup() {
        return mFollowup;
    }

    public void setFollowup(String followup) {
        mFollowup = followup;
    }

    /**
     * Both bounds are exclusive: a type equal to the minimum or maximum constant is not a
     * notification.
     */
    public boolean isNotification() {
        return this.getQuestionType() > TelrarelApplication.QUESTION_TYPE_NOTIFICATION_MIN && this.getQuestionType() < TelrarelApplication.QUESTION_TYPE_NOTIFICATION_MAX;
    }

    public boolean isYesNoQuestion() {
        return this.getQuestionType() == TelrarelApplication.QUESTION_TYPE_YES_NO;
    }

    public boolean isYesMaybeNoQuestion() {
        return this.getQuestionType() == TelrarelApplication.QUESTION_TYPE_YES_MAYBE_NO;
    }

    public boolean isAnswersQuestion() {
        return this.getQuestionType() == TelrarelApplication.QUESTION_TYPE_ANSWERS;
    }

    public boolean isPicturesQuestion() {
        return this.getQuestionType() == TelrarelApplication.QUESTION_TYPE_PICTURES;
    }

    public boolean isTimesPlacesQuestion() {
        return this.getQuestionType() == TelrarelApplication.QUESTION_TYPE_TIMES_PLACES;
    }

    public boolean is5StarsQuestion() {
        return this.getQuestionType() == TelrarelApplication.QUESTION_TYPE_5_STARS;
    }

    public boolean is1to10Question() {
        return this.getQuestionType() == TelrarelApplication.QUESTION_TYPE_1_TO_10;
    }

    public boolean is1to100Question() {
        return this.getQuestionType() == TelrarelApplication.QUESTION_TYPE_1_TO_100;
    }

    public void deleteLocation() {
        mPlace = "";
        mPlaceAttributions = "";
        mPlaceID = "";
        mPlaceLng = 0.0;
        mPlaceLat = 0.0;
    }

    public void deleteLink() {
        mLink = "";
    }

    public boolean isLoaded() {
        return mLoaded;
    }

    public void setLoaded(boolean status) {
        mLoaded = status;
    }

    public boolean isRead() {
        return mRead;
    }

    public void setRead(boolean status) {
        mRead = status;
    }

    /**
     * Each answer's toString followed by a bar, wrapped in brackets and ending with a line break,
     * as in [a|b|].
     */
    public String TelrarelAnswersToString() {
        String toReturn = "";
        toReturn += "[";
        for (int i = 0; i < mTelrarelAnswers.size(); i++) {
            toReturn += mTelrarelAnswers.get(i).toString() + "|";
        }
        toReturn += "]\n";
        return toReturn;
    }

    public Long getReverseTimestamp() {
        return mReverseTimestamp;
    }

    public void setReverseTimestamp(Long timestamp) {
        mReverseTimestamp = timestamp;
    }

    public boolean isDeleted() {
        return mDeleted;
    }

    public void setDeleted(boolean deleted) {
        mDeleted = deleted;
    }


    @Override
    public String toString() {
        String reportString = "mQuestionID: " + mQuestionID + "\n";
        reportString += "mCreatorID: " + mCreator.getID() + "\n";
        reportString += "mQuestion: " + mQuestion + "\n";
        reportString += "mTimePosted: " + mTimePosted.toString() + "\n";
        reportString += "mPrivType: " + getPrivTypeString() + "\n";
        reportString += "mQuestionType: " + getQuestionTypeString() + "\n";
        reportString += "answer_amount: " + String.valueOf(mAmountAnswers) + "\n";
        reportString += "mTelrarelAnswers: " + TelrarelAnswersToString();
        reportString += "mQuestionPics: " + mQuestionPics.toString() + "\n";
        reportString += "mQuestionPicDescriptions: " + mQuestionPicDescriptions.toString() + "\n";
        reportString += "question_pics_amount: " + String.valueOf(question_pics_amount) + "\n";
        reportString += "mQuestionRecipients: " + mQuestionRecipients.toString() + "\n";
        reportString += "mShareable: " + getShareableString() + "\n";
        reportString += "mPlace: " + mPlace + "\n";
        reportString += "mPlaceID: " + mPlaceID + "\n";
        reportString += "mPlaceLat: " + mPlaceLat + "\n";
        reportString += "mLink: " + mLink + "\n";
        reportString += (mDate != null ? "mTime: " + mDate.toString() + "\n" : "NONE");
        reportString += (mTOD != null ? "mTOD: " + mTOD.toString() + "\n" : "NONE");
        reportString += "mPlaceLng: " + mPlaceLng + "\n";
        reportString += "mPlaceAttributions: " + mPlaceAttributions + "\n";
        reportString += "hidden_recipients: " + Boolean.toString(hidden_recipients) + "\n";
        reportString += "mChatMessages: " + mChatMessages.toString() + "\n";

        return reportString;
    }

    /**
     * Detaches every stored value and child listener from its reference. Only the loading
     * constructor creates the two maps, so this is for questions built that way.
     */
    public void clearListeners() {
        for (Map.Entry<DatabaseReference,ValueEventListener> listener: ValueEventListeners.entrySet()) {
            listener.getKey().removeEventListener(listener.getValue());
        }
        for (Map.Entry<DatabaseReference,ChildEventListener> listener: ChildEventListeners.entrySet()) {
            listener.getKey().removeEventListener(listener.getValue());
        }
    }

    public boolean isYesNoType() {
        return this.isYesNoQuestion() || this.isYesMaybeNoQuestion();
    }

    public boolean isMultipleChoiceType() {
        return this.isAnswersQuestion() || this.isPicturesQuestion() || this.isTimesPlacesQuestion();
    }

    public boolean isRatingType() {
        return this.is5StarsQuestion() || this.is1to10Question() || this.is1to100Question();
    }

    public void setmLoaded(boolean mLoaded) {
        this.mLoaded = mLoaded;
    }

    public boolean ismRead() {
        return mRead;
    }

    public void setmRead(boolean mRead) {
        this.mRead = mRead;
    }

    public List<TelrarelChatMessage> getChatMessages() {
        return mChatMessages;
    }

    /**
     * Linear scan by message ID, so the cost grows with the number of chat messages.
     */
    public boolean chatMessageExists(String id) {
        for (int i = 0; i < this.getChatMessages().size(); i++) {
            if (this.getChatMessages().get(i).getID().equals(id)) {
                return true;
            }
        }
        return false;
    }

    public boolean isChatEnabled() {
        return mChatEnabled;
    }

    public void setChatEnabled(boolean chatEnabled) {
        mChatEnabled = chatEnabled;
    }

    public String getTempChatMessage() {
        return tempChatMessage;
    }

    /**
     * Starts the typing loop only when none is running and the new draft is not empty; a running
     * loop picks up later changes on its next check.
     */
    public void setTempChatMessage(String tempChatMessage) {
        this.tempChatMessage = tempChatMessage;

        if (!isRunningThread() && !this.tempChatMessage.equals("")) {
            setTypingThread();
        }


    }

    public boolean isHiddenRecipients() {
        return hidden_recipients;
    }

    public void setHiddenRecipients(boolean hidden) {
        this.hidden_recipients = hidden;
    }

    /**
     * Sums every answer's result, so a user holding several answers is counted once per answer.
     */
    public long getHowManyAnswered() {
        long result = 0;
        for (int i = 0; i < this.getAnswers().size(); i++) {
            result += this.getAnswers().get(i).getResult();
        }
        return result;
    }

    public long getAmountRead() {
        return amount_read;
    }

    public void setAmountRead(long amount) {
        amount_read = amount;
    }

    /**
     * With no group recipients and a read count equal to the recipient count, the all-read string
     * is returned; any "group:" key rules that branch out. Example: 5 user recipients with 3 reads
     * give the some-read line with 3 and the plural ending.
     */
    public String getReadByString() {
        boolean is_group_recipient = false;
        for (Map.Entry<String, String> recipient : this.getQuestionRecipients().entrySet()) {
            if (recipient.getKey().startsWith("group:")) {
                is_group_recipient = true;
            }
        }
        if (this.getAmountRead() == this.getQuestionRecipients().size() && is_group_recipient == false) {
            return TelrarelApplication.mContext.getString(R.string.read_by_all_recipients);
        } else {
            // One reader takes the singular ending and more take the plural; 0 falls through to an
            // empty string.
            if (this.getAmountRead() == 1) {
                return TelrarelApplication.mContext.getString(R.string.read_by_some_recipients_1) + " " + amount_read + " " + TelrarelApplication.mContext.getString(R.string.read_by_some_recipients_3);
            } else if (this.getAmountRead() > 1) {
                return TelrarelApplication.mContext.getString(R.string.read_by_some_recipients_1) + " " + amount_read + " " + TelrarelApplication.mContext.getString(R.string.read_by_some_recipients_2);
            }
        }
        return "";
    }

    /**
     * Compares the read count with every recipient key, groups included, to pick between the two
     * status drawables.
     */
    public int getReadByIcon() {
        if (this.getAmountRead() == this.getQuestionRecipients().size()) {
            return R.drawable.status_received;
        }
        return R.drawable.status_read;
    }


    /**
     * True only when the group ID begins with "public_feed"; an empty group ID gives false.
     */
    public boolean isPublicFeedQuestion() {
        if (mSentToGroupID.startsWith("public_feed")) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isSharedQuestion() {
        if (mSharedBy != null){
            return true;
        } else {
            return false;
        }
    }

    public boolean isSharedByUser() {
        if (mSharedBy == null){
            return false;
        } else if (TelrarelApplication.User.getID().equals(mSharedBy.getID())){
            return true;
        } else {
            return false;
        }
    }

    public TelrarelUser getSharedByUser() {
        return mSharedBy;

    }

    public String getSharedByID() {
        if (mSharedBy == null){
            return "";
        } else {
            return mSharedBy.getID();
        }

    }

    /**
     * Runs a loop on AsyncTask's shared executor that writes the user's name under the question's
     * chat-activity node, keeps it while the draft changes, and removes it once the draft stops
     * changing.
     */
    public void setTypingThread() {

        AsyncTask.execute(new Runnable() {
            String savedText = "";

            @Override
            public void run() {
                // Marked running from inside the task, so isRunningThread turns true only once the
                // task has started.
                setRunningThread(true);
                TelrarelApplication.firebaseRef.child("question_chat_activity").child(getID()).child(TelrarelApplication.User.getID()).setValue(TelrarelApplication.User.getName());
                // Cleared after the activity write, so a stop set before the task started has no
                // effect on this loop.
                killThread = false;
                while (!killThread) {
                    // With a draft of h left unchanged, pass one sees it differ from the empty
                    // savedText and saves it, and pass two finds no change and sets killThread;
                    // each pass sleeps a second, so the entry stays for at least about two
                    // seconds.
                    if (savedText.equals(getTempChatMessage())) {
                        killThread = true;
                    } else {
                        savedText = getTempChatMessage();
                    }
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // The activity entry is removed before the running flag drops, so a new loop
                // started afterwards writes a fresh entry.
                stopWritingActivity();
                setRunningThread(false);
            }

        });
    }

    public void stopWritingActivity() {
        TelrarelApplication.firebaseRef.child("question_chat_activity").child(getID()).child(TelrarelApplication.User.getID()).removeValue();
    }

    /**
     * Reads a snapshot of the question's chat-activity node, where each child is a user ID mapped
     * to a name, and builds the writing line from the names other than the current user's.
     */
    public void updateChatActivityString(DataSnapshot dataSnapshot) {
        String tempString = "";

        Object value = dataSnapshot.getValue();

        if (value != null) {
            List<String> otherUsernames = new ArrayList<>();
            int amountOfUsers = 0;

            for (DataSnapshot user : dataSnapshot.getChildren()) {
                if (!user.getKey().equals(TelrarelApplication.User.getID())) {
                    otherUsernames.add((String) user.getValue());
                    amountOfUsers++;
                }
            }
            Resources mResControl = TelrarelApplication.mContext.getResources();
            // One other writer gives the name and the is-writing string, two give both names
            // joined by the and string.
            if (amountOfUsers == 1) {
                tempString = "<b>" + otherUsernames.get(0) + "</b> " + mResControl.getString(R.string.is_writing);
            } else if (amountOfUsers == 2) {
                tempString = "<b>" + otherUsernames.get(0) + "</b> " + mResControl.getString(R.string.and_string) + " <b>" + otherUsernames.get(1) + " </b>" + mResControl.getString(R.string.are_writing);
            } else if (amountOfUsers > 2) {
                // Three or more other writers name the first one and count the rest, so 4 writers
                // give the first name and 3 with the others string.
                tempString = "<b>" + otherUsernames.get(0) + "</b> " + mResControl.getString(R.string.and_string) + " <b>" + (amountOfUsers-1) + mResControl.getString(R.string.others_string) + " </b>" + mResControl.getString(R.string.are_writing);

            }

        } else {
            tempString = "";
        }

        // An empty node, or one holding only the current user, leaves the line empty.
        chatActivityString = tempString;
    }

    public String getFeedEntryID() {
        return feedEntryID;
    }

    public void setFeedEntryID(String feedEntryID) {
        this.feedEntryID = feedEntryID;
    }

    public boolean isSurveyQuestion() {
        return surveyQuestion;
    }

    public void setSurveyQuestion(boolean surveyQuestion) {
        this.surveyQuestion = surveyQuestion;
    }

    public boolean isRunningThread() {
        return runningThread;
    }

    public void setRunningThread(boolean runningThread) {
        this.runningThread = runningThread;
    }

    public String getChatActivityString() {
        return chatActivityString;
    }

}
