// Stand-in for the Firebase Realtime Database client (firebase-database is not served on Maven
// Central and its server can't be had): one in-memory JSON tree per process, with live listeners.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Holds the tree and the listener registrations. Writes change the tree at once; every callback
 * is posted to the main looper, as the real client delivers them, and is dropped if its listener
 * was removed before it ran.
 */
public class FirebaseDatabase {
    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    private Object root;
    private final List<Registration> registrations = new ArrayList<>();

    private FirebaseDatabase() {}

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    /** Accepted and ignored: the tree lives in memory for the life of the process. */
    public void setPersistenceEnabled(boolean enabled) {}

    /** For tests: empties the tree and drops every listener, so each test starts afresh. */
    public static void resetForTests() {
        synchronized (INSTANCE) {
            INSTANCE.root = null;
            for (Registration r : INSTANCE.registrations) r.active = false;
            INSTANCE.registrations.clear();
        }
    }

    /** One listener attached to one query. */
    static final class Registration {
        final Query query;
        final ValueEventListener value;
        final ChildEventListener child;
        final boolean once;
        volatile boolean active = true;
        Object last; // value listeners: the last view sent; child listeners: its children

        Registration(Query query, ValueEventListener value, ChildEventListener child, boolean once) {
            this.query = query;
            this.value = value;
            this.child = child;
            this.once = once;
        }
    }

    private static final int ADDED = 0, CHANGED = 1, REMOVED = 2, MOVED = 3;

    synchronized Object read(String path) {
        return Node.at(root, path);
    }

    /** Writes every (path, normalised value) pair as one change, then tells the listeners. */
    synchronized void write(Map<String, Object> pathValues) {
        for (Map.Entry<String, Object> e : pathValues.entrySet()) {
            root = Node.setAt(root, Node.segments(e.getKey()), 0, e.getValue());
        }
        dispatch();
    }

    synchronized void transaction(DatabaseReference ref, final Transaction.Handler handler) {
        DatabaseError error = null;
        boolean committed = false;
        try {
            Transaction.Result result = handler.doTransaction(new MutableData(read(ref.path)));
            if (result != null && result.data != null) {
                root = Node.setAt(root, Node.segments(ref.path), 0, result.data.value);
                committed = true;
                dispatch();
            }
        } catch (RuntimeException e) {
            error = new DatabaseError(e.toString());
        }
        final DatabaseError finalError = error;
        final boolean finalCommitted = committed;
        final DataSnapshot snapshot = new DataSnapshot(ref.getKey(), read(ref.path));
        post(new Runnable() {
            @Override public void run() {
                handler.onComplete(finalError, finalCommitted, snapshot);
            }
        });
    }

    synchronized void register(Registration r) {
        registrations.add(r);
        Object node = read(r.query.path);
        if (r.child == null) {
            r.last = r.query.view(node);
            postValue(r, r.last);
        } else {
            LinkedHashMap<String, Object> children = r.query.children(node);
            r.last = children;
            String prev = null;
            for (Map.Entry<String, Object> e : children.entrySet()) {
                postChild(r, ADDED, e.getKey(), e.getValue(), prev);
                prev = e.getKey();
            }
        }
    }

    /** Removes the listener from every query at this location. */
    synchronized void unregister(String path, Object listener) {
        for (Iterator<Registration> it = registrations.iterator(); it.hasNext(); ) {
            Registration r = it.next();
            if (r.query.path.equals(path) && (r.value == listener || r.child == listener)) {
                r.active = false;
                it.remove();
            }
        }
    }

    private synchronized void drop(Registration r) {
        r.active = false;
        registrations.remove(r);
    }

    private void dispatch() {
        for (Registration r : new ArrayList<>(registrations)) {
            if (r.once || !r.active) continue;
            Object node = read(r.query.path);
            if (r.child == null) {
                Object view = r.query.view(node);
                if (!Objects.equals(view, r.last)) {
                    r.last = view;
                    postValue(r, view);
                }
            } else {
                diffChildren(r, r.query.children(node));
            }
        }
    }

    /** Events in the real client's order: removed, added, moved, changed. */
    private void diffChildren(Registration r, LinkedHashMap<String, Object> now) {
        @SuppressWarnings("unchecked")
        LinkedHashMap<String, Object> before = (LinkedHashMap<String, Object>) r.last;
        if (now.equals(before)) return;
        r.last = now;
        for (Map.Entry<String, Object> e : before.entrySet()) {
            if (!now.containsKey(e.getKey())) postChild(r, REMOVED, e.getKey(), e.getValue(), null);
        }
        for (int pass : new int[] {ADDED, MOVED, CHANGED}) {
            String prev = null;
            for (Map.Entry<String, Object> e : now.entrySet()) {
                String key = e.getKey();
                Object old = before.get(key);
                boolean fire;
                if (pass == ADDED) fire = old == null;
                else if (pass == MOVED) fire = old != null && r.query.orderChanged(old, e.getValue());
                else fire = old != null && !old.equals(e.getValue());
                if (fire) postChild(r, pass, key, e.getValue(), prev);
                prev = key;
            }
        }
    }

    private void postValue(final Registration r, Object view) {
        final DataSnapshot snapshot = new DataSnapshot(r.query.key(), view);
        post(new Runnable() {
            @Override public void run() {
                if (!r.active) return;
                if (r.once) drop(r);
                r.value.onDataChange(snapshot);
            }
        });
    }

    private void postChild(final Registration r, final int kind, String key, Object node, final String prev) {
        final DataSnapshot snapshot = new DataSnapshot(key, node);
        post(new Runnable() {
            @Override public void run() {
                if (!r.active) return;
                if (kind == ADDED) r.child.onChildAdded(snapshot, prev);
                else if (kind == CHANGED) r.child.onChildChanged(snapshot, prev);
                else if (kind == MOVED) r.child.onChildMoved(snapshot, prev);
                else r.child.onChildRemoved(snapshot);
            }
        });
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
