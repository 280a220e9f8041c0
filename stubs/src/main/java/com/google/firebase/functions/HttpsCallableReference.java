// Stand-in for Firebase Functions' HttpsCallableReference (firebase-functions is not served, and
// the functions are server code that can't be had): every call gives a failed task.
package com.google.firebase.functions;

import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class HttpsCallableReference {
    private final String name;

    HttpsCallableReference(String name) {
        this.name = name;
    }

    /**
     * The function would run on Firebase's servers, which this build has none of: the call is
     * logged and the task fails with an IllegalStateException naming the function.
     */
    public Task<HttpsCallableResult> call(Object data) {
        String message = "Cloud Function '" + name + "' is server code that this build does not have";
        Log.w("FirebaseFunctions", message + " (data: " + data + ")");
        return Tasks.forException(new IllegalStateException(message));
    }
}
