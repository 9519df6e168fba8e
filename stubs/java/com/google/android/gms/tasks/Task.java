// Stand-in for Google Play services' com.google.android.gms.tasks.Task: the outcome of an
// operation that has already finished (a result or an exception). Listeners added with
// addOnCompleteListener are called on the main looper, as the real Task calls them on the main
// thread.
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class Task<TResult>
{
    private final TResult result;
    private final Exception exception;

    /** A finished task: it succeeded when exception is null. */
    public Task(TResult result, Exception exception)
    {
        this.result = result;
        this.exception = exception;
    }

    public boolean isSuccessful()
    {
        return exception == null;
    }

    public Exception getException()
    {
        return exception;
    }

    public Task<TResult> addOnCompleteListener(Activity activity, final OnCompleteListener<TResult> listener)
    {
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                listener.onComplete(Task.this);
            }
        });
        return this;
    }
}
