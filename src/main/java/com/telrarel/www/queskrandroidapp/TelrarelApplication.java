package com.telrarel.www.queskrandroidapp;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.multidex.MultiDexApplication;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.amulyakhare.textdrawable.TextDrawable;
import com.amulyakhare.textdrawable.util.ColorGenerator;
import com.appnext.tracking.AppnextTrack;
import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.github.anrwatchdog.ANRError;
import com.github.anrwatchdog.ANRWatchDog;
import com.github.tamir7.contacts.Contact;
import com.github.tamir7.contacts.Contacts;
import com.google.android.libraries.places.api.Places;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Response;
import com.squareup.picasso.OkHttpDownloader;
import com.testfairy.TestFairy;

import io.branch.referral.Branch;
import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

import org.greenrobot.eventbus.EventBus;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;
import org.joda.time.Instant;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds process-wide state in static fields, set up in onCreate and wiped per user in
 * resetApplication. Other code relies on these being initialized, so onCreate must finish before
 * they are read.
 */
public class TelrarelApplication extends MultiDexApplication {
    // various question type constants
    public static final int QUESTION_TYPE_YES_NO = 10;
    public static final int QUESTION_TYPE_YES_MAYBE_NO = 20;
    public static final int QUESTION_TYPE_ANSWERS = 50;
    public static final int QUESTION_TYPE_PICTURES = 60;
    public static final int QUESTION_TYPE_TIMES_PLACES = 70;
    public static final int QUESTION_TYPE_5_STARS = 80;
    public static final int QUESTION_TYPE_1_TO_10 = 90;
    public static final int QUESTION_TYPE_1_TO_100 = 100;

    // constants to define valid ranges for values stored in question types
    public static final int ANSWER_FOR_2_NO = 0;
    public static final int ANSWER_FOR_2_YES = 1;

    /**
     * In the three-way scale, yes is 2, while in the two-way scale it is 1. Values are not
     * interchangeable between the two.
     */
    public static final int ANSWER_FOR_3_NO = 0;
    public static final int ANSWER_FOR_3_DONTCARE = 1;
    public static final int ANSWER_FOR_3_YES = 2;

    // Various levels for notification types
    public static final int QUESTION_TYPE_NOTIFICATION_CREATE_GROUP = 520;
    public static final int QUESTION_TYPE_NOTIFICATION_JOIN_GROUP = 530;
    public static final int QUESTION_TYPE_NOTIFICATION_LEAVE_GROUP = 540;
    public static final int QUESTION_TYPE_NOTIFICATION_DELETE_GROUP = 550;
    public static final int QUESTION_TYPE_NOTIFICATION_CHANGE_USER_TYPE = 560;
    public static final int QUESTION_TYPE_NOTIFICATION_CHANGE_USER_PRIVILEGE_REGULAR_GROUP = 570;
    public static final int QUESTION_TYPE_NOTIFICATION_CHANGE_USER_PRIVILEGE_BROADCAST_GROUP = 580;
    public static final int QUESTION_TYPE_NOTIFICATION_CHANGE_USER_PRIVILEGE_HIDDEN_GROUP = 590;
    /**
     * Every notification type (520–590) lies inside this 510–600 range, which keeps them apart
     * from the answerable question types (10–100).
     */
    public static final int QUESTION_TYPE_NOTIFICATION_MIN = 510;
    public static final int QUESTION_TYPE_NOTIFICATION_MAX = 600;

    // various group privacy levels
    public static final int PRIV_TYPE_OPEN = 1;
    public static final int PRIV_TYPE_CLOSED = 2;
    public static final int PRIV_TYPE_PARTIAL = 3;

    // map to save all question types
    public static Map<Integer, String> QuestionTypes;

    // activity request codes used for places search
    public static int AUTOCOMPLETE_REQUEST_CODE_1 = 199;
    public static int AUTOCOMPLETE_REQUEST_CODE_2 = 200;

    private static final String AF_DEV_KEY = "YOUR_APPSFLYER_DEV_KEY";

    public static FirebaseAnalytics analyticsRef;

    // We need a static reference to the Firebase service in order to interact with the database
    public static DatabaseReference firebaseRef;

    // We need a static reference to the Firebase functions
    public static FirebaseFunctions functionsRef;

    // Create a storage reference from our app
    public static StorageReference storageRef;
    public static StorageReference imageStorageRef;

    public static SharedPreferences Preferences;

    // Top most feed to be shown to user
    public static List<TelrarelQuestion> Feed;

    // Notifications to be shown to user
    public static List<TelrarelQuestion> Notifications;

    // Holds future feed items for later addition to main feed
    public static List<TelrarelQuestion> FutureFeed;
    public static List<String> FeedEntryIDs;

    public static long Generation;

    // The logged in user
    public static TelrarelUser User;
    // Saved instances of contacts we have loaded so far;
    public static Map<String, TelrarelUser> SavedUsers;

    // List of all contacts on the phone
    public static List<Contact> PhoneContacts;

    // List of all Starred contacts
    public static Map<String, Object> StarredContacts;

    /**
     * Request code that ties the READ_CONTACTS result back to ContactsListener.
     */
    public static final int MY_PERMISSIONS_CONTACTS = 2000;
    public static TelrarelOnCompletedListener ContactsListener;

    // We need a static reference to the asset manager in order to access bundled assets
    public static AssetManager mAssetManager;

    // We need a static reference to the context to access various resources.
    public static Context mContext;

    // We need a static reference to the picasso-squared library for cache busting
    public static com.squareup.picasso.Picasso Picasso;


    // user statistics
    public static long questionsSent;
    public static long groupsCreated;
    public static long contentShared;
    public static long questionYesNoCount;
    public static long questionYesMaybeNoCount;
    public static long questionPicturesCount;
    public static long questionAnswersCount;
    public static long questionTimesPlacesCount;
    public static long question5StarsCount;
    public static long question1To10Count;
    public static long question1To100Count;
    public static long contactsReached;
    public static long consecutive_days;
    public static long max_consecutive_days;

    // map containing the user privileges
    public static Map<String, Object> Privileges;

    // references for firebase listeners
    public static Map<DatabaseReference, ChildEventListener> childEventListeners;

    // references for firebase listeners
    public static Map<DatabaseReference, ValueEventListener> valueEventListeners;

    // references for firebase listeners
    public static Map<Query, ChildEventListener> queryChildEventListeners;

    public static Typeface typefaceRobotoRegular;
    public static Typeface typefaceRobotoBold;
    public static Typeface typefaceRobotoMedium;
    public static Typeface typefaceRobotoItalic;
    public static Typeface typefaceRobotoBlack;
    public static Typeface typefaceRobotoLight;
    public static Typeface typefaceRobotoThin;

    public static List<TelrarelGroup> Groups;
    public static Map<String, Object> HiddenGroups;
    public static Map<String, String> IDMap;
    public static Map<String, String> NameMap;
    public static Locale Locale;
    public static Instant lastBeep;

    public static Map<String, Object> MuteList;

    public static Map<String, String> userTypeNames;
    public static Map<String, String> userTypePics;

    public static int NotificationCount;

    // if we should show feed tutorial or not
    public static boolean show_tutorial_feed;
    // if we should show choose recipients tutorial or not
    public static boolean show_tutorial_choose_recipients;

    // scenario to know where to jump next in question creation, if we aready executed a certain start
    public static int QuestionCreationScenario;
    // string variable to hold question text or any other temp string
    public static String QuestionCreationString;
    // string variable to hold question link URL
    public static String QuestionCreationLink;
    // question creation options
    public static int QuestionCreationOption1;
    public static int QuestionCreationOption2;
    // to hold picture URLs for question creation
    public static List<String> QuestionCreationPictures;
    // flag to indicate if we are in onboarding
    public static boolean QuestionCreationOnboarding;
    // to hold a text descriptions keys when selecting from a pre-set options list
    public static List<String> QuestionCreationTextOptions;
    // flag to indicate if are at early stages of onboarding when inviting to public feed
    public static boolean QuestionCreationTriggerPublicFeedInvite;

    public static String QuestionCreationPlaceID;
    public static String QuestionCreationPlace;
    public static String QuestionCreationPlaceAttributions;
    public static double QuestionCreationPlaceLat;
    public static double QuestionCreationPlaceLng;

    public static List<String> QuestionCreationPlaceIDList;
    public static List<String> QuestionCreationPlaceList;
    public static List<String> QuestionCreationPlaceAttributionsList;
    public static List<Double> QuestionCreationPlaceLatList;
    public static List<Double> QuestionCreationPlaceLngList;

    // if we are showing tutorial on the question creation tab
    public static boolean QuestionCreationTabTutorialShowing;
    // if we are showing tutorial for the question itself
    public static boolean QuestionCreationTutorialShowing;
    // if we are showing tutorial for the post-actions tutorial
    public static boolean QuestionCreationPostTutorialShowing;

    // flag to show firebase connection
    public static boolean firebase_connected;

    // flag to show network connection
    public static boolean network_connected;

    // flag to signify if user has been registered yet
    public static boolean UserRegistered;
    public static boolean UserLoggedIn;

    // list of emoji links
    public static List<String> positiveEmojiLinks;
    public static List<String> negativeEmojiLinks;
    public static List<String> dontcareEmojiLinks;
    // additional emoji links to access from
    public static Map<String, String> additionalEmojiLinks;
    // variables for user level
    public static long user_level;
    public static boolean LevelZeroAnnounced;
    public static String connectionString;


    private static boolean feedVisible;
    private static boolean feedActive;
    public static final int FEED_EVENT_PAUSED = 10;
    public static final int FEED_EVENT_VISIBLE = 20;

    private static boolean questionCreationActive;


    public static String Origin;

    // var to access mediaplayer, to play sounds such as when new questions come in
    public static MediaPlayer mMediaPlayer;

    @Override
    public void onCreate() {
        super.onCreate();


        //AppsFlyer Listener
        AppsFlyerConversionListener conversionListener = new AppsFlyerConversionListener() {

            @Override
            public void onConversionDataSuccess(Map<String, Object> conversionData) {
            }

            @Override
            public void onConversionDataFail(String errorMessage) {
            }

            @Override
            public void onAppOpenAttribution(Map<String, String> conversionData) {
            }

            @Override
            public void onAttributionFailure(String errorMessage) {
            }
        };
        // init has to run before startTracking. The listener callbacks are empty, so attribution
        // data is received but not used.
        AppsFlyerLib.getInstance().init(AF_DEV_KEY, conversionListener, getApplicationContext());
        AppsFlyerLib.getInstance().startTracking(this);

        // enabling database for offline capabilities
        FirebaseDatabase.getInstance().setPersistenceEnabled(true);
        // Initialize the Firebase SDK and grab its sub-services (in this case just the Firebase Realtime Database service)
        FirebaseDatabase database = FirebaseDatabase.getInstance();

        // The setPersistenceEnabled call above has to stay before any reference is taken from the
        // database instance. The SDK rejects it once the database is in use.
        FirebaseStorage storage = FirebaseStorage.getInstance();

        Fabric.with(this, new Crashlytics());
        // we grab the reference to the main database from the firebase service
        TelrarelApplication.firebaseRef = database.getReference();
        TelrarelApplication.storageRef = storage.getReference();
        TelrarelApplication.imageStorageRef = TelrarelApplication.storageRef.child("images");

        TelrarelApplication.analyticsRef = FirebaseAnalytics.getInstance(this);
        // we grab the reference to the functions from the firebase service
        TelrarelApplication.functionsRef = FirebaseFunctions.getInstance();

        // setting preference instance controller for application life, this will help us access user settings
        TelrarelApplication.Preferences = this.getSharedPreferences(
                "telrarel_preferences", Context.MODE_PRIVATE);

        // set the asset manager object, to be able to access assets, i.e. fonts from anywhere in the application
        TelrarelApplication.mAssetManager = getAssets();

        // set the applicatoin context
        TelrarelApplication.mContext = this.getApplicationContext();

        // Branch init
        Branch.getAutoInstance(this);

        // Must run before LoadContacts queries contacts through this library.
        Contacts.initialize(this);

        // initializes our feed and future feed
        TelrarelApplication.Feed = new ArrayList<>();
        TelrarelApplication.Notifications = new ArrayList<>();
        TelrarelApplication.FutureFeed = new ArrayList<>();

        // initialize appnext library for tracking our app user
        AppnextTrack.track(this);

        // initialize picasso
        // This is the okhttp client we will supply to Picasso/OkHttp for cache control
        OkHttpClient client = new OkHttpClient();
        // Setting a Network Interceptor will allow us to override the default cache headers so we can control
        // our own cache lifespan, or otherwise set our strategy for making network requests.
        client.networkInterceptors().add(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Response originalResponse = chain.proceed(chain.request());
                // Rewrites every response's Cache-Control to one year (365 × 86,400 = 31,536,000
                // seconds), so cached images are reused regardless of the server's own headers.
                return originalResponse.newBuilder().header("Cache-Control", "max-age=31536000").build();
            }
        });
        // saving picasso as static object
        // This is important, we want to inject the OkHttp downloader so we can cache bust
        com.squareup.okhttp.Cache callCache = new com.squareup.okhttp.Cache(getCacheDir(), Integer.MAX_VALUE);
        // The cache limit is Integer.MAX_VALUE bytes (about 2 GiB), so size alone almost never
        // evicts entries.
        client.setCache(callCache);
        OkHttpDownloader downloader = new OkHttpDownloader(client);
        // Needs mContext, which is set earlier in onCreate. Moving this above that assignment
        // would pass null to the builder.
        TelrarelApplication.Picasso = new com.squareup.picasso.Picasso.Builder(mContext).downloader(downloader).build();

        // Initialize places library
        String apiKey = "YOUR_PLACES_API_KEY";

        // Initialize the SDK
        Places.initialize(getApplicationContext(), apiKey);

        // custom query values
        TelrarelApplication.questionsSent = 0;
        TelrarelApplication.groupsCreated = 0;
        TelrarelApplication.contentShared = 0;
        TelrarelApplication.questionYesNoCount = 0;
        TelrarelApplication.questionYesMaybeNoCount = 0;
        TelrarelApplication.questionPicturesCount = 0;
        TelrarelApplication.questionAnswersCount = 0;
        TelrarelApplication.questionTimesPlacesCount = 0;
        TelrarelApplication.question5StarsCount = 0;
        TelrarelApplication.question1To10Count = 0;
        TelrarelApplication.question1To100Count = 0;
        TelrarelApplication.consecutive_days = 0;
        TelrarelApplication.max_consecutive_days = 0;
        TelrarelApplication.Privileges = new HashMap<>();
        TelrarelApplication.Privileges.put("broadcast_groups_allowed", false);
        TelrarelApplication.Privileges.put("hidden_groups_allowed", false);

        // saving this instance of active event listeners, this way we can unsubscribe them
        // later when we don't need them anymore
        TelrarelApplication.childEventListeners = new HashMap<>();

        // saving this instance of active event listeners, this way we can unsubscribe them
        // later when we don't need them anymore
        TelrarelApplication.valueEventListeners = new HashMap<>();
        // saving this instance of active event listeners, this way we can unsubscribe them
        // later when we don't need them anymore
        TelrarelApplication.queryChildEventListeners = new HashMap<>();

        // saving this instance of all the fonts we are using now, so we can use them in any text view
        TelrarelApplication.typefaceRobotoRegular = Typeface.createFromAsset(mAssetManager, "fonts/Roboto-Regular.ttf");
        TelrarelApplication.typefaceRobotoBold = Typeface.createFromAsset(mAssetManager, "fonts/Roboto-Bold.ttf");
        TelrarelApplication.typefaceRobotoMedium = Typeface.createFromAsset(mAssetManager, "fonts/Roboto-Medium.ttf");
        TelrarelApplication.typefaceRobotoItalic = Typeface.createFromAsset(mAssetManager, "fonts/Roboto-Italic.ttf");
        TelrarelApplication.typefaceRobotoBlack = Typeface.createFromAsset(mAssetManager, "fonts/Roboto-Black.ttf");
        TelrarelApplication.typefaceRobotoLight = Typeface.createFromAsset(mAssetManager, "fonts/Roboto-Light.ttf");
        TelrarelApplication.typefaceRobotoThin = Typeface.createFromAsset(mAssetManager, "fonts/Roboto-Thin.ttf");

        TelrarelApplication.Groups = new ArrayList<>();

        TelrarelApplication.HiddenGroups = new HashMap<>();

        TelrarelApplication.IDMap = new HashMap<>();
        TelrarelApplication.NameMap = new HashMap<>();

        // Captured once at startup; later changes to the device locale are not picked up here.
        TelrarelApplication.Locale = java.util.Locale.getDefault();

        TelrarelApplication.MuteList = new HashMap<>();

        TelrarelApplication.userTypeNames = new HashMap<>();
        TelrarelApplication.userTypePics = new HashMap<>();

        TelrarelApplication.NotificationCount = 0;

        // initialize icon links
        TelrarelApplication.negativeEmojiLinks = new ArrayList<>();
        TelrarelApplication.dontcareEmojiLinks = new ArrayList<>();
        TelrarelApplication.positiveEmojiLinks = new ArrayList<>();
        TelrarelApplication.additionalEmojiLinks = new HashMap<>();

        TelrarelApplication.UserRegistered = false;
        TelrarelApplication.UserLoggedIn = false;

        TelrarelApplication.user_level = 0;

        TelrarelApplication.LevelZeroAnnounced = false;

        connectionString = "";

        // set the flag for feed tutorial
        TelrarelApplication.show_tutorial_feed = false;
        // set the flag for choose recipients tutorial
        TelrarelApplication.show_tutorial_choose_recipients = false;

        // initializing question creation variables
        QuestionCreationScenario = 0;
        QuestionCreationString = "";
        QuestionCreationLink = "";
        QuestionCreationOption1 = 0;
        QuestionCreationOption2 = 0;
        QuestionCreationPictures = new ArrayList<>();
        QuestionCreationOnboarding = false;
        QuestionCreationTextOptions = new ArrayList<>();

        QuestionCreationTriggerPublicFeedInvite = false;

        QuestionCreationPlace = "";
        QuestionCreationPlaceID = "";
        QuestionCreationPlaceAttributions = "";
        QuestionCreationPlaceLat = 0;
        QuestionCreationPlaceLng = 0;
        QuestionCreationPlaceList = new ArrayList<>();
        QuestionCreationPlaceIDList = new ArrayList<>();
        QuestionCreationPlaceAttributionsList = new ArrayList<>();
        QuestionCreationPlaceLatList = new ArrayList<>();
        QuestionCreationPlaceLngList = new ArrayList<>();

        QuestionCreationTabTutorialShowing = false;
        QuestionCreationTutorialShowing = false;
        QuestionCreationPostTutorialShowing = false;


        // ringtone for new questions in feed
        mMediaPlayer = MediaPlayer.create(this, R.raw.telrarel_ringtone);
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mMediaPlayer.setLooping(false);

        TelrarelApplication.SavedUsers = new HashMap<>();
        TelrarelApplication.FeedEntryIDs = new ArrayList<>();

        // Both flags start true, so the app assumes it is connected until told otherwise.
        network_connected = true;
        firebase_connected = true;

        // map of question type values to their names
        initQuestionTypesMap();

        // Initiate TestFairy and begin recording sessions with the token obtained for your app.
        TestFairy.begin(this, "YOUR_TESTFAIRY_APP_TOKEN");

        // ANR Watchdog
        new ANRWatchDog().setANRListener(new ANRWatchDog.ANRListener() {
            @Override
            public void onAppNotResponding(ANRError error) {
                Log.d("Telrarel", error.toString());
            }
        }).start();

    }


    /**
     * Values are the constants' own names, which getQuestionTypeInt accepts, so type to name to
     * type returns the same number.
     */
    private void initQuestionTypesMap() {
        QuestionTypes = new HashMap<>();

        QuestionTypes.put(QUESTION_TYPE_YES_NO, "QUESTION_TYPE_YES_NO");
        QuestionTypes.put(QUESTION_TYPE_YES_MAYBE_NO, "QUESTION_TYPE_YES_MAYBE_NO");
        QuestionTypes.put(QUESTION_TYPE_ANSWERS, "QUESTION_TYPE_ANSWERS");
        QuestionTypes.put(QUESTION_TYPE_PICTURES, "QUESTION_TYPE_PICTURES");
        QuestionTypes.put(QUESTION_TYPE_TIMES_PLACES, "QUESTION_TYPE_TIMES_PLACES");
        QuestionTypes.put(QUESTION_TYPE_5_STARS, "QUESTION_TYPE_5_STARS");
        QuestionTypes.put(QUESTION_TYPE_1_TO_10, "QUESTION_TYPE_1_TO_10");
        QuestionTypes.put(QUESTION_TYPE_1_TO_100, "QUESTION_TYPE_1_TO_100");
        QuestionTypes.put(QUESTION_TYPE_NOTIFICATION_CREATE_GROUP,
                "QUESTION_TYPE_NOTIFICATION_CREATE_GROUP");
        QuestionTypes.put(QUESTION_TYPE_NOTIFICATION_JOIN_GROUP,
                "QUESTION_TYPE_NOTIFICATION_JOIN_GROUP");
        QuestionTypes.put(QUESTION_TYPE_NOTIFICATION_LEAVE_GROUP,
                "QUESTION_TYPE_NOTIFICATION_LEAVE_GROUP");
        QuestionTypes.put(QUESTION_TYPE_NOTIFICATION_DELETE_GROUP,
                "QUESTION_TYPE_NOTIFICATION_DELETE_GROUP");
        QuestionTypes.put(QUESTION_TYPE_NOTIFICATION_CHANGE_USER_TYPE,
                "QUESTION_TYPE_NOTIFICATION_CHANGE_USER_TYPE");
        QuestionTypes.put(QUESTION_TYPE_NOTIFICATION_CHANGE_USER_PRIVILEGE_REGULAR_GROUP,
                "QUESTION_TYPE_NOTIFICATION_CHANGE_USER_PRIVILEGE_REGULAR_GROUP");
        QuestionTypes.put(QUESTION_TYPE_NOTIFICATION_CHANGE_USER_PRIVILEGE_BROADCAST_GROUP,
                "QUESTION_TYPE_NOTIFICATION_CHANGE_USER_PRIVILEGE_BROADCAST_GROUP");
        QuestionTypes.put(QUESTION_TYPE_NOTIFICATION_CHANGE_USER_PRIVILEGE_HIDDEN_GROUP,
                "QUESTION_TYPE_NOTIFICATION_CHANGE_USER_PRIVILEGE_HIDDEN_GROUP");

    }

    public static boolean isFeedVisible() {
        return feedVisible;
    }

    public static boolean isFeedActive() {
        return feedActive;
    }

    /**
     * Visibility follows resume/pause and notifies subscribers. Activity (feedStarted/feedStopped)
     * follows create/destroy and posts nothing.
     */
    public static void feedResumed() {
        feedVisible = true;
        EventBus.getDefault().post(new TelrarelEventFeedUpdate(FEED_EVENT_VISIBLE));
    }
    public static void feedPaused() {
        feedVisible = false;
        EventBus.getDefault().post(new TelrarelEventFeedUpdate(FEED_EVENT_PAUSED));
    }

    public static boolean isQuestionCreationActive() {
        return questionCreationActive;
    }
    public static void setQuestionCreationActive(boolean active) {
        questionCreationActive = active;
    }

    public static void feedStarted() {
        feedActive = true;
    }
    public static void feedStopped() {
        feedActive = false;
    }



    /**
     * Unknown text returns -1; null throws. Together with getPrivTypeText, each PRIV_TYPE
     * constant's name converts back to the same value.
     */
    public static int getPrivTypeInt(String str) {
        if (str.equals("PRIV_TYPE_OPEN"))
            return PRIV_TYPE_OPEN;
        if (str.equals("PRIV_TYPE_PARTIAL"))
            return PRIV_TYPE_PARTIAL;
        if (str.equals("PRIV_TYPE_CLOSED"))
            return PRIV_TYPE_CLOSED;
        return -1;
    }






    /**
     * Any value outside the three privacy levels returns "UNDEFINED".
     */
    public static String getPrivTypeText(int value) {
        if (value == PRIV_TYPE_OPEN)
            return "PRIV_TYPE_OPEN";
        if (value == PRIV_TYPE_PARTIAL)
            return "PRIV_TYPE_PARTIAL";
        if (value == PRIV_TYPE_CLOSED)
            return "PRIV_TYPE_CLOSED";

        return "UNDEFINED";
    }




    /**
     * Accepts either the localized display name or the constant's own name; notification types
     * accept only the constant name. Unknown text falls back to yes/no rather than an error value.
     * Needs mContext, so it only works after onCreate.
     */
    public static int getQuestionTypeInt(String str) {
        if (str.equals(mContext.getResources().getString(R.string.question_type_yes_no)) || str.equals( "QUESTION_TYPE_YES_NO"))
            return QUESTION_TYPE_YES_NO;
        if (str.equals(mContext.getResources().getString(R.string.question_type_yes_maybe_no)) || str.equals("QUESTION_TYPE_YES_MAYBE_NO"))
            return QUESTION_TYPE_YES_MAYBE_NO;
        if (str.equals(mContext.getResources().getString(R.string.question_type_pictures)) || str.equals("QUESTION_TYPE_PICTURES"))
            return QUESTION_TYPE_PICTURES;
        if (str.equals(mContext.getResources().getString(R.string.question_type_answers)) || str.equals( "QUESTION_TYPE_ANSWERS"))
            return QUESTION_TYPE_ANSWERS;
        if (str.equals(mContext.getResources().getString(R.string.question_type_times_places)) || str.equals("QUESTION_TYPE_TIMES_PLACES"))
            return QUESTION_TYPE_TIMES_PLACES;
        if (str.equals(mContext.getResources().getString(R.string.question_type_5_stars)) || str.equals("QUESTION_TYPE_5_STARS"))
            return QUESTION_TYPE_5_STARS;
        if (str.equals(mContext.getResources().getString(R.string.question_type_1_to_10)) || str.equals("QUESTION_TYPE_1_TO_10"))
            return QUESTION_TYPE_1_TO_10;
        if (str.equals(mContext.getResources().getString(R.string.question_type_1_to_100)) || str.equals("QUESTION_TYPE_1_TO_100"))
            return QUESTION_TYPE_1_TO_100;
        if (str.equals("QUESTION_TYPE_NOTIFICATION_CREATE_GROUP"))
            return QUESTION_TYPE_NOTIFICATION_CREATE_GROUP;
        if (str.equals("QUESTION_TYPE_NOTIFICATION_JOIN_GROUP"))
            return QUESTION_TYPE_NOTIFICATION_JOIN_GROUP;
        if (str.equals("QUESTION_TYPE_NOTIFICATION_LEAVE_GROUP"))
            return QUESTION_TYPE_NOTIFICATION_LEAVE_GROUP;
        if (str.equals("QUESTION_TYPE_NOTIFICATION_DELETE_GROUP"))
            return QUESTION_TYPE_NOTIFICATION_DELETE_GROUP;
        if (str.equals("QUESTION_TYPE_NOTIFICATION_CHANGE_USER_TYPE"))
            return QUESTION_TYPE_NOTIFICATION_CHANGE_USER_TYPE;
        if (str.equals("QUESTION_TYPE_NOTIFICATION_CHANGE_USER_PRIVILEGE_REGULAR_GROUP"))
            return QUESTION_TYPE_NOTIFICATION_CHANGE_USER_PRIVILEGE_REGULAR_GROUP;
        if (str.equals("QUESTION_TYPE_NOTIFICATION_CHANGE_USER_PRIVILEGE_BROADCAST_GROUP"))
            return QUESTION_TYPE_NOTIFICATION_CHANGE_USER_PRIVILEGE_BROADCAST_GROUP;
        if (str.equals("QUESTION_TYPE_NOTIFICATION_CHANGE_USER_PRIVILEGE_HIDDEN_GROUP"))
            return QUESTION_TYPE_NOTIFICATION_CHANGE_USER_PRIVILEGE_HIDDEN_GROUP;
        return QUESTION_TYPE_YES_NO;
    }




    /**
     * Linear scans of Feed. The first match wins, and -1 or null means no match.
     */
    public static int findQuestionIndexByID(String ID) {
        for (int i = 0; i < Feed.size(); i++) {
            if (Feed.get(i).getID().equals(ID)) {
                return i;
            }
        }
        // questions hasn't been added to telrarel yet
        return -1;
    }

    public static int findQuestionIndexByFeedEntryID(String feedEntryID) {
        for (int i = 0; i < Feed.size(); i++) {
            if (Feed.get(i).getFeedEntryID().equals(feedEntryID)) {
                return i;
            }
        }
        // questions hasn't been added to telrarel yet
        return -1;
    }

    public static TelrarelQuestion findQuestionByID(String ID) {
        for (int i = 0; i < Feed.size(); i++) {
            if (Feed.get(i).getID().equals(ID)) {
                return Feed.get(i);
            }
        }
        return null;
    }

    public static TelrarelQuestion findQuestionByFeedEntryID(String feedEntryID) {
        for (int i = 0; i < Feed.size(); i++) {
            if (Feed.get(i).getFeedEntryID().equals(feedEntryID)) {
                return Feed.get(i);
            }
        }
        return null;
    }

    /**
     * Requires both the question ID and the target group to match. The first such entry wins.
     */
    public static TelrarelQuestion findQuestionByIDandGroup(String questionID, String groupID) {
        for (int i = 0; i < Feed.size(); i++) {
            if (Feed.get(i).getID().equals(questionID) && Feed.get(i).getSentToGroupID().equals(groupID)) {
                return Feed.get(i);
            }
        }
        return null;
    }

    public static int findNotificationIndexByID(String ID) {
        for (int i = 0; i < Notifications.size(); i++) {
            if (Notifications.get(i).getID().equals(ID)) {
                return i;
            }
        }
        // questions hasn't been added to telrarel yet
        return -1;
    }

    public static TelrarelQuestion findNotificationByID(String ID) {
        for (int i = 0; i < Notifications.size(); i++) {
            if (Notifications.get(i).getID().equals(ID)) {
                return Notifications.get(i);
            }
        }
        return null;
    }

    public static int findFutureQuestionIndexByID(String ID) {
        for (int i = 0; i < FutureFeed.size(); i++) {
            if (FutureFeed.get(i).getID().equals(ID)) {
                return i;
            }
        }
        // questions hasn't been added to telrarel yet
        return -1;
    }

    public static TelrarelQuestion findFutureQuestionByID(String ID) {
        for (int i = 0; i < FutureFeed.size(); i++) {
            if (FutureFeed.get(i).getID().equals(ID)) {
                return FutureFeed.get(i);
            }
        }
        return null;
    }

    public static TelrarelGroup findGroupByID(String ID) {
        for (int i = 0; i < Groups.size(); i++) {
            if (Groups.get(i).getID().equals(ID)) {
                return Groups.get(i);
            }
        }
        return null;
    }

    public static int findGroupIndexByID(String ID) {
        for (int i = 0; i < Groups.size(); i++) {
            if (Groups.get(i).getID().equals(ID)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Sums members only of groups whose type is exactly the regular type string.
     */
    public static long getAmountMembersRegularGroups() {
        long count = 0;
        for (int i = 0; i < Groups.size(); i++) {
            if (Groups.get(i).getType().equals("CONTACT_TYPE_GROUP_REGULAR")) {
                count = count + Groups.get(i).getNumberOfMembers();
            }
        }
        return count;
    }

    /**
     * Unboxes the stored value, so the key must be present. onCreate and resetApplication always
     * seed it.
     */
    public static boolean getAllowedBroadcastGroups() {
        return (Boolean) Privileges.get("broadcast_groups_allowed");
    }

    public static long getAmountMembersBroadcastGroups() {
        long count = 0;
        for (int i = 0; i < Groups.size(); i++) {
            if (Groups.get(i).getType().equals("CONTACT_TYPE_GROUP_BROADCAST")) {
                count = count + Groups.get(i).getNumberOfMembers();
            }
        }
        return count;
    }

    public static boolean getAllowedHiddenGroups() {
        return (Boolean) Privileges.get("hidden_groups_allowed");
    }

    /**
     * Uses the application context. It must be called on a thread with a Looper, normally the main
     * thread.
     */
    public static void sendToast(String message) {
        Context context = mContext;
        int duration = Toast.LENGTH_LONG;
        Toast toast = Toast.makeText(context, message, duration);
        toast.show();
    }

    /**
     * Unknown group types are labelled as regular.
     */
    public static String getGroupTypeString(String type) {
        if (type.equals("CONTACT_TYPE_GROUP_REGULAR"))
            return mContext.getResources().getString(R.string.group_type_regular);
        if (type.equals("CONTACT_TYPE_GROUP_BROADCAST"))
            return mContext.getResources().getString(R.string.group_type_broadcast);
        if (type.equals("CONTACT_TYPE_GROUP_HIDDEN"))
            return mContext.getResources().getString(R.string.group_type_hidden);

        return mContext.getResources().getString(R.string.group_type_regular);
    }

    public static String getNewGroupName() {
        return mContext.getResources().getString(R.string.new_group_name);
    }

    /**
     * Attaches four persistent listeners for the icon link lists. They stay attached until removed
     * through valueEventListeners, which is keyed by the same references.
     */
    public static void initIconLinks() {
        // value event listener to keep track of the positive answer icon links
        final ValueEventListener iconPositiveListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // A missing node leaves the previous list in place instead of emptying it. The
                // value is cast to a list, so the node must hold an array.
                if (dataSnapshot.getValue() != null) {
                    positiveEmojiLinks.clear();
                    positiveEmojiLinks.addAll((ArrayList<String>) dataSnapshot.getValue());
                }

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        };
        TelrarelApplication.firebaseRef.child("configuration").child("answer_icons").child("positive").
                addValueEventListener(iconPositiveListener);
        TelrarelApplication.valueEventListeners.put(TelrarelApplication.firebaseRef.child("configuration").child("answer_icons").child("positive"),
                iconPositiveListener);

        // value event listener to keep track of the negative answer icon links
        final ValueEventListener iconNegativeListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.getValue() != null) {
                    negativeEmojiLinks.clear();
                    negativeEmojiLinks.addAll((ArrayList<String>) dataSnapshot.getValue());
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        };
        TelrarelApplication.firebaseRef.child("configuration").child("answer_icons").child("negative").
                addValueEventListener(iconNegativeListener);
        TelrarelApplication.valueEventListeners.put(TelrarelApplication.firebaseRef.child("configuration").child("answer_icons").child("negative"),
                iconNegativeListener);

        // value event listener to keep track of the "maybe" answer icon links
        final ValueEventListener iconMaybeListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.getValue() != null) {
                    dontcareEmojiLinks.clear();
                    dontcareEmojiLinks.addAll((ArrayList<String>) dataSnapshot.getValue());
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        };
        TelrarelApplication.firebaseRef.child("configuration").child("answer_icons").child("maybe").
                addValueEventListener(iconMaybeListener);
        TelrarelApplication.valueEventListeners.put(TelrarelApplication.firebaseRef.child("configuration").child("answer_icons").child("maybe"),
                iconMaybeListener);

        // value event listener to keep track of the additional answer icon links
        final ValueEventListener iconAdditionalListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.getValue() != null) {
                    additionalEmojiLinks.clear();
                    // The additional icons node must hold a key/value object of strings.
                    additionalEmojiLinks.putAll((HashMap<String, String>) dataSnapshot.getValue());
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        };
        TelrarelApplication.firebaseRef.child("configuration").child("answer_icons").child("additional").
                addValueEventListener(iconAdditionalListener);
        TelrarelApplication.valueEventListeners.put(TelrarelApplication.firebaseRef.child("configuration").child("answer_icons").child("additional"), iconAdditionalListener);

    }

    /**
     * Builds a round avatar from the first letters of up to three whitespace-separated words,
     * uppercased. Example: "ab cd ef gh" shows "ACE". The color is derived from the whole name, so
     * the same name always gets the same color. An empty name gives an empty label.
     */
    public static TextDrawable getTokenziedDrawable(String uName) {
        ColorGenerator generator = ColorGenerator.MATERIAL;
        StringTokenizer tokenizer = new StringTokenizer(uName);
        String initials = "";
        int i = 0;
        while (tokenizer.hasMoreTokens() && i < 3) {
            initials += tokenizer.nextToken().charAt(0);
            i++;
        }
        // build a round drawable for the user
        TextDrawable myDrawable = TextDrawable.builder().beginConfig()
                .textColor(Color.WHITE)
                .useFont(Typeface.DEFAULT)
                .fontSize(45) /* size in px */
                .bold()
                .toUpperCase()
                .endConfig()
                .buildRound(initials, generator.getColor(uName));


        return myDrawable;
    }

    /**
     * Picks a label by age. Under 5 minutes gives "now". Under an hour gives minutes. Over an hour
     * but on the same calendar day gives the clock time. Under 8 days gives weekday and hour.
     * Otherwise it gives days within the same month, month and day within the same year, or else
     * the year. Calendar comparisons use the default time zone.
     */
    public static String getTimeText(Instant instant) {
        DateTime dateTimeNow = new DateTime();
        DateTime dateTime = new DateTime(instant);
        Instant instantNow = new Instant();
        Duration duration = new Duration(instant, instantNow);

        if (duration.getStandardMinutes() < 5)
            return (mContext.getResources().getString(R.string.time_indicator_now));
        else if (duration.getStandardMinutes() < 60)
            return (duration.getStandardMinutes() + " " + mContext.getResources().getString(R.string.time_indicator_minutes));
        else if (duration.getStandardMinutes() > 60 && dateTimeNow.getDayOfYear() == dateTime.getDayOfYear() && dateTimeNow.getYear() == dateTime.getYear()) {
            // K is the 0–11 hour, so 15:07 prints as 3:07PM.
            DateTimeFormatter formatter = DateTimeFormat.forPattern("K:mma");
            return (formatter.print(dateTime.withZone(DateTimeZone.getDefault())));
        }
        else if (duration.getStandardDays() < 8) {
            DateTimeFormatter formatter = DateTimeFormat.forPattern("E ka");
            return (formatter.print(dateTime.withZone(DateTimeZone.getDefault())));
        }
        else if (dateTimeNow.getYear() == dateTime.getYear() && dateTimeNow.getMonthOfYear() ==  dateTime.getMonthOfYear())
            return (duration.getStandardDays() + " " + mContext.getResources().getString(R.string.time_indicator_days));
        else if (dateTimeNow.getYear() == dateTime.getYear()) {
            // Month and day without padding, e.g. March 14 prints as "3 14".
            DateTimeFormatter formatter = DateTimeFormat.forPattern("M d");
            return (formatter.print(dateTime.withZone(DateTimeZone.getDefault())));
        }
        else
            return (String.valueOf(dateTime.getYear()));
    }

    /**
     * Only the first character is checked: code 65 ('A') or above passes. Example: "42 x" gives
     * false, while "x" and "[x" give true. Null gives false and an empty string gives true.
     */
    public static boolean isAlphabeticalString(String str) {
        if (str == null)
            return false;
        if (str.length() <= 0)
            return true;

        int i = str.charAt(0);
        if (i < 65)
            return false;
        else
            return true;
    }

    /**
     * Computes a level from 0 to 5 from local counters and the Feed, then writes it to the user
     * record only when it is higher than user_level, so this method never lowers a level. Example:
     * questionsSent 10, every per-type counter above 0, 20 distinct recipients and
     * max_consecutive_days 12 gives level 4. With 30 recipients and 25 days it gives level 5.
     */
    public static void updateUserLevel() {
        long levelUp = 0;
        boolean didUpdateUser = false;
        boolean didLevelUp = false;
        if (questionsSent > 0)
            levelUp = 1;

        // Recipient maps are merged by key, so someone asked in several questions counts once
        // toward allUsersReached.
        Map<String, Object> questionRecipientHashList = new HashMap<>();
        for (int i = 0; i < Feed.size(); i++) {
            if (Feed.get(i).isUserCreator()) {
                questionRecipientHashList.putAll(Feed.get(i).getQuestionRecipients());
            }
        }
        // all users I asked questions to
        int allUsersReached = questionRecipientHashList.size();

        // groups the user administers that have more than one member
        int count = 0;
        // Only groups this user administers with at least two members count. The same number is
        // later stored as groups_created, overwriting whatever groupsCreated held.
        for (int j = 0; j < Groups.size(); j++) {
            if (Groups.get(j).isUserGroupAdmin() && Groups.get(j).getMembers().size() > 1)
               count++;
        }

        // check if user can go to 2
        if (questionsSent > 2) {
            if (allUsersReached > 2) {
                // now only if he created any admin groups
                boolean adminOfGroups = false;
                if (count > 0)
                    adminOfGroups = true;
                if (adminOfGroups)
                    levelUp = 2;
            }
        }



        // check if user can go to 3
        if (questionsSent > 9) {
            // Level 3 needs at least one question of each of the eight types. It overwrites
            // levelUp directly, so it does not depend on the level 2 group rule.
            if (questionYesNoCount > 0 && questionYesMaybeNoCount > 0 && questionPicturesCount > 0 && questionAnswersCount > 0 && questionTimesPlacesCount > 0
                    && question5StarsCount > 0 && question1To10Count > 0 && question1To100Count > 0) {
                // user can already be at level 3
                levelUp = 3;

                // check if user can go to 4
                if (allUsersReached > 14) {
                    // Level 5 is checked inside the level 4 reach test. Its thresholds (over 24
                    // recipients, over 19 days) imply level 4's, so a user always passes through
                    // the level 4 conditions first.
                    if (max_consecutive_days > 9) {
                        // user can go to level 4
                        levelUp = 4;
                    }
                    // check if user can go to 5
                    if (allUsersReached > 24) {
                        if (max_consecutive_days > 19) {
                            // user can go to level 5
                            levelUp = 5;
                        }
                    }
                }
            }
        }


        // Each user field is written only when its value changed, so repeated calls with the same
        // data cause no database writes. Requires User to be set.
        if (allUsersReached != contactsReached) {
            // user success needs to update
            contactsReached = allUsersReached;
            Map<String, Object> metadataToUpdate = new HashMap<>();
            metadataToUpdate.put("contacts_reached", allUsersReached);
            TelrarelApplication.firebaseRef.child("users").child(TelrarelApplication.User.getID()).updateChildren(metadataToUpdate);
            didUpdateUser = true;
        }

        if (TelrarelApplication.groupsCreated != count) {
            // user group count needs to update
            TelrarelApplication.groupsCreated = count;
            Map<String, Object> metadataToUpdate = new HashMap<>();
            metadataToUpdate.put("groups_created", count);
            TelrarelApplication.firebaseRef.child("users").child(TelrarelApplication.User.getID()).updateChildren(metadataToUpdate);
            didUpdateUser = true;
        }



        // check if user should level up and display information accordingly
        if (levelUp > TelrarelApplication.user_level) {
            // Compared against the stored level rather than the previous levelUp. A level above 5
            // (such as 100) is never overwritten here.
            didUpdateUser = true;
            didLevelUp = true;
            TelrarelApplication.user_level = levelUp;
            Map<String, Object> metadataToUpdate = new HashMap<>();
            metadataToUpdate.put("user_level", TelrarelApplication.user_level);
            TelrarelApplication.firebaseRef.child("users").child(TelrarelApplication.User.getID()).updateChildren(metadataToUpdate);
        }

        // if there was any update we send the change to drawer
        if (didUpdateUser)
            // notify user drawer we updated our success rate values
            EventBus.getDefault().post(new TelrarelEventUpdateDrawer());
        // The drawer update is posted before the level-up event. When both fire, subscribers see
        // the new counters before the level-up notice.
        if (didLevelUp)
                // notify level up event
                EventBus.getDefault().post(new TelrarelEventLevelUp());
    }

    /**
     * Unlisted levels fall back to the level 0 text.
     */
    static String getLevelText() {
        if (TelrarelApplication.user_level == 0) {
            return mContext.getString(R.string.level_0);
        }
        else if (TelrarelApplication.user_level == 1) {
            return mContext.getString(R.string.level_1);
        }
        else if (TelrarelApplication.user_level == 2) {
            return mContext.getString(R.string.level_2);
        }
        else if (TelrarelApplication.user_level == 3) {
            return mContext.getString(R.string.level_3);
        }
        else if (TelrarelApplication.user_level == 4) {
            return mContext.getString(R.string.level_4);
        }
        else if (TelrarelApplication.user_level == 5) {
            return mContext.getString(R.string.level_5);
        } else if (TelrarelApplication.user_level == 100) {
            return (mContext.getString(R.string.level_100));
        }

        return mContext.getString(R.string.level_0);
    }

    /**
     * Maps 0–4 to the text for the next level; any other level gives the level 0 text.
     */
    static String getNextLevelText() {
        if (TelrarelApplication.user_level == 0) {
            return mContext.getString(R.string.level_1);
        }
        else if (TelrarelApplication.user_level == 1) {
            return mContext.getString(R.string.level_2);
        }
        else if (TelrarelApplication.user_level == 2) {
            return mContext.getString(R.string.level_3);
        }
        else if (TelrarelApplication.user_level == 3) {
            return mContext.getString(R.string.level_4);
        }
        else if (TelrarelApplication.user_level == 4) {
            return mContext.getString(R.string.level_5);
        }

        return mContext.getString(R.string.level_0);
    }



    /**
     * Example: user_level 3 gives "CONTACT_TYPE_USER_LEVEL_3". It uses the same format
     * displayBadge writes into User.
     */
    static String getLevelString() {
        return "CONTACT_TYPE_USER_LEVEL_" + Long.toString(TelrarelApplication.user_level);
    }

    /**
     * Covers levels 0–5 and 100. Any other level gets the level 0 icon.
     */
    static int getLevelImageResource() {
        if (TelrarelApplication.user_level == 0) {
            return R.drawable.ic_person_outline_blue_900_24dp;
        }
        else if (TelrarelApplication.user_level == 1) {
            return R.drawable.ic_person_blue_900_24dp;
        }
        else if (TelrarelApplication.user_level == 2) {
            return R.drawable.icon_professional;
        }
        else if (TelrarelApplication.user_level == 3) {
            return R.drawable.icon_brand;
        }
        else if (TelrarelApplication.user_level == 4) {
            return R.drawable.icon_evangelist;
        }
        else if (TelrarelApplication.user_level == 5) {
            return R.drawable.icon_yes_medal;
        } else if (TelrarelApplication.user_level == 100) {
            return (R.drawable.icon_creator);
        }



        return R.drawable.ic_person_outline_blue_900_24dp;
    }


    /**
     * Ensures a hidden group named public_feed_<userID> exists, creating it on first call, then
     * calls the listener. The database writes are not awaited, so the listener can run before they
     * reach the server.
     */
    public static void VerifyPublicFeed(final String userID, final String userName, final String profileImageURL,
                                        final TelrarelOnCompletedListener listener) {
        final String groupID = "public_feed_" + userID;
        final DatabaseReference groupRef =  firebaseRef.child("groups").child(groupID);

        groupRef.addListenerForSingleValueEvent(
                new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // create the public feed group if it does not exist yet
                        if (dataSnapshot.getValue() == null) {
                            // A new public feed group starts with zero members, and its creator is
                            // admin.
                            Map<String, Object> newPostValues = new HashMap<>();
                            newPostValues.put("name", mContext.getString(R.string.my_user_feed));
                            newPostValues.put("admin", userID);
                            newPostValues.put("type", "CONTACT_TYPE_GROUP_HIDDEN");
                            newPostValues.put("members_can_share", true);
                            newPostValues.put("number_of_members", 0);
                            newPostValues.put("profileImageURL", profileImageURL);
                            groupRef.setValue(newPostValues);
                            // Add public feed to user group pointers
                            Map<String, Object> newPostValuesGroup = new HashMap<>();
                            newPostValuesGroup.put("added_by", userID);
                            newPostValuesGroup.put("added_by_name", userName);
                            // The pointer under user_groups links the user to the group. Both
                            // writes are needed for the group to be reachable from the user.
                            TelrarelApplication.firebaseRef.child("user_groups").child(userID).child(groupID).setValue(newPostValuesGroup);

                            // tell parent method operation completed successfully
                            listener.onCompleted();
                        }
                        else {
                            // tell parent method operation completed successfully
                            listener.onCompleted();
                        }
                    }

                    // On a cancelled read the listener is not called.
                    @Override
                    public void onCancelled(DatabaseError firebaseError) {
                    }
                });
    }

    static class LoadContacts extends AsyncTask<Void, Void, Void> {
        Activity mActivity;
        TelrarelOnCompletedListener listener;
        Instant start;
        Instant finish;

        public LoadContacts(Activity activity, TelrarelOnCompletedListener listener) {
            mActivity = activity;
            this.listener = listener;

        }

        /**
         * Runs off the main thread and replaces PhoneContacts and StarredContacts. Readers on other
         * threads can see the new list before onPostExecute runs.
         */
        @Override
        protected Void doInBackground(Void... voids) {
            start = new Instant();
            StarredContacts = ImportedUtils.getFavoriteContacts(mContext);
            List<Contact> contacts = Contacts.getQuery().find();
            // Drops contacts with neither a phone number nor an email. The i-- keeps the element
            // that shifts into slot i from being skipped.
            for (int i=0; i < contacts.size(); i++) {
                // remove contacts with no way to contact (email or number)
                if (contacts.get(i).getPhoneNumbers().size() == 0 && contacts.get(i).getEmails().size() == 0) {
                    contacts.remove(i);
                    i--;
                }
            }
            // Case-insensitive by display name. Contacts without a name sort after all named ones.
            Collections.sort(contacts,
                    new Comparator<Contact>() {
                        @Override
                        public int compare(Contact object1, Contact object2) {
                            if (object1.getDisplayName() != null && object2.getDisplayName() != null)
                                // allows us to sort string even if they start with lowercase or uppercase or any combination
                                return object1.getDisplayName().compareToIgnoreCase(object2.getDisplayName());
                            else if (object1.getDisplayName() == null && object2.getDisplayName() != null)
                                return 1;
                            else if (object1.getDisplayName() != null && object2.getDisplayName() == null)
                                return -1;
                            else
                                return 0;
                        }
                    });
            // Starred contacts are matched by display name, so every contact sharing a starred
            // name is moved. Inserting each at index 0 reverses them: starred A, B, C end up first
            // as C, B, A.
            if (StarredContacts != null && StarredContacts.size() > 0) {
                // add to start of list...
                List<Contact> starred = new ArrayList<>();
                for (int i=0; i < contacts.size(); i++) {
                    Contact currentContact = contacts.get(i);
                    // check if current contact is in the hash list of starred contacts
                    if ( StarredContacts.containsKey(currentContact.getDisplayName()) ) {
                        // remove from original contacts list
                        contacts.remove(i);
                        // add current contact to the start of the starred list
                        starred.add(0, currentContact);
                        i--;
                    }
                }
                // prepend starred contact list
                contacts.addAll(0, starred);
            }
            // Published only once ordered. PhoneContacts becomes non-null here, which is what later
            // makes checkContacts and reloadContacts skip loading.
            PhoneContacts = contacts;
            return null;
        }


        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Runs on the main thread. The caller's listener fires before the upload prompt, and
            // the prompt needs mActivity to still be showing.
            finish = new Instant();
            new Duration(start, finish);
            // call the parent's procedure to continue on
            listener.onCompleted();
            checkUploadContacts(mActivity);

        }

    }

    /**
     * Resets question creation state between questions. Unlike resetApplication, it keeps
     * QuestionCreationTriggerPublicFeedInvite and the three tutorial-showing flags.
     */
    static void ResetQuestionCreationScenario() {
        // initializing question creation variables
        QuestionCreationScenario = 0;
        QuestionCreationString = "";
        QuestionCreationLink = "";
        QuestionCreationOption1 = 0;
        QuestionCreationOption2 = 0;
        // Lists are replaced rather than cleared, so anything still holding an old list keeps its
        // contents.
        QuestionCreationPictures = new ArrayList<>();
        QuestionCreationOnboarding = false;
        QuestionCreationTextOptions = new ArrayList<>();

        QuestionCreationPlace = "";
        QuestionCreationPlaceID = "";
        QuestionCreationPlaceAttributions = "";
        QuestionCreationPlaceLat = 0;
        QuestionCreationPlaceLng = 0;
        QuestionCreationPlaceList = new ArrayList<>();
        QuestionCreationPlaceIDList = new ArrayList<>();
        QuestionCreationPlaceAttributionsList = new ArrayList<>();
        QuestionCreationPlaceLatList = new ArrayList<>();
        QuestionCreationPlaceLngList = new ArrayList<>();
    }

    /**
     * No-op before a user exists. Level 0, or displayLevel false, both show the level 0 badge.
     */
    static void displayBadge(boolean displayLevel) {
        if (User == null)
            return;

        if (displayLevel && TelrarelApplication.user_level != 0) {
            String type = "CONTACT_TYPE_USER_LEVEL_" + Long.toString(TelrarelApplication.user_level);
            User.setType(type);
        }
        else {
            User.setType("CONTACT_TYPE_USER_LEVEL_0");
        }
    }

    /**
     * Three states come from the two User flags: asked and allowed uploads now, asked and refused
     * does nothing, and never asked shows a dialog. Requires User to be set.
     */
    public static void checkUploadContacts(Activity activity) {
        if (User.asked_upload_contacts() && User.can_upload_contacts()) {
            uploadContacts();
        }
        else if (User.asked_upload_contacts() && !User.can_upload_contacts()) {
            // user refused the upload, nothing to do
        }
        else if (!User.asked_upload_contacts()) {

            // The dialog cannot be dismissed without choosing, so one of the two handlers always
            // records that the user was asked.
            new MaterialDialog.Builder(activity)
                    .title(R.string.dialog_request_upload_contacts)
                    .positiveText(R.string.dialog_answer_agree)
                    .cancelable(false)
                    .positiveColor(ContextCompat.getColor(activity, R.color.brand_blue_1))
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            // Permission and asked flags are written to the user record and to
                            // User. The local save_contacts preference mirrors the choice.
                            TelrarelApplication.firebaseRef
                                    .child("users")
                                    .child(User.getID())
                                    .child("android_contacts_upload_permission")
                                    .setValue(true);
                            TelrarelApplication.firebaseRef
                                    .child("users")
                                    .child(User.getID())
                                    .child("android_contacts_upload_permission_asked")
                                    .setValue(true);
                            User.set_asked_upload_contacts(true);
                            User.set_upload_contacts(true);
                            Preferences.edit().putBoolean("save_contacts", true).apply();
                            uploadContacts();
                        }
                    })
                    .negativeText(R.string.dialog_answer_no)
                    .negativeColor(ContextCompat.getColor(activity, R.color.brand_blue_1))
                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            // A refusal removes the permission node rather than storing false, but
                            // still marks the question as asked so it is not shown again.
                            TelrarelApplication.firebaseRef
                                    .child("users")
                                    .child(User.getID())
                                    .child("android_contacts_upload_permission")
                                    .removeValue();
                            TelrarelApplication.firebaseRef
                                    .child("users")
                                    .child(User.getID())
                                    .child("android_contacts_upload_permission_asked")
                                    .setValue(true);
                            User.set_asked_upload_contacts(true);
                            User.set_upload_contacts(false);
                            Preferences.edit().putBoolean("save_contacts", false).apply();
                        }
                    })
                    .show();
        }

    }

    /**
     * Requires PhoneContacts, StarredContacts and User to be set, so it is only reached after a
     * contact load. Builds one JSON object keyed by display name, writes it to contacts.json in
     * the app files dir and uploads it. The upload result is not observed.
     */
    public static void uploadContacts() {
        List<Contact> contacts = TelrarelApplication.PhoneContacts;
        JSONObject json_root = new JSONObject();

        for (int i=0; i < contacts.size(); i++) {
            // array comprising of this particular current contact
            JSONObject json_contact = new JSONObject();
            JSONArray emails_current_json = new JSONArray();
            JSONArray numbers_current_json = new JSONArray();
            String telrarel_id = "";

            for (int j = 0; j < contacts.get(i).getEmails().size(); j++) {
                emails_current_json.put(contacts.get(i).getEmails().get(j).getAddress());
                // IDMap keys for emails have every '.' turned into "%%%". When several emails or
                // numbers match, the last match found sets telrarel_id.
                if (TelrarelApplication.IDMap.get(contacts.get(i).getEmails().get(j).getAddress().replace(".", "%%%")) != null) {
                    telrarel_id = TelrarelApplication.IDMap.get(contacts.get(i).getEmails().get(j).getAddress().replace(".", "%%%"));
                }
            }

            for (int j = 0; j < contacts.get(i).getPhoneNumbers().size(); j++) {
                numbers_current_json.put(contacts.get(i).getPhoneNumbers().get(j).getNormalizedNumber());
                // Phone numbers are looked up in their normalized form, unchanged.
                if (TelrarelApplication.IDMap.get(contacts.get(i).getPhoneNumbers().get(j).getNormalizedNumber()) != null) {
                    telrarel_id = TelrarelApplication.IDMap.get(contacts.get(i).getPhoneNumbers().get(j).getNormalizedNumber());
                }
            }


            String displayNameString = contacts.get(i).getDisplayName();
            // Two contacts with the same display name share one key in json_root, so the later one
            // replaces the earlier.
            boolean isInStarred = TelrarelApplication.StarredContacts.containsKey(displayNameString);
            try {
                // add elements to this particular current contact
                json_contact.put("display_name", displayNameString);
                if (!telrarel_id.equals("")) {
                    json_contact.put("user_id", telrarel_id);
                }
                if (emails_current_json.length() > 0)
                    json_contact.put("emails", emails_current_json);
                if (numbers_current_json.length() > 0)
                    json_contact.put("phone_numbers", numbers_current_json);
                if (isInStarred)
                    json_contact.put("fav", true);
                // only add contact to contacts if they can be contacted! email or phone number!
                if (emails_current_json.length() > 0 || numbers_current_json.length() > 0)
                    json_root.put(displayNameString, json_contact);
            }
            catch (JSONException e) {
                Log.d("TelrarelLog", "LoadContacts: " + e.getMessage());
            }

        }

        File localFile = new File(mContext.getFilesDir(), "contacts.json");

        try(FileWriter fileWriter = new FileWriter(localFile)) {
            fileWriter.write(json_root.toString());
        } catch (IOException e){
            Log.d("TelrarelLog", "LoadContacts: " + e.getMessage());
        }

        // A one-year cache header (31,536,000 seconds) on the uploaded file. The path is fixed per
        // user, so each upload replaces the previous file.
        StorageMetadata storageMetadata = new StorageMetadata.Builder()
                .setContentType("application/json")
                .setCacheControl("public, max-age=31536000")
                .build();

        TelrarelApplication.imageStorageRef.child("contact_files").child(User.getID() + ".json")
                .putFile(Uri.fromFile(localFile), storageMetadata);


    }

    /**
     * Completes immediately if contacts were loaded before in this process. Otherwise it loads
     * them when permission is already granted, or requests READ_CONTACTS. In that case the
     * listener waits in ContactsListener until the activity receives the result for
     * MY_PERMISSIONS_CONTACTS.
     */
    public static void checkContacts(Activity activity, TelrarelOnCompletedListener listener) {
        if (TelrarelApplication.PhoneContacts != null) {
            // we already check the contacts before, no need to do this again!
            listener.onCompleted();
            return;
        }
        // Both branches request the same permission. The rationale branch only adds an explanatory
        // toast first.
        if (ContextCompat.checkSelfPermission(activity,
                Manifest.permission.READ_CONTACTS)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation to the user asked permission?
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                    Manifest.permission.READ_CONTACTS)) {

                // Show an explanation to the user and request the permission again
                Toast toast = Toast.makeText(TelrarelApplication.mContext, R.string.notification_permission_explanation_access_contacts, Toast.LENGTH_LONG);
                toast.show();
                // at the end of the request permission we will call the remaining code regularly
                ContactsListener = listener;
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.READ_CONTACTS},
                        MY_PERMISSIONS_CONTACTS);
            } else {
                // No explanation needed, we can request the permission.
                // at the end of the request permission we will call the remaining code regularly
                ContactsListener = listener;
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.READ_CONTACTS},
                        MY_PERMISSIONS_CONTACTS);
            }
        }
        else {
            // Permission has already been granted, we can continue
            new TelrarelApplication.LoadContacts(activity, listener).execute();
        }
    }

    /**
     * Never prompts for permission; without it, nothing happens. Loading still ends in
     * checkUploadContacts, which can show the upload dialog on the given activity.
     */
    public static void reloadContacts(Activity activity) {
        if (TelrarelApplication.PhoneContacts != null) {
            // we already checked the contacts before, no need to do this again!
            return;
        }
        if (ContextCompat.checkSelfPermission(activity,
                Manifest.permission.READ_CONTACTS)
                != PackageManager.PERMISSION_GRANTED) {
            // we do nothing since there is no permission
        }
        else {
            // Permission has already been granted, we can continue
            new TelrarelApplication.LoadContacts(activity, new TelrarelOnCompletedListener() {
                @Override
                public void onCompleted() {
                    // dont do nothing on completition. we just wanted to reload the contacts
                }
            }).execute();
        }
    }

    /**
     * Logs the same event name to Firebase Analytics and Answers, with no parameters. Each sink is
     * skipped when it is unavailable.
     */
    public static void ReportEvent(String id_event) {
        if (analyticsRef != null) {
            Bundle params = new Bundle();
            TelrarelApplication.analyticsRef.logEvent(id_event, params);
        }

        if (Answers.getInstance() != null) {
            Answers.getInstance().logCustom(new CustomEvent(id_event));
        }
    }

    /**
     * Replaces the characters that Realtime Database keys cannot contain ('.', '#', '$', '[', ']')
     * with "%%%". Example: "a.b#c" becomes "a%%%b%%%c". All five map to the same text, so the
     * original cannot be recovered.
     */
    public static String makeFirebaseFriendlyString(String stringToBeFiltered) {
        return stringToBeFiltered.replace(".","%%%").replace("#", "%%%").replace("$", "%%%").replace("[", "%%%").replace("]", "%%%");
    }

    /**
     * Clears per-user state for a new session. Feed, Notifications, Groups and the maps are
     * cleared in place, so existing references see them empty. Privileges, userTypeNames and the
     * creation lists are replaced with new instances. User, SavedUsers, PhoneContacts and the emoji
     * lists are left as they are.
     */
    public static void resetApplication() {

        // clears our feed and future feed
        TelrarelApplication.Feed.clear();
        TelrarelApplication.Notifications.clear();
        TelrarelApplication.FutureFeed.clear();

        TelrarelApplication.Groups.clear();
        TelrarelApplication.HiddenGroups.clear();

        TelrarelApplication.IDMap.clear();
        TelrarelApplication.NameMap.clear();

        TelrarelApplication.MuteList.clear();

        // Only the stored references are dropped. Listeners still attached in Firebase must be
        // removed before this call, or they can no longer be found.
        TelrarelApplication.childEventListeners.clear();

        TelrarelApplication.valueEventListeners.clear();
        TelrarelApplication.queryChildEventListeners.clear();


        // custom query values
        TelrarelApplication.questionsSent = 0;
        TelrarelApplication.groupsCreated = 0;
        TelrarelApplication.contentShared = 0;
        TelrarelApplication.questionYesNoCount = 0;
        TelrarelApplication.questionYesMaybeNoCount = 0;
        TelrarelApplication.questionPicturesCount = 0;
        TelrarelApplication.questionAnswersCount = 0;
        TelrarelApplication.questionTimesPlacesCount = 0;
        TelrarelApplication.question5StarsCount = 0;
        TelrarelApplication.question1To10Count = 0;
        TelrarelApplication.question1To100Count = 0;
        TelrarelApplication.consecutive_days = 0;
        TelrarelApplication.max_consecutive_days = 0;
        // Both privileges are re-seeded with false so the Boolean casts in getAllowed*Groups have
        // a value to unbox.
        TelrarelApplication.Privileges = new HashMap<>();
        TelrarelApplication.Privileges.put("broadcast_groups_allowed", false);
        TelrarelApplication.Privileges.put("hidden_groups_allowed", false);


        TelrarelApplication.userTypeNames = new HashMap<>();
        TelrarelApplication.userTypePics = new HashMap<>();

        TelrarelApplication.NotificationCount = 0;

        TelrarelApplication.UserRegistered = false;
        TelrarelApplication.UserLoggedIn = false;

        TelrarelApplication.user_level = 0;

        TelrarelApplication.LevelZeroAnnounced = false;

        connectionString = "";

        // set the flag for feed tutorial
        TelrarelApplication.show_tutorial_feed = false;
        // set the flag for choose recipients tutorial
        TelrarelApplication.show_tutorial_choose_recipients = false;

        // initializing question creation variables
        QuestionCreationScenario = 0;
        QuestionCreationString = "";
        QuestionCreationLink = "";
        QuestionCreationOption1 = 0;
        QuestionCreationOption2 = 0;
        QuestionCreationPictures = new ArrayList<>();
        QuestionCreationOnboarding = false;
        QuestionCreationTextOptions = new ArrayList<>();

        QuestionCreationTriggerPublicFeedInvite = false;

        QuestionCreationPlace = "";
        QuestionCreationPlaceID = "";
        QuestionCreationPlaceAttributions = "";
        QuestionCreationPlaceLat = 0;
        QuestionCreationPlaceLng = 0;
        QuestionCreationPlaceList = new ArrayList<>();
        QuestionCreationPlaceIDList = new ArrayList<>();
        QuestionCreationPlaceAttributionsList = new ArrayList<>();
        QuestionCreationPlaceLatList = new ArrayList<>();
        QuestionCreationPlaceLngList = new ArrayList<>();

        QuestionCreationTabTutorialShowing = false;
        QuestionCreationTutorialShowing = false;
        QuestionCreationPostTutorialShowing = false;

    }
}
