// Stand-in for Google Analytics' ExceptionReporter: reports an uncaught exception to the tracker, then hands it on.
package com.google.android.gms.analytics;

import android.content.Context;

public class ExceptionReporter implements Thread.UncaughtExceptionHandler {
    private final Tracker tracker;
    private final Thread.UncaughtExceptionHandler original;

    /**
     * Context is ignored in this stub.
     */
    public ExceptionReporter(Tracker tracker, Thread.UncaughtExceptionHandler original, Context context) {
        this.tracker = tracker;
        this.original = original;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable e) {
        tracker.send(new HitBuilders.ExceptionBuilder().setDescription(thread.getName() + ": " + e).setFatal(true).build());
        if (original != null) {
            original.uncaughtException(thread, e);
        }
    }
}
