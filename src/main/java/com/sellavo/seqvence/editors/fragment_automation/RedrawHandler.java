package com.sellavo.seqvence.editors.fragment_automation;

import android.os.Handler;
import android.os.Message;

/**
 * Runs the editor's redraw loop: each tick renders the navigator preview again and queues the
 * next tick. The loop continues until the message is removed.
 */
class RedrawHandler extends Handler {

    private final AutomationEditorFragment fragment;

    RedrawHandler(AutomationEditorFragment fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
        case 1: {
            fragment.startPreviewRender();
            fragment.scheduleRedraw();
            break;
        }
        default:
            super.handleMessage(msg);
            break;
        }
    }
}
