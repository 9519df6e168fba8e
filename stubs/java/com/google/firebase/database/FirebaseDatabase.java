// Stand-in for Firebase Realtime Database's com.google.firebase.database.FirebaseDatabase: one
// in-memory JSON-like tree for the whole process (no server, nothing kept on disk). Every
// reference got from getInstance().getReference() reads and writes that same tree, so what one
// part of the process stores another reads back. Unlike the real one it needs no FirebaseApp.
package com.google.firebase.database;

public class FirebaseDatabase
{
    private static FirebaseDatabase instance = null;

    final Node root = new Node();

    private FirebaseDatabase()
    {
    }

    public static synchronized FirebaseDatabase getInstance()
    {
        if (instance == null)
            instance = new FirebaseDatabase();
        return instance;
    }

    public DatabaseReference getReference()
    {
        return new DatabaseReference(this, new String[0]);
    }
}
