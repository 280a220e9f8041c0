/*
 * Robolectric tests that drive the group screens as signed-in user u1 and check the results
 * through the database, the views and the app's static state. signIn seeds the users, two groups
 * and their memberships, then builds TelrarelApplication.Groups the way the main screen does. Each
 * test clicks views, then launches the activity that the click started, because Robolectric
 * records started intents but does not open them. Writes and reads go through put, value and read,
 * and each of these drains the main looper before it returns. The field controller holds the last
 * activity opened by start, so lifecycle tests can pause, recreate or destroy that editor.
 */
package com.telrarel.www.queskrandroidapp;

import static com.telrarel.www.queskrandroidapp.CoreTest.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Jobs 14 and 15: the group list, the group editor (info, members, add contacts) and the
 * invite to my public feed, started as a signed-in user starts them.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupsTest {

    /** Device contacts: id, name, phone, email. Dan is a registered user (u3), Eve is not. */
    static final String[][] PEOPLE = {
            {"1", "Dan Doe", null, "dan@example.com"},
            {"2", "Eve Roe", "+15555550100", null}};


    /**
     * Set in signIn and used for permission grants, the queue of started intents, and the cache
     * and files directories that the picture tests write into.
     */
    Application app;

    /**
     * The order of the steps matters: contacts and permissions are in place before any screen
     * reads them, the sign-in comes before the user and group records are written, and Groups is
     * built only after the groups exist, so every subscription finds its data.
     */
    @Before
    public void signIn() {
        app = RuntimeEnvironment.getApplication();
        // With Runnable::run as the executor, AsyncTask work runs inline on the thread that starts
        // it, so its result is ready after the next looper pass and no worker thread has to be
        // awaited.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        TestContacts.install(PEOPLE);
        // Both permissions are granted up front. newGroupIsCreatedUnderItsTitle denies
        // READ_CONTACTS again to reach the permission-request path.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        FirebaseAuth.getInstance().signIn("u1", "Ann Admin", "ann@example.com");
        put("users/u1", map("telrarelDisplayName", "Ann Admin", "email", "ann@example.com",
                "android_contacts_upload_permission_asked", true));
        put("users/u2", map("telrarelDisplayName", "Bob Member"));
        // The single token of u3 is the only key that assertInvited expects in a dispatch's
        // fcm_list.
        put("users/u3", map("telrarelDisplayName", "Dan Doe", "device_tokens", map("d3", "token-dan")));
        // Links the email of the first contact in PEOPLE to u3, so that contact is treated as a
        // registered user, while the phone-only contact has no user_ids entry.
        put("user_ids/dan@example%%%com", "u3");
        TelrarelApplication.User = TelrarelUser.getUser("u1", user -> { });
        // Drains callbacks registered by getUser before VerifyPublicFeed runs for the same user
        // id.
        idle();
        TelrarelApplication.VerifyPublicFeed("u1", "Ann Admin", "", () -> { });
        // g1 has u1 as admin and three members, one of them a pending email-keyed entry, so
        // group() writes number_of_members 3.
        group("g1", "Book club", "u1", map("u1", "Ann Admin", "u2", "Bob Member",
                "email:carol@example%%%com", "Carol Pending"));
        // u1 is a plain member of g2 and u2 is its admin, which the leave test and the admin-only
        // removal test both rely on.
        group("g2", "alpha runners", "u2", map("u1", "Ann Admin", "u2", "Bob Member"));
        idle();
        // The user_groups loader of the main screen
        for (String id : read("user_groups/u1").keySet()) {
            // Each id under user_groups/u1 (g1 and g2 here) becomes a TelrarelGroup for u1 with an
            // empty load callback.
            TelrarelGroup g = new TelrarelGroup(id, "u1", "Ann Admin", true, loaded -> { });
            TelrarelApplication.Groups.add(g);
            g.subscribeToGroupFeed();
        }
        idle();
    }

    // ---- helpers ----

    static void put(String path, Object value) {
        // child() accepts a slash-separated path, so nested records such as
        // users/u1/broadcast_groups_allowed can be written in one call. The idle afterwards lets
        // listeners see the write before the test continues.
        FirebaseDatabase.getInstance().getReference().child(path).setValue(value);
        idle();
    }

    void group(String id, String name, String admin, Map<String, Object> members) {
        // The count is cast to long because the database hands whole numbers back as Long, and the
        // tests compare it with 2L and 1L.
        put("groups/" + id, map("name", name, "admin", admin, "type", "CONTACT_TYPE_GROUP_REGULAR",
                "members_can_share", true, "number_of_members", (long) members.size()));
        put("group_members/" + id, members);
        // The user_groups entry is always written under u1, whoever the admin is, so every seeded
        // group appears in u1's list.
        put("user_groups/u1/" + id, map("added_by", admin));
    }

    static void idle() {
        // Four passes, so that tasks posted by tasks from an earlier pass also run. Work that
        // needs more passes than that is not reached by this helper.
        for (int i = 0; i < 4; i++) shadowOf(Looper.getMainLooper()).idle();
    }

    static Object value(String path) {
        // A one-slot array, because the anonymous listener cannot assign a local variable. The
        // value stays null if the listener has not fired by the end of idle, if the read is
        // cancelled, or if the path holds nothing.
        final Object[] out = new Object[1];
        FirebaseDatabase.getInstance().getReference().child(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override public void onDataChange(DataSnapshot s) { out[0] = s.getValue(); }
            @Override public void onCancelled(DatabaseError e) { }
        });
        idle();
        return out[0];
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> read(String path) {
        Object v = value(path);
        // An absent path becomes an empty map, so callers can use size() and get() without a null
        // check. A non-map value fails the cast.
        return v == null ? new HashMap<String, Object>() : (Map<String, Object>) v;
    }

    /** The view under root (a RecyclerView's row or a dialog's item) showing text. */
    static View find(View root, String text) {
        // Depth-first, in child order, returning the first match. The match uses contains, so
        // "Dan" finds a view showing "Dan Doe", and a root that matches is returned itself.
        if (root instanceof TextView && ((TextView) root).getText().toString().contains(text)) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = find(((ViewGroup) root).getChildAt(i), text);
                if (v != null) return v;
            }
        }
        return null;
    }

    /** The row of list that shows text. */
    static View row(RecyclerView list, String text) {
        // An unattached RecyclerView has no child views until it is measured and laid out. Only
        // rows that fit in the 1080x1920 layout are searched, and a row below that returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (find(list.getChildAt(i), text) != null) return list.getChildAt(i);
        }
        return null;
    }

    static MaterialDialog dialog() {
        // Throws ClassCastException if the latest dialog is not a MaterialDialog.
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    /** Taps the entry of the latest list dialog that shows text. */
    static void choose(String text) {
        // The matched view is usually a TextView inside the row. The loop climbs to the nearest
        // ancestor with a click listener, which is the view the list dialog reacts to.
        View item = find(dialog().getRecyclerView(), text);
        assertNotNull(text, item);
        while (!item.hasOnClickListeners()) item = (View) item.getParent();
        item.performClick();
        idle();
    }

    /**
     * Set only by start. groupList and mainScreen build their activities without storing them
     * here, so only activities reached through next are covered.
     */
    ActivityController<? extends Activity> controller;

    <T extends Activity> T next(Class<T> cls) {
        // Consumes one started intent from the application's queue. If nothing was started, the
        // intent is null and the following line throws.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return start(cls, intent);
    }

    <T extends Activity> T start(Class<T> cls, Intent intent) {
        // setup() takes the activity through create, start and resume, so fragments and lists
        // exist before the looper is drained.
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        controller = c;
        idle();
        return c.get();
    }

    TelrarelGroupListActivity groupList() {
        // Built without an intent and kept out of controller.
        TelrarelGroupListActivity list = Robolectric.buildActivity(TelrarelGroupListActivity.class).setup().get();
        idle();
        return list;
    }

    /** Opens the editor of the group named name from the group list. */
    TelrarelGroupEditActivity edit(String name) {
        TelrarelGroupListActivity list = groupList();
        // The click target is the group_name view inside the row, not the row itself.
        row(list.mRecyclerView, name).findViewById(R.id.group_name).performClick();
        idle();
        return next(TelrarelGroupEditActivity.class);
    }

    /** A later start of the app: its main screen, whose loaders fill Groups and the contacts. */
    TelrarelFeedActivity mainScreen() {
        // Groups is cleared so the feed screen's own loaders refill it. onboarding_complete is set
        // beforehand, and the feed still starts the splash activity, which next consumes and
        // launches.
        TelrarelApplication.Groups.clear();
        TelrarelApplication.Preferences.edit().putBoolean("onboarding_complete", true).apply();
        TelrarelFeedActivity feed = Robolectric.buildActivity(TelrarelFeedActivity.class).setup().get();
        next(TelrarelSplashActivity.class);
        // Advances the looper clock by five seconds, so delayed posts from the splash and feed
        // screens run before the final drain.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        idle();
        return feed;
    }

    // ---- jobs ----

    @Test
    public void listShowsTheUsersGroupsByName() {
        // Opens the group list from the drawer, so the list reads the Groups just loaded by
        // mainScreen.
        mainScreen().findViewById(R.id.drawer_groups).performClick();
        RecyclerView list = next(TelrarelGroupListActivity.class).mRecyclerView;
        assertEquals(3, list.getAdapter().getItemCount());
        View alpha = row(list, "alpha runners");
        // "alpha runners" at position 0 rules out plain case-sensitive ordering, where 'B' (66)
        // sorts before 'a' (97) and "Book club" would come first.
        assertEquals(0, list.getChildAdapterPosition(alpha));
        // "3 members" comes from the number_of_members value 3 that group() wrote for g1.
        assertEquals("3 members", ((TextView) row(list, "Book club").findViewById(R.id.group_num_of_members)).getText().toString());
    }

    @Test
    public void newGroupIsCreatedUnderItsTitle() {
        // With READ_CONTACTS denied, the add button requests the permission instead of opening the
        // editor.
        shadowOf(app).denyPermissions(Manifest.permission.READ_CONTACTS); // a new user
        TelrarelGroupListActivity list = groupList();
        list.rl_add_group.performClick();
        String[] asked = shadowOf(list).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.READ_CONTACTS, asked[0]);
        shadowOf(app).grantPermissions(asked);
        // Robolectric does not deliver permission results, so the callback is called directly. A
        // grant result of 0 is PackageManager.PERMISSION_GRANTED.
        list.onRequestPermissionsResult(TelrarelApplication.MY_PERMISSIONS_CONTACTS, asked, new int[] {0});
        idle();
        TelrarelGroupEditActivity edit = next(TelrarelGroupEditActivity.class);
        // The editor's group id is generated at creation, so the database checks below use it
        // rather than a fixed id.
        String id = edit.mGroup.getID();
        assertEquals("New group", read("groups/" + id).get("name"));
        assertEquals("u1", read("groups/" + id).get("admin"));
        assertEquals("u1", read("user_groups/u1/" + id).get("added_by"));
        assertEquals("New group", edit.toolbar_title.getText().toString());
        assertEquals("Group created", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void editorKeepsItsGroupWhenRotated() {
        edit("Book club");
        // recreate() destroys the editor and builds a new instance, so controller.get() on the
        // next line is the rebuilt activity and its group must come back as g1.
        controller.recreate();
        idle();
        assertEquals("g1", ((TelrarelGroupEditActivity) controller.get()).mGroup.getID());
    }

    TelrarelGroupEditInfoFragment info(TelrarelGroupEditActivity edit) {
        // Searches the editor's attached fragments and fails the test if the info tab is not among
        // them.
        for (Fragment f : edit.getSupportFragmentManager().getFragments()) {
            if (f instanceof TelrarelGroupEditInfoFragment) return (TelrarelGroupEditInfoFragment) f;
        }
        throw new AssertionError("no info tab");
    }

    void rename(TelrarelGroupEditInfoFragment info, String name) {
        // The click opens an input dialog. Its text is replaced, and the positive button confirms
        // it.
        info.group_name_edit.performClick();
        idle();
        dialog().getInputEditText().setText(name);
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        idle();
    }

    @Test
    public void groupIsRenamedAndAnEmptyNameIsKept() {
        TelrarelGroupEditInfoFragment info = info(edit("Book club"));
        rename(info, "Chess club");
        assertEquals("Chess club", value("groups/g1/name"));
        assertEquals("Chess club", info.group_name.getText().toString());
        assertEquals("Chess club", TelrarelApplication.findGroupByID("g1").getName());
        // The dialog takes an empty name as it is
        rename(info, "");
        // An empty name reads back as "" and not null, so the name key is still present.
        assertEquals("", value("groups/g1/name"));
        assertEquals("", info.group_name.getText().toString());
    }

    /** A real JPEG file, as a camera or the gallery leaves it. */
    static void jpeg(File file) throws Exception {
        // Creates missing parent directories, such as the gallery folder under the cache. The
        // 64x48 bitmap compressed at quality 90 yields real JPEG bytes for the picker to decode.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888)
                    .compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /** Waits for work on other threads (the picker's) that ends on the main looper. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // At most 200 tries of 20 ms each, about 4 seconds in all, draining the looper after every
        // sleep. If the condition is still false, the assertion fails without a message.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    String uploadedPicture() {
        // A missing file has length 0, so the URL is read only once the stored picture has bytes.
        File stored = new File(app.getFilesDir(), "storage/images/display_pics/groups/g1");
        return stored.length() > 0 ? (String) value("groups/g1/profileImageURL") : null;
    }

    @Test
    public void pictureFromTheCameraIsUploaded() throws Exception {
        TelrarelGroupEditActivity edit = edit("Book club");
        info(edit).group_image.performClick();
        idle();
        choose("Take a photo");
        IntentForResult camera = shadowOf(edit).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The camera intent names its output file. The JPEG is written under the cache's EasyImage
        // folder with that URI's last segment, where the picker looks for the shot.
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        jpeg(new File(new File(app.getCacheDir(), "EasyImage"), output.getLastPathSegment()));
        // The data is null because a camera returns its picture through the output file, not
        // through the result intent.
        shadowOf(edit).receiveResult(camera.intent, Activity.RESULT_OK, null);
        idle();
        await(() -> uploadedPicture() != null);
        assertTrue(uploadedPicture().startsWith("file:"));
    }

    @Test
    public void pictureFromTheGalleryIsUploaded() throws Exception {
        TelrarelGroupEditActivity edit = edit("Book club");
        info(edit).group_image.performClick();
        idle();
        choose("Choose from gallery");
        IntentForResult gallery = shadowOf(edit).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
        File picked = new File(app.getCacheDir(), "gallery/beach.jpg");
        jpeg(picked);
        // The gallery result carries the picked file as a file: URI in the intent's data.
        shadowOf(edit).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        await(() -> uploadedPicture() != null);
    }

    @Test
    public void typeAndSharingSwitchAsThePrivilegesAllow() {
        mainScreen();
        TelrarelGroupEditInfoFragment info = info(edit("Book club"));
        info.group_type.performClick();
        // broadcast_groups_allowed is still unset at this point, so the first click leaves the
        // type regular.
        assertEquals("CONTACT_TYPE_GROUP_REGULAR", value("groups/g1/type")); // nothing allowed
        put("users/u1/broadcast_groups_allowed", true); // allowed on the server
        info.group_type.performClick();
        assertEquals("CONTACT_TYPE_GROUP_BROADCAST", value("groups/g1/type"));
        assertEquals("Broadcast group", info.group_type.getText().toString());
        // After broadcast, the next click cycles back to regular instead of moving to a further
        // type.
        info.group_type.performClick(); // hidden is not allowed: back to regular
        assertEquals("CONTACT_TYPE_GROUP_REGULAR", value("groups/g1/type"));
        // members_can_share was written as true by group(), so one click turns it off in both the
        // database and the switch.
        info.switch_share.performClick();
        assertEquals(false, value("groups/g1/members_can_share"));
        assertFalse(info.switch_share.isChecked());
    }

    TelrarelGroupEditContactFragment contacts(Activity activity) {
        // Casts to FragmentActivity, so the same lookup serves the group editor and the
        // public-feed invite screen.
        for (Fragment f : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            if (f instanceof TelrarelGroupEditContactFragment) return (TelrarelGroupEditContactFragment) f;
        }
        throw new AssertionError("no contacts tab");
    }

    /** Chooses Dan (a registered user by email) and Eve (a phone number only), then sends. */
    void inviteDanAndEve(TelrarelGroupEditContactFragment contacts) {
        // Rows are matched by first name only. The button label counts the chosen contacts, here
        // 2, before the click sends them.
        row(contacts.mRecyclerView, "Dan").performClick();
        idle();
        row(contacts.mRecyclerView, "Eve").performClick();
        idle();
        assertEquals("Send invites (2)", contacts.choose.getText().toString());
        contacts.choose.performClick();
        idle();
    }

    @SuppressWarnings("unchecked")
    void assertInvited(String group) {
        // The registered contact gets a user_groups entry, and the phone-only contact gets a
        // temp_groups entry keyed by its phone number.
        assertEquals("u1", read("user_groups/u3/" + group).get("added_by"));
        assertEquals("u1", read("temp_groups/+15555550100/" + group).get("added_by"));
        Map<String, Object> queue = read("messages_dispatch_queue");
        assertEquals(1, queue.size());
        // The queue key is generated, so the single entry is taken from the values iterator rather
        // than read by key.
        Map<String, Object> dispatch = (Map<String, Object>) queue.values().iterator().next();
        assertEquals("group_add", dispatch.get("message_type"));
        assertEquals(map("token-dan", true), dispatch.get("fcm_list"));
        assertEquals(1, ((List<?>) dispatch.get("sms_list")).size());
        assertEquals("Invites sent", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void twoContactsAreInvitedToTheGroup() {
        TelrarelGroupEditActivity edit = edit("Book club");
        // Page 1 is the contacts tab. After sending, the editor returns to page 0.
        edit.viewPager.setCurrentItem(1);
        idle();
        inviteDanAndEve(contacts(edit));
        assertInvited("g1");
        assertEquals(0, edit.viewPager.getCurrentItem());
        put("user_ids/+15555550100", "u5"); // Eve registers later: she is not chosen again
        // mAddedMembers is static, so an empty set here means the selection was cleared after
        // sending and is not shared with a later fragment.
        assertTrue(TelrarelGroupEditContactFragment.mAddedMembers.isEmpty());
    }

    @Test
    public void inviteCountStillUpdatesAfterTheCamera() {
        TelrarelGroupEditActivity edit = edit("Book club");
        // The lifecycle pass of an activity that is covered and later shown again, which is what
        // happens while the camera app is open.
        controller.pause().stop(); // the camera covers the editor
        controller.restart().resume();
        idle();
        TelrarelGroupEditContactFragment contacts = contacts(edit);
        row(contacts.mRecyclerView, "Eve").performClick();
        idle();
        assertEquals("Send invites (1)", contacts.choose.getText().toString());
    }

    @Test
    public void invitesStillGoWhenTheEditorClosesFirst() {
        TelrarelGroupEditActivity edit = edit("Book club");
        edit.viewPager.setCurrentItem(1);
        idle();
        TelrarelGroupEditContactFragment contacts = contacts(edit);
        row(contacts.mRecyclerView, "Dan").performClick();
        idle();
        row(contacts.mRecyclerView, "Eve").performClick();
        idle();
        contacts.choose.performClick();
        // Runs single looper tasks until the static selection empties, up to 100 tasks, then
        // destroys the editor before the remaining tasks run. assertInvited then checks that all
        // writes still landed.
        for (int i = 0; i < 100 && !TelrarelGroupEditContactFragment.mAddedMembers.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        controller.pause().stop().destroy(); // sent: the user leaves at once
        idle();
        assertInvited("g1");
    }

    @Test
    public void publicFeedInviteSendsToChosenContactsAndCloses() {
        mainScreen().findViewById(R.id.drawer_invite).performClick();
        TelrarelPublicFeedInviteActivity invite = next(TelrarelPublicFeedInviteActivity.class);
        // The public-feed group's id is "public_feed_" followed by the user id, here u1.
        assertEquals("public_feed_u1", invite.mGroup.getID());
        inviteDanAndEve(contacts(invite));
        assertInvited("public_feed_u1");
        assertTrue(invite.isFinishing());
    }

    View member(TelrarelGroupEditInfoFragment info, String name) {
        // The remove button inside the member's row, not the row itself.
        return row(info.mRecyclerView, name).findViewById(R.id.remove_contact);
    }

    @Test
    public void memberIsRemoved() {
        TelrarelGroupEditInfoFragment info = info(edit("Book club"));
        member(info, "Bob").performClick();
        idle();
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        idle();
        // Removal clears both sides of the membership and lowers number_of_members from 3 to 2. u2
        // then gets one user_feed entry and the queue gets one dispatch.
        assertNull(value("group_members/g1/u2"));
        assertNull(value("user_groups/u2/g1"));
        assertEquals(2L, value("groups/g1/number_of_members"));
        assertEquals(1, read("user_feed/u2").size());
        assertEquals(1, read("messages_dispatch_queue").size());
        // The removed row stays in the list, drawn at alpha 0.2. The delta of 0 demands that exact
        // float.
        assertEquals(0.2f, member(info, "Bob").getAlpha(), 0f);
        // The group in the app's list follows its members
        assertEquals(2, TelrarelApplication.findGroupByID("g1").getMembers().size());
    }

    @Test
    public void pendingMemberLeavesTheAppsGroupToo() {
        TelrarelGroupEditInfoFragment info = info(edit("Book club"));
        member(info, "Carol").performClick();
        idle();
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        idle();
        // The pending member's key is the email-based string itself, and it leaves both the
        // database and the app's copy of g1.
        assertNull(value("group_members/g1/email:carol@example%%%com"));
        TelrarelGroup group = TelrarelApplication.findGroupByID("g1");
        assertFalse(group.getMemberList().containsKey("email:carol@example%%%com"));
        assertEquals(2, group.getMembers().size());
    }

    @Test
    public void onlyTheAdminRemovesAndNotThemselves() {
        TelrarelGroupEditInfoFragment info = info(edit("Book club"));
        // In g1, u1 is the admin, and the remove button on u1's own row is hidden.
        assertEquals(View.GONE, member(info, "Ann").getVisibility());
        info = info(edit("alpha runners")); // Bob is the admin there
        Dialog before = ShadowDialog.getLatestDialog();
        member(info, "Bob").performClick();
        member(info, "Ann").performClick();
        idle();
        // In g2, u1 is not the admin. Neither click opens a dialog, so the latest dialog is
        // unchanged and both members remain.
        assertEquals(before, ShadowDialog.getLatestDialog());
        assertEquals(2, read("group_members/g2").size());
    }

    @Test
    public void membersAreFoundBySearch() {
        TelrarelGroupEditActivity edit = edit("Book club");
        TelrarelGroupEditInfoFragment info = info(edit);
        MenuItem search = edit.toolbar.getMenu().findItem(R.id.action_search);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("car", false);
        idle();
        assertEquals(1, info.mRecyclerView.getAdapter().getItemCount());
        assertNotNull(row(info.mRecyclerView, "Carol Pending"));
        assertEquals(View.GONE, edit.toolbar_title.getVisibility());
        search.collapseActionView();
        idle();
        // Collapsing the search restores all 3 members.
        assertEquals(3, info.mRecyclerView.getAdapter().getItemCount());
    }

    /** Opens the actions of the group named name in the list and picks action. */
    TelrarelGroupListActivity action(String name, String action) {
        // Returns the list activity so tests can check its adapter after the chosen action.
        TelrarelGroupListActivity list = groupList();
        row(list.mRecyclerView, name).findViewById(R.id.group_actions_icon).performClick();
        idle();
        choose(action);
        return list;
    }

    @Test
    public void groupIsSharedAsALink() {
        action("Book club", "Share");
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        // The shared text names the inviter and the group and goes on to an app link that contains
        // the group id.
        assertTrue(text, text.startsWith("Ann Admin invited you to join the group 'Book club'! telrarel://"));
        assertTrue(text, text.contains("g1"));
        // content_shared was unset, so one share leaves it at 1, read back as Long.
        assertEquals(1L, value("users/u1/content_shared"));
    }

    @Test
    public void memberLeavesAGroup() {
        TelrarelGroupListActivity list = action("alpha runners", "Leave");
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        idle();
        assertNull(value("user_groups/u1/g2"));
        assertNull(value("group_members/g2/u1"));
        // Leaving lowers g2's count from 2 to 1, drops g2 from Groups, and shrinks the list from 3
        // items to 2.
        assertEquals(1L, value("groups/g2/number_of_members"));
        assertNull(TelrarelApplication.findGroupByID("g2"));
        assertEquals(2, list.mRecyclerView.getAdapter().getItemCount());
    }

    @Test
    public void leavingAfterTheListChangedLeavesTheChosenGroup() {
        TelrarelGroupListActivity list = action("alpha runners", "Leave");
        // "Aardvark" sorts before "alpha runners", so the refresh below shifts the positions while
        // the leave dialog is still open.
        group("g0", "Aardvark", "u2", map("u1", "Ann Admin", "u2", "Bob Member"));
        TelrarelGroup aardvark = new TelrarelGroup("g0", "u1", "Ann Admin", true, g -> { });
        TelrarelApplication.Groups.add(aardvark);
        aardvark.subscribeToGroupFeed();
        idle();
        list.mAdapter.setGroups(TelrarelApplication.Groups); // refreshed behind the dialog
        idle();
        // Confirming after the shift must still leave g2 and keep g0, so the dialog is tied to the
        // chosen group, not to a list position.
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        idle();
        assertNull(value("user_groups/u1/g2"));
        assertNotNull(value("user_groups/u1/g0"));
    }

    @Test
    public void listIsToldOfItsGroups() {
        TelrarelGroupListAdapter adapter = new TelrarelGroupListAdapter(groupList());
        final boolean[] told = {false};
        // The observer is registered only after construction, so told is set only by a change
        // notice that arrives after the constructor has returned, during the idle below.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override public void onChanged() { told[0] = true; }
        });
        idle();
        assertTrue(told[0]);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void adminDeletesAGroup() {
        // u1 becomes admin of a business entity whose record holds a key field, which the deletion
        // notice must not copy.
        put("business_entities/shop", map("business_name", "Shop", "sendgrid_api_key", "SG.key"));
        put("users/u1/business_entities", map("shop", "admin"));
        TelrarelApplication.User.addChangeListener(changed -> { });
        idle();
        action("Book club", "Delete");
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        idle();
        // Deletion sets a flag on the group record and adds exactly one entry to its feed.
        assertEquals(true, value("groups/g1/deleted"));
        Map<String, Object> feed = read("group_feed/g1");
        assertEquals(1, feed.size());
        Map<String, Object> entry = (Map<String, Object>) feed.values().iterator().next();
        assertEquals("shop", entry.get("business_id")); // members read the notice: no service keys
        assertNull(entry.get("sendgrid_api_key"));
        // The feed entry points at a question record whose type marks it as a group-deletion
        // notice.
        String question = (String) entry.get("question_id");
        assertEquals("QUESTION_TYPE_NOTIFICATION_DELETE_GROUP", value("questions/" + question + "/question_type"));
    }
}
