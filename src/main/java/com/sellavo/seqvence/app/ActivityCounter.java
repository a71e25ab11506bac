/*
 * Counts activity lifecycle callbacks across the app and stops sequencer playback once no activity
 * is left started. The app counts as in the foreground while more activities have started than
 * stopped. The paused and resumed counts appear only in toString.
 */
package com.sellavo.seqvence.app;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import app.context.AudioEngine;
import app.editor.base.SequencerActionHelper;

public class ActivityCounter implements Application.ActivityLifecycleCallbacks {

    private int mPaused = 0;
    private int mResumed = 0;
    private int mStoped = 0;
    private int mStarted = 0;

    public boolean isInForeground() {
        return mStarted > mStoped;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        mPaused++;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        mResumed++;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        mStarted++;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        mStoped++;
        // A configuration change stops the activity and recreates it, so it is skipped to keep
        // playback running through it. The stop count has already been raised, so this activity
        // counts as gone when isInForeground is checked.
        if (!activity.isChangingConfigurations()) {
            if (!isInForeground() && AudioEngine.getInstance() != null) {
                SequencerActionHelper.stopPlayback(AudioEngine.getInstance().processor, true);
            }
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public String toString() {
        return "{" +
                "mPaused=" + mPaused +
                ", mResumed=" + mResumed +
                ", mStoped=" + mStoped +
                ", mStarted=" + mStarted +
                '}';
    }
}
