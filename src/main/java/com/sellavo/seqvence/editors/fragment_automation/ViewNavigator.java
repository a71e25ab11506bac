/*
 * Stretches a preview bitmap over the view and frames the ViewportSource's visible area, letting a
 * drag that starts inside the frame scroll the source. Each touch and draw reads the viewport
 * afresh from the source into the viewport array and converts it to pixels in place, so that array
 * never carries scene units between calls. Pixel movements are scaled to scene units by the
 * source's scene size before scrollBy, which is followed by onViewportChanged.
 */
package com.sellavo.seqvence.editors.fragment_automation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import co.seqvence.seqvence2.free.R;

public class ViewNavigator extends View implements GestureDetector.OnGestureListener {

    private Paint linePaint, framePaint;
    private float[] lineBuffer, viewport;
    /**
     * The frame in pixels, used to hit-test the touch that starts a drag.
     */
    private RectF bounds;
    private float oneDp;
    private Rect rect;
    private Bitmap preview;
    private ViewportSource source;
    private int mainColor;
    private GestureDetector gestureDetector;
    private boolean dragging;
    private float lastX, lastY;

    public ViewNavigator(Context context) {
        super(context);
        init(context);
    }

    public ViewNavigator(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ViewNavigator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        lineBuffer = new float[4096];
        viewport = new float[4];
        bounds = new RectF();
        rect = new Rect();
        preview = null;
        dragging = false;
        oneDp = context.getResources().getDimensionPixelSize(R.dimen.onedp);
        linePaint = new Paint();
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(2 * oneDp);
        linePaint.setAntiAlias(false);
        framePaint = new Paint(linePaint);
        framePaint.setColor(context.getResources().getColor(R.color.colorTextPrimary));
        framePaint.setStrokeWidth(oneDp);
        gestureDetector = new GestureDetector(context, this);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawPreview(canvas);
        drawViewport(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        switch (action) {
            // The source is called without a null check here, so setSource must run before any
            // touch. A drag starts only when the first touch lands inside the current frame.
            case MotionEvent.ACTION_DOWN -> {
                float x = event.getX();
                float y = event.getY();
                lastX = x;
                lastY = y;
                source.getViewport(viewport);
                dataToScreen(viewport, 0, 4);
                bounds.left = viewport[0];
                bounds.top = viewport[1];
                bounds.right = viewport[2];
                bounds.bottom = viewport[3];
                if (bounds.contains(x, y))
                    dragging = true;
            }
            case MotionEvent.ACTION_MOVE -> {
                if (dragging) {
                    float x = event.getX();
                    float y = event.getY();
                    // Pixel deltas become scene units by the view's size: on a 200 px tall view
                    // with a 384-tick scene, a 50 px drag scrolls 96 ticks.
                    float dx = x - lastX;
                    float dy = y - lastY;
                    float w = source.getSceneWidth();
                    float h = source.getSceneHeight();
                    dx = dx / getWidth() * w;
                    dy = dy / getHeight() * h;
                    source.scrollBy(dx, dy); //normalized to scene size
                    // The source is notified after every move step, not only at release.
                    source.onViewportChanged();
                    lastX = x;
                    lastY = y;
                }
            }
            // Lifting or cancelling ends the drag; the next drag needs a new touch inside the
            // frame.
            case MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                lastX = event.getX();
                lastY = event.getY();
                dragging = false;
            }
        }
        return true;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        source.getViewport(viewport);
        dataToScreen(viewport, 0, 4);
        bounds.left = viewport[0];
        bounds.top = viewport[1];
        bounds.right = viewport[2];
        bounds.bottom = viewport[3];
        float w = source.getSceneWidth();
        float h = source.getSceneHeight();
        distanceX = distanceX / getWidth() * w;
        distanceY = distanceY / getHeight() * h;
        if (bounds.contains(e1.getX(), e1.getY())) {
            source.scrollBy(distanceX, distanceY);
            source.onViewportChanged();
        }
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }


    /**
     * Maps scene units onto the whole padded view, with no ruler: a scene height of 384 on a 192
     * px padded height puts tick 96 at 48 px below the top padding.
     */
    private void dataToScreen(float[] coords, int offset, int length) {
        float paddingStart = getPaddingStart();
        float paddingEnd = getPaddingEnd();
        float paddingTop = getPaddingTop();
        float paddingBottom = getPaddingBottom();
        float paddedWidth = getWidth() - paddingStart - paddingEnd;
        float paddedHeight = getHeight() - paddingBottom - paddingTop;
        float sceneWidth = source.getSceneWidth();
        float sceneHeight = source.getSceneHeight();
        for (int i = offset; i < offset + length; i += 2) {
            //scaling up from scene units to [0, paddedWidth] etc
            float x = coords[i];
            float y = coords[i + 1];
            coords[i] = x / sceneWidth * paddedWidth + paddingStart;
            coords[i + 1] = y / sceneHeight * paddedHeight + paddingTop;
        }
    }

    private void drawPreview(Canvas canvas) {
        if (preview != null) {
            // A null source rectangle stretches the whole bitmap over the view's drawing rect.
            getDrawingRect(rect);
            canvas.drawBitmap(preview, null, rect, null);
        }
    }

    private void drawViewport(Canvas canvas) {
        if (source != null) {
            source.getViewport(viewport);
            dataToScreen(viewport, 0, 4);
            // Insets by one dp so the one-dp frame stroke stays inside the view when the viewport
            // reaches the scene edges.
            viewport[0] += oneDp;
            viewport[1] += oneDp;
            viewport[2] -= oneDp;
            viewport[3] -= oneDp;
            canvas.drawRect(viewport[0], viewport[1], viewport[2], viewport[3], framePaint);
        }
    }

    /**
     * A null bitmap leaves only the frame drawn.
     */
    public void setPreview(Bitmap preview) {
        this.preview = preview;
        postInvalidateOnAnimation();
    }

    public void setMainColor(int color) {
        mainColor = color;
        linePaint.setColor(mainColor);
    }

    public void setSource(ViewportSource source) {
        this.source = source;
    }

    public void requestRedraw() {
        postInvalidateOnAnimation();
    }

    /**
     * Contract for a view the navigator can steer: getViewport writes {x0, y0, x1, y1} in scene
     * units, scrollBy takes deltas in those units, the scene size maps the whole scene onto this
     * view, and onViewportChanged follows each scroll.
     */
    public interface ViewportSource {
        void getViewport(float[] out);

        void scrollBy(float dx, float dy);

        float getSceneWidth();

        float getSceneHeight();

        void onViewportChanged();
    }
}
