// Stand-in for Firebase Storage's StorageReference (firebase-storage is not served and its servers
// can't be had): a path in the on-device bucket; putFile copies the file there.
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StorageReference {
    private final FirebaseStorage storage;
    private final String path;

    StorageReference(FirebaseStorage storage, String path) {
        this.storage = storage;
        this.path = path;
    }

    /** The reference at the given relative path ("a/b" goes two levels down). */
    public StorageReference child(String pathString) {
        StringBuilder joined = new StringBuilder(path);
        for (String segment : pathString.split("/")) {
            if (segment.isEmpty()) {
                continue;
            }
            if (joined.length() > 0) {
                joined.append('/');
            }
            joined.append(segment);
        }
        return new StorageReference(storage, joined.toString());
    }

    /**
     * Copies the file behind the URI (file:// or content://) into the bucket at this path,
     * replacing what was there. The copy is made now; the task's listeners run on the main looper.
     */
    public UploadTask putFile(Uri uri, StorageMetadata metadata) {
        StorageMetadata stored = new StorageMetadata(
                metadata == null ? null : metadata.getContentType(),
                metadata == null ? null : metadata.getCacheControl(), this);
        if (path.isEmpty()) {
            return UploadTask.failed(new IllegalArgumentException("cannot upload to the root of the bucket"));
        }
        File target = file();
        File parent = target.getParentFile();
        if (!parent.isDirectory() && !parent.mkdirs()) {
            return UploadTask.failed(new IOException("cannot create " + parent));
        }
        File partial = new File(parent, target.getName() + ".part");
        try {
            InputStream in = open(uri);
            try {
                OutputStream out = new FileOutputStream(partial);
                try {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
            if (target.exists() && !target.delete()) {
                throw new IOException("cannot replace " + target);
            }
            if (!partial.renameTo(target)) {
                throw new IOException("cannot write " + target);
            }
        } catch (Exception e) {
            partial.delete();
            return UploadTask.failed(e);
        }
        return UploadTask.succeeded(new UploadTask.TaskSnapshot(stored));
    }

    /** The file:// URI of the object, or a failed task when nothing was uploaded at this path. */
    public Task<Uri> getDownloadUrl() {
        File file = file();
        if (path.isEmpty() || !file.isFile()) {
            return Tasks.forException(new FileNotFoundException("object does not exist at " + path));
        }
        return Tasks.forResult(Uri.fromFile(file));
    }

    private File file() {
        return new File(storage.rootDir(), path);
    }

    private InputStream open(Uri uri) throws IOException {
        String scheme = uri.getScheme();
        if (scheme == null || "file".equals(scheme)) {
            return new FileInputStream(uri.getPath());
        }
        InputStream in = storage.context().getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new FileNotFoundException("cannot open " + uri);
        }
        return in;
    }
}
