/*
 * Drives the question creation, recipients and sharing screens the way a user would, by tapping
 * views and typing into dialogs. It then checks what landed in the Firebase tree that
 * TelrarelApplication.firebaseRef points at. Every test starts from signIn(), which seeds users, a
 * group and the device contacts. The helpers at the bottom form a small toolkit that the tests
 * chain together. root() picks the view tree to search, find() and rows() locate views by their
 * text or tag, click(), type() and clickRow() act on them, and idle() lets posted work run.
 * read(), write(), onlyKey(), feedEntry() and load() go through the database. Most helpers end in
 * idle(), so a value written or a click made is settled before the next step reads it.
 */
package com.telrarel.www.queskrandroidapp;

import static com.telrarel.www.queskrandroidapp.CoreTest.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.android.libraries.places.widget.AutocompleteActivity;
import com.google.firebase.database.ValueEventListener;
import com.yalantis.ucrop.UCrop;

import org.greenrobot.eventbus.EventBus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.OutputStream;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/**
 * Question creation as a user does it: the creation screen, the recipients screen, posting, and
 * sharing a question to specific people; the tree is read back after each.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp")
public class QuestionCreationTest {


    /**
     * Runs before each test, so each test starts signed in as "me" with Ann, Bob and the Hikers
     * group in the tree and three device contacts.
     */
    @Before
    public void signIn() {
        // AsyncTask work now runs at once on the thread that submits it, so results are in place
        // by the next idle(). searchingTheSharingScreenForNamesStartingWithDigitsEnds replaces
        // this with threads of their own.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // A newly started app has not read the contacts yet (the static outlives one test).
        TelrarelApplication.PhoneContacts = null;
        // The device's contacts: Ann and Bob use the app (found through user_ids), Cy does not.
        TestContacts.install(new String[][] {{"1", "Ann Lee", null, "ann@example.com"},
                {"2", "Bob Stone", "+15550002", null}, {"3", "Cy Nobody", null, "cy@example.com"}});
        // Both permissions are granted up front, so the recipients screen opens without a
        // permission prompt. recipientsOpenOnceTheContactsPermissionIsGranted revokes contacts
        // access to test the prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Each write() idles afterwards, so these records are in the tree before the signed-in
        // user is loaded.
        write("users/me", map("telrarelDisplayName", "Me", "email", "me@example.com"));
        write("users/ann", map("telrarelDisplayName", "Ann Lee", "device_tokens", map("d1", "token-ann")));
        write("users/bob", map("telrarelDisplayName", "Bob Stone"));
        // Keys are the contacts' addresses as stored in the tree, with the email's dot written as
        // "%%%". Ann is matched by email and Bob by phone number.
        write("user_ids", map("ann@example%%%com", "ann", "+15550002", "bob"));
        write("groups/hikers", map("name", "Hikers", "admin", "zed", "type", "CONTACT_TYPE_GROUP_REGULAR"));
        // The empty callbacks here and on the next line only satisfy the constructors; the
        // following idle() lets the loads run.
        TelrarelApplication.User = TelrarelUser.getUser("me", user -> { });
        TelrarelApplication.Groups.add(new TelrarelGroup("hikers", "me", "Me", false, group -> { }));
        idle();
    }

    // ---- the jobs ----

    @Test
    public void yesNoQuestionIsPostedToContactsAGroupAndTheAuthor() {
        // setup() takes the activity through create, start and resume, so its tabs exist before
        // the first click.
        TelrarelQuestionCreationActivity creation = Robolectric.buildActivity(TelrarelQuestionCreationActivity.class).setup().get();
        idle();
        // Tapping the question text opens an input dialog, which type() fills in and confirms.
        click(creation, R.id.question_text);
        type("Lunch at noon?");
        Activity recipients = openRecipients(creation);
        // "cv" is the tag on the tappable part of a contact row and "main_ll" on a group row.
        // Picking Ann (an app user), Cy (email only) and Hikers (a group) covers all three
        // recipient kinds.
        clickRow(recipients, "Ann", "cv");
        clickRow(recipients, "Cy", "cv");
        clickRow(recipients, "Hikers", "main_ll");
        click(recipients, R.id.send_question);
        idle();
        // Sending from the recipients screen finishes the creation screen too.
        assertTrue(creation.isFinishing());

        // onlyKey asserts that exactly one question was written, so this also checks that nothing
        // was posted twice.
        String id = onlyKey("questions");
        assertEquals("Lunch at noon?", read("questions/" + id + "/question"));
        assertEquals("me", read("questions/" + id + "/creator"));
        // A yes/no question stores its two answers as a list with "No" at index 0 and "Yes" at
        // index 1.
        assertEquals("No", read("question_answers/" + id + "/0/text"));
        assertEquals("Yes", read("question_answers/" + id + "/1/text"));
        // Ann's address was resolved to her account; Cy gets a temporary feed and an email.
        Map<?, ?> sentTo = (Map<?, ?>) read("question_recipients/" + id);
        // Keys are prefixed with the recipient kind. Cy's email keeps the "%%%" in place of the
        // dot, and the values are display names.
        assertEquals(map("user:ann", "Ann Lee", "email:cy@example%%%com", "Cy Nobody", "group:hikers", "Hikers"), sentTo);
        assertEquals(id, feedEntry("ann").get("question_id"));
        assertEquals(id, feedEntry("me").get("question_id"));
        assertEquals(id, read("group_feed/hikers/" + id + "/question_id"));
        // Cy has no account, so the question is filed under her email in temp_feed instead of a
        // user_feed.
        assertNotNull(read("temp_feed/cy@example%%%com/" + id));
        Map<?, ?> dispatch = (Map<?, ?>) read("messages_dispatch_queue/" + onlyKey("messages_dispatch_queue"));
        // Only Ann has a device token, so the push list holds just hers. Cy is reached through the
        // single entry in the email list.
        assertEquals(map("token-ann", true), dispatch.get("fcm_list"));
        assertEquals(1, ((java.util.List<?>) dispatch.get("email_list")).size());
        // Counters come back from Firebase as Long, hence the 1L literals.
        assertEquals(1L, read("users/me/questions_sent"));
        assertEquals(1L, read("users/me/question_yes_no_count"));

        // Loading the question back checks that what was written can be read into a
        // TelrarelQuestion again.
        TelrarelQuestion loaded = load(id);
        assertEquals("Lunch at noon?", loaded.getQuestion());
        assertTrue(loaded.isYesNoQuestion());
        assertEquals(2, loaded.getAnswers().size());
        assertEquals(sentTo, loaded.getQuestionRecipients());
    }


    /**
     * Makes one question of each of the eight kinds in QUESTION_TYPE_ORDER. Each kind is chosen by
     * swiping to its page and tapping its tab, then posted to Ann and loaded back.
     */
    @Test
    public void eachKindIsMadeOnItsTabPostedAndLoadedBack() throws Exception {
        // Each pass builds a fresh creation screen, so the kinds do not share state, although all
        // of them post into the same tree.
        for (int kind = 0; kind < 8; kind++) {
            ActivityController<TelrarelQuestionCreationActivity> controller = Robolectric.buildActivity(TelrarelQuestionCreationActivity.class).setup();
            TelrarelQuestionCreationActivity creation = controller.get();
            idle();
            click(creation, R.id.question_text);
            type("Question " + kind);
            ViewPager pager = creation.findViewById(R.id.viewpager);
            // The pager holds three pages: kinds 0 and 1 are on page 0, kinds 2 to 4 on page 1 and
            // kinds 5 to 7 on page 2. For example, kind 3 (pictures) gives 3 < 2 false and 3 < 5
            // true, so page 1.
            pager.setCurrentItem(kind < 2 ? 0 : kind < 5 ? 1 : 2);
            idle();
            // The tabs are in the same order as QUESTION_TYPE_ORDER, which the assertion on
            // getQuestionType relies on.
            int[] tabs = {R.id.yes_no_tab, R.id.yes_maybe_no_tab, R.id.answers_tab, R.id.pictures_tab, R.id.times_places_tab,
                    R.id.rating_5_stars_tab, R.id.rating_1_to_10_tab, R.id.rating_1_to_100_tab};
            click(creation, tabs[kind]);
            // Free answers: the first answer is typed in, a second row is added from that row's
            // add icon, and then the new row showing "Possible answer" is filled with "Sushi".
            if (kind == 2) {
                click(creation, R.id.no_answer_ll);
                type("Pizza");
                clickRow(creation, "Pizza", "add_icon");
                clickRow(creation, "Possible answer", "answer_text");
                type("Sushi");
            } else if (kind == 3) {
                // Two photos give the two picture answers. The "Picture" row is tapped to enlarge
                // the first and the enlarged view is tapped to close it again.
                takePhoto(creation, R.id.no_answer_ll);
                takePhoto(creation, R.id.no_answer_ll);
                // Pictures are enlarged in place (job 13) and tapped away again.
                clickRow(creation, "Picture", "picture");
                assertEquals(View.VISIBLE, creation.findViewById(R.id.enlarged_pic).getVisibility());
                click(creation, R.id.enlarged_pic);
            } else if (kind == 4) {
                // The first tap creates an answer and the add icon adds a second. Both rows show
                // "Add a place", and find() takes the first in tree order, so the picked place
                // goes to answer 0.
                click(creation, R.id.no_answer_ll);
                clickRow(creation, "Add a place", "add_icon");
                clickRow(creation, "Add a place", "answer_place");
                pickPlace(creation, "Cafe Luna");
            } else if (kind == 5) {
                // On a rating question the camera icon attaches a picture to the question itself,
                // which the check on getQuestionPics later counts.
                takePhoto(creation, R.id.camera_indicator_icon);
            }
            String id = post(creation);
            // The screen is destroyed before the next pass builds another one.
            controller.destroy();

            TelrarelQuestion loaded = load(id);
            assertEquals("Question " + kind, loaded.getQuestion());
            assertEquals(TelrarelQuestionCreationActivity.QUESTION_TYPE_ORDER[kind], loaded.getQuestionType());
            // Expected answer counts per kind: yes/no 2, yes/maybe/no 3, the two typed answers,
            // the two photos, the two places, then 6, 11 and 101 rating steps.
            int[] answers = {2, 3, 2, 2, 2, 6, 11, 101};
            assertEquals(answers[kind], loaded.getAnswers().size());
            TelrarelAnswer last = loaded.getAnswer(answers[kind] - 1);
            if (kind == 1) assertEquals("Maybe", loaded.getAnswer(1).getText());
            if (kind == 2) assertEquals("Sushi", last.getText());
            // The camera wrote the photo into storage, so the path of the picture URI contains
            // "storage".
            if (kind == 3) assertTrue(new File(Uri.parse(last.getPicture()).getPath()).getPath().contains("storage"));
            if (kind == 4) assertEquals("Cafe Luna", loaded.getAnswer(0).getPlace());
            if (kind == 5) assertEquals(1, loaded.getQuestionPics().size());
            // For the three rating kinds, the last answer carries the top of the scale: kind 5
            // maps to 5, kind 6 to 10 and kind 7 to 100.
            if (kind >= 5) assertEquals(new long[]{5, 10, 100}[kind - 5], last.getRating());
        }
        // All eight posts are counted on the author.
        assertEquals(8L, read("users/me/questions_sent"));
    }

    @Test
    public void cancelOnTheRecipientsScreenLeavesNoTrace() {
        // Cancelling after a recipient was chosen must write nothing at all. Each top-level node
        // read below stays null.
        TelrarelQuestionCreationActivity creation = Robolectric.buildActivity(TelrarelQuestionCreationActivity.class).setup().get();
        idle();
        click(creation, R.id.question_text);
        type("Never mind?");
        Activity recipients = openRecipients(creation);
        clickRow(recipients, "Ann", "cv");
        click(recipients, R.id.cancel_text);
        assertTrue(creation.isFinishing());
        // read() returns null when the path does not exist.
        assertNull(read("questions"));
        assertNull(read("user_feed"));
        assertNull(read("question_recipients"));
        assertNull(read("messages_dispatch_queue"));
    }

    /**
     * An empty entry in the text dialog is ignored. Before any text is set the field keeps its
     * hint, and afterwards it keeps the last accepted text, both on screen and in mQuestion.
     */
    @Test
    public void anEmptyQuestionTextIsRefused() {
        TelrarelQuestionCreationActivity creation = Robolectric.buildActivity(TelrarelQuestionCreationActivity.class).setup().get();
        idle();
        // The field is taken from the active tab's view, the same view that click() searches
        // through root().
        TextView text = creation.getActiveTabFragment().getView().findViewById(R.id.question_text);
        click(creation, R.id.question_text);
        type("");
        assertEquals(creation.getString(R.string.question_text_hint), text.getText().toString());
        click(creation, R.id.question_text);
        type("Coffee?");
        click(creation, R.id.question_text);
        type("");
        assertEquals("Coffee?", text.getText().toString());
        assertEquals("Coffee?", creation.mQuestion.getQuestion());
    }

    @Test
    public void sharingAQuestionToTwoContactsWritesTheirFeedsAndOneDispatch() {
        // Bob gets a token here so both shared recipients can be pushed to; in signIn only Ann has
        // one.
        write("users/bob/device_tokens", map("d2", "token-bob"));
        // q1 belongs to zed and was already sent to me, so "me" shares someone else's question.
        write("questions/q1", map("creator", "zed", "question", "Movie?", "question_type", "QUESTION_TYPE_YES_NO", "time_posted", "2024-05-01T10:00:00.000Z"));
        write("question_recipients/q1", map("user:me", "Me"));
        // The main screen loads the contacts when it starts.
        TelrarelApplication.reloadContacts(Robolectric.buildActivity(Activity.class).setup().get());
        idle();
        // The question reaches the share screen as a sticky event, which stays posted until the
        // screen picks it up.
        EventBus.getDefault().postSticky(new TelrarelEventSendQuestionUp(load("q1")));
        Activity share = Robolectric.buildActivity(TelrarelShareQuestionActivity.class).setup().get();
        idle();
        clickRow(share, "Ann", "cv");
        clickRow(share, "Bob", "cv");
        click(share, R.id.send_question);
        assertTrue(share.isFinishing());

        // Both feed entries point at q1. Bob's entry records "me" as the one who shared it.
        assertEquals("q1", feedEntry("ann").get("question_id"));
        assertEquals("me", feedEntry("bob").get("shared_by"));
        Map<?, ?> dispatch = (Map<?, ?>) read("messages_dispatch_queue/" + onlyKey("messages_dispatch_queue"));
        assertEquals(map("token-ann", true, "token-bob", true), dispatch.get("fcm_list"));
        // The two new recipients are merged with the existing "user:me" rather than replacing it.
        assertEquals(map("user:ann", "Ann Lee", "user:bob", "Bob Stone", "user:me", "Me"), read("question_recipients/q1"));
    }

    @Test
    public void aBusinessSharesToAGroupWithoutItsServiceKeys() {
        // The business record carries a service key alongside its name. The test checks that the
        // key stays out of a post that group members read.
        write("business_entities/shop", map("business_name", "Shop", "sendgrid_api_key", "SG.key"));
        // Making "me" an admin of "shop" is what lets the share be posted as that business.
        write("users/me/business_entities", map("shop", "admin"));
        // A change listener is registered on the signed-in user before the question is shared.
        TelrarelApplication.User.addChangeListener(changed -> { });
        write("questions/q1", map("creator", "zed", "question", "Movie?", "question_type", "QUESTION_TYPE_YES_NO", "time_posted", "2024-05-01T10:00:00.000Z"));
        EventBus.getDefault().postSticky(new TelrarelEventSendQuestionUp(load("q1")));
        Activity share = Robolectric.buildActivity(TelrarelShareQuestionActivity.class).setup().get();
        idle();
        clickRow(share, "Hikers", "main_ll");
        click(share, R.id.send_question);
        // The group post is the only child under the group feed, and its business fields are read
        // directly from it.
        Map<?, ?> post = (Map<?, ?>) read("group_feed/hikers/" + onlyKey("group_feed/hikers"));
        assertEquals("shop", post.get("business_id")); // group members read the post
        assertNull(post.get("sendgrid_api_key"));
    }

    // ---- the rules these jobs rest on ----

    @Test
    public void settingsDefaultsShapeANewQuestion() {
        // The stored defaults are read when the creation screen opens. Type 4 is the fifth entry
        // of QUESTION_TYPE_ORDER, the times-and-places tab, which sits on page 1 of the pager.
        TelrarelApplication.Preferences.edit().putInt("questions_default_type", 4)
                .putBoolean("sharing_enabled_default", false).putBoolean("allow_question_chat_default", false).apply();
        TelrarelQuestionCreationActivity creation = Robolectric.buildActivity(TelrarelQuestionCreationActivity.class).setup().get();
        idle();
        assertEquals(1, ((ViewPager) creation.findViewById(R.id.viewpager)).getCurrentItem());
        assertTrue(creation.mQuestion.isTimesPlacesQuestion());
        String id = post(creation);
        // With sharing and chat turned off by default, the posted question stores false for both
        // flags.
        assertEquals(false, read("questions/" + id + "/can_be_shared"));
        assertEquals(false, read("questions/" + id + "/chat_enabled"));
    }

    @Test
    public void sharedTextLinkAndPictureOpenTheCreationScreen() throws Exception {
        // A three-byte file in the cache directory stands for the shared picture; its contents are
        // not checked.
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "shared.jpg");
        java.nio.file.Files.write(picture.toPath(), new byte[]{1, 2, 3});
        java.util.ArrayList<Uri> pictures = new java.util.ArrayList<>();
        pictures.add(Uri.fromFile(picture));
        // The shared data travels as a sticky event. The "shared_data" extra tells the creation
        // screen to take its text, link and pictures from that event.
        EventBus.getDefault().postSticky(new TelrarelEventSharedData(pictures, "Which one?", "https://example.com/a", true));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TelrarelQuestionCreationActivity.class).putExtra("type", "shared_data");
        TelrarelQuestionCreationActivity creation = Robolectric.buildActivity(TelrarelQuestionCreationActivity.class, intent).setup().get();
        idle();
        assertEquals("Which one?", ((TextView) root(creation).findViewById(R.id.question_text)).getText().toString());
        assertEquals("https://example.com/a", ((TextView) root(creation).findViewById(R.id.link_text)).getText().toString());
        // The picture section is shown once a shared picture has been taken in.
        assertEquals(View.VISIBLE, root(creation).findViewById(R.id.answer_pic_ll).getVisibility());
        String id = post(creation);
        // On posting, the cached picture is uploaded, so its stored URL contains "storage".
        assertEquals(1L, read("questions/" + id + "/question_pics_amount"));
        assertTrue(((String) read("question_pics/" + id + "/0/URL")).contains("storage"));
    }

    @Test
    public void croppingEditsThePictureThatWasChosen() throws Exception {
        TelrarelQuestionCreationActivity creation = Robolectric.buildActivity(TelrarelQuestionCreationActivity.class).setup().get();
        idle();
        // Two photos are added to the question itself, so two edit buttons appear, listed in tree
        // order.
        takePhoto(creation, R.id.camera_indicator_icon);
        takePhoto(creation, R.id.camera_indicator_icon);
        String second = creation.mQuestion.getQuestionPic(1);
        View[] edits = rows(root(creation), "edit");
        // Editing the second picture starts the crop screen. Its result names the edited file
        // through UCrop's output URI extra.
        edits[1].performClick();
        idle();
        Intent crop = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The edited URI is the original with "_edited" appended, so the check can tell which
        // picture was replaced.
        shadowOf(creation).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, Uri.parse(second + "_edited")));
        idle();
        assertEquals(second + "_edited", creation.mQuestion.getQuestionPic(1));
        // Only the picture whose edit button was tapped changes; the first keeps its original URI.
        assertTrue(!creation.mQuestion.getQuestionPic(0).endsWith("_edited"));
    }

    @Test
    public void aPlacePickedForAnAnswerKeepsTheQuestionsPlace() {
        TelrarelQuestionCreationActivity creation = Robolectric.buildActivity(TelrarelQuestionCreationActivity.class).setup().get();
        idle();
        ((ViewPager) creation.findViewById(R.id.viewpager)).setCurrentItem(1);
        idle();
        click(creation, R.id.times_places_tab);
        // The question's own place and attributions are set directly. The answer's place pick
        // below must not overwrite them.
        creation.mQuestion.setPlace("Harbour");
        creation.mQuestion.setPlaceAttributions("Map data: Harbour Board");
        click(creation, R.id.no_answer_ll);
        clickRow(creation, "Add a place", "answer_place");
        pickPlace(creation, "Pier 9");
        assertEquals("Pier 9", creation.mQuestion.getAnswer(0).getPlace());
        assertEquals("Map data: Harbour Board", creation.mQuestion.getPlaceAttributions());
    }

    @Test
    public void theRecipientGroupsLeaveOutMyOwnPublicFeed() {
        // Two hidden public-feed groups are added, one administered by "me" and one by zed. Only
        // the one administered by "me" should be left out of the recipients.
        write("groups/public_feed_me", map("name", "My feed", "admin", "me", "type", "CONTACT_TYPE_GROUP_HIDDEN"));
        write("groups/public_feed_zed", map("name", "Zed's feed", "admin", "zed", "type", "CONTACT_TYPE_GROUP_HIDDEN"));
        // Inserting at index 0 puts the user's own feed first, so the expected order below also
        // shows it was skipped rather than moved.
        TelrarelApplication.Groups.add(0, new TelrarelGroup("public_feed_me", "me", "Me", false, group -> { }));
        TelrarelApplication.Groups.add(new TelrarelGroup("public_feed_zed", "me", "Me", false, group -> { }));
        idle();
        TelrarelQuestionCreationGroupListAdapter groups = new TelrarelQuestionCreationGroupListAdapter(
                Robolectric.buildActivity(Activity.class).get(), new HashMap<>());
        // Three groups are held and two are listed: Hikers, then Zed's feed.
        assertEquals(2, groups.getItemCount());
        assertEquals("Hikers", groups.mGroups.get(0).getName());
        assertEquals("Zed's feed", groups.mGroups.get(1).getName());
    }


    @Test
    public void recipientsOpenOnceTheContactsPermissionIsGranted() {
        // With contacts access denied, tapping the recipient box must ask for the permission
        // before opening anything.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_CONTACTS);
        TelrarelQuestionCreationActivity creation = Robolectric.buildActivity(TelrarelQuestionCreationActivity.class).setup().get();
        idle();
        click(creation, R.id.rl_recipient_box);
        // Asked for the permission, not the recipients screen yet.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
        assertEquals(TelrarelApplication.MY_PERMISSIONS_CONTACTS, shadowOf(creation).getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        // Robolectric does not deliver the permission result by itself, so the test calls the
        // callback with a granted result.
        creation.onRequestPermissionsResult(TelrarelApplication.MY_PERMISSIONS_CONTACTS,
                new String[]{Manifest.permission.READ_CONTACTS}, new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(TelrarelQuestionCreationRecipientsActivity.class.getName(), intent.getComponent().getClassName());
        // Granting the permission also loads the three installed device contacts.
        assertEquals(3, TelrarelApplication.PhoneContacts.size());
    }

    @Test
    public void theTutorialShowsItsTipsInTurnOnce() {
        // Both tutorial flags are cleared so that the creation screen shows its tips from the
        // start.
        TelrarelApplication.Preferences.edit().putBoolean("question_creation_tab_tutorial_completed", false)
                .putBoolean("question_creation_tab_layout_tutorial_completed", false).apply();
        TelrarelQuestionCreationActivity creation = Robolectric.buildActivity(TelrarelQuestionCreationActivity.class).setup().get();
        int tips = 0;
        // Each pass waits a second for the next tip and taps its "GOT IT". The loop stops when no
        // such button is shown, and tips counts how many were dismissed.
        for (View gotIt; (gotIt = gotIt(creation)) != null; tips++) {
            gotIt.performClick();
        }
        // The tabs, the three parts of the tab, then where to choose the recipients.
        assertEquals(5, tips);
        // After the last tip both flags are saved as completed, so the tutorial is not shown
        // again.
        assertTrue(TelrarelApplication.Preferences.getBoolean("question_creation_tab_tutorial_completed", false));
        assertTrue(TelrarelApplication.Preferences.getBoolean("question_creation_tab_layout_tutorial_completed", false));
    }

    @Test
    public void contactsNamedOnlyWithDigitsAreStillOrdered() throws Exception {
        // Names that start with digits are the case under test.
        TestContacts.install(new String[][] {{"1", "1 Ann", null, "ann@example.com"}, {"2", "2 Bob", "+15550002", null}});
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TelrarelApplication.reloadContacts(activity);
        idle();
        // Ordered on a thread of its own, so that an endless ordering fails the test.
        Thread ordering = new Thread(() -> new TelrarelContactAdapter(null, new HashMap<>(), activity).sortContacts(() -> { }));
        ordering.setDaemon(true);
        ordering.start();
        ordering.join(5000);
        assertTrue("the ordering never ends", !ordering.isAlive());
    }

    @Test
    public void aContactWithoutANameHasAnEmptyScrollBubble() {
        // The second contact has an empty name. The assertions show it sorts before Ann and gets
        // an empty section name in the fast-scroll bubble.
        TestContacts.install(new String[][] {{"1", "Ann Lee", null, "ann@example.com"}, {"2", "", "+15550009", null}});
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TelrarelApplication.reloadContacts(activity);
        idle();
        // The adapter is built from the contacts just loaded; its section names come from the
        // first letter of each sorted name.
        TelrarelContactAdapter contacts = new TelrarelContactAdapter(null, new HashMap<>(), activity);
        assertEquals("", contacts.getSectionName(0));
        assertEquals("A", contacts.getSectionName(1));
    }

    @Test
    public void aContactTappedBeforeTheListIsBoundAgainIsLeftAlone() {
        TelrarelQuestionCreationActivity creation = Robolectric.buildActivity(TelrarelQuestionCreationActivity.class).setup().get();
        idle();
        Activity recipients = openRecipients(creation);
        // A reference to Ann's row is kept, then the adapter is told its data changed. The row is
        // tapped before any idle() can let the list bind it again.
        View ann = find(root(recipients), "Ann", "cv");
        ((RecyclerView) recipients.findViewById(R.id.contacts_recycler_view)).getAdapter().notifyDataSetChanged();
        ann.performClick();
        idle();
        // A tap on a row the list has not bound again must not add its contact.
        assertTrue(!creation.mQuestion.getQuestionRecipients().containsValue("Ann Lee"));
    }

    @Test
    public void theRecipientsScreenKeepsItsQuestionWhenTurned() {
        TelrarelQuestionCreationActivity creation = Robolectric.buildActivity(TelrarelQuestionCreationActivity.class).setup().get();
        idle();
        click(creation, R.id.rl_recipient_box);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The recipients screen is built from the very intent the creation screen started, so it
        // gets the same extras.
        ActivityController<TelrarelQuestionCreationRecipientsActivity> recipients = Robolectric.buildActivity(TelrarelQuestionCreationRecipientsActivity.class, intent).setup();
        idle();
        // recreate() destroys and rebuilds the screen as a rotation does. Ann is tapped only
        // afterwards, and must still reach the creation screen's question.
        recipients.recreate();
        idle();
        clickRow(recipients.get(), "Ann", "cv");
        assertTrue(creation.mQuestion.getQuestionRecipients().containsValue("Ann Lee"));
    }

    @Test
    public void leavingTheRecipientsTutorialWithoutAQuestionAsksFirst() {
        // With the sticky question removed and no groups held, the recipients screen opens with no
        // question to attach recipients to.
        EventBus.getDefault().removeStickyEvent(TelrarelEventSendQuestionUp.class);
        TelrarelApplication.Groups.clear();
        TelrarelApplication.Preferences.edit().putBoolean("recipients_tutorial_completed", false).apply();
        Activity recipients = Robolectric.buildActivity(TelrarelQuestionCreationRecipientsActivity.class).setup().get();
        idle();
        // Leaving during the tutorial asks first: the screen stays open and a dialog is shown.
        recipients.findViewById(R.id.toolbar_back).performClick();
        assertTrue(!recipients.isFinishing());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aSecondPlaceAnswerTakesItsOwnPlace() {
        TelrarelQuestionCreationActivity creation = Robolectric.buildActivity(TelrarelQuestionCreationActivity.class).setup().get();
        idle();
        ((ViewPager) creation.findViewById(R.id.viewpager)).setCurrentItem(1);
        idle();
        click(creation, R.id.times_places_tab);
        // Two taps on the empty-answer view add two answers. The second answer's place view is
        // tapped so that the pick goes to answer 1.
        click(creation, R.id.no_answer_ll);
        click(creation, R.id.no_answer_ll);
        rows(root(creation), "answer_place")[1].performClick();
        idle();
        pickPlace(creation, "Pier 9");
        assertEquals("Pier 9", creation.mQuestion.getAnswer(1).getPlace());
        // Answer 0 keeps whatever it had; it must not also receive "Pier 9".
        assertTrue(!"Pier 9".equals(creation.mQuestion.getAnswer(0).getPlace()));
    }

    @Test
    public void theSharingScreenKeepsItsQuestionWhenTurned() {
        write("questions/q1", map("creator", "zed", "question", "Movie?", "question_type", "QUESTION_TYPE_YES_NO", "time_posted", "2024-05-01T10:00:00.000Z"));
        TelrarelApplication.reloadContacts(Robolectric.buildActivity(Activity.class).setup().get());
        idle();
        EventBus.getDefault().postSticky(new TelrarelEventSendQuestionUp(load("q1")));
        ActivityController<TelrarelShareQuestionActivity> share = Robolectric.buildActivity(TelrarelShareQuestionActivity.class).setup();
        idle();
        // Recreating the sharing screen before any contact is tapped checks that the question from
        // the sticky event survives the rebuild.
        share.recreate();
        idle();
        clickRow(share.get(), "Ann", "cv");
        click(share.get(), R.id.send_question);
        assertEquals("q1", feedEntry("ann").get("question_id"));
    }

    @Test
    public void searchingTheSharingScreenForNamesStartingWithDigitsEnds() throws Exception {
        // Two contacts whose names start with digits both match "ann"; Cy does not.
        TestContacts.install(new String[][] {{"1", "1 Ann", null, "ann@example.com"}, {"2", "2 Ann", "+15550009", null},
                {"3", "Cy Nobody", null, "cy@example.com"}});
        TelrarelApplication.reloadContacts(Robolectric.buildActivity(Activity.class).setup().get());
        idle();
        TelrarelShareQuestionActivity share = Robolectric.buildActivity(TelrarelShareQuestionActivity.class).setup().get();
        idle();
        // The search field lives in the toolbar's action view, which must be expanded before a
        // query can be set.
        MenuItem search = share.toolbar.getMenu().findItem(R.id.action_search);
        search.expandActionView();
        idle();
        // The contacts are filtered in the background, here on threads of their own.
        ShadowPausedAsyncTask.overrideExecutor(task -> { Thread t = new Thread(task); t.setDaemon(true); t.start(); });
        ((SearchView) search.getActionView()).setQuery("ann", false);
        // The loop polls for up to about two seconds (100 passes of 20 ms), idling each time so
        // that results posted back to the main thread are applied.
        for (int i = 0; i < 100 && share.mAdapterContacts.getItemCount() != 2; i++) {
            Thread.sleep(20);
            idle();
        }
        assertEquals(2, share.mAdapterContacts.getItemCount());

        // The groups are filtered on the main thread; a thread of its own stands in for it.
        TelrarelGroup first = new TelrarelGroup(), second = new TelrarelGroup();
        first.setName("1 Hikers");
        second.setName("2 Hikers");
        // filterGroups is private and takes the groups to filter and the query. It is called
        // through reflection on its own daemon thread, with the same five-second limit as the
        // contact sort.
        java.lang.reflect.Method filterGroups = TelrarelShareQuestionActivity.class.getDeclaredMethod("filterGroups", java.util.List.class, String.class);
        filterGroups.setAccessible(true);
        Thread filtering = new Thread(() -> {
            try {
                filterGroups.invoke(share, java.util.Arrays.asList(first, second), "hikers");
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        });
        filtering.setDaemon(true);
        filtering.start();
        filtering.join(5000);
        assertTrue("the group search never ends", !filtering.isAlive());
    }

    // ---- helpers ----

    private Activity openRecipients(TelrarelQuestionCreationActivity creation) {
        // The recipients screen is not started by Robolectric on its own. The intent the creation
        // screen fired is checked for its target and then used to build that screen.
        click(creation, R.id.rl_recipient_box);
        idle();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(TelrarelQuestionCreationRecipientsActivity.class.getName(), intent.getComponent().getClassName());
        Activity recipients = Robolectric.buildActivity(TelrarelQuestionCreationRecipientsActivity.class, intent).setup().get();
        idle();
        return recipients;
    }

    /** Chooses the recipient Ann on the recipients screen and sends; gives the question's id. */
    private String post(TelrarelQuestionCreationActivity creation) {
        // Ann is chosen because she is the one recipient every test's setup provides as an app
        // user.
        Activity recipients = openRecipients(creation);
        clickRow(recipients, "Ann", "cv");
        click(recipients, R.id.send_question);
        assertTrue(creation.isFinishing());
        // The id is read after sending, from the question that the creation screen posted.
        return creation.mQuestion.getID();
    }

    /** Taps the view, chooses "Take a photo" and lets the camera write a picture. */
    private static void takePhoto(TelrarelQuestionCreationActivity creation, int id) throws Exception {
        click(creation, id);
        // The choice dialog's item is located by its text, with find() returning the item's
        // nearest clickable ancestor.
        View item = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), creation.getString(R.string.dialog_take_photo), null);
        item.performClick();
        idle();
        Intent camera = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The camera intent names where the picture must go. Three bytes are written there, then
        // RESULT_OK is delivered with no data, as a camera does when given an output URI.
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = creation.getContentResolver().openOutputStream(output)) {
            out.write(new byte[]{1, 2, 3});
        }
        shadowOf(creation).receiveResult(camera, Activity.RESULT_OK, null);
        idle();
    }

    /** Types the place into the place picker the screen started and returns its answer. */
    private static void pickPlace(TelrarelQuestionCreationActivity creation, String place) {
        // This must run right after the screen started the picker, since it takes the next started
        // activity.
        Intent pick = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Activity picker = Robolectric.buildActivity(AutocompleteActivity.class, pick).setup().get();
        // The picker's layout is a container whose first child takes the place text and whose
        // second child confirms it.
        ViewGroup layout = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        ((TextView) layout.getChildAt(0)).setText(place);
        layout.getChildAt(1).performClick();
        // The picker's result code and intent are handed back to the creation screen, as the
        // system would when the picker finishes.
        shadowOf(creation).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        idle();
    }

    /**
     * Returns every shown view carrying the tag, in depth-first order under root, so index 1 is
     * the second such view on screen.
     */
    private static View[] rows(View root, String tag) {
        java.util.List<View> views = new java.util.ArrayList<>();
        collect(root, tag, views);
        return views.toArray(new View[0]);
    }

    /** A creation screen's views are those of its active tab (the three tabs draw one question). */
    static View root(Activity activity) {
        // A creation screen's views are searched in its active tab fragment only, so matching
        // views on the other tabs are not found.
        if (activity instanceof TelrarelQuestionCreationActivity) {
            return ((TelrarelQuestionCreationActivity) activity).getActiveTabFragment().getView();
        }
        return activity.getWindow().getDecorView();
    }

    private static void collect(View view, String tag, java.util.List<View> views) {
        // Hidden views are skipped, so rows on tabs or sections that are not shown are never
        // collected.
        if (tag.equals(view.getTag()) && view.isShown()) views.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), tag, views);
        }
    }

    private static View gotIt(Activity activity) {
        // The second of idling gives a tip time to appear. The method returns null once no "GOT
        // IT" button is shown, which ends the caller's loop.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return find(activity.getWindow().getDecorView(), "GOT IT", null);
    }

    /** Runs what is posted, with time for a frame (RecyclerViews lay out their rows on one). */
    static void idle() {
        // Fifty milliseconds of looper time runs everything already posted and any delays that fit
        // within it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    static void click(Activity activity, int id) {
        View view = root(activity).findViewById(id);
        // Views outside the active tab, such as the toolbar or pager, are looked up on the whole
        // activity.
        if (view == null) view = activity.findViewById(id);
        // performClick returns false when the view has no click listener, so the assertion catches
        // taps that do nothing.
        assertTrue(view.performClick());
        idle();
    }

    /** Types into the open input dialog and presses its positive button. */
    static void type(String text) {
        // Only the latest dialog is used, so this must follow the tap that opened the input
        // dialog.
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        dialog.getInputEditText().setText(text);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        idle();
    }

    /** Clicks the row (the view tagged rowTag) that shows a text starting with the given one. */
    static void clickRow(Activity activity, String text, String rowTag) {
        View row = find(root(activity), text, rowTag);
        assertNotNull("no row " + text, row);
        row.performClick();
        idle();
    }

    /**
     * The view tagged rowTag in the list row of the shown text that starts with the given one
     * (or the text's ancestor so tagged); with rowTag null, the text's nearest clickable ancestor.
     */
    static View find(View view, String text, String rowTag) {
        // Only a shown TextView whose text starts with the given text can match. A match climbs
        // through its ancestors, from the view itself outward.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().startsWith(text)) {
            for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
                // With no rowTag the first clickable view on the way up wins. With a rowTag, the
                // first ancestor carrying that tag wins.
                if (rowTag == null ? v.isClickable() : rowTag.equals(v.getTag())) return v;
                // Reaching a direct child of a RecyclerView means the climb has reached the list
                // row. The tag is then sought inside that row, and the search gives up on this
                // text if none is there.
                if (rowTag != null && v.getParent() instanceof RecyclerView) {
                    View[] tagged = rows(v, rowTag);
                    return tagged.length > 0 ? tagged[0] : null;
                }
            }
        }
        // Children are searched depth-first in order, so the first match on screen is the one
        // returned.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text, rowTag);
                if (found != null) return found;
            }
        }
        return null;
    }

    static void write(String path, Object value) {
        // The value is not awaited, but the idle() that follows runs the write before the next
        // step.
        TelrarelApplication.firebaseRef.child(path).setValue(value);
        idle();
    }

    static Object read(String path) {
        // A one-element array lets the anonymous listener pass the value out; it stays null if the
        // listener never fires.
        final Object[] value = new Object[1];
        TelrarelApplication.firebaseRef.child(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override public void onDataChange(DataSnapshot snapshot) { value[0] = snapshot.getValue(); }
            @Override public void onCancelled(DatabaseError error) { }
        });
        // The single-value listener fires during this idle, so value[0] is set by the time it is
        // returned.
        idle();
        return value[0];
    }

    static String onlyKey(String path) {
        Map<?, ?> children = (Map<?, ?>) read(path);
        // Fails the test unless the node has exactly one child, then returns that child's key.
        assertEquals(1, children.size());
        return (String) children.keySet().iterator().next();
    }

    static Map<?, ?> feedEntry(String user) {
        // Returns the one entry in the user's feed; onlyKey fails if the feed holds more than one.
        return (Map<?, ?>) read("user_feed/" + user + "/" + onlyKey("user_feed/" + user));
    }

    static TelrarelQuestion load(String id) {
        final boolean[] loaded = new boolean[1];
        // The question is built with its posting time read from the tree and loads itself. The
        // listener records when loading has finished.
        TelrarelQuestion question = new TelrarelQuestion(id, "CONTACT_TYPE_PERSON", (String) read("questions/" + id + "/time_posted"), "");
        question.setTelrarelQuestionLoadingListener(() -> loaded[0] = true);
        idle();
        // The question must have finished loading within one idle(), or the test fails here.
        assertTrue(loaded[0]);
        return question;
    }
}
