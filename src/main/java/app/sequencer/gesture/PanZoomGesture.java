/*
 * Handles free two-axis panning and a pinch that resizes cells on each axis separately. Each scale
 * event compares the current finger span with the previous one, scales cell width and height by
 * that ratio and clamps both. It then scrolls so the content under the focus point keeps its
 * screen position. The previous spans live in fields updated after every event, seeded by
 * handleScaleBegin or by enter when another mode hands over a pinch.
 */
package app.sequencer.gesture;

import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

/**
 * Free panning; pinch zooms each axis by the change of its span.
 */
public class PanZoomGesture extends GestureMode {

    float[] focusPoint = new float[2];
    RectF bounds = new RectF();

    /** ScaleGestureDetector previous span */
    private float lastSpanX = 1, lastSpanY = 1;

    protected PanZoomGesture(BaseGestureController controller) {
        super(controller);
    }

    @Override
    public boolean handleFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        controller.startFling(-(int) velocityX, -(int) velocityY);
        controller.invalidateView();
        controller.switchMode(3, null);
        return true;
    }

    @Override
    public boolean handleScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        controller.scrollBy(distanceX, distanceY);
        controller.invalidateView();
        return true;
    }

    @Override
    public void enter() {
        if (getBundle() != null) {
            String reason = getBundle().getString("reason");

            if (reason.equals("scroll")) {
                float distanceX = getBundle().getFloat("distanceX");
                float distanceY = getBundle().getFloat("distanceY");
                controller.scrollBy(distanceX, distanceY);
                controller.invalidateView();
            } else if (reason.equals("scale")) {
                // Seeds the spans from the handing-over mode, so the first scale event measures
                // change from that moment rather than from the default of 1.
                lastSpanX = getBundle().getFloat("spanX");
                lastSpanY = getBundle().getFloat("spanY");
            }
        }
    }

    @Override
    public void exit() {
    }

    @Override
    public boolean handleScaleBegin(ScaleGestureDetector detector) {
        lastSpanX = detector.getCurrentSpanX();
        lastSpanY = detector.getCurrentSpanY();
        return true;
    }

    @Override
    public boolean handleScale(ScaleGestureDetector detector) {
        float spanX = detector.getCurrentSpanX();
        float spanY = detector.getCurrentSpanY();

        // Ratios are previous over current span, so dividing cell size by them scales it with the
        // fingers: width 20 with span going from 100 to 120 gives ratio 0.833 and width 24.
        float spanRatioX = lastSpanX / spanX;
        float spanRatioY = lastSpanY / spanY;

        float newZoomX = controller.viewport.getCellWidth() / spanRatioX;
        float newZoomY = controller.viewport.getCellHeight() / spanRatioY;

        controller.viewport.copyBounds(bounds);

        float rowCount = bounds.height();

        // Height limits derive from the row count in bounds; width limits are 6 to 72 unit sizes,
        // for example 12 to 144 at unit size 2.
        float minZoomY = rowCount / controller.viewport.getViewHeight();
        float maxZoomY = rowCount / 8f;

        float density = controller.viewport.getUnitSize();
        float minZoomX = 6f * density;
        float maxZoomX = 72f * density;

        // When columns are present, the width floor is raised using the offset bounds and the
        // column count.
        if (controller.viewport.getColumnCount() > 0){
            controller.viewport.copyOffsetBounds(bounds);
            minZoomX = Math.max(bounds.width() / controller.viewport.getColumnCount()+1, minZoomX);
        }
        newZoomX = Math.max(minZoomX, newZoomX);
        newZoomX = Math.min(maxZoomX, newZoomX);

        newZoomY = Math.max(minZoomY, newZoomY);
        newZoomY = Math.min(maxZoomY, newZoomY);

        // keep controller content focus point at the same position on screen
        focusPoint[0] = detector.getFocusX();
        focusPoint[1] = detector.getFocusY();
        // The focus is converted to cell coordinates before the sizes change and back afterwards;
        // the resulting screen difference is scrolled away.
        controller.viewport.screenToCell(focusPoint, 0, 2);

        controller.viewport.setCellHeight(newZoomY);
        controller.viewport.setCellWidth(newZoomX);

        controller.viewport.writeValues(focusPoint, 0, 2);
        float dx = detector.getFocusX() - focusPoint[0];
        float dy = detector.getFocusY() - focusPoint[1];

        controller.scrollBy(-dx, -dy);

        controller.listener.onSelectionStart();

        controller.invalidateView();
        // Stored last, so the next ratio is per event rather than relative to the start of the
        // pinch.
        lastSpanX = spanX;
        lastSpanY = spanY;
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
