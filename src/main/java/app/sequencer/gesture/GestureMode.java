/*
 * Base for the controller's mode slots. The controller forwards each detector callback to the
 * active instance, and switchMode calls exit on the old one, then setBundle and enter on the new
 * one. The defaults do nothing: handleDown returns true and the other boolean handlers return
 * false.
 */
package app.sequencer.gesture;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

public abstract class GestureMode {
    public final BaseGestureController controller;
    /**
     * Arguments from the last switchMode into this mode; every switch replaces them, possibly with
     * null.
     */
    private Bundle bundle;

    protected GestureMode(BaseGestureController controller) {
        this.controller = controller;
    }

    public abstract void enter();

    public abstract void exit();

    public Bundle getBundle() {
        return bundle;
    }

    public void setBundle(Bundle bundle) {
        this.bundle = bundle;
    }

    public boolean handleDown(MotionEvent motionEvent) {
        return true;
    }

    public boolean handleFling(MotionEvent motionEvent1, MotionEvent motionEvent2, float velocityX,
                               float velocityY) {
        return false;
    }

    public boolean handleScale(ScaleGestureDetector scaleGestureDetector) {
        return false;
    }

    public boolean handleTouch(View view, MotionEvent motionEvent, boolean consumed) {
        // consumed is true when either detector consumed the event.
        return consumed;
    }

    public void reset() {
    }

    public void finish() {
    }

    public void handleLongPress(MotionEvent motionEvent) {
    }

    public boolean handleScroll(MotionEvent motionEvent1, MotionEvent motionEvent2, float
            distanceX, float distanceY) {
        return false;
    }

    public boolean handleScaleBegin(ScaleGestureDetector scaleGestureDetector) {
        return false;
    }

    public void handleScaleEnd(ScaleGestureDetector scaleGestureDetector) {
    }

    public boolean handleSingleTap(MotionEvent motionEvent) {
        return false;
    }

    public void settle() {
    }
}
