/*
 * Idle mode that owns the start of each gesture. A down records the touch, and the first scroll or
 * pinch hands control to slot 1 or 2, depending on the editor's current mode. enter and exit both
 * set the controller's return slot to 0, which is where DragMode and TapMode come back.
 */
package app.sequencer.gesture;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import app.util.Preconditions;

public class PanMode extends GestureMode {

    /**
     * When false, handleScaleBegin declines pinches.
     */
    private final boolean scaleEnabled;

    public PanMode(BaseGestureController controller, boolean scaleEnabled) {
        super(controller);
        this.scaleEnabled = scaleEnabled;
    }

    @Override
    public void enter() {
        controller.setMode(0);
    }

    @Override
    public void exit() {
        controller.setMode(0);
    }

    @Override
    public boolean handleDown(MotionEvent motionEvent) {
        // Marks a fresh down, which handleSingleTap checks later.
        controller.phase = 0;
        controller.onTouchDown(motionEvent.getX(), motionEvent.getY(), controller.viewport
                .getScrollX(), controller.viewport.getScrollY());
        return true;
    }

    @Override
    public boolean handleScroll(MotionEvent motionEvent1, MotionEvent motionEvent2, float
            distanceX, float distanceY) {

        // Only two editor modes are accepted. 21 passes the first delta to onDragBy and starts a
        // drag in slot 1. 22 hands the deltas to slot 2 in a bundle with reason "scroll". Anything
        // else fails the precondition. Later scroll events go to the new slot.
        int v = controller.listener.getCurrentMode();

        if (v == 21) {
            controller.listener.onDragBy(distanceX, distanceY);
            controller.setAnchor(motionEvent2.getX(), motionEvent2.getY());
            controller.updateDragOffset(motionEvent2.getX(), motionEvent2.getY(), controller
                    .viewport.getScrollX(), controller.viewport.getScrollY());
            controller.switchMode(1, null);
            controller.listener.onScrollStart();
            controller.invalidateView();
        } else if (v == 22) {
            Bundle arg = new Bundle();
            arg.putString("reason", "scroll");
            arg.putFloat("distanceX", distanceX);
            arg.putFloat("distanceY", distanceY);
            controller.switchMode(2, arg);
        } else
            Preconditions.checkState(false);
        return true;
    }

    @Override
    public boolean handleScaleBegin(ScaleGestureDetector scaleGestureDetector) {
        if (scaleEnabled) {
            Bundle arg = new Bundle();
            arg.putString("reason", "scale");
            arg.putFloat("spanX", scaleGestureDetector.getCurrentSpanX());
            arg.putFloat("spanY", scaleGestureDetector.getCurrentSpanY());
            controller.switchMode(2, arg);
        }
        // Returning false tells ScaleGestureDetector not to continue this scale gesture.
        return scaleEnabled;
    }

    @Override
    public void handleLongPress(MotionEvent motionEvent) {
        controller.listener.onSelectionEnd();
        controller.invalidateView();
    }


    @Override
    public boolean handleSingleTap(MotionEvent motionEvent) {
        // TapMode sets phase to 3 when it takes a down, so a tap that follows does not reset.
        if (controller.phase == 0) {
            controller.listener.onReset();
            controller.invalidateView();
        }
        return true;
    }
}
