// Stand-in for Firebase Storage (firebase-storage is not served and its servers can't be had):
// objects are files kept on this device under getFilesDir()/storage/<path>.
package com.google.firebase.storage;

import android.content.Context;

import java.io.File;

public class FirebaseStorage {
    private static FirebaseStorage instance;

    private FirebaseStorage() {
    }

    public static synchronized FirebaseStorage getInstance() {
        if (instance == null) {
            instance = new FirebaseStorage();
        }
        return instance;
    }

    /** The root of the bucket. */
    public StorageReference getReference() {
        return new StorageReference(this, "");
    }

    /** The folder that holds the bucket, looked up on each use (the app may be a new one). */
    File rootDir() {
        return new File(applicationContext().getFilesDir(), "storage");
    }

    Context context() {
        return applicationContext();
    }

    // getInstance() takes no Context, so the running application is asked for it.
    private static Context applicationContext() {
        Context context = null;
        try {
            context = (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            throw new IllegalStateException("FirebaseStorage stand-in: no running application", e);
        }
        if (context == null) {
            throw new IllegalStateException("FirebaseStorage stand-in: no running application");
        }
        return context;
    }
}
