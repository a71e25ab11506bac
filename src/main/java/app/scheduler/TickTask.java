/*
 * Posts one empty message to the given Handler on each timer run, so the Handler's handleMessage
 * does the work on its own thread.
 */
package app.scheduler;

import android.os.Handler;

import java.util.TimerTask;

public class TickTask extends TimerTask {

    Handler handler;

    public TickTask(Handler handler) {
        this.handler = handler;
    }

    @Override
    public void run() {
        handler.obtainMessage().sendToTarget();
    }
}
