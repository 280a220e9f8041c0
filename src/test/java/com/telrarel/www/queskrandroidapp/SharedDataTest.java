/*
 * Feeds share intents into TelrarelSharedDataActivity under Robolectric and follows where the
 * shared pictures or text end up. Each test signs in u1 with onboarding marked complete. share
 * expects the sharing activity to finish at once and returns the next activity it started; open
 * builds question creation from an intent so its question can be read. The cases differ in what is
 * running when the share arrives: nothing, a stopped feed screen, or a stopped feed screen with a
 * creation screen above it.
 */
package com.telrarel.www.queskrandroidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/**
 * Job 17: pictures, or a text with a link, shared from another app open question creation holding
 * them: through the main screen when it isn't running, straight when it is, and into the open
 * creation screen when that is showing.
 */
@RunWith(RobolectricTestRunner.class)
public class SharedDataTest {

    @Before
    public void signIn() {
        // Reuses SettingsTest's sign-in, and marks onboarding complete in the preferences before
        // any activity is built.
        SettingsTest.signInAndLoadUser("u1");
        TelrarelApplication.Preferences.edit().putBoolean("onboarding_complete", true).apply();
    }

    /**
     * Writes a four-byte file named name into the app's cache directory and returns its file URI.
     * Tests compare that URI, as a string, with the question's pictures.
     */
    private static Uri picture(String name) throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});
        }
        return Uri.fromFile(file);
    }

    /** Shares the intent into the app and returns the activity it starts. */
    private static Intent share(Intent intent) {
        Activity shared = Robolectric.buildActivity(TelrarelSharedDataActivity.class, intent).setup().get();
        // The sharing activity is expected to hand off and finish during setup. The idle then runs
        // what it posted before the started intent is read.
        assertTrue(shared.isFinishing());
        shadowOf(Looper.getMainLooper()).idle();
        return started();
    }

    /**
     * Removes and returns the next activity intent the application started, or null when none is
     * left. Each call consumes one.
     */
    private static Intent started() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static TelrarelQuestionCreationActivity open(Intent intent) {
        // Fails unless the intent targets question creation.
        assertEquals(TelrarelQuestionCreationActivity.class.getName(), intent.getComponent().getClassName());
        TelrarelQuestionCreationActivity creation = Robolectric.buildActivity(TelrarelQuestionCreationActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return creation;
    }

    @Test
    public void onePictureOpensCreationThroughTheMainScreen() throws IOException {
        Uri pic = picture("one.jpg");
        Intent next = share(new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, pic));
        // With no screen of the app running, the share is expected to go to the feed screen first.
        assertEquals(TelrarelFeedActivity.class.getName(), next.getComponent().getClassName());
        Robolectric.buildActivity(TelrarelFeedActivity.class, next).setup();
        // The main screen's splash registers the signed-in user, then creation opens.
        Robolectric.buildActivity(TelrarelSplashActivity.class, started()).setup();
        // Advances the main looper's clock by five seconds, so work posted with a delay of up to
        // that runs.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);

        TelrarelQuestionCreationActivity creation = open(started());
        // The question holds exactly the one shared URI, as a string.
        assertEquals(Arrays.asList(pic.toString()), creation.mQuestion.getQuestionPics());
    }

    /** The app opened as usual (main screen, splash, registration), then left for another app. */
    private static ActivityController<TelrarelFeedActivity> openApp() {
        // Builds the feed, sets up the splash activity it starts, and lets delayed work run. It
        // then drains every pending start, so later started() calls see only what the share
        // causes.
        ActivityController<TelrarelFeedActivity> feed = Robolectric.buildActivity(TelrarelFeedActivity.class).setup();
        Robolectric.buildActivity(TelrarelSplashActivity.class, started()).setup();
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        // Empty body on purpose: each started() call removes one intent until none is left.
        while (started() != null) { }
        return feed;
    }

    @Test
    public void severalPicturesOpenCreationWhenTheMainScreenRuns() throws IOException {
        // Paused and stopped, the feed is still created but not visible, as when the user leaves
        // the app for another one.
        openApp().pause().stop();
        ArrayList<Uri> pics = new ArrayList<>(Arrays.asList(picture("a.jpg"), picture("b.jpg")));

        // Expected to start question creation directly, holding both URIs in their shared order.
        TelrarelQuestionCreationActivity creation = open(share(new Intent(Intent.ACTION_SEND_MULTIPLE)
                .setType("image/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, pics)));
        assertEquals(Arrays.asList(pics.get(0).toString(), pics.get(1).toString()), creation.mQuestion.getQuestionPics());
        // No further activity is started after creation.
        assertNull(started());
    }

    @Test
    public void textWithALinkGoesIntoTheOpenCreationScreen() {
        // The feed is paused before creation is built and stopped after it, the order Android uses
        // when one screen covers another. Creation is then paused and stopped as the user leaves
        // for another app.
        ActivityController<TelrarelFeedActivity> feed = openApp().pause();
        ActivityController<TelrarelQuestionCreationActivity> creation = Robolectric.buildActivity(TelrarelQuestionCreationActivity.class).setup();
        feed.stop();
        creation.pause().stop();

        // No activity is started. The text goes into the creation screen already built: the
        // subject becomes the question and the URL inside EXTRA_TEXT becomes the link.
        assertNull(share(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, "Best pizza in town?")
                .putExtra(Intent.EXTRA_TEXT, "Look at this https://example.com/pizza")));
        assertEquals("Best pizza in town?", creation.get().mQuestion.getQuestion());
        assertEquals("https://example.com/pizza", creation.get().mQuestion.getLink());

        // without a subject, the question being written keeps its text
        share(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "https://example.com/pasta"));
        // A share without EXTRA_SUBJECT replaces only the link; the question text from the first
        // share stays.
        assertEquals("Best pizza in town?", creation.get().mQuestion.getQuestion());
        assertEquals("https://example.com/pasta", creation.get().mQuestion.getLink());
    }
}
