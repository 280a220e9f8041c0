// Stand-in for Firebase Functions' HttpsCallableResult (firebase-functions is not served, and the
// functions are server code that can't be had): the type of a call's result.
package com.google.firebase.functions;

public class HttpsCallableResult {
    private final Object data;

    HttpsCallableResult(Object data) {
        this.data = data;
    }

    public Object getData() {
        return data;
    }
}
