/*
 * Holds one answer to a question: its text, picture, link, date, time of day, place, rating, vote
 * count ("result") and optional action entries. The loading constructor reads the answer once from
 * the Firebase node question_answers/<question>/<index>, fills the fields and show flags, then
 * hands itself to a TelrarelAnswerLoadingListener. The update methods edit fields through dialogs
 * or events, saveInitialAnswer writes the node back, and runActions turns the stored actions into
 * EventBus events and tag writes. The blank constructor leaves mReference null, so setReference
 * must be called before saving or attaching a result listener.
 */
package com.telrarel.www.queskrandroidapp;

import android.app.Activity;
import android.text.InputType;
import android.util.Log;
import android.util.Patterns;

import androidx.appcompat.app.AppCompatActivity;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.joda.time.DateTime;
import org.joda.time.Instant;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class TelrarelAnswer {

    private String mIcon;
    /**
     * Vote count read from "result"; saveInitialAnswer writes 0 here whatever this holds, and live
     * changes reach only the listener given to attachResultListener.
     */
    private long mResult;
    private String mText;
    /**
     * Only its calendar day is chosen by updateDate; the hour and minute come from the previous
     * value.
     */
    private Instant mDate;
    /**
     * Only its hour and minute are chosen by updateTOD; the date part stays at the previous value
     * or 1970-01-01.
     */
    private Instant mTOD;
    private String mPlace;
    private String mPlaceID;
    private String mPlaceAttributions;
    /**
     * Zero means "no coordinate": saveInitialAnswer omits a coordinate equal to 0.0.
     */
    private double mPlaceLat;
    private double mPlaceLng;
    private String mQuestion;
    /**
     * Node of this answer in the database; null after the blank constructor until setReference is
     * called.
     */
    private DatabaseReference mReference;
    private TelrarelAnswerLoadingListener mListener;
    private ValueEventListener mResultListener;
    /**
     * -1 means no rating; saveInitialAnswer then leaves "rating" out.
     */
    private long mRating;
    private String mPicture;
    private String mLink;
    private String mCTA;
    /**
     * Position of the answer under its question; also the node key and the id carried by the
     * place-pick event.
     */
    private int mIndex;

    /**
     * Set by loading when the field is present. saveInitialAnswer needs them for link, date, time
     * of day and place, but text, picture, icon and call to action are saved without them.
     */
    private boolean showText;
    private boolean showDate;
    private boolean showTOD;
    private boolean showPlace;
    private boolean showLink;

    //Action stuff:
    private Map<String,Object> mActions;

    //Blank constructor
    public TelrarelAnswer(){
        // Empty strings, -1 and 0 act as "unset" markers that saveInitialAnswer and toString test
        // for.
        mIcon = "";
        mResult = 0;
        mText = "";
        mDate = null;
        mTOD = null;
        mPlace = "";
        mPlaceID = "";
        mPlaceAttributions = "";
        mPlaceLat = 0;
        mPlaceLng = 0;
        mQuestion = "";
        mReference = null;
        mListener = null;
        mResultListener = null;
        mRating = -1;
        mPicture = "";
        mLink = "";
        mCTA = "";
        mIndex = -1;

        showText = false;
        showDate = false;
        showTOD = false;
        showPlace = false;
        showLink = false;

        mActions = new HashMap<>();
    }

    //Loads the answer at the given index of the question
    public TelrarelAnswer(String question, int index, TelrarelAnswerLoadingListener listener){

        // The question key and index together locate the node read below.
        mQuestion = question;
        mListener = listener;
        mIcon = "";
        mResult = 0;
        mText = "";
        mDate = null;
        mTOD = null;
        mPlace = "";
        mPlaceID = "";
        mPlaceAttributions = "";
        mPlaceLat = 0;
        mPlaceLng = 0;
        mReference = null;
        mResultListener = null;
        mRating = -1;
        mPicture = "";
        mLink = "";
        mCTA = "";
        mIndex = index;

        showText = false;
        showDate = false;
        showTOD = false;
        showPlace = false;
        showLink = false;

        mActions = new HashMap<>();

        // For example, question "q1" and index 2 give question_answers/q1/2.
        mReference = TelrarelApplication.firebaseRef.child("question_answers").child(mQuestion).child(String.valueOf(index));

        // The read is asynchronous, so the constructor returns before any field is filled, and
        // callers must wait for onAnswerLoaded.
        mReference.addListenerForSingleValueEvent( new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                try {
                    // A node that is not a map makes this cast throw; the catch below only logs
                    // it, and the loading listener is not called.
                    Map<String, Object> map = (Map) dataSnapshot.getValue();

                    // A missing node gives null, and the listener is still called with the default
                    // values.
                    if (map != null) {

                        if(map.get("text") != null) {
                            mText = (String) map.get("text");
                            showText = true;
                        }

                        if(map.get("picture") != null){
                            mPicture = (String) map.get("picture");
                        }

                        if(map.get("link") != null){
                            mLink = (String) map.get("link");
                            showLink = true;
                        }

                        if (map.get("result") != null) {
                            // Firebase returns whole numbers as Long, which this cast needs; a
                            // decimal value would throw and end the load in the catch.
                            mResult = (long) map.get("result");
                        }

                        if(map.get("icon") != null){
                            mIcon = (String) map.get("icon");
                        }

                        if (map.get("rating") != null) {
                            mRating = (long) map.get("rating");
                        }

                        if (map.get("date") != null) {
                            // Expects the ISO-8601 text that saveInitialAnswer writes with
                            // Instant.toString.
                            mDate = Instant.parse((String) map.get("date"));
                            showDate = true;
                        }

                        if (map.get("tod") != null) {
                            mTOD = Instant.parse((String) map.get("tod"));
                            showTOD = true;
                        }

                        if (map.get("place") != null) {
                            mPlace = (String) map.get("place");
                            showPlace = true;
                        }

                        if (map.get("place_id") != null) {
                            mPlaceID = (String) map.get("place_id");
                        }

                        if (map.get("place_attributions") != null) {
                            mPlaceAttributions = (String) map.get("place_attributions");
                        }

                        if (map.get("place_lat") != null) {
                            // Casting through Number accepts both Long and Double, since a
                            // whole-degree coordinate comes back as Long.
                            mPlaceLat = ((Number) map.get("place_lat")).doubleValue();
                        }

                        if (map.get("place_lng") != null) {
                            mPlaceLng = ((Number) map.get("place_lng")).doubleValue();
                        }

                        //load actions
                        if (map.get("action_question_post") != null) {
                            // Action values are copied raw; runActions casts them to their
                            // expected types only when it runs.
                            mActions.put("action_question_post",map.get("action_question_post"));
                        }
                        if (map.get("action_question_post_delay") != null) {
                            mActions.put("action_question_post_delay",map.get("action_question_post_delay"));
                        }
                        if (map.get("action_subscribe_to_group") != null) {
                            mActions.put("action_subscribe_to_group",map.get("action_subscribe_to_group"));
                        }
                        if (map.get("action_open_link") != null) {
                            mActions.put("action_open_link",map.get("action_open_link"));
                        }
                        if (map.get("action_tag_user") != null) {
                            mActions.put("action_tag_user",map.get("action_tag_user"));
                        }

                        if(map.get("call_to_action") != null){
                            mCTA = (String) map.get("call_to_action");
                        }

                    }

                    // Cleared here, so a result listener attached before this callback fires is no
                    // longer stored for dettachResultListener; attach after onAnswerLoaded.
                    mResultListener = null;
                    // Inside the try, so an exception thrown by the listener is also only logged.
                    mListener.onAnswerLoaded(TelrarelAnswer.this);
                } catch (Exception ex ) {
                    Log.d("Telrarel","TelrarelAnswer: " + ex.getMessage());
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }


    /**
     * Builds the complete node and replaces it with setValue. Keys left out of the map, including
     * any earlier vote count, are removed. For example, an answer with a place name but showPlace
     * false is stored without any place keys.
     */
    public void saveInitialAnswer(){
        Map<String, Object> childMap = new HashMap<>();
        // Every save resets the vote count to zero.
        childMap.put("result", 0);

        if(!mText.equals("")){
            childMap.put("text",mText);
        }

        if(!mPicture.equals("")){
            childMap.put("picture",mPicture);
        }

        // A link is written only when it is non-empty and showLink is set.
        if(!mLink.equals("") && showLink){
            childMap.put("link",mLink);
        }

        if(!mCTA.equals("")){
            childMap.put("call_to_action",mCTA);
        }

        if(!mIcon.equals("")){
            childMap.put("icon",mIcon);
        }

        if(mRating != -1){
            childMap.put("rating",mRating);
        }

        // Stored as ISO-8601 text, so the Instant.parse calls in the loader can read it back.
        if(mDate != null && showDate){
            childMap.put("date",mDate.toString());
        }

        if(mTOD != null && showTOD) {
            childMap.put("tod",mTOD.toString());
        }

        if(!mPlace.equals("") && showPlace){
            childMap.put("place", mPlace);
        }

        if(!mPlaceID.equals("") && showPlace){
            childMap.put("place_id", mPlaceID);
        }

        if(!mPlaceAttributions.equals("") && showPlace){
            childMap.put("place_attributions", mPlaceAttributions);
        }

        // A coordinate of exactly 0.0 is treated as unset and is not written.
        if(mPlaceLat != 0.0 && showPlace){
            childMap.put("place_lat", mPlaceLat);
        }

        if(mPlaceLng != 0.0 && showPlace){
            childMap.put("place_lng", mPlaceLng);
        }

        //actions
        for (Map.Entry<String, Object> action : mActions.entrySet()) {
            // Actions are stored as top-level keys under the same names the loader checks, so they
            // survive a save and reload.
            childMap.put(action.getKey(), action.getValue());
        }

        // Needs mReference to be non-null: either build the object with the loading constructor or
        // call setReference first.
        mReference.setValue(childMap);
    }

    public void setTelrarelAnswerLoadingListener(TelrarelAnswerLoadingListener listener){
        mListener = listener;
    }

    /**
     * Listens to the "result" child continuously, unlike the one-time load, and keeps the listener
     * so it can be removed later.
     */
    public void attachResultListener(ValueEventListener listener){
        mResultListener = listener;
        mReference.child("result").addValueEventListener(mResultListener);
    }

    /**
     * Removes the listener stored by the last attachResultListener call; pair each attach with
     * this call.
     */
    public void dettachResultListener(){
        mReference.child("result").removeEventListener(mResultListener);
    }



    //Getters and Setters
    public String getIcon(){
        return mIcon;
    }
    public void setIcon(String icon){
        mIcon = icon;
    }

    public long getResult(){return mResult;}
    public void setResult(long result){mResult = result;}

    public String getText(){return mText;}
    public void setText(String text){mText = text;}

    public Instant getDate(){return mDate;}
    public Instant getTOD(){return mTOD;}
    public void setDate(Instant date){mDate = date;}
    public void setTOD(Instant tod) {mTOD = tod;}

    public String getPlace(){return mPlace;}
    public void setPlace(String place){mPlace = place;}

    public String getPlaceID(){return mPlaceID;}
    public void setPlaceID(String pID){mPlaceID = pID;}

    public String getPlaceAttributions(){return mPlaceAttributions;}
    public void setPlaceAttributions(String pAttr){mPlaceAttributions = pAttr;}

    public double getPlaceLat(){return mPlaceLat;}
    public void setPlaceLat(double pLat){mPlaceLat = pLat;}
    public double getPlaceLng(){return mPlaceLng;}
    public void setPlaceLng(double pLng){mPlaceLng = pLng;}

    public String getQuestion(){return mQuestion;}
    public void setQuestion(String question){mQuestion = question;}

    public DatabaseReference getReference(){return mReference;}
    /**
     * Blank-constructed answers need this before saveInitialAnswer or attachResultListener.
     */
    public void setReference(DatabaseReference ref){mReference = ref;}

    public TelrarelAnswerLoadingListener getListener(){return mListener;}
    public void setListener(TelrarelAnswerLoadingListener listener){mListener = listener;}

    public long getRating(){return mRating;}
    public void setRating(long rating){mRating = rating;}

    public String getPicture(){return mPicture;}
    public void setPicture(String picture){mPicture = picture;}

    public String getLink(){return mLink;}
    public void setLink(String link){mLink = link;}

    public int getIndex(){return mIndex;}
    public void setIndex(int index){mIndex = index;}

    /**
     * The dialog is prefilled with the current text. Empty input shows a toast and reopens the
     * dialog, so the listener fires only after non-empty text is set. showText is not changed
     * here.
     */
    public void updateText(final Activity mActivity, final TelrarelOnCompletedListener listener){
        new MaterialDialog.Builder(mActivity)
                .title(R.string.add_answer_title)
                .content(R.string.add_answer_hint)
                .inputType(InputType.TYPE_CLASS_TEXT)
                .input(getText() , "", new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(MaterialDialog dialog, CharSequence input) {
                        String text = String.valueOf(input);
                        if(!text.equals("")) {
                            setText(String.valueOf(input));
                            listener.onCompleted();
                        }else{
                            TelrarelApplication.sendToast(mActivity.getString(R.string.not_a_valid_answer));
                            // Re-entry builds a new dialog each time, until the user enters
                            // non-empty text or dismisses the dialog.
                            updateText(mActivity, listener);
                        }
                    }
                }).show();

    }

    /**
     * Picks only the day, keeps the existing hour and minute, and opens the picker on today. For
     * example, an old value of 14:30 plus a pick of 5 March gives 5 March at 14:30 local time.
     * showDate is not set here.
     */
    public void updateDate(AppCompatActivity activity, final TelrarelOnCompletedListener listener){
        int hourOfDay = 0;
        int minuteOfHour = 0;
        if(getDate() != null) {
            // toDateTime converts to the default time zone, so the kept hour is local time.
            hourOfDay = getDate().toDateTime().getHourOfDay();
            minuteOfHour = getDate().toDateTime().getMinuteOfHour();
        }
        DateTime date = new DateTime();
        final int currentHourOfDay = hourOfDay;
        final int currentMinuteOfHour = minuteOfHour;

        // The picker works with zero-based months
        DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
                // For example, a March pick arrives as monthOfYear 2 and becomes month 3 for Joda.
                DateTime date = new DateTime(year, monthOfYear + 1, dayOfMonth, currentHourOfDay, currentMinuteOfHour);
                setDate(new Instant(date));
                listener.onCompleted();
            }
        },date.getYear(), date.getMonthOfYear() - 1,date.getDayOfMonth())
                .show(activity.getSupportFragmentManager(), "");

    }

    /**
     * Picks only the hour and minute in 24-hour mode, with the picker preset to the current time.
     * The year, month and day are kept from the existing value or default to 1970-01-01, and
     * seconds are dropped.
     */
    public void updateTOD(AppCompatActivity activity, final TelrarelOnCompletedListener listener){
        int year = 1970;
        int month = 1;
        int day = 1;
        if(getTOD() != null) {
            year = getTOD().toDateTime().getYear();
            month = getTOD().toDateTime().getMonthOfYear();
            day = getTOD().toDateTime().getDayOfMonth();
        }
        DateTime date = new DateTime();

        final int currentYear = year;
        final int currentMonthOfYear = month;
        final int currentDayOfMonth = day;

        TimePickerDialog.newInstance(new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePickerDialog view, int hourOfDay, int minute, int second) {
                // Combines the kept date with the picked time in the default time zone.
                DateTime date = new DateTime(currentYear, currentMonthOfYear, currentDayOfMonth,hourOfDay, minute);
                setTOD(new Instant(date));
                listener.onCompleted();
            }
        }, date.getHourOfDay(), date.getMinuteOfHour(), true)
                .show(activity.getSupportFragmentManager(), "");
    }

    /**
     * Works like updateText, but input must match Android's WEB_URL pattern, and rejected input
     * reopens the dialog.
     */
    public void updateLink(final Activity mActivity, final TelrarelOnCompletedListener listener){

        new MaterialDialog.Builder(mActivity)
                .title(R.string.dialog_edit_link)
                .inputType(InputType.TYPE_CLASS_TEXT)
                .input(getLink(), "", new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(MaterialDialog dialog, CharSequence input) {
                        String link = String.valueOf(input);

                        if (!link.equals("") && Patterns.WEB_URL.matcher(link).matches()) {
                            setLink(link);
                            listener.onCompleted();
                        } else {
                            TelrarelApplication.sendToast(mActivity.getString(R.string.not_a_valid_link));
                            updateLink(mActivity, listener);
                        }
                    }
                }).show();

    }

    /**
     * Only posts an event carrying mIndex; the place fields are filled by whatever subscriber
     * handles it.
     */
    public void updatePlace(){
        EventBus.getDefault().post(new TelrarelEventPickAnswerPlace(mIndex));
    }

    public String getDateString(){
        String result = "";
        if(mDate != null) {
            // Prints the weekday and month in short form, such as "Tue, Mar 5", in the default
            // locale and zone.
            DateTimeFormatter dtf = DateTimeFormat.forPattern("E, MMM d");

            result = dtf.print(mDate.toDateTime());
        }
        return result;
    }

    public String getTODString(){
        String result = "";
        if(mTOD != null) {
            // k is the 1–24 hour, so 9:05 prints "9:05" and midnight prints "24:00".
            DateTimeFormatter dtf = DateTimeFormat.forPattern("k:mm");

            result = dtf.print(mTOD.toDateTime());
        }
        return result;
    }

    public String getPlaceString(){
        // The attributions, when present, go on a second line below the place name.
        String result = getPlace();
        if(!getPlaceAttributions().equals("")){
            result += "\n" + getPlaceAttributions();
        }

        return result;
    }

    public boolean isShowDate() {
        return showDate;
    }

    public void setShowDate(boolean showDate) {
        this.showDate = showDate;
    }

    public boolean isShowTOD() {
        return showTOD;
    }

    public void setShowTOD(boolean showTOD) {
        this.showTOD = showTOD;
    }

    public boolean isShowText() {
        return showText;
    }

    public void setShowText(boolean showText) {
        this.showText = showText;
    }

    public boolean isShowPlace() {
        return showPlace;
    }

    public void setShowPlace(boolean showPlace) {
        this.showPlace = showPlace;
    }

    public boolean isShowLink() {
        return showLink;
    }

    public void setShowLink(boolean showLink) {
        this.showLink = showLink;
    }

    // ACTION STUFF
    public Map<String,Object> getActions(){
        // Returns the live map, so changes made through it are what saveInitialAnswer writes and
        // runActions runs.
        return mActions;
    }

    public Object getAction(String key){
        return mActions.get(key);
    }

    public void setAction(String key, Object value){
        mActions.put(key,value);
    }

    // Call to action stuff here:
    public String getCTA(){
        return mCTA;
    }

    public void setCTA(String CTA){
        mCTA = CTA;
    }


    //This will run all the actions
    public void runActions(boolean runVibe){
        //If we don't want to vibe - aka we are just viewing the answer we'll only run the tag user action.
        if(!runVibe){
            // tag user
            if(mActions.containsKey("action_tag_user")) {
                // Tag actions must hold a String.
                String tag = (String) mActions.get("action_tag_user");
                // Sets lists/user_tags/<tag>/<user id> and lists/tags_list/<tag> to true;
                // repeating this rewrites the same values.
                TelrarelApplication.firebaseRef.child("lists").child("user_tags").child(tag).child(TelrarelApplication.User.getID()).setValue(true);
                TelrarelApplication.firebaseRef.child("lists").child("tags_list").child(tag).setValue(true);
            }
        }else{
            // post question, optionally delayed

            if(mActions.containsKey("action_question_post")) {
                // The question to post is carried in the event with a delay that defaults to 0
                // when no delay key exists.
                String question = (String) mActions.get("action_question_post");
                int delay = 0;
                if (mActions.containsKey("action_question_post_delay")) {
                    // Read through Number because Firebase supplies whole numbers as Long.
                    delay = ((Number) mActions.get("action_question_post_delay")).intValue();
                }
                EventBus.getDefault().post(new TelrarelEventAddQuestionToFeed(question,delay));
            }

            // subscribe to group
            if(mActions.containsKey("action_subscribe_to_group")) {
                String group = (String) mActions.get("action_subscribe_to_group");
                EventBus.getDefault().post(new TelrarelEventSubscribeToGroup(group));
            }

            // open link
            if(mActions.containsKey("action_open_link")) {
                String link = (String) mActions.get("action_open_link");
                if(!link.startsWith("http://") && !link.startsWith("https://"))
                    link = "http://" + link;
                EventBus.getDefault().post(new TelrarelEventOpenLink(link));
            }

            // tag user
            if(mActions.containsKey("action_tag_user")) {
                // The same tag write as in the view-only branch, so tagging happens whether or not
                // runVibe is set.
                String tag = (String) mActions.get("action_tag_user");
                TelrarelApplication.firebaseRef.child("lists").child("user_tags").child(tag).child(TelrarelApplication.User.getID()).setValue(true);
                TelrarelApplication.firebaseRef.child("lists").child("tags_list").child(tag).setValue(true);
            }
        }
    }

    //DEBUG
    @Override
    public String toString(){
        // Lists only the fields that are set, starting with the index, which is -1 for a blank
        // answer.
        String ret = "Answer: [index: " + mIndex;

        if(!mQuestion.equals("")){
            ret += ", question: " + mQuestion;
        }

        if(!mIcon.equals("")){
            ret += ", icon: " + mIcon;
        }

        if(!mText.equals("")){
            ret += ", text: " + mText;
        }

        if(!mPicture.equals("")){
            ret += ", pic: " + mPicture;
        }

        if(!mLink.equals("")){
            ret += ", link: " + mLink;
        }

        if(!mCTA.equals("")){
            ret += ", cta: " + mCTA;
        }

        if(mDate != null){
            ret += ", time: " + mDate.toString();
        }

        // Shares the "time" label with the date above, so both values appear under the same name.
        if(mTOD != null){
            ret += ", time: " + mTOD.toString();
        }

        // The place ID, attributions and coordinates are shown only when a place name is set.
        if(!mPlace.equals("")){
            ret += ", place: " + mPlace + ", " + mPlaceID + ", " + mPlaceAttributions + ", " + mPlaceLat + "/" + mPlaceLng ;
        }

        if(mRating != -1){
            ret += ", rating: " + mRating;
        }

        // Each action appears as key/value in the map's iteration order.
        for (Map.Entry<String, Object> entry : mActions.entrySet()) {
            ret = ret + ", " + entry.getKey() + "/" + entry.getValue() + " ";
        }

        // The vote count is always printed last, even when it is 0.
        ret += ", result: " + mResult + "]";

        return ret;
    }

    /**
     * Called from the loading constructor's read callback once the fields are filled, or with
     * defaults if the node is missing.
     */
    public interface TelrarelAnswerLoadingListener{
        void onAnswerLoaded(TelrarelAnswer answer);


    }
}
