// Stand-in for Firebase Storage's OnProgressListener (firebase-storage is not served and its
// servers can't be had): told of an upload's progress.
package com.google.firebase.storage;

public interface OnProgressListener<ProgressT> {
    void onProgress(ProgressT snapshot);
}
