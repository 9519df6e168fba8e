// Stand-in for Firebase Realtime Database's com.google.firebase.database.DatabaseReference: a
// location (path) in the process-wide in-memory tree of FirebaseDatabase.
// setValue stores a value there (replacing what was there and its children; null removes it),
// removeValue deletes it, setPriority stores its priority, and addListenerForSingleValueEvent
// reads a copy of it now and hands it to the listener on the main looper, as the real one calls
// listeners on the main thread. Empty locations do not exist, as in the real database: removing
// the last child of a location removes the location.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;

public class DatabaseReference
{
    private final FirebaseDatabase database;
    private final String[] path;

    DatabaseReference(FirebaseDatabase database, String[] path)
    {
        this.database = database;
        this.path = path;
    }

    /** A path like "a/b" names a location below a child. */
    public DatabaseReference child(String pathString)
    {
        String[] parts = pathString.replaceAll("^/+|/+$", "").split("/+");
        String[] childPath = Arrays.copyOf(path, path.length + parts.length);
        System.arraycopy(parts, 0, childPath, path.length, parts.length);
        return new DatabaseReference(database, childPath);
    }

    public void setValue(Object value)
    {
        value = Node.normalize(value);
        synchronized (database.root)
        {
            if (value == null)
            {
                remove();
                return;
            }
            Node node = database.root;
            for (String key : path)
            {
                node.value = null; // a leaf that gets a child becomes a branch
                Node child = node.children.get(key);
                if (child == null)
                {
                    child = new Node();
                    node.children.put(key, child);
                }
                node = child;
            }
            node.children.clear();
            node.priority = null;
            node.value = value;
        }
    }

    public void removeValue()
    {
        synchronized (database.root)
        {
            remove();
        }
    }

    /** Priority of an existing location; a location that holds nothing keeps none. */
    public void setPriority(Object priority)
    {
        synchronized (database.root)
        {
            Node node = find();
            if (node != null)
                node.priority = Node.normalize(priority);
        }
    }

    public void addListenerForSingleValueEvent(final ValueEventListener listener)
    {
        final Object value;
        synchronized (database.root)
        {
            Node node = find();
            value = node != null ? node.toValue() : null;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                listener.onDataChange(new DataSnapshot(value));
            }
        });
    }

    private Node find()
    {
        Node node = database.root;
        for (String key : path)
        {
            node = node.children.get(key);
            if (node == null)
                return null;
        }
        return node;
    }

    /** Removes this location and every parent left empty by it. */
    private void remove()
    {
        if (path.length == 0)
        {
            database.root.value = null;
            database.root.children.clear();
            return;
        }
        Node[] nodes = new Node[path.length + 1];
        nodes[0] = database.root;
        for (int i = 0; i < path.length; i++)
        {
            nodes[i + 1] = nodes[i].children.get(path[i]);
            if (nodes[i + 1] == null)
                return;
        }
        nodes[path.length - 1].children.remove(path[path.length - 1]);
        for (int i = path.length - 1; i > 0 && nodes[i].isEmpty(); i--)
            nodes[i - 1].children.remove(path[i - 1]);
    }
}
