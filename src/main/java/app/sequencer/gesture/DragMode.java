/*
 * Follows a note drag after PanMode hands over. Each scroll records the finger as the anchor and
 * refreshes the cell offset in GestureState. Lifting or cancelling returns to the controller's
 * remembered slot.
 */
package app.sequencer.gesture;

import android.view.MotionEvent;
import android.view.View;

public class DragMode extends GestureMode {

    private float[] dragOffset = new float[2];

    protected DragMode(BaseGestureController controller) {
        super(controller);
    }

    @Override
    public void enter() {

    }

    @Override
    public void exit() {

    }

    @Override
    public void finish() {
    }

    @Override
    public boolean handleTouch(View view, MotionEvent motionEvent, boolean consumed) {
        int action = motionEvent.getActionMasked();

        if (MotionEvent.ACTION_UP == action) {
            controller.listener.onScrollEnd();
            controller.invalidateView();
            controller.switchMode(controller.getMode(), null);
        } else if (MotionEvent.ACTION_CANCEL == action) {
            controller.invalidateView();
            controller.switchMode(controller.getMode(), null);
        }

        return consumed;
    }

    @Override
    public boolean handleScroll(MotionEvent motionEvent1, MotionEvent motionEvent2, float distanceX,
                                float distanceY) {
        controller.setAnchor(motionEvent2.getX(), motionEvent2.getY());
        controller.updateDragOffset(motionEvent2.getX(), motionEvent2.getY(), controller.viewport
                .getScrollX(), controller.viewport.getScrollY());
        controller.listener.onScrollStart();
        controller.invalidateView();
        return true;
    }

    /**
     * Reached through onGestureEnd. It recomputes the offset from the stored anchor against the
     * current scroll, so scrolling without finger movement still updates the drag.
     */
    @Override
    public void reset() {

        controller.updateDragOffset(controller.getState().getAnchorX(), controller.getState().getAnchorY(),
                controller.viewport.getScrollX(), controller.viewport.getScrollY());

        controller.listener.onScrollStart();
        controller.invalidateView();
    }
}
