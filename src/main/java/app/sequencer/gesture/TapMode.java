/*
 * Transient mode: on the next down it stops any fling, marks phase 3 and returns to the remembered
 * slot. It also returns when the scroll animation settles.
 */
package app.sequencer.gesture;

import android.view.MotionEvent;

public class TapMode extends GestureMode {

    protected TapMode(BaseGestureController controller) {
        super(controller);
    }

    @Override
    public void enter() {

    }

    @Override
    public void exit() {

    }

    @Override
    public boolean handleDown(MotionEvent motionEvent) {
        controller.stopFling();
        controller.invalidateView();
        controller.phase = 3;
        controller.switchMode(controller.getMode(), null);
        return true;
    }

    @Override
    public void settle() {
        controller.switchMode(controller.getMode(), null);
    }
}
