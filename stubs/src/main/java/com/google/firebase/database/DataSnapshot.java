// Stand-in for the Firebase Realtime Database client (firebase-database is not served on Maven
// Central and its server can't be had): an unchanging view of one node of the in-memory tree.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final String key;
    private final Object node; // tree node; a query's result keeps its children in query order

    DataSnapshot(String key, Object node) {
        this.key = key;
        this.node = node;
    }

    public String getKey() {
        return key;
    }

    /**
     * null when nothing is here; otherwise String, Boolean, Long, Double, a HashMap of the
     * children, or an ArrayList when the keys are mostly 0..n, as the real client gives.
     */
    public Object getValue() {
        return Node.toJava(node);
    }

    public DataSnapshot child(String path) {
        String full = Node.join("", path);
        return new DataSnapshot(Node.lastKey(full), Node.at(node, full));
    }

    /** The children in order: the query's order, or key order. */
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> out = new ArrayList<>();
        if (node instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) node).entrySet()) {
                out.add(new DataSnapshot((String) e.getKey(), e.getValue()));
            }
        }
        return out;
    }
}
