package com.sellavo.seqvence.editors.activities;

import android.os.Handler;
import android.os.Message;

/**
 * Runs the welcome screen's loop: each tick brings the buttons in line with the current page and
 * queues the next tick. The loop continues until the message is removed.
 */
class WelcomeHandler extends Handler {

    private final ActivityWelcome activity;

    WelcomeHandler(ActivityWelcome activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
        case 1: {
            activity.updateButtons();
            activity.scheduleAutoAdvance();
            break;
        }
        default:
            super.handleMessage(msg);
            break;
        }
    }
}
