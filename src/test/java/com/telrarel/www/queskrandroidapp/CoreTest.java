/*
 * Robolectric tests for the app's core, driving the Firebase tree through
 * TelrarelApplication.firebaseRef and FirebaseAuth and flushing the main looper after each step so
 * listeners have fired before assertions. map turns alternating keys and values into a map.
 * postAndLoad writes a question with answers, pictures and a recipient and loads it as u2.
 * signInAs stores a user and makes it TelrarelApplication.User. Events records EventBus register
 * and logout posts, so the splash and intro flows can be checked by what was posted and in which
 * order. The tests then check loading, answer counts, ratings, change listeners, list lookups and
 * time text.
 */
package com.telrarel.www.queskrandroidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.joda.time.DateTime;
import org.joda.time.Instant;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CoreTest {

    /**
     * Subscriber that records the two user events in arrival order; tests register it on the
     * default EventBus before building the activity under test.
     */
    public static class Events {
        final List<Object> posted = new ArrayList<>();

        @Subscribe
        public void onRegister(TelrarelEventRegisterUser event) { posted.add(event); }

        @Subscribe
        public void onLogout(TelrarelEventLogoutUser event) { posted.add(event); }
    }

    /**
     * Runs the tasks queued on the main looper; read, write, postAndLoad and signInAs call it so
     * their Firebase callbacks have run before they return.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Object read(String path) {
        // One-element array so the anonymous listener can hand the value out; it stays null when
        // the path holds nothing or the callback has not run by the time idle returns.
        final Object[] value = new Object[1];
        TelrarelApplication.firebaseRef.child(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) { value[0] = snapshot.getValue(); }

            @Override
            public void onCancelled(DatabaseError error) { }
        });
        idle();
        return value[0];
    }

    /**
     * Writes, then idles, so listeners on the path have run before the caller's next assertion.
     */
    static void write(String path, Object value) {
        TelrarelApplication.firebaseRef.child(path).setValue(value);
        idle();
    }

    static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        // Keys sit at even positions with each value right after its key, so map("a", 1, "b", 2)
        // gives a mapped to 1 and b mapped to 2.
        for (int i = 0; i < keysAndValues.length; i += 2) map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }

    // Writes a question as posting does, with its answers and pictures, and loads it back.
    static TelrarelQuestion postAndLoad(String type, List<Map<String, Object>> answers, int pics) {
        // Queues every write (creator u1, question q1 with its answer and picture counts, one
        // child per answer and per picture, recipient u2) and flushes them all with a single idle.
        DatabaseReference root = TelrarelApplication.firebaseRef;
        root.child("users").child("u1").setValue(map("telrarelDisplayName", "Ann Asker", "email", "ann@example.com"));
        root.child("questions").child("q1").setValue(map("question", "Lunch?", "question_type", type,
                "creator", "u1", "question_pics_amount", pics, "amount_of_answers", answers.size(), "can_be_shared", true));
        for (int i = 0; i < answers.size(); i++) root.child("question_answers").child("q1").child(String.valueOf(i)).setValue(answers.get(i));
        for (int i = 0; i < pics; i++) {
            root.child("question_pics").child("q1").child(String.valueOf(i)).setValue(map("URL", "file:///pic" + i, "description", "pic " + i));
        }
        root.child("question_recipients").child("q1").setValue(map("u2", "Bob"));
        idle();
        final boolean[] loaded = new boolean[1];
        // Loaded as seen by recipient u2. The listener is set before idling, so the flag turns
        // true once the queued reads finish, and the assertion fails the test if they never do.
        TelrarelQuestion question = new TelrarelQuestion("q1", "u2", new Instant().toString(), "");
        question.setTelrarelQuestionLoadingListener(new TelrarelQuestion.TelrarelQuestionLoadingListener() {
            @Override
            public void onQuestionLoaded() { loaded[0] = true; }
        });
        idle();
        assertTrue(loaded[0]);
        return question;
    }

    static void signInAs(String uid, String name) {
        TelrarelApplication.firebaseRef.child("users").child(uid).setValue(map("telrarelDisplayName", name));
        idle();
        // The callback is empty; the second idle lets the user's data arrive before tests read
        // TelrarelApplication.User.
        TelrarelApplication.User = TelrarelUser.getUser(uid, user -> { });
        idle();
    }

    @Test
    public void onCreateSetsUpWhatTheCoreReads() {
        assertNotNull(TelrarelApplication.firebaseRef);
        assertNotNull(TelrarelApplication.imageStorageRef);
        assertNotNull(TelrarelApplication.Preferences);
        assertNotNull(TelrarelApplication.Picasso);
        assertNotNull(TelrarelApplication.mMediaPlayer);
        assertNotNull(TelrarelApplication.typefaceRobotoBold);
        // A fresh application starts with an empty feed and no groups, hidden groups off, and the
        // 5-star type's name maps back to its constant.
        assertTrue(TelrarelApplication.Feed.isEmpty());
        assertTrue(TelrarelApplication.Groups.isEmpty());
        assertEquals(false, TelrarelApplication.Privileges.get("hidden_groups_allowed"));
        assertEquals(TelrarelApplication.QUESTION_TYPE_5_STARS,
                TelrarelApplication.getQuestionTypeInt(TelrarelApplication.QuestionTypes.get(TelrarelApplication.QUESTION_TYPE_5_STARS)));
    }

    @Test
    public void splashOpensTheIntroOnFirstRunAndTheIntroGoesOnAsTheSplash() {
        Events events = new Events();
        EventBus.getDefault().register(events);
        TelrarelSplashActivity splash = Robolectric.buildActivity(TelrarelSplashActivity.class).setup().get();
        // Advances main-looper time by four seconds so the splash's delayed work runs before the
        // started activity is checked.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(TelrarelIntroActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // On a first run the splash opens the intro and posts no user events; the logout event
        // comes only once the intro's done button is clicked, which also sets onboarding_complete.
        assertTrue(events.posted.isEmpty());

        TelrarelIntroActivity intro = Robolectric.buildActivity(TelrarelIntroActivity.class, next).setup().get();
        intro.findViewById(R.id.intro_done).performClick();
        assertTrue(TelrarelApplication.Preferences.getBoolean("onboarding_complete", false));
        assertTrue(events.posted.get(0) instanceof TelrarelEventLogoutUser);
        assertTrue(intro.isFinishing());
    }

    @Test
    public void splashAsksForSignInOrRegistrationAfterTheFirstRun() {
        Events events = new Events();
        EventBus.getDefault().register(events);
        // With onboarding marked done the intro is skipped. The first launch has no signed-in user
        // and posts a logout; the second, after signIn, posts a register; neither starts another
        // activity.
        TelrarelApplication.Preferences.edit().putBoolean("onboarding_complete", true).apply();
        Robolectric.buildActivity(TelrarelSplashActivity.class).setup();
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        FirebaseAuth.getInstance().signIn("u1", "Ann Asker", "ann@example.com");
        Robolectric.buildActivity(TelrarelSplashActivity.class).setup();
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);

        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(2, events.posted.size());
        assertTrue(events.posted.get(0) instanceof TelrarelEventLogoutUser);
        assertTrue(events.posted.get(1) instanceof TelrarelEventRegisterUser);
    }

    @Test
    public void userAndQuestionLoadBackFromTheTree() {
        List<Map<String, Object>> answers = new ArrayList<>();
        // Distinct results 3 and 1 and two pictures let the checks below tell answers and pictures
        // apart by index.
        answers.add(map("text", "Yes", "result", 3));
        answers.add(map("text", "No", "result", 1));
        TelrarelQuestion question = postAndLoad("QUESTION_TYPE_YES_NO", answers, 2);

        assertEquals("Lunch?", question.getQuestion());
        assertEquals(TelrarelApplication.QUESTION_TYPE_YES_NO, question.getQuestionType());
        assertEquals("Ann Asker", question.getCreatorName());
        assertEquals("ann@example.com", question.getCreator().getEmail());
        assertEquals(2, question.getAnswers().size());
        assertEquals("No", question.getAnswers().get(1).getText());
        assertEquals(3, question.getAnswerResult(0));
        assertEquals("file:///pic1", question.getQuestionPics().get(1));
        assertEquals("pic 0", question.getQuestionPicDescriptions().get(0));
        assertTrue(question.getShareable());
        assertEquals("Ann Asker", TelrarelUser.getUser("u1", user -> { }).getName());
    }

    @Test
    public void choosingAndUnchoosingAnAnswerMovesTheCounts() {
        List<Map<String, Object>> answers = new ArrayList<>();
        answers.add(map("text", "Yes", "result", 0));
        answers.add(map("text", "No", "result", 0));
        TelrarelQuestion question = postAndLoad("QUESTION_TYPE_YES_NO", answers, 0);
        signInAs("u2", "Bob");
        question.setFeedEntryID("f1");

        // Choosing answer 1 raises its result by one, marks user:u2 under question_user_answers
        // and records the choice in u2's feed entry f1. Choosing it again lowers the count, and
        // the emptied node reads back as null.
        question.setUserAnswer(1);
        idle();
        // Numbers come back from the tree as Long, hence 1L rather than 1.
        assertEquals(1L, read("question_answers/q1/1/result"));
        assertEquals(true, read("question_user_answers/q1/1/user:u2"));
        assertEquals(true, read("user_feed/u2/f1/my_answers/1"));
        assertEquals(1, question.getAnswerResult(1));

        question.setUserAnswer(1);
        idle();
        assertEquals(0L, read("question_answers/q1/1/result"));
        assertNull(read("question_user_answers/q1/1"));
        assertFalse(question.getAnswerResult(1) > 0);
    }

    @Test
    public void aFirstRatingStartsTheSumAtTheAnswersRating() {
        List<Map<String, Object>> answers = new ArrayList<>();
        // Six answers rated 1 to 6, so index 4 carries rating 5. That first rating starts
        // sum_ratings at 5 and amount_ratings at 1.
        for (int i = 0; i <= 5; i++) answers.add(map("rating", i + 1, "result", 0));
        TelrarelQuestion question = postAndLoad("QUESTION_TYPE_5_STARS", answers, 0);
        signInAs("u2", "Bob");
        question.setFeedEntryID("f1");

        question.setUserAnswer(4);
        idle();
        assertEquals(5L, read("questions/q1/sum_ratings"));
        assertEquals(1L, read("questions/q1/amount_ratings"));
    }

    @Test
    public void aSecondChangeListenerKeepsTheUsersBusinessPrivileges() {
        signInAs("u1", "Ann Asker");
        // The privileges are written after sign-in; adding a second change listener must still
        // leave b1 as the default business.
        write("users/u1/business_entities", map("b1", "admin"));
        TelrarelUser user = TelrarelApplication.User;
        user.addChangeListener(changed -> { });
        idle();
        user.addChangeListener(changed -> { });
        idle();
        assertEquals("b1", user.getDefaultBusinessID());
    }

    @Test
    public void changeListenersAddedAfterAllWereRemovedHearChangesAgain() {
        signInAs("u1", "Ann Asker");
        TelrarelUser user = TelrarelApplication.User;
        List<String> names = new ArrayList<>();
        TelrarelUser.TelrarelUserChangeListener first = changed -> { };
        // Adding and then removing the only listener empties the list; a listener added afterwards
        // must still hear the display name written below, and the same is checked for a business.
        user.addChangeListener(first);
        user.removeChangeListener(first);
        user.addChangeListener(changed -> names.add(changed.getName()));
        write("users/u1/telrarelDisplayName", "Ann B");
        assertEquals("Ann B", names.get(names.size() - 1));

        TelrarelBusiness business = new TelrarelBusiness("b1", loaded -> { });
        List<String> businessNames = new ArrayList<>();
        TelrarelBusiness.TelrarelBusinessChangeListener firstOfBusiness = changed -> { };
        business.addChangeListener(firstOfBusiness);
        business.removeChangeListener(firstOfBusiness);
        business.addChangeListener(changed -> businessNames.add(changed.getBusiness_name()));
        write("business_entities/b1/business_name", "Ann's Shop");
        assertEquals("Ann's Shop", businessNames.get(businessNames.size() - 1));

        // A user that never had a listener must accept a removal without throwing; the test has no
        // assertion for this step.
        new TelrarelUser("u9", "Cat").removeChangeListener(changed -> { });
    }

    @Test
    public void notificationsAndFutureQuestionsAreFoundInTheirOwnLists() {
        TelrarelQuestion notification = new TelrarelQuestion("n1", "u2", new Instant().toString(), "");
        TelrarelQuestion future = new TelrarelQuestion("q2", "u2", new Instant().toString(), "");
        // Each lookup finds its item at index 0 of its own list and returns the very instance
        // added, checked with ==.
        TelrarelApplication.Notifications.add(notification);
        TelrarelApplication.FutureFeed.add(future);

        assertEquals(0, TelrarelApplication.findNotificationIndexByID("n1"));
        assertTrue(notification == TelrarelApplication.findNotificationByID("n1"));
        assertEquals(0, TelrarelApplication.findFutureQuestionIndexByID("q2"));
        assertTrue(future == TelrarelApplication.findFutureQuestionByID("q2"));
    }

    @Test
    public void anItemFromAnEarlierYearShowsTheYearAndLevelFiveItsName() {
        // Two years back keeps the date out of the current year, so getTimeText gives only the
        // year number.
        DateTime then = new DateTime().minusYears(2);
        assertEquals(String.valueOf(then.getYear()), TelrarelApplication.getTimeText(then.toInstant()));

        // user_level is a static field; at 5, getLevelText returns the level_5 string resource.
        TelrarelApplication.user_level = 5;
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.level_5), TelrarelApplication.getLevelText());
    }
}
