// Stand-in for the MoPub SDK's Intents: opens a URI with ACTION_VIEW.
package com.mopub.common.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.mopub.common.Preconditions;
import com.mopub.exceptions.IntentNotResolvableException;

public final class Intents
{
    private Intents()
    {
    }

    /**
     * Starts an ACTION_VIEW intent for the URI; throws IntentNotResolvableException with the given
     * message when no activity resolves it.
     */
    public static void launchActionViewIntent(Context context, Uri uri, String errorMessage)
            throws IntentNotResolvableException
    {
        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(uri);

        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        if (!(context instanceof Activity))
        {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        if (context.getPackageManager().queryIntentActivities(intent, 0).isEmpty())
        {
            throw new IntentNotResolvableException(errorMessage);
        }
        context.startActivity(intent);
    }
}
