package com.ixmedex.doodlejumpandroid;

/**
 * Implement this interface to be notified when the SDK finishes initializing.
 */
public interface SdkInitializationCompletedListener {
    /**
     * Callback with no arguments; it reports no success or failure status.
     */
    void onInitializationFinished();
}
