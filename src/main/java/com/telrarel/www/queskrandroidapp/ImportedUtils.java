/*
 * Stateless static helpers that take their Context or Activity from the caller and keep nothing
 * between calls. The two that query a ContentResolver close the cursor through try-with-resources
 * and treat a null cursor as no result: an empty map or a null path.
 */
package com.telrarel.www.queskrandroidapp;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Small helpers shared by the screens: html text, keyboard, file paths and starred contacts.
 */
public class ImportedUtils {

    /**
     * A null argument becomes an empty string. From Android N on, the legacy flag gives the same
     * parsing as the one-argument call used on older versions.
     */
    public static Spanned fromHtml(String html) {
        if (html == null) html = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        }
        return Html.fromHtml(html);
    }

    // Wraps the first word in <b>, so a name shows its first name in bold.
    public static String boldFirstWord(String text) {
        if (text == null || text.isEmpty()) return "";
        // Only the first space splits the text: "Ann Lee Smith" gives "<b>Ann</b> Lee Smith", and
        // " x" gives "<b></b> x".
        int space = text.indexOf(' ');
        if (space < 0) return "<b>" + text + "</b>";
        return "<b>" + text.substring(0, space) + "</b>" + text.substring(space);
    }

    // The file path behind a content or file Uri, or null when it has none.
    public static String getPath(Context context, Uri uri) {
        if (uri == null) return null;
        // A Uri with no scheme is read as a plain path, like a file Uri.
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme()) || uri.getScheme() == null) {
            return uri.getPath();
        }
        String[] projection = {MediaStore.MediaColumns.DATA};
        // Asks the provider for its DATA column. No cursor or no row gives null. A
        // RuntimeException, such as getColumnIndexOrThrow failing on a missing column, also ends
        // in null.
        try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
            }
        } catch (RuntimeException e) {
            return null;
        }
        return null;
    }

    public static void hideSoftKeyboard(Activity activity) {
        View focus = activity.getCurrentFocus();
        // With nothing focused there is no window token to hide the keyboard from, so nothing
        // happens.
        if (focus == null) return;
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
    }

    // Display names of the starred contacts, as keys.
    public static Map<String, Object> getFavoriteContacts(Context context) {
        // Keys are display names and values are contact ids. Two starred contacts with the same
        // name leave the id of the one read last, and rows without a name are skipped.
        Map<String, Object> starred = new HashMap<>();
        String[] projection = {ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME};
        try (Cursor cursor = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                projection, ContactsContract.Contacts.STARRED + "=?", new String[]{"1"}, null)) {
            while (cursor != null && cursor.moveToNext()) {
                String name = cursor.getString(1);
                if (name != null) starred.put(name, cursor.getString(0));
            }
        }
        return starred;
    }
}
