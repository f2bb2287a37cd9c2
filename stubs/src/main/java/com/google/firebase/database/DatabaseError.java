// Stand-in for the Firebase Realtime Database's DatabaseError (not served here), the type
// ValueEventListener.onCancelled takes; reads of the in-memory database are never cancelled.
package com.google.firebase.database;

public class DatabaseError {

    private final String message;

    DatabaseError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
