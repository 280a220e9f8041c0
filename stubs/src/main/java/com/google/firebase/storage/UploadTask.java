// Stand-in for Firebase Storage's UploadTask (firebase-storage is not served and its servers can't
// be had): the outcome of an on-device copy; listeners are called on the main looper.
package com.google.firebase.storage;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class UploadTask {
    private final Task<TaskSnapshot> task;
    private final TaskSnapshot snapshot;

    private UploadTask(Task<TaskSnapshot> task, TaskSnapshot snapshot) {
        this.task = task;
        this.snapshot = snapshot;
    }

    static UploadTask succeeded(TaskSnapshot snapshot) {
        return new UploadTask(Tasks.forResult(snapshot), snapshot);
    }

    static UploadTask failed(Exception e) {
        return new UploadTask(Tasks.<TaskSnapshot>forException(e), null);
    }

    /** Called once with the finished copy (the copy is made in one go); not called on failure. */
    public UploadTask addOnProgressListener(final OnProgressListener<? super TaskSnapshot> listener) {
        if (snapshot != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onProgress(snapshot);
                }
            });
        }
        return this;
    }

    /** An on-device copy never pauses, so the listener is kept by no one. */
    public UploadTask addOnPausedListener(OnPausedListener<? super TaskSnapshot> listener) {
        return this;
    }

    public UploadTask addOnSuccessListener(OnSuccessListener<? super TaskSnapshot> listener) {
        task.addOnSuccessListener(listener);
        return this;
    }

    public UploadTask addOnFailureListener(OnFailureListener listener) {
        task.addOnFailureListener(listener);
        return this;
    }

    public static class TaskSnapshot {
        private final StorageMetadata metadata;

        TaskSnapshot(StorageMetadata metadata) {
            this.metadata = metadata;
        }

        /** The uploaded object's metadata; its getReference() is where the copy lives. */
        public StorageMetadata getMetadata() {
            return metadata;
        }
    }
}
