/*
 * Turns fixed-rate java.util.Timer runs into callbacks on the Handler's thread. Each timer run
 * posts an empty message through TickTask. handleMessage counts that message against every
 * subscription and fires a callback once every period ticks. stop needs the timer that start
 * creates.
 */
package app.scheduler;

import android.os.Handler;
import android.os.Message;

import app.util.Preconditions;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

public class TickDispatcher extends Handler {


    public interface Callback {
        void onTick();
    }

    static class Subscription {

        Callback target;
        int period;
        int counter;

        Subscription(Callback target, int period) {
            this.target = target;
            this.period = period;
            this.counter = 0;
        }
    }

    private List<Subscription> subscriptions;
    private Timer timer;

    public TickDispatcher() {
        subscriptions = new ArrayList<Subscription>();
    }

    public void addSubscription(Callback target, int period) {
        Subscription subscription = new Subscription(target, period);
        subscriptions.add(subscription);
    }

    // Handler

    @Override
    public void handleMessage(Message message) {
        for (int i = 0; i < subscriptions.size(); i++) {
            Subscription subscription = subscriptions.get(i);
            Preconditions.check(subscriptions.size() < 10);
            // The counter starts at 0 and is checked after the increment. With period 3 the
            // callback fires on ticks 3, 6 and 9, and with period 1 it fires on every tick.
            if (++subscription.counter == subscription.period) {
                subscription.counter = 0;
                subscription.target.onTick();
            }
        }
    }

    public void start(int delay, int timeStep) {
        timer = new Timer();
        timer.scheduleAtFixedRate(new TickTask(this), delay, timeStep);
    }

    /**
     * Must follow start, because timer stays null until start assigns it.
     */
    public void stop() {
        timer.cancel();
        timer.purge();
    }
}
