/*
 * Registers one ActivityCounter when the app process starts, so its counts cover every activity.
 */
package com.sellavo.seqvence.app;

import android.app.Application;

public class SeqvenceApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        registerActivityLifecycleCallbacks(new ActivityCounter());
    }
}
