package app.mixer.strip;

import android.os.Handler;
import android.os.Message;

/**
 * Runs the fragment's polling loop: each message with what 1 reads the engine values and queues
 * the next poll. The loop continues until the message is removed.
 */
class PollHandler extends Handler {

    private final SynthParamFragment fragment;

    PollHandler(SynthParamFragment fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
        case 1: {
            fragment.pollEngine();
            fragment.schedulePoll();
            break;
        }
        default:
            super.handleMessage(msg);
            break;
        }
    }
}
