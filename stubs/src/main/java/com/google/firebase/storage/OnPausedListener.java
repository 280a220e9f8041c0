// Stand-in for Firebase Storage's OnPausedListener (firebase-storage is not served and its servers
// can't be had): told when an upload pauses (an on-device copy never does).
package com.google.firebase.storage;

public interface OnPausedListener<ProgressT> {
    void onPaused(ProgressT snapshot);
}
