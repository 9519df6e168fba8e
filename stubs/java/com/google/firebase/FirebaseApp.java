// Stand-in for Firebase's com.google.firebase.FirebaseApp: the default app of the process.
// getInstance() throws IllegalStateException until initializeApp has been called, as the real
// one does when the app was not initialised automatically; initializeApp a second time throws
// too.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp
{
    private static FirebaseApp defaultApp = null;

    private FirebaseApp()
    {
    }

    public static synchronized FirebaseApp getInstance()
    {
        if (defaultApp == null)
            throw new IllegalStateException("Default FirebaseApp is not initialized in this process. Call FirebaseApp.initializeApp(Context, FirebaseOptions) first.");
        return defaultApp;
    }

    public static synchronized FirebaseApp initializeApp(Context context, FirebaseOptions options)
    {
        if (defaultApp != null)
            throw new IllegalStateException("FirebaseApp name [DEFAULT] already exists!");
        defaultApp = new FirebaseApp();
        return defaultApp;
    }
}
