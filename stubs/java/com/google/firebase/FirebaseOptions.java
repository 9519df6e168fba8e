// Stand-in for Firebase's com.google.firebase.FirebaseOptions: the settings an app is
// initialised with. fromResource reads the app id from the app's string resource
// "google_app_id" when there is one (null when there is none); the stand-in services need
// nothing else.
package com.google.firebase;

import android.content.Context;

public final class FirebaseOptions
{
    private final String applicationId;

    private FirebaseOptions(String applicationId)
    {
        this.applicationId = applicationId;
    }

    public static FirebaseOptions fromResource(Context context)
    {
        int id = context.getResources().getIdentifier("google_app_id", "string", context.getPackageName());
        return new FirebaseOptions(id != 0 ? context.getString(id) : null);
    }
}
