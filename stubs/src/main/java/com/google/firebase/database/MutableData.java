// Stand-in for the Firebase Realtime Database client (firebase-database is not served on Maven
// Central and its server can't be had): the data a transaction reads and changes.
package com.google.firebase.database;

public class MutableData {
    Object value; // tree node

    MutableData(Object value) {
        this.value = value;
    }

    /** As DataSnapshot.getValue(): whole numbers come back as Long. */
    public Object getValue() {
        return Node.toJava(value);
    }

    public void setValue(Object value) {
        this.value = Node.normalize(value);
    }
}
