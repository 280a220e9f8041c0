/*
 * A ContentProvider under the contacts authority that answers every query from a static table of
 * people. install replaces the table and registers the provider, so it must run before contacts
 * are queried. query builds one row per person for the asked projection, taking phone, email or
 * name by the end of the URI path. insert, update, delete and getType do nothing.
 */
package com.telrarel.www.queskrandroidapp;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

/**
 * The device's contacts for the contacts stand-in: Robolectric's contacts provider filled with
 * people given as {id, name, phone, email}; nobody is starred.
 */
public class TestContacts extends ContentProvider {

    private static String[][] people = {};

    static void install(String[][] contacts) {
        people = contacts;
        Robolectric.setupContentProvider(TestContacts.class, ContactsContract.AUTHORITY);
    }

    @Override public boolean onCreate() { return true; }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        MatrixCursor c = new MatrixCursor(projection);
        String path = uri.getPath();
        for (String[] p : people) {
            // Skips people without the wanted data, and a query with any selection gets no rows.
            // For a path ending in phones, {"7","N","555",null} gives _id and contact_id 7,
            // display_name N, photo_uri null and 555 in every other column.
            String data = path.endsWith("phones") ? p[2] : path.endsWith("emails") ? p[3] : p[1];
            if (data == null || selection != null) continue;
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                String col = projection[i];
                row[i] = col.equals("_id") || col.equals("contact_id") ? p[0]
                        : col.equals("display_name") ? p[1] : col.equals("photo_uri") ? null : data;
            }
            c.addRow(row);
        }
        return c;
    }

    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String s, String[] a) { return 0; }
    @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
}
