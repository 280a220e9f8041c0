// Stand-in for the tamir7 "contacts" library (com.github.tamir7.contacts), which is not served by
// Maven Central: a small working version that reads the device's ContactsContract.
package com.github.tamir7.contacts;

import android.content.Context;

/** Entry point: remembers the application context and hands out queries on the contacts provider. */
public final class Contacts {

    private static Context sContext;

    private Contacts() {
    }

    /** Must be called once (the app does it in Application.onCreate) before getQuery(). */
    public static void initialize(Context context) {
        Context app = context.getApplicationContext();
        sContext = app != null ? app : context;
    }

    public static Query getQuery() {
        if (sContext == null) {
            throw new IllegalStateException("Contacts.initialize(context) was not called");
        }
        return new Query(sContext);
    }
}
