// Stand-in for the Firebase Realtime Database client (firebase-database is not served on Maven
// Central and its server can't be had): the error a failed transaction reports.
package com.google.firebase.database;

public class DatabaseError {
    private final String message;

    DatabaseError(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return "DatabaseError: " + message;
    }
}
