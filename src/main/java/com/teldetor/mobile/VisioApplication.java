/*
 * Installs the application as the process-wide handler for uncaught exceptions, which it only
 * passes to Log.c. The previous handler is kept so terminateApplication can later hand it a chosen
 * exception.
 */
package com.teldetor.mobile;

import android.app.Application;

public class VisioApplication extends Application implements Thread.UncaughtExceptionHandler {

    private Thread.UncaughtExceptionHandler mOldHandler;

    @Override
    public void onCreate() {
        super.onCreate();

        if (!Log.initialized) {
            Log.init(this);
        }

        mOldHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);

        Log.application = this;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable e) {
        Log.c(e);
    }

    /**
     * Does nothing unless both a previous handler and Log.criticalErrorThread exist.
     */
    public void terminateApplication() {
        if ((mOldHandler != null) && (Log.criticalErrorThread != null)) {
            mOldHandler.uncaughtException(
                    Log.criticalErrorThread,
                    new Exception("Application requested to be terminated"));
        }
    }

    public void terminateApplication(Throwable e) {
        if ((mOldHandler != null) && (Log.criticalErrorThread != null)) {
        mOldHandler.uncaughtException(Log.criticalErrorThread, e);
    }
  }
}
