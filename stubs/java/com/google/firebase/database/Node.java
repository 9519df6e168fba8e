// Part of the stand-in for the Firebase Realtime Database (see FirebaseDatabase): one location
// of the in-memory tree, holding either a value (a leaf) or children, plus its priority.
package com.google.firebase.database;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

final class Node
{
    Object value = null;
    Object priority = null;
    final TreeMap<String, Node> children = new TreeMap<String, Node>();

    boolean isEmpty()
    {
        return value == null && children.isEmpty();
    }

    /** A copy as DataSnapshot.getValue() gives it: null, the leaf value, or a map of the children. */
    Object toValue()
    {
        if (value != null)
            return value;
        if (children.isEmpty())
            return null;
        Map<String, Object> map = new HashMap<String, Object>();
        for (Map.Entry<String, Node> entry : children.entrySet())
            map.put(entry.getKey(), entry.getValue().toValue());
        return map;
    }

    /** The database keeps whole numbers as Long and other numbers as Double. */
    static Object normalize(Object v)
    {
        if (v instanceof Integer || v instanceof Short || v instanceof Byte)
            return ((Number) v).longValue();
        if (v instanceof Float)
            return ((Float) v).doubleValue();
        return v;
    }
}
