// Stand-in for the Firebase Realtime Database client (firebase-database is not served on Maven
// Central and its server can't be had): a location in the in-memory tree, with its writes.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** Writes change the tree at once; the returned tasks are already successful. */
public class DatabaseReference extends Query {

    DatabaseReference(FirebaseDatabase db, String path) {
        super(db, path);
    }

    public DatabaseReference child(String pathString) {
        return new DatabaseReference(db, Node.join(path, pathString));
    }

    /** The last key of the path; null at the root. */
    public String getKey() {
        return key();
    }

    /** A child with a new unique key that sorts after the keys pushed before it. */
    public DatabaseReference push() {
        return child(Node.pushId());
    }

    /** Replaces the value here; null removes it. */
    public Task<Void> setValue(Object value) {
        db.write(Collections.singletonMap(path, Node.normalize(value)));
        return Tasks.forResult(null);
    }

    /** Writes each value at its key, which may be a path "a/b/c", as one change. */
    public Task<Void> updateChildren(Map<String, Object> update) {
        Map<String, Object> writes = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : update.entrySet()) {
            writes.put(Node.join(path, e.getKey()), Node.normalize(e.getValue()));
        }
        db.write(writes);
        return Tasks.forResult(null);
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }

    /** Runs doTransaction once on the current data and writes its result atomically. */
    public void runTransaction(Transaction.Handler handler) {
        db.transaction(this, handler);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DatabaseReference && ((DatabaseReference) o).path.equals(path);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }
}
