// Stand-in for the tamir7 "contacts" library (com.github.tamir7.contacts), which is not served by
// Maven Central: a small working version that reads the device's ContactsContract.
package com.github.tamir7.contacts;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A query over all contacts: find() reads display name and photo URI from
 * ContactsContract.Contacts, then each contact's phone numbers and emails from the Phone and
 * Email data tables, joined on the contact id.
 */
public class Query {

    private final Context mContext;

    Query(Context context) {
        mContext = context;
    }

    /**
     * Returns every contact in the provider, in the provider's order, as a new mutable list.
     * Gives an empty list when the provider answers nothing (no provider or no permission).
     */
    public List<Contact> find() {
        ContentResolver resolver = mContext.getContentResolver();
        Map<Long, Contact> byId = new LinkedHashMap<Long, Contact>();

        Cursor c = query(resolver, ContactsContract.Contacts.CONTENT_URI, new String[] {
                ContactsContract.Contacts._ID,
                ContactsContract.Contacts.DISPLAY_NAME,
                ContactsContract.Contacts.PHOTO_URI});
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    long id = c.getLong(0);
                    byId.put(id, new Contact(c.getString(1), c.getString(2)));
                }
            } finally {
                c.close();
            }
        }

        Cursor p = query(resolver, ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[] {
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER});
        if (p != null) {
            try {
                while (p.moveToNext()) {
                    Contact contact = byId.get(p.getLong(0));
                    String number = p.getString(1);
                    if (contact == null || number == null) continue;
                    String normalized = p.getString(2);
                    if (normalized == null || normalized.isEmpty()) {
                        // The provider fills NORMALIZED_NUMBER only when it could parse the
                        // number; fall back to the dialable characters of the number itself.
                        normalized = PhoneNumberUtils.normalizeNumber(number);
                    }
                    contact.addPhoneNumber(new PhoneNumber(normalized));
                }
            } finally {
                p.close();
            }
        }

        Cursor e = query(resolver, ContactsContract.CommonDataKinds.Email.CONTENT_URI, new String[] {
                ContactsContract.CommonDataKinds.Email.CONTACT_ID,
                ContactsContract.CommonDataKinds.Email.ADDRESS});
        if (e != null) {
            try {
                while (e.moveToNext()) {
                    Contact contact = byId.get(e.getLong(0));
                    String address = e.getString(1);
                    if (contact == null || address == null) continue;
                    contact.addEmail(new Email(address));
                }
            } finally {
                e.close();
            }
        }

        return new ArrayList<Contact>(byId.values());
    }

    private static Cursor query(ContentResolver resolver, android.net.Uri uri, String[] projection) {
        try {
            return resolver.query(uri, projection, null, null, null);
        } catch (SecurityException denied) {
            // READ_CONTACTS not granted: no contacts.
            return null;
        }
    }
}
