// Stand-in for the Firebase Realtime Database (com.google.firebase:firebase-database, not served
// here): one database kept in memory for the life of the process, so that what the app writes
// can be read back.
package com.google.firebase.database;

import java.util.concurrent.ConcurrentHashMap;

public class FirebaseDatabase {

    private static FirebaseDatabase instance;

    /** Values by slash-separated path. */
    final ConcurrentHashMap<String, Object> values = new ConcurrentHashMap<>();

    private FirebaseDatabase() {}

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null)
            instance = new FirebaseDatabase();
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, DatabaseReference.normalize(path));
    }
}
