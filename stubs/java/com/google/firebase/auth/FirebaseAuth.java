// Stand-in for Firebase Authentication's com.google.firebase.auth.FirebaseAuth: plain anonymous
// sign-in, no server. signInAnonymously signs in a new anonymous user with a generated uid (or
// keeps the one already signed in) and returns a finished Task.
// Setting: the system property firebase.auth.offline=true means "no network": sign-in then fails
// with an IOException, as it does on a device without a connection.
// Auth state listeners are called on the main looper when added and whenever the user signs in
// or out.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;

import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;

public class FirebaseAuth
{
    public interface AuthStateListener
    {
        void onAuthStateChanged(FirebaseAuth auth);
    }

    private static FirebaseAuth instance = null;

    private final ArrayList<AuthStateListener> listeners = new ArrayList<AuthStateListener>();
    private FirebaseUser currentUser = null;

    private FirebaseAuth()
    {
    }

    public static synchronized FirebaseAuth getInstance()
    {
        if (instance == null)
            instance = new FirebaseAuth();
        return instance;
    }

    public synchronized FirebaseUser getCurrentUser()
    {
        return currentUser;
    }

    public Task<AuthResult> signInAnonymously()
    {
        if (Boolean.getBoolean("firebase.auth.offline"))
            return new Task<AuthResult>(null, new IOException("A network error has occurred (firebase.auth.offline=true)"));
        synchronized (this)
        {
            if (currentUser == null)
            {
                currentUser = new FirebaseUser(UUID.randomUUID().toString().replace("-", ""));
                notifyListeners();
            }
        }
        return new Task<AuthResult>(new AuthResult(), null);
    }

    public synchronized void signOut()
    {
        if (currentUser != null)
        {
            currentUser = null;
            notifyListeners();
        }
    }

    public synchronized void addAuthStateListener(AuthStateListener listener)
    {
        listeners.add(listener);
        post(listener);
    }

    public synchronized void removeAuthStateListener(AuthStateListener listener)
    {
        listeners.remove(listener);
    }

    private void notifyListeners()
    {
        for (AuthStateListener listener : listeners)
            post(listener);
    }

    private void post(final AuthStateListener listener)
    {
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                synchronized (FirebaseAuth.this)
                {
                    if (!listeners.contains(listener))
                        return;
                }
                listener.onAuthStateChanged(FirebaseAuth.this);
            }
        });
    }
}
