// Stand-in for the Firebase Realtime Database client (firebase-database is not served on Maven
// Central and its server can't be had): a location plus ordering, range and limit, with listeners.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Immutable: each orderBy / startAt / equalTo / limitToFirst call gives a new query. */
public class Query {
    private static final int BY_DEFAULT = 0, BY_KEY = 1, BY_VALUE = 2, BY_CHILD = 3;

    final FirebaseDatabase db;
    final String path;
    private int order = BY_DEFAULT;
    private String orderChild;
    private String start, end; // null: no bound
    private int limit = -1;    // -1: no limit

    Query(FirebaseDatabase db, String path) {
        this.db = db;
        this.path = path;
    }

    private Query copy() {
        Query q = new Query(db, path);
        q.order = order;
        q.orderChild = orderChild;
        q.start = start;
        q.end = end;
        q.limit = limit;
        return q;
    }

    /**
     * A second orderBy call here silently replaces the first order, unlike the Firebase client,
     * which throws IllegalArgumentException when two orderBy calls are combined.
     */
    public Query orderByChild(String childPath) {
        Node.join("", childPath);
        Query q = copy();
        q.order = BY_CHILD;
        q.orderChild = childPath;
        return q;
    }

    public Query orderByKey() {
        Query q = copy();
        q.order = BY_KEY;
        return q;
    }

    public Query orderByValue() {
        Query q = copy();
        q.order = BY_VALUE;
        return q;
    }

    public Query startAt(String value) {
        Query q = copy();
        q.start = value;
        return q;
    }

    /**
     * This stub overwrites any earlier startAt bound. The Firebase client instead throws
     * IllegalArgumentException when equalTo is combined with startAt.
     */
    public Query equalTo(String value) {
        Query q = copy();
        q.start = value;
        q.end = value;
        return q;
    }

    /**
     * If a limit is already set, this stub lets the later call win, unlike the Firebase client,
     * which throws IllegalArgumentException.
     */
    public Query limitToFirst(int limit) {
        if (limit <= 0) throw new IllegalArgumentException("Limit must be a positive integer");
        Query q = copy();
        q.limit = limit;
        return q;
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        db.register(new FirebaseDatabase.Registration(this, listener, null, false));
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        db.register(new FirebaseDatabase.Registration(this, listener, null, true));
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        db.register(new FirebaseDatabase.Registration(this, null, listener, false));
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        db.unregister(path, listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        db.unregister(path, listener);
    }

    // ---- evaluation against the tree ----

    String key() {
        return Node.lastKey(path);
    }

    private boolean filtered() {
        return start != null || end != null || limit >= 0;
    }

    /** What a value listener on this query sees of the node at its location. */
    Object view(Object node) {
        if (order == BY_DEFAULT && !filtered()) return node;
        if (!(node instanceof Map)) return filtered() ? null : node;
        Map<String, Object> children = children(node);
        return children.isEmpty() ? null : children;
    }

    /** The children that match, in query order. */
    LinkedHashMap<String, Object> children(Object node) {
        LinkedHashMap<String, Object> out = new LinkedHashMap<>();
        if (!(node instanceof Map)) return out;
        @SuppressWarnings("unchecked")
        List<Map.Entry<String, Object>> entries = new ArrayList<>(((Map<String, Object>) node).entrySet());
        Collections.sort(entries, new Comparator<Map.Entry<String, Object>>() {
            @Override public int compare(Map.Entry<String, Object> a, Map.Entry<String, Object> b) {
                int c = byKey() ? 0 : Node.compareValues(orderValue(a.getValue()), orderValue(b.getValue()));
                return c != 0 ? c : Node.compareKeys(a.getKey(), b.getKey());
            }
        });
        for (Map.Entry<String, Object> e : entries) {
            if (limit >= 0 && out.size() >= limit) break;
            if (start != null && compareToBound(e, start) < 0) continue;
            if (end != null && compareToBound(e, end) > 0) continue;
            out.put(e.getKey(), e.getValue());
        }
        return out;
    }

    /** Whether a child's change moves it in this query's order (the real client's child_moved). */
    boolean orderChanged(Object before, Object after) {
        return !byKey() && Node.compareValues(orderValue(before), orderValue(after)) != 0;
    }

    private boolean byKey() {
        return order == BY_KEY || order == BY_DEFAULT;
    }

    private Object orderValue(Object child) {
        if (order == BY_CHILD) return Node.at(child, orderChild);
        return order == BY_VALUE ? child : null;
    }

    private int compareToBound(Map.Entry<String, Object> e, String bound) {
        return byKey() ? Node.compareKeys(e.getKey(), bound) : Node.compareValues(orderValue(e.getValue()), bound);
    }
}
