/*
 * Draws a draggable point over a grid of dots and turns drags into two values between 0 and 1.
 * Values map to padded content pixels through toViewCoords, with Y increasing upward, and only
 * dots near the point are drawn, sized by distance. A touch must start near the point; moves then
 * shift the values by the finger's relative motion, clamp them and report them to the
 * ValueListener. setValX and setValY change values from outside without notifying the listener.
 */
package com.sellavo.seqvence.editors.fragment_xy_controller;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import co.seqvence.seqvence2.free.R;

public class ViewXYController extends View {

    public interface ValueListener {
        void onValuesChanged(float[] value);
    }

    /**
     * Drags keep both values within 0 to 1; the setters store any value as given.
     */
    private float valX = 0.5f;
    private float valY = 0.5f;

    private Paint paint;
    private final float size = 144;
    /**
     * Pixel size of the onedp resource, the unit for every drawn and hit-test distance.
     */
    private float unitSize;

    /**
     * Finger position at the previous event, so each move applies only the delta since then.
     */
    private float lastX;
    private float lastY;
    private ValueListener listener;

    /**
     * Tracked pointer id, or -1 after the gesture ends.
     */
    private int pointerId = -1;
    private boolean dragging = false;

    /**
     * Reused for coordinate conversion, so drawing and touch handling allocate no arrays.
     */
    private float[] scratch = new float[2];

    public ViewXYController(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ViewXYController(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public ViewXYController(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        unitSize = context.getResources().getDimensionPixelSize(R.dimen.onedp);
        int color = context.getResources().getColor(R.color.color3_500);
        paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
    }

    /**
     * Multiplying a pixel delta by this reciprocal of the padded width gives a value delta.
     */
    private float getInverseWidth() {
        float paddingTop = getPaddingStart();
        float paddingBottom = getPaddingEnd();

        return 1.0f / (getWidth() - paddingTop - paddingBottom);
    }

    private float getInverseHeight() {
        float paddingTop = getPaddingTop();
        float paddingBottom = getPaddingBottom();

        return 1.0f / (getHeight() - paddingBottom - paddingTop);
    }


    public float getValX() {
        return valX;
    }

    public float getValY() {
        return valY;
    }

    private static final int NUM_DOTS = 115;

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float valCenterX = valX;
        float valCenterY = valY;

        scratch[0] = valCenterX;
        scratch[1] = valCenterY;
        toViewCoords(scratch);

        float centerX = scratch[0];
        float centerY = scratch[1];

        float paddingLeft = getPaddingStart();
        float paddingRight = getPaddingEnd();
        float paddingTop = getPaddingTop();
        float paddingBottom = getPaddingBottom();

        float width = getWidth() - paddingLeft - paddingRight;
        float height = getHeight() - paddingBottom - paddingTop;

        float distance = 8 * unitSize;
        // index to dot.
        int centerIx = (int)((scratch[0] - paddingLeft) / distance);
        int centerIy = (int)((scratch[1] - paddingTop)  / distance);
        // number of dots per axis.
        int numX = (int)(width / distance) + 1;
        // Dots sit every 8 units from the padded origin; the point's cell and these counts bound
        // the loops.
        int numY = (int)(height / distance) + 1;

        // Scans at most NUM_DOTS + 1 cells on each side of the point, clamped to the grid.
        int startX = centerIx - NUM_DOTS - 1;
        if (startX < 0) startX = 0;
        int endX = centerIx + NUM_DOTS + 1;
        if (endX > numX) endX = numX;

        int startY = centerIy - NUM_DOTS - 1;
        if (startY < 0) startY = 0;
        int endY = centerIy + NUM_DOTS + 1;
        if (endY > numY) endY = numY;

        // Radius falls linearly from 3 units at the point with a floor of 10 percent. Example: a
        // dot 36 units away has intensity 0.5 and radius 1.5 units.
        float maxDist = unitSize * 72;

        for (int ix = startX; ix < endX; ix++) {
            for (int iy = startY; iy < endY; iy++) {
                float x = ix * distance + paddingLeft;
                float y = iy * distance + paddingTop;

                float dx = x - centerX;
                float dy = y - centerY;

                float dist = (float)Math.sqrt(dx * dx + dy * dy);
                if (dist < maxDist) {
                    float intensity = 1.0f - (dist / maxDist);
                    if (intensity < 0.1f) intensity = 0.1f;

                    canvas.drawCircle(x, y, intensity * 3 * unitSize, paint);
                }
            }
        }
    }

    private final float[] weights = {0.5f, 0.67f, 0.84f, 1.0f, 0.84f, 0.67f, 0.5f};

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int action = event.getActionMasked();
        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                final int pointerIndex = event.getActionIndex();
                final float x = event.getX(pointerIndex);
                final float y = event.getY(pointerIndex);

                scratch[0] = valX;
                scratch[1] = valY;
                toViewCoords(scratch);

                float dx = x - scratch[0];
                float dy = y - scratch[1];

                double dist = Math.sqrt(dx*dx + dy*dy);

                // only start dragging when the touch lands near the current point
                if (!(dist <= unitSize * 50.903999999999996)) {
                    return false;
                }


                lastX = x;
                lastY = y;
                // A down event's pointer is at index 0.
                pointerId = event.getPointerId(0);
                dragging = true;

                // Keeps parent views from taking over the rest of the drag, for example to scroll.
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            }
            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    final int pointerIndex = event.findPointerIndex(pointerId);
                    final float x = event.getX(pointerIndex);
                    final float y = event.getY(pointerIndex);

                    float dx = x - lastX;
                    float dy = y - lastY;

                    // Dragging across the full content width changes a value by 1.0. Example: 300
                    // px content, 30 px right adds 0.1. Y is subtracted because screen y grows
                    // downward.
                    float incrX = dx * getInverseWidth();
                    float incrY = dy * getInverseHeight();

                    valX += incrX;
                    valY -= incrY;

                    valX = Math.max(0.0f, valX);
                    valX = Math.min(valX, 1.0f);
                    valY = Math.max(0.0f, valY);
                    valY = Math.min(valY, 1.0f);

                    lastX = x;
                    lastY = y;

                    if (listener != null) {
                        // The same array is passed on every move, so a listener that keeps the
                        // values must copy them.
                        float[] notifyBuffer = this.notifyBuffer;
                        notifyBuffer[0] = valX;
                        notifyBuffer[1] = valY;
                        listener.onValuesChanged(notifyBuffer);
                    }

                    postInvalidateOnAnimation();
                    return true;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                pointerId = -1;
                dragging = false;
                break;
            case MotionEvent.ACTION_UP:
                pointerId = -1;
                dragging = false;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                break;
            case MotionEvent.ACTION_POINTER_UP: {
                final int pointerIndex = event.getActionIndex();
                final int pointerId = event.getPointerId(pointerIndex);
                // If the tracked pointer lifts, the drag ends and the other pointer's position and
                // id are recorded; another pointer going up leaves the drag as is.
                if (pointerId == this.pointerId) {
                    dragging = false;

                    final int newIndex = pointerIndex == 0 ? 1 : 0;
                    lastX = event.getX(newIndex);
                    lastY = event.getY(newIndex);
                    this.pointerId = event.getPointerId(newIndex);
                }
                break;
            }
        }

        // Events not returned above are still consumed.
        return true;
    }

    private float[] notifyBuffer = new float[2];

    public void setListener(ValueListener listener) {
        this.listener = listener;
    }

    public void setValX(float valX) {
        this.valX = valX;
        postInvalidateOnAnimation();
    }

    public void setValY(float valY) {
        this.valY = valY;
        postInvalidateOnAnimation();
    }

    /**
     * Example: content 300 by 200 px without padding maps values 0.5 and 0.25 to pixel 150, 150;
     * value 1 on Y is the top edge.
     */
    private void toViewCoords(float[] xy) {
        final float paddingTop = getPaddingStart();
        final float paddingBottom = getPaddingEnd();
        final float paddingStart = getPaddingTop();
        final float paddingEnd = getPaddingBottom();

        float width = getWidth();
        float height = getHeight();

        float viewWidth = width - paddingTop - paddingBottom;
        float viewHeight = height - paddingEnd - paddingStart;

        float xScale = viewWidth;
        float yScale = viewHeight;
        float xAdd = paddingTop;
        float yAdd = paddingStart;

        xy[0] = xAdd + xy[0] * xScale;
        xy[1] = yAdd + (1.0f - xy[1]) * yScale;
    }
}
