// Stand-in for the MoPub SDK's IntentNotResolvableException: no activity can handle an intent.
package com.mopub.exceptions;

public class IntentNotResolvableException extends Exception
{
    public IntentNotResolvableException(String message)
    {
        super(message);
    }
}
