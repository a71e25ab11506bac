/*
 * Handles a one-finger drag that scrolls along only one axis at a time, and a pinch that switches
 * the grid between two row settings. The lock flips only when the other axis clearly dominates a
 * step. A pinch multiplies scale factors into scaleAccum. Once a threshold is passed, it changes
 * the grid's subIndex and visible rows, then scrolls so the content under the fingers stays put. A
 * fling or the end of the touch hands control back to the controller's modes.
 */
package app.sequencer.gesture;

import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import app.sequencer.ui.SeqMath;
import app.timeline.GridConfig;
import app.util.Preconditions;

/**
 * Scrolls along one axis at a time; pinch steps the grid zoom.
 */
public class AxisLockGesture extends GestureMode {

    /** 0: horizontal scrolling, 1: vertical scrolling */
    int axisLock;
    /**
     * Scratch buffer reused by each scale event for the focus point, converted in place between
     * screen and cell coordinates.
     */
    float[] focusPoint = new float[2];
    RectF bounds = new RectF();

    /** Current scale gesture accumulated factor */
    float scaleAccum = 1;

    protected AxisLockGesture(BaseGestureController controller) {
        super(controller);
    }

    @Override
    public boolean handleFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // Scroll distances are old minus new position, while fling velocity follows the finger, so
        // the velocities are negated to match scrollBy's sign; control then passes to mode 3.
        controller.startFling(-(int) velocityX, -(int) velocityY);
        controller.invalidateView();
        controller.switchMode(3, null);
        return true;
    }

    @Override
    public boolean handleScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        float distX = Math.abs(distanceX);
        float distY = Math.abs(distanceY);

        // Hysteresis: the lock switches only when the other axis moves more than three times as
        // far. Locked horizontal with distanceX 2 and distanceY 7, 7 > 6, so it scrolls vertically
        // and locks to 1; with distanceY 5 it stays horizontal and the vertical part is dropped.
        if (axisLock == 0){
            if (distY > 3 * distX){
                controller.scrollBy(0, distanceY);
                axisLock = 1;
            } else {
                controller.scrollBy(distanceX, 0);
            }
        } else {
            if (distX > 3 * distY){
                controller.scrollBy(distanceX, 0);
                axisLock = 0;
            } else {
                controller.scrollBy(0, distanceY);
            }
        }
        controller.invalidateView();
        return true;
    }

    @Override
    public void enter() {
        if (getBundle() != null) {
            String reason = getBundle().getString("reason");
            Preconditions.checkArgument(reason.equals("scroll"));
            if (reason.equals("scroll")) {
                float distanceX = getBundle().getFloat("distanceX");
                float distanceY = getBundle().getFloat("distanceY");
                // Applies the drag step that caused the switch into this mode, so that first
                // movement is not lost.
                axisLock = SeqMath.pickAxis(distanceX, distanceY);
                if (axisLock == 0){
                    controller.scrollBy(distanceX, 0);
                } else {
                    controller.scrollBy(0, distanceY);
                }
                controller.invalidateView();
            }
        }
    }

    @Override
    public void exit() {
    }

    @Override
    public boolean handleScaleBegin(ScaleGestureDetector detector) {
        scaleAccum = 1;
        return true;
    }

    @Override
    public boolean handleScale(ScaleGestureDetector detector) {
        float factor = detector.getScaleFactor();
        scaleAccum *= factor;

        controller.viewport.copyBounds(bounds);
        LockedZoomGestureController lzc = (LockedZoomGestureController) controller;
        GridConfig grid = lzc.viewport.getSync();

        int subIndex = grid.subIndex;
        int nextSubIndex = -1;
        // Pinching in to 0.9 or below picks subIndex 1 with zoomRange[1]; spreading to 1.2 or more
        // picks 0 with zoomRange[0]; in between nothing changes. Factors 0.97, 0.96, 0.96 give
        // 0.894, crossing the lower bound.
        if (scaleAccum <= 0.9f){
            nextSubIndex = lzc.zoomRange[1];
            subIndex = 1;
        } else if (scaleAccum >= 1.2f){
            nextSubIndex = lzc.zoomRange[0];
            subIndex = 0;
        }

        // Acts only when the choice differs from the grid, so later events of the same pinch do
        // nothing until the other threshold is crossed.
        if (subIndex != grid.subIndex){
            grid.subIndex = subIndex;

            // keep controller content focus point at the same position on screen
            focusPoint[0] = detector.getFocusX();
            focusPoint[1] = detector.getFocusY();
            controller.viewport.screenToCell(focusPoint, 0, 2);

            controller.viewport.setVisibleRows(nextSubIndex);
            controller.viewport.writeValues(focusPoint, 0, 2);
            float dy = detector.getFocusY() - focusPoint[1];

            controller.scrollBy(0, -dy);
            controller.listener.onSelectionStart();
            controller.invalidateView();
        }

        return true;
    }

    @Override
    public boolean handleTouch(View view, MotionEvent event, boolean consumed) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // re-enter the controller's current mode when the touch ends
                controller.switchMode(controller.getMode(), null);
                break;
        }
        return consumed;
    }
}
