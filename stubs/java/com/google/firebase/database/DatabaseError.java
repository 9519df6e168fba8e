// Stand-in for Firebase Realtime Database's com.google.firebase.database.DatabaseError: why a
// read was refused. The in-memory stand-in database refuses no read, so it never makes one;
// the class is here for ValueEventListener.onCancelled.
package com.google.firebase.database;

public final class DatabaseError
{
    private final String message;

    DatabaseError(String message)
    {
        this.message = message;
    }

    public Exception toException()
    {
        return new RuntimeException("Firebase Database error: " + message);
    }
}
