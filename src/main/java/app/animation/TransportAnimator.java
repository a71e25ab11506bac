/*
 * Times the delivery of scheduled events to listeners on animation frames. Transport passes events
 * to enqueue. On each frame of a one-second ValueAnimator that repeats without end, the events
 * whose duration field, less a fixed 20 ms output latency, falls inside the frame's wall-clock
 * window are gathered into a reused list and sent to listeners with id 1. Events older than the
 * window's 200 ms slack are dropped. Frames only arrive after clearQueues starts the animator.
 */
package app.animation;

import android.animation.ValueAnimator;

import app.base.Notifier;
import app.event.EventBase;
import app.util.Preconditions;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class TransportAnimator extends Notifier
        implements ValueAnimator.AnimatorUpdateListener {

    private Queue<EventBase> pendingNotes;
    private List<EventBase> readyNotes;
    private ValueAnimator animator;
    private long lastFrameTime;

    public TransportAnimator() {
        pendingNotes = new LinkedList<EventBase>();
        readyNotes = new ArrayList<EventBase>(10);
        animator = ValueAnimator.ofFloat(0, 1);
        animator.setDuration(1000);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.addUpdateListener(this);
        lastFrameTime = System.currentTimeMillis();
    }

    /**
     * Reads from the head of the queue and stops at the first event that is still in the future,
     * so events must be queued in ascending time. Example with lastFrame 1000 and currentFrame
     * 1016: a duration of 1010 gives 990, which is inside [800, 1016), so the event is ready. A
     * duration of 700 gives 680, below 800, so the event is dropped. A duration of 1040 gives
     * 1020, so draining stops and the event waits for a later frame.
     */
    private void drainNotes(long lastFrame, long currentFrame, long outLatency,
                            List<EventBase> readyNotes) {
        boolean stop = false;
        EventBase note;
        long frameDuration;

        while (!stop && !pendingNotes.isEmpty()) {
            note = pendingNotes.element();
            frameDuration = note.duration - outLatency;

            if ((lastFrame - 200 <= frameDuration) &&
                    (frameDuration < currentFrame)) {
                readyNotes.add(note);
                pendingNotes.remove();
            } else if (frameDuration < lastFrame - 200) {
                pendingNotes.remove();
            } else if (currentFrame <= frameDuration) {
                stop = true;
            } else {
                Preconditions.check(false);
            }
        }
    }

    public void enqueue(List<EventBase> notes) {
        for (int i = 0; i < notes.size(); i++) {
            pendingNotes.add(notes.get(i));
        }
    }

    public void clearQueues() {
        pendingNotes.clear();
        readyNotes.clear();
        // Besides emptying both queues, this is what starts or restarts the frame callbacks.
        animator.start();
    }

    // ValueAnimator.AnimatorUpdateListener

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        // The same list is reused on every frame, so listeners only get this frame's events, and
        // its contents are replaced on the next frame.
        readyNotes.clear();

        long currentFrameTime = System.currentTimeMillis();

        long outLatency = 20;

        drainNotes(lastFrameTime, currentFrameTime, outLatency, readyNotes);

        if (!readyNotes.isEmpty()) {
            notifyListeners(1, readyNotes, null);
        }

        // The next frame's window starts where this one ended.
        lastFrameTime = currentFrameTime;
    }
}
