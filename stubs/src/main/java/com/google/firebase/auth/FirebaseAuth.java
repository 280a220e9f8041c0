// Stand-in for Firebase Auth (firebase-auth is not served and its sign-in service can't be had):
// the current user is set by SignInActivity or signIn(...) and kept in SharedPreferences.
package com.google.firebase.auth;

import android.content.Context;
import android.content.SharedPreferences;

public class FirebaseAuth {
    private static final String PREFS = "com.google.firebase.auth.stand_in";
    private static final String KEY_UID = "uid";
    private static final String KEY_NAME = "display_name";
    private static final String KEY_EMAIL = "email";

    private static FirebaseAuth instance;

    private FirebaseAuth() {
    }

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    /** The signed-in user, read from this device's preferences, or null when nobody is signed in. */
    public FirebaseUser getCurrentUser() {
        SharedPreferences prefs = prefs();
        String uid = prefs.getString(KEY_UID, null);
        if (uid == null) {
            return null;
        }
        return new FirebaseUser(uid, prefs.getString(KEY_NAME, null),
                prefs.getString(KEY_EMAIL, null), null);
    }

    /** Makes the given user the current one; it stays signed in across restarts of the app. */
    public FirebaseUser signIn(String uid, String displayName, String email) {
        if (uid == null || uid.isEmpty()) {
            throw new IllegalArgumentException("uid must not be empty");
        }
        prefs().edit()
                .putString(KEY_UID, uid)
                .putString(KEY_NAME, displayName)
                .putString(KEY_EMAIL, email)
                .commit();
        return getCurrentUser();
    }

    public void signOut() {
        prefs().edit().clear().commit();
    }

    private static SharedPreferences prefs() {
        return applicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    // getInstance() takes no Context, so the running application is asked for it.
    private static Context applicationContext() {
        Context context = null;
        try {
            context = (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            throw new IllegalStateException("FirebaseAuth stand-in: no running application", e);
        }
        if (context == null) {
            throw new IllegalStateException("FirebaseAuth stand-in: no running application");
        }
        return context;
    }
}
