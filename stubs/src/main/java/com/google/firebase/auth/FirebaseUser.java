// Stand-in for Firebase Auth's FirebaseUser (firebase-auth is not served and its sign-in service
// can't be had): the signed-in user's fields as kept by FirebaseAuth.
package com.google.firebase.auth;

import android.net.Uri;

public class FirebaseUser {
    private final String uid;
    private final String displayName;
    private final String email;
    private final Uri photoUrl;

    FirebaseUser(String uid, String displayName, String email, Uri photoUrl) {
        this.uid = uid;
        this.displayName = displayName;
        this.email = email;
        this.photoUrl = photoUrl;
    }

    public String getUid() {
        return uid;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getEmail() {
        return email;
    }

    /** The user's picture, or null when none was given (the sign-in screen asks for none). */
    public Uri getPhotoUrl() {
        return photoUrl;
    }
}
