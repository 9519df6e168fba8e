// Stand-in for Firebase Realtime Database's com.google.firebase.database.ValueEventListener:
// receives the data at a location, or the reason the read was refused.
package com.google.firebase.database;

public interface ValueEventListener
{
    void onDataChange(DataSnapshot dataSnapshot);

    void onCancelled(DatabaseError databaseError);
}
