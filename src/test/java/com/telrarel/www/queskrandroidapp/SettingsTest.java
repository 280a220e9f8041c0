/*
 * Drives the settings screen under Robolectric and checks what each choice leaves in
 * TelrarelApplication.Preferences and in the database. Before each test, openSettings signs in and
 * loads user u1, opens the feed screen, clicks the settings entry in its drawer, and builds the
 * settings activity from the intent that click starts. The helpers row, pick and s find a
 * setting's row by its visible title, choose an item in the list dialog the row opens, and fetch
 * strings from the activity. One test changes every setting, then reopens settings and question
 * creation to see that both start from the kept values. The other test checks that the tutorial
 * row starts the intro and resets its flags.
 */
package com.telrarel.www.queskrandroidapp;

import static com.telrarel.www.queskrandroidapp.CoreTest.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Job 16: the settings screen keeps each choice in the app's preferences; Tutorial replays the intro. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Also used by SharedDataTest. It signs uid in, writes a display name under users/uid in the
     * app's database reference, and stores the user fetched for uid in TelrarelApplication.User.
     * Each main-looper idle runs the work the step before it posted, so the name is written before
     * the fetch and the fetch has run before the method returns.
     */
    static void signInAndLoadUser(String uid) {
        FirebaseAuth.getInstance().signIn(uid, "Ann", uid + "@example.com");
        TelrarelApplication.firebaseRef.child("users").child(uid).child("telrarelDisplayName").setValue("Ann");
        shadowOf(Looper.getMainLooper()).idle();
        TelrarelApplication.User = TelrarelUser.getUser(uid, user -> { });
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The row (the title's parent, or its grandparent for check boxes) whose title is text. */
    static View row(View root, String text) {
        // Depth-first search of the view tree, in child order. The first TextView whose whole text
        // equals text wins.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            View row = (View) root.getParent();
            // The direct parent counts as the row only when it has a click listener. Otherwise the
            // grandparent is returned, as for check-box rows, without checking that it is
            // clickable.
            return row.hasOnClickListeners() ? row : (View) row.getParent();
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = row(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        // No match anywhere gives null. Callers call performClick on the result straight away, so
        // a missing title fails with a NullPointerException.
        return null;
    }

    /**
     * Set up again before each test; pick, s and the tests read its views and strings.
     */
    private TelrarelSettingsActivity settings;

    @Before
    public void openSettings() {
        signInAndLoadUser("u1");
        // Opened from the main screen's drawer.
        TelrarelFeedActivity feed = Robolectric.buildActivity(TelrarelFeedActivity.class).setup().get();
        // Removes the activity the feed started during its own setup, if any, so the next read
        // returns the one started by the drawer click.
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        feed.findViewById(R.id.drawer_settings).performClick();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(TelrarelSettingsActivity.class.getName(), next.getComponent().getClassName());
        settings = Robolectric.buildActivity(TelrarelSettingsActivity.class, next).setup().get();
    }

    /**
     * Clicks the row titled title, which is expected to open a MaterialDialog with a list, then
     * clicks the list item at position. Without a measure and layout pass a RecyclerView has no
     * view holders, so findViewHolderForAdapterPosition would return null. The 1000 by 2000 box
     * gives room for the positions used here, up to 5.
     */
    private void pick(String title, int position) {
        row(settings.getWindow().getDecorView(), title).performClick();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        RecyclerView list = dialog.getRecyclerView();
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        // Lets work posted by the item click run before the next pick or assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String s(int id) {
        return settings.getString(id);
    }

    @Test
    public void eachSettingIsKeptAndQuestionCreationStartsFromThem() {
        // Position 5 of the question-type list; the asserts below expect it to be stored as 5 and
        // shown as the five-stars type.
        pick(s(R.string.questions_default_type_title), 5);
        // Position 1 of the icons list, expected to be stored as the string Emojis.
        pick(s(R.string.icons_default_type_title), 1);
        View root = settings.getWindow().getDecorView();
        // One click toggles each check-box row. The asserts expect multiple answers to end on and
        // the other four to end off.
        for (int id : new int[]{R.string.sharing_enabled_title, R.string.allow_multiple_answers_title,
                R.string.allow_question_chat_title, R.string.display_badge_title, R.string.save_contacts_title}) {
            row(root, s(id)).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();

        // Each read passes a default opposite to the expected value, so a key the screen never
        // wrote fails its assert.
        SharedPreferences p = TelrarelApplication.Preferences;
        assertEquals(5, p.getInt("questions_default_type", 0));
        assertEquals("Emojis", p.getString("icons_default_type", "Thumbs"));
        assertFalse(p.getBoolean("sharing_enabled_default", true));
        assertTrue(p.getBoolean("allow_multiple_answers_default", false));
        assertFalse(p.getBoolean("allow_question_chat_default", true));
        assertFalse(p.getBoolean("display_badge", true));
        assertFalse(p.getBoolean("save_contacts", true));
        // With contacts saving off, the database is expected to record that the upload permission
        // was asked and to leave the permission itself unset. read is CoreTest's helper for
        // reading a database path.
        assertEquals(true, read("users/u1/android_contacts_upload_permission_asked"));
        assertEquals(null, read("users/u1/android_contacts_upload_permission"));

        // Opened again, the screen shows what was kept.
        View again = Robolectric.buildActivity(TelrarelSettingsActivity.class).setup().get().getWindow().getDecorView();
        // Child 1 of a list row is expected to be the text showing its chosen value, and child 1
        // of a check-box row its CheckBox.
        ViewGroup typeRow = (ViewGroup) row(again, s(R.string.questions_default_type_title));
        assertEquals(s(R.string.question_type_5_stars), ((TextView) typeRow.getChildAt(1)).getText().toString());
        ViewGroup multipleRow = (ViewGroup) row(again, s(R.string.allow_multiple_answers_title));
        assertTrue(((CheckBox) multipleRow.getChildAt(1)).isChecked());

        // Built without extras, so question type, sharing, multiple answers and chat can only come
        // from the kept preferences. For the five-stars type, the pager is expected to start on
        // page 2.
        TelrarelQuestionCreationActivity creation = Robolectric.buildActivity(TelrarelQuestionCreationActivity.class).setup().get();
        assertEquals(TelrarelApplication.QUESTION_TYPE_5_STARS, creation.mQuestion.getQuestionType());
        assertEquals(2, creation.viewPager.getCurrentItem());
        assertFalse(creation.mQuestion.getShareable());
        assertTrue(creation.mQuestion.isMultipleAnswers());
        assertFalse(creation.mQuestion.isChatEnabled());
    }

    @Test
    public void tutorialRestartsTheIntro() {
        // The tutorial is marked done and inviting is turned off first, so the asserts below can
        // see the tutorial row reset both.
        TelrarelApplication.Preferences.edit().putBoolean("question_creation_tab_tutorial_completed", true)
                .putBoolean("ask_to_invite", false).apply();
        row(settings.getWindow().getDecorView(), s(R.string.tutorial_title)).performClick();

        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(TelrarelIntroActivity.class.getName(), next.getComponent().getClassName());
        // The intro is set up from the started intent before the flags are read, so the asserts
        // see the state after its setup has run.
        Robolectric.buildActivity(TelrarelIntroActivity.class, next).setup();
        assertTrue(settings.isFinishing());
        assertFalse(TelrarelApplication.Preferences.getBoolean("question_creation_tab_tutorial_completed", true));
        assertTrue(TelrarelApplication.Preferences.getBoolean("ask_to_invite", false));
        assertTrue(TelrarelApplication.show_tutorial_feed);
    }
}
