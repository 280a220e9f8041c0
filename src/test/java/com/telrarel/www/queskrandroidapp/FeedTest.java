/*
 * Holds the shared fixtures that FeedCardTest also uses, plus tests of start-up, registration,
 * feed loading, answering and ratings. startFeed signs in a fixed user and lets the splash
 * register them. question writes a question the way creation does, deliver adds a feed entry for
 * it, and ask does both. card lays out the feed list and returns one card's view. All data lives
 * in the in-memory database tree reached through CoreTest's read and write, and idle after a write
 * or click lets the listeners apply it. Assertions also read static state held in
 * TelrarelApplication, such as Feed and User.
 */
package com.telrarel.www.queskrandroidapp;

import static com.telrarel.www.queskrandroidapp.CoreTest.idle;
import static com.telrarel.www.queskrandroidapp.CoreTest.map;
import static com.telrarel.www.queskrandroidapp.CoreTest.read;
import static com.telrarel.www.queskrandroidapp.CoreTest.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.SignInActivity;

import io.branch.indexing.BranchUniversalObject;
import io.branch.referral.util.ContentMetadata;
import io.branch.referral.util.LinkProperties;

import org.greenrobot.eventbus.EventBus;
import org.joda.time.Instant;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Jobs 1, 3 and 4: the launcher starts the splash, the intro and sign-in on a first start, and
 * registration fills the feed; the loaders' rules.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedTest {

    /**
     * User ID of the signed-in test user; recipients, feed paths and group names are keyed by it.
     */
    static final String ME = "ada";
    static final Application APP = RuntimeEnvironment.getApplication();

    /**
     * Pops the next intent the application started, or null if there is none; each call consumes
     * one, so tests call it once for each expected start.
     */
    static Intent nextStarted() {
        return shadowOf(APP).getNextStartedActivity();
    }

    /** Builds the activity the app started last, which must be of class cls. */
    static <T extends Activity> T open(Class<T> cls) {
        Intent intent = nextStarted();
        // Checks the target class before building, so the test fails at the screen that was
        // wrongly started; setup runs create, start and resume.
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** A later start: the intro was done and Ada is signed in; the splash has her registered. */
    static TelrarelFeedActivity startFeed() {
        // With onboarding marked complete and the user signed in beforehand, neither the intro nor
        // sign-in is started, and only the splash opens.
        TelrarelApplication.Preferences.edit().putBoolean("onboarding_complete", true).apply();
        FirebaseAuth.getInstance().signIn(ME, "Ada", "ada@example.com");
        // The sender's user record lets cards show the sender's name.
        write("users/bob", map("telrarelDisplayName", "Bob"));
        // The feed is built first and starts the splash; advancing the looper by 5 seconds runs
        // the splash's delayed work, and idle then settles the database listeners.
        TelrarelFeedActivity feed = Robolectric.buildActivity(TelrarelFeedActivity.class).setup().get();
        open(TelrarelSplashActivity.class);
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        idle();
        return feed;
    }

    /**
     * Bob's question, written as question creation writes it; answers are texts, ratings (for
     * the rating kinds) or whole answer maps. Returns the question's ID.
     */
    static String question(String type, String text, Object... answers) {
        // push().getKey() gives a fresh unique ID without writing anything.
        String id = TelrarelApplication.firebaseRef.child("questions").push().getKey();
        // amount_of_answers equals the number of answers passed, matching the answer nodes written
        // below.
        write("questions/" + id, map("creator", "bob", "question", text, "question_type", type,
                "priv_type", "PRIV_TYPE_OPEN", "time_posted", new Instant().toString(), "amount_of_answers", answers.length,
                "question_pics_amount", 0, "can_be_shared", true, "multiple_answers", false,
                "chat_enabled", true, "hidden_recipients", false, "sum_ratings", 0, "amount_ratings", 0));
        for (int i = 0; i < answers.length; i++) {
            // A Map is written as is, a String becomes a text answer with result 0, and anything
            // else a rating answer; for example "Yes" at index 1 gives {text: Yes, result: 0} at
            // question_answers/<id>/1.
            write("question_answers/" + id + "/" + i, answers[i] instanceof Map ? answers[i]
                    : answers[i] instanceof String ? map("text", answers[i], "result", 0) : map("rating", answers[i], "result", 0));
        }
        // The signed-in user is the only recipient.
        write("question_recipients/" + id, map("user:" + ME, "Ada"));
        return id;
    }

    /** The question reaches Ada's feed as the sender's fan-out writes it. */
    static String deliver(String id) {
        // reverse_timestamp is the current time in milliseconds negated, so a newer entry has a
        // smaller value.
        TelrarelApplication.firebaseRef.child("user_feed").child(ME).push().setValue(map("sent_to", "CONTACT_TYPE_PERSON",
                "sender_id", "bob", "time_posted", new Instant().toString(), "reverse_timestamp", -Instant.now().getMillis(), "question_id", id));
        // Idling lets the feed loader take the entry in before the ID is returned.
        idle();
        return id;
    }

    static String ask(String type, String text, Object... answers) {
        return deliver(question(type, text, answers));
    }

    /** The card at position i, laid out. */
    static View card(TelrarelFeedActivity feed, int i) {
        RecyclerView list = feed.findViewById(R.id.feed_recycler_view);
        // A 20000-pixel-high layout has room to bind many cards at once; a position outside what
        // fits would give a null holder.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        return list.findViewHolderForAdapterPosition(i).itemView;
    }

    static String text(View card, int id) {
        // Throws ClassCastException if the view with that ID is not a TextView.
        return ((TextView) card.findViewById(id)).getText().toString();
    }

    @Test
    public void firstStartGoesThroughSplashIntroAndSignInToARegisteredUser() {
        // Without onboarding_complete, the splash leads to the intro after its delay, and the
        // intro's done button starts sign-in.
        TelrarelFeedActivity feed = Robolectric.buildActivity(TelrarelFeedActivity.class).setup().get();
        open(TelrarelSplashActivity.class);
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        open(TelrarelIntroActivity.class).findViewById(R.id.intro_done).performClick();
        idle();

        Intent signInIntent = nextStarted();
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class, signInIntent).setup().get();
        // The sign-in form's first two children are the name and email fields, and the third
        // submits the form.
        View form = ((android.view.ViewGroup) signIn.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) ((android.view.ViewGroup) form).getChildAt(0)).setText("Ada");
        ((EditText) ((android.view.ViewGroup) form).getChildAt(1)).setText("ada@example.com");
        ((android.view.ViewGroup) form).getChildAt(2).performClick();
        // The sign-in result is handed to the feed by hand with the same intent, as the framework
        // would on return.
        shadowOf(feed).receiveResult(signInIntent, Activity.RESULT_OK, null);
        idle();

        String uid = SignInActivity.uidForEmail("ada@example.com");
        assertEquals(uid, TelrarelApplication.User.getID());
        assertEquals("Ada", TelrarelApplication.User.getName());
        assertEquals("ada@example.com", read("users/" + uid + "/email"));
        // The dot in the email key is replaced by "%%%", since database keys cannot contain dots.
        assertEquals(uid, read("user_ids/ada@example%%%com"));
        // Registration creates the user's own public feed group with the user as its admin.
        assertEquals(uid, read("groups/public_feed_" + uid + "/admin"));
        assertNotNull(TelrarelApplication.findGroupByID("public_feed_" + uid));
        assertEquals("Ada", text(feed.findViewById(R.id.drawer_layout), R.id.user_name));
    }

    @Test
    public void laterStartRegistersWithoutIntroOrSignInAndShowsTheFeed() {
        TelrarelFeedActivity feed = startFeed();
        // Nothing was started beyond the splash that startFeed consumed.
        assertNull(nextStarted());
        assertTrue(TelrarelApplication.UserRegistered);

        ask("QUESTION_TYPE_YES_NO", "Lunch?", "No", "Yes");
        assertEquals(1, TelrarelApplication.Feed.size());
        View card = card(feed, 0);
        assertEquals("Lunch?", text(card, R.id.question_text));
        assertTrue(text(card, R.id.question_recipients).contains("Bob"));
    }

    @Test
    public void feedLoaderKeepsDeletedEntriesOutPutsNewestFirstAndMarksCardsRead() {
        TelrarelFeedActivity feed = startFeed();
        String older = ask("QUESTION_TYPE_YES_NO", "Older?", "No", "Yes");
        String newer = ask("QUESTION_TYPE_YES_NO", "Newer?", "No", "Yes");
        // A newer entry for the older question, marked deleted, is skipped, so the feed still
        // holds two entries.
        TelrarelApplication.firebaseRef.child("user_feed").child(ME).push().setValue(map("question_id", older,
                "time_posted", new Instant().toString(), "reverse_timestamp", -Instant.now().getMillis(), "deleted", true));
        idle();
        assertEquals(2, TelrarelApplication.Feed.size());
        assertEquals(newer, TelrarelApplication.Feed.get(0).getID());
        assertEquals(older, TelrarelApplication.Feed.get(1).getID());

        // a card bound the first time is marked read, once
        card(feed, 0);
        card(feed, 1);
        String entry = TelrarelApplication.Feed.get(0).getFeedEntryID();
        assertEquals(true, read("user_feed/" + ME + "/" + entry + "/read"));
        assertEquals(1L, read("questions/" + newer + "/read_by"));
        assertEquals(true, read("question_read_status/" + newer + "/" + ME));
        // Once the question is marked read, a rebind leaves read_by at 1.
        TelrarelApplication.Feed.get(0).setRead(true);
        ((RecyclerView) feed.findViewById(R.id.feed_recycler_view)).getAdapter().notifyDataSetChanged();
        card(feed, 0);
        assertEquals(1L, read("questions/" + newer + "/read_by"));

        // an entry deleted later leaves the feed
        write("user_feed/" + ME + "/" + entry + "/deleted", true);
        assertEquals(1, TelrarelApplication.Feed.size());
        assertEquals(older, TelrarelApplication.Feed.get(0).getID());
    }

    @Test
    public void eachKindIsAnsweredFromItsCardAndTheCountsChangeInTheTreeAndOnTheCard() throws InterruptedException {
        TelrarelFeedActivity feed = startFeed();
        String id = ask("QUESTION_TYPE_YES_NO", "Lunch?", "No", "Yes");
        // The positive button answers index 1 ("Yes"), and its result becomes 1 both in the tree
        // and on the card.
        card(feed, 0).findViewWithTag("positive_text_2_answers").performClick();
        idle();
        assertEquals(1L, read("question_answers/" + id + "/1/result"));
        assertEquals("1", text(card(feed, 0), R.id.positive_2_answers_result));

        id = ask("QUESTION_TYPE_YES_MAYBE_NO", "Movie?", "No", "Maybe", "Yes");
        // The three-answer card's middle button answers index 1 ("Maybe").
        card(feed, 0).findViewWithTag("dontcare_text_3_answers").performClick();
        idle();
        assertEquals(1L, read("question_answers/" + id + "/1/result"));
        assertEquals("1", text(card(feed, 0), R.id.dontcare_3_answers_result));

        for (String type : new String[] {"QUESTION_TYPE_ANSWERS", "QUESTION_TYPE_TIMES_PLACES"}) {
            id = ask(type, "Where?", "Park", "Beach");
            RecyclerView rows = card(feed, 0).findViewById(R.id.text_selection_recycler_view);
            // Both list kinds show one checkbox row per answer; row 1 is "Beach".
            rows.getChildAt(1).findViewWithTag("checkbox").performClick();
            idle();
            assertEquals(1L, read("question_answers/" + id + "/1/result"));
            // The list is looked up again after idle, because the rebind may replace the rows.
            rows = card(feed, 0).findViewById(R.id.text_selection_recycler_view);
            assertEquals("1", text(rows.getChildAt(1), R.id.selection_answer_result));
        }

        id = ask("QUESTION_TYPE_PICTURES", "Which?", map("picture", "file:///a.png", "result", 0),
                map("picture", "file:///b.png", "result", 0));
        RecyclerView pictures = card(feed, 0).findViewById(R.id.pic_selection_recycler_view);
        pictures.getChildAt(1).findViewWithTag("checkbox").performClick();
        idle();
        assertEquals(1L, read("question_answers/" + id + "/1/result"));

        // The ratings 0 to 5 are the answer indices, so tapping star n answers index n.
        id = ask("QUESTION_TYPE_5_STARS", "Rate it", 0L, 1L, 2L, 3L, 4L, 5L);
        tapStar(feed, 3);
        assertEquals(1L, read("question_answers/" + id + "/3/result"));
        assertEquals(3L, read("questions/" + id + "/sum_ratings"));
        // With a single rating of 3, the average shown ends in "3.0".
        assertTrue(text(card(feed, 0), R.id.rating_result).endsWith("3.0"));

        for (String type : new String[] {"QUESTION_TYPE_1_TO_10", "QUESTION_TYPE_1_TO_100"}) {
            // 1-to-10 gets 11 answers (0 to 10) and 1-to-100 gets 101.
            Object[] ratings = new Object[type.endsWith("10") ? 11 : 101];
            for (int i = 0; i < ratings.length; i++) ratings[i] = (long) i;
            id = ask(type, "How much?", ratings);
            android.widget.SeekBar bar = card(feed, 0).findViewById(R.id.regular_rating_bar);
            bar.setProgress(7);
            // Calls the stop-tracking callback directly, as a drag ending at 7 would, which
            // answers index 7 and adds 7 to sum_ratings.
            shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
            idle();
            assertEquals(1L, read("question_answers/" + id + "/7/result"));
            assertEquals(7L, read("questions/" + id + "/sum_ratings"));
        }
    }

    /** Taps star n of the card's star bar, after the one second a rating toggle waits. */
    static void tapStar(TelrarelFeedActivity feed, int n) throws InterruptedException {
        // The wait uses Thread.sleep, so it passes in real time rather than on the looper clock.
        Thread.sleep(1100);
        View stars = card(feed, 0).findViewById(R.id.stars_rating_bar);
        // x is the centre of star n on a five-star bar; for n = 3 on a 500-pixel bar, x = 2.5 *
        // 500 / 5 = 250.
        float x = (n - 0.5f) * stars.getWidth() / 5;
        // A down and an up event at the same point make a tap; y = 5 lies inside the bar.
        stars.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, x, 5, 0));
        stars.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, x, 5, 0));
        idle();
    }

    @Test
    public void takingBackARatingTakesItOutOfTheAverageAndTheNextTapCounts() throws InterruptedException {
        TelrarelFeedActivity feed = startFeed();
        String id = ask("QUESTION_TYPE_5_STARS", "Rate it", 0L, 1L, 2L, 3L, 4L, 5L);
        tapStar(feed, 4);
        // Tapping 2 after 4 changes the rating rather than adding one, so sum_ratings is 2, not 6.
        tapStar(feed, 2);
        assertEquals(2L, read("questions/" + id + "/sum_ratings"));
        // Tapping the same star again takes the rating back: its result, amount and sum drop to 0,
        // and the user's answer becomes -1.
        tapStar(feed, 2);
        assertEquals(0L, read("question_answers/" + id + "/2/result"));
        assertEquals(0L, read("questions/" + id + "/amount_ratings"));
        assertEquals(0L, read("questions/" + id + "/sum_ratings"));
        assertEquals(-1, TelrarelApplication.findQuestionByID(id).getMyAnswer());
        assertEquals("No ratings yet", text(card(feed, 0), R.id.rating_result));

        // After the rating is taken back, the next tap counts as a fresh rating.
        tapStar(feed, 5);
        assertEquals(1L, read("questions/" + id + "/amount_ratings"));
        assertEquals(5L, read("questions/" + id + "/sum_ratings"));
    }

    @Test
    public void groupAndQuestionLinksJoinTheGroupAndAddTheQuestion() {
        write("groups/runners", map("name", "Runners", "admin", "bob", "type", "CONTACT_TYPE_GROUP_REGULAR", "number_of_members", 1));
        String id = question("QUESTION_TYPE_YES_NO", "Run?", "No", "Yes");
        // Each row holds the canonical identifier, the metadata key and its value.
        for (String[] link : new String[][] {{"group/runners", "group_id", "runners"}, {"question/" + id, "question_id", id}}) {
            ContentMetadata metadata = new ContentMetadata();
            metadata.addCustomMetadata(link[1], link[2]);
            metadata.addCustomMetadata("sender_id", "bob");
            final String[] url = new String[1];
            new BranchUniversalObject().setCanonicalIdentifier(link[0]).setContentMetadata(metadata)
                    .generateShortUrl(APP, new LinkProperties(), (made, error) -> url[0] = made);
            idle();
            Robolectric.buildActivity(TelrarelBranchLinkActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(url[0]))).setup();
            idle();
            // the group link opens the app while it is closed; the question link while it runs
            if (!TelrarelApplication.isFeedActive()) {
                assertEquals(TelrarelFeedActivity.class.getName(), nextStarted().getComponent().getClassName());
                startFeed();
            }
        }
        assertEquals("Ada", read("group_members/runners/" + ME));
        assertNotNull(TelrarelApplication.findGroupByID("runners"));
        assertEquals("Run?", TelrarelApplication.findQuestionByID(id).getQuestion());
    }

    @Test
    public void aFirstQuestionSentLevelsUpWithANoticeAndTheDrawerShowsLevelAndCounters() {
        TelrarelFeedActivity feed = startFeed();
        // Reaching one question sent writes user level 1, shows a notice dialog and updates the
        // drawer.
        write("users/" + ME + "/questions_sent", 1);
        assertEquals(1L, read("users/" + ME + "/user_level"));
        MaterialDialog notice = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(notice.isShowing());
        assertTrue(notice.getContentView().getText().toString().contains(feed.getString(R.string.level_1)));
        View drawer = feed.findViewById(R.id.drawer_layout);
        assertEquals(feed.getString(R.string.level_1), text(drawer, R.id.level_text));
        assertEquals(feed.getString(R.string.next_level, feed.getString(R.string.level_2)), text(drawer, R.id.next_level_text));
        assertEquals(feed.getString(R.string.counter_questions_sent, 1), text(drawer, R.id.questions_sent_text));
    }

    @Test
    public void theMainScreenOpensCreationGroupsInviteAndSettings() {
        TelrarelFeedActivity feed = startFeed();
        int[] entries = {R.id.new_question, R.id.drawer_groups, R.id.drawer_invite, R.id.drawer_settings};
        Class<?>[] screens = {TelrarelQuestionCreationActivity.class, TelrarelGroupListActivity.class,
                TelrarelPublicFeedInviteActivity.class, TelrarelSettingsActivity.class};
        // Each entry is clicked in turn and must start the screen at the same index.
        for (int i = 0; i < entries.length; i++) {
            feed.findViewById(entries[i]).performClick();
            assertEquals(screens[i].getName(), nextStarted().getComponent().getClassName());
        }
    }

    @Test
    public void itemSharedWhileTheFeedWasNotRunningOpensCreationOnceRegistered() {
        // The sticky event is posted before the feed starts, so it waits until registration and
        // then opens creation with type "shared_data".
        EventBus.getDefault().postSticky(new TelrarelEventSharedData(new java.util.ArrayList<Uri>(), "Look", "", true));
        startFeed();
        Intent creation = nextStarted();
        assertEquals(TelrarelQuestionCreationActivity.class.getName(), creation.getComponent().getClassName());
        assertEquals("shared_data", creation.getStringExtra("type"));
    }


    @Test
    public void contactsLoadOnRegistrationAndAreUploadedOnceTheUserAgrees() throws Exception {
        // Runs AsyncTasks inline, so the contacts finish loading within startFeed.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        TestContacts.install(new String[][] {{"1", "Cy Nobody", null, "cy@example.com"}});
        // The permission is granted before start, so the contacts load during registration.
        shadowOf(APP).grantPermissions(Manifest.permission.READ_CONTACTS);
        startFeed();
        assertEquals("Cy Nobody", TelrarelApplication.PhoneContacts.get(0).getDisplayName());
        MaterialDialog consent = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Consent records the upload permission and uploads a JSON file under contact_files, named
        // after the user ID, that holds the contact's email.
        consent.getActionButton(DialogAction.POSITIVE).performClick();
        idle();
        assertEquals(true, read("users/" + ME + "/android_contacts_upload_permission"));
        File uploaded = new File(TelrarelApplication.imageStorageRef.child("contact_files").child(ME + ".json")
                .getDownloadUrl().getResult().getPath());
        assertTrue(new String(Files.readAllBytes(uploaded.toPath())).contains("cy@example.com"));
    }

    @Test
    public void wholeNumberCoordinatesLoadAndSoDoTheFieldsAfterThem() {
        TelrarelFeedActivity feed = startFeed();
        // The coordinates are written as Long rather than Double; the loader must accept them and
        // keep reading the fields after them, such as can_be_shared.
        String id = question("QUESTION_TYPE_TIMES_PLACES", "Where?",
                map("text", "Park", "place", "Park", "place_lat", 0L, "place_lng", 10L, "result", 0), "Beach");
        write("questions/" + id + "/place_lat", 0L);
        write("questions/" + id + "/place_lng", 10L);
        deliver(id);
        TelrarelQuestion question = TelrarelApplication.findQuestionByID(id);
        assertEquals(10.0, question.getPlaceLng(), 0);
        assertTrue(question.getShareable());
        assertEquals(10.0, question.getAnswer(0).getPlaceLng(), 0);
    }

    @Test
    public void aSavedAnswerKeepsItsFirstResult() {
        TelrarelAnswer answer = new TelrarelAnswer();
        answer.setText("Park");
        answer.setReference(TelrarelApplication.firebaseRef.child("question_answers").child("q9").child("0"));
        // saveInitialAnswer writes the text with result 0 at the reference; read returns the
        // result as a Long.
        answer.saveInitialAnswer();
        idle();
        assertEquals(map("text", "Park", "result", 0L), read("question_answers/q9/0"));
    }
}
