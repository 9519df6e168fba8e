// Stand-in for Firebase's com.google.firebase.FirebaseOptions: the settings an app is
// initialised with (read from the app's resources by the real one). The stand-in services need
// no settings, so it holds none.
package com.google.firebase;

import android.content.Context;

public final class FirebaseOptions
{
    private FirebaseOptions()
    {
    }

    public static FirebaseOptions fromResource(Context context)
    {
        return new FirebaseOptions();
    }
}
