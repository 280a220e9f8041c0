package com.telrarel.www.queskrandroidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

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

    /** The device's contacts: Ann and Bob use the app (found through user_ids), Cy does not. */
    public static class Contacts extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor c = new MatrixCursor(projection);
            if (selection != null) return c;
            String table = uri.toString();
            if (table.equals(ContactsContract.Contacts.CONTENT_URI.toString())) {
                c.addRow(new Object[]{1L, "Ann Lee", null});
                c.addRow(new Object[]{2L, "Bob Stone", null});
                c.addRow(new Object[]{3L, "Cy Nobody", null});
            } else if (table.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI.toString())) {
                c.addRow(new Object[]{2L, "+15550002", "+15550002"});
            } else if (table.equals(ContactsContract.CommonDataKinds.Email.CONTENT_URI.toString())) {
                c.addRow(new Object[]{1L, "ann@example.com"});
                c.addRow(new Object[]{3L, "cy@example.com"});
            }
            return c;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void signIn() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        write("users/me", map("telrarelDisplayName", "Me", "email", "me@example.com"));
        write("users/ann", map("telrarelDisplayName", "Ann Lee", "device_tokens", map("d1", "token-ann")));
        write("users/bob", map("telrarelDisplayName", "Bob Stone"));
        write("user_ids", map("ann@example%%%com", "ann", "+15550002", "bob"));
        write("groups/hikers", map("name", "Hikers", "admin", "zed", "type", "CONTACT_TYPE_GROUP_REGULAR"));
        TelrarelApplication.User = TelrarelUser.getUser("me", user -> { });
        TelrarelApplication.Groups.add(new TelrarelGroup("hikers", "me", "Me", false, group -> { }));
        idle();
    }

    // ---- the jobs ----

    @Test
    public void yesNoQuestionIsPostedToContactsAGroupAndTheAuthor() {
        TelrarelQuestionCreationActivity creation = Robolectric.buildActivity(TelrarelQuestionCreationActivity.class).setup().get();
        idle();
        click(creation, R.id.question_text);
        type("Lunch at noon?");
        Activity recipients = openRecipients(creation);
        clickRow(recipients, "Ann", "cv");
        clickRow(recipients, "Cy", "cv");
        clickRow(recipients, "Hikers", "main_ll");
        click(recipients, R.id.send_question);
        idle();
        assertTrue(creation.isFinishing());

        String id = onlyKey("questions");
        assertEquals("Lunch at noon?", read("questions/" + id + "/question"));
        assertEquals("me", read("questions/" + id + "/creator"));
        assertEquals("No", read("question_answers/" + id + "/0/text"));
        assertEquals("Yes", read("question_answers/" + id + "/1/text"));
        // Ann's address was resolved to her account; Cy gets a temporary feed and an email.
        Map<?, ?> sentTo = (Map<?, ?>) read("question_recipients/" + id);
        assertEquals(map("user:ann", "Ann Lee", "email:cy@example%%%com", "Cy Nobody", "group:hikers", "Hikers"), sentTo);
        assertEquals(id, feedEntry("ann").get("question_id"));
        assertEquals(id, feedEntry("me").get("question_id"));
        assertEquals(id, read("group_feed/hikers/" + id + "/question_id"));
        assertNotNull(read("temp_feed/cy@example%%%com/" + id));
        Map<?, ?> dispatch = (Map<?, ?>) read("messages_dispatch_queue/" + onlyKey("messages_dispatch_queue"));
        assertEquals(map("token-ann", true), dispatch.get("fcm_list"));
        assertEquals(1, ((java.util.List<?>) dispatch.get("email_list")).size());
        assertEquals(1L, read("users/me/questions_sent"));
        assertEquals(1L, read("users/me/question_yes_no_count"));

        TelrarelQuestion loaded = load(id);
        assertEquals("Lunch at noon?", loaded.getQuestion());
        assertTrue(loaded.isYesNoQuestion());
        assertEquals(2, loaded.getAnswers().size());
        assertEquals(sentTo, loaded.getQuestionRecipients());
    }

    // ---- helpers ----

    private Activity openRecipients(TelrarelQuestionCreationActivity creation) {
        click(creation, R.id.rl_recipient_box);
        idle();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(TelrarelQuestionCreationRecipientsActivity.class.getName(), intent.getComponent().getClassName());
        Activity recipients = Robolectric.buildActivity(TelrarelQuestionCreationRecipientsActivity.class, intent).setup().get();
        idle();
        return recipients;
    }

    /** Runs what is posted, with time for a frame (RecyclerViews lay out their rows on one). */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        if (view == null) {
            view = ((TelrarelQuestionCreationActivity) activity).getActiveTabFragment().getView().findViewById(id);
        }
        assertTrue(view.performClick());
        idle();
    }

    /** Types into the open input dialog and presses its positive button. */
    static void type(String text) {
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        dialog.getInputEditText().setText(text);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        idle();
    }

    /** Clicks the row (the view tagged rowTag) that shows a text starting with the given one. */
    static void clickRow(Activity activity, String text, String rowTag) {
        View row = find(activity.getWindow().getDecorView(), text, rowTag);
        if (row == null) dump(activity.getWindow().getDecorView(), "");
        assertNotNull("no row " + text, row);
        row.performClick();
        idle();
    }

    static void dump(View v, String indent) {
        System.out.println(indent + v.getClass().getSimpleName() + " " + v.getTag() + " " + v.getWidth() + "x" + v.getHeight() + (v instanceof TextView ? " '" + ((TextView) v).getText() + "'" : ""));
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), indent + "  ");
    }

    private static View find(View view, String text, String rowTag) {
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(text)) {
            for (View v = view; v != null; v = (View) v.getParent()) {
                if (rowTag.equals(v.getTag())) return v;
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text, rowTag);
                if (found != null) return found;
            }
        }
        return null;
    }

    static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }

    static void write(String path, Object value) {
        TelrarelApplication.firebaseRef.child(path).setValue(value);
        idle();
    }

    static Object read(String path) {
        final Object[] value = new Object[1];
        TelrarelApplication.firebaseRef.child(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override public void onDataChange(DataSnapshot snapshot) { value[0] = snapshot.getValue(); }
            @Override public void onCancelled(DatabaseError error) { }
        });
        idle();
        return value[0];
    }

    static String onlyKey(String path) {
        Map<?, ?> children = (Map<?, ?>) read(path);
        assertEquals(1, children.size());
        return (String) children.keySet().iterator().next();
    }

    static Map<?, ?> feedEntry(String user) {
        return (Map<?, ?>) read("user_feed/" + user + "/" + onlyKey("user_feed/" + user));
    }

    static TelrarelQuestion load(String id) {
        final boolean[] loaded = new boolean[1];
        TelrarelQuestion question = new TelrarelQuestion(id, "CONTACT_TYPE_PERSON", (String) read("questions/" + id + "/time_posted"), "");
        question.setTelrarelQuestionLoadingListener(() -> loaded[0] = true);
        idle();
        assertTrue(loaded[0]);
        return question;
    }
}
