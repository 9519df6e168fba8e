// Stand-in for Firebase Realtime Database's com.google.firebase.database.DataSnapshot: a copy of
// the data at one location, taken when it was read. getValue() gives null when nothing is
// stored there, the stored value (String, Boolean, Long, Double) for a leaf, or a
// Map<String, Object> of the children for a branch.
package com.google.firebase.database;

public class DataSnapshot
{
    private final Object value;

    DataSnapshot(Object value)
    {
        this.value = value;
    }

    public Object getValue()
    {
        return value;
    }
}
