/*
 * Drives the fragment's refresh loop: each MSG_UPDATE_VALUES polls values, advances the label tick
 * and posts the next message, so it repeats until the fragment removes pending messages.
 */
package com.sellavo.seqvence.editors.fragment_xy_controller;

import android.os.Handler;
import android.os.Message;

class UpdateHandler extends Handler {

    private final XYControllerFragment fragment;

    UpdateHandler(XYControllerFragment fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
        case XYControllerFragment.MSG_UPDATE_VALUES: {
            fragment.pollValues();
            fragment.onValueTick();
            fragment.scheduleRefresh();
            break;
        }
        default:
            super.handleMessage(msg);
            break;
        }
    }
}
