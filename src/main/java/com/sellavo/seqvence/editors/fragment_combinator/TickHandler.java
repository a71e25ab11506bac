package com.sellavo.seqvence.editors.fragment_combinator;

import android.os.Handler;
import android.os.Message;

/**
 * Runs the fragment's tick loop: each tick expires a pending action and queues the next tick.
 * The loop continues until the message is removed.
 */
class TickHandler extends Handler {

    private final FragmentCombinator fragment;

    TickHandler(FragmentCombinator fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
        case FragmentCombinator.MSG_TICK: {
            fragment.expirePendingAction();
            fragment.scheduleTick();
            break;
        }
        default:
            super.handleMessage(msg);
            break;
        }
    }
}
