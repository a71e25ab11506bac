/*
 * Draws an automation clip as a vertical timeline: ticks run down the view, and each float event's
 * value runs across it from 0 to 1, with labels in a ruler strip on the left. onDraw fills six
 * grid lanes through TickCalculator and AutomationEditorMetrics, which call back into
 * dataToScreen. It then draws labels, the optional grid, value bars and a marked line, in that
 * order. Touch drags become data-space segments, clamped to the clip and handed to
 * EditorListener.onDrag. As a ViewportSource it lets ViewNavigator scroll the visible tick range
 * kept in viewport.
 */
package com.sellavo.seqvence.editors.fragment_automation;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import app.timeline.Buffers;
import app.timeline.GridConfig;
import app.timeline.LabelState;
import app.timeline.TickCalculator;
import app.event.EventBase;
import app.event.FloatEvent;
import app.config.Clip;

import co.seqvence.seqvence2.free.R;

import java.util.Arrays;
import java.util.List;

public class ViewAutomationEditor extends View implements ViewNavigator.ViewportSource {

    private Clip pattern;
    private Paint linePaint, gridPaint, cursorPaint;
    private GridConfig metrics;
    /**
     * Screen-space grid lines, one buffer per lane, refilled every frame and also read by
     * drawLabels for label positions.
     */
    private Buffers[] lanes;
    private Paint textPaint;
    private LabelState labelCache;
    private TickCalculator laneUpdater;
    private AutomationEditorMetrics metricsAdapter;
    private int[] intBuffer;
    private float oneDp;
    /**
     * Clip length in ticks: 384 until setPatternSequence, and the scene height reported to the
     * navigator.
     */
    private int patternLength;
    private int resolution;
    private float[] lineBuffer;
    private float[] gridBuffer;
    /**
     * Visible area as {x0, y0, x1, y1}: x in value units 0..1, y in ticks. Only y is scrolled or
     * zoomed; dataToScreen and screenToData ignore x0 and x1.
     */
    private float[] viewport;
    private int[] laneColors;
    private boolean gridVisible;
    private EditorListener listener;
    private int mainColor;
    private float rulerWidth;
    private int markedTimeUnit = -1;
    private float[] dragBuffer;
    private boolean dragging = false;
    private float lastX, lastY;
    /**
     * Id of the pointer driving the drag, -1 when none is down.
     */
    private int pointerId = -1;

    public ViewAutomationEditor(Context context) {
        super(context);
        init(context);
    }

    public ViewAutomationEditor(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ViewAutomationEditor(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        patternLength = 384;
        lineBuffer = new float[4096];
        viewport = new float[4];
        resolution = 1;
        laneColors = new int[6];
        gridBuffer = new float[8];
        labelCache = new LabelState();
        intBuffer = new int[4];
        laneUpdater = new TickCalculator();
        dragBuffer = new float[4];
        oneDp = context.getResources().getDimensionPixelSize(R.dimen.onedp);
        rulerWidth = context.getResources().getDimensionPixelSize(R.dimen.time_ruler_width);
        linePaint = new Paint();
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(2 * oneDp);
        gridPaint = new Paint(linePaint);
        cursorPaint = new Paint(linePaint);
        cursorPaint.setColor(Color.WHITE);
        // Starts by showing the whole default clip: full value width and ticks 0 to 384.
        setViewport(0, 0, 1.0f, patternLength);
        metricsAdapter = new AutomationEditorMetrics(this);
        // ANDing with 0x60_FF_FF_FF keeps only the 0x60 bits of the alpha byte, so lane 0 is at
        // most alpha 0x60 and no more opaque than lane 1's color.
        laneColors[0] = context.getResources().getColor(R.color.colorText12PercPrim3)
                & 0x60_FF_FF_FF;
        laneColors[1] = context.getResources().getColor(R.color.colorText12PercPrim3);
        laneColors[2] = context.getResources().getColor(R.color.colorText25PercPrim3);
        laneColors[3] = context.getResources().getColor(R.color.colorText50PercPrim3);
        laneColors[5] = laneColors[4] = laneColors[3];
        lanes = new Buffers[6];
        for (int i = 0; i < 6; i++) {
            lanes[i] = new Buffers();
        }
        int textSize = context.getResources().getDimensionPixelSize(R.dimen.text_size_12);
        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setTextAlign(Paint.Align.RIGHT);
        textPaint.setTextSize(textSize);
        textPaint.setColor(context.getResources().getColor(R.color.colorText25Perc));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // onDraw dereferences metrics and pattern, so setMetrics and setPatternSequence must run
        // before the first draw. The zoom level decides which lanes drawGrid skips.
        metrics.subIndex = zoomLevel();
        // Visible tick range in resolution steps, ending one past the last partly visible step:
        // viewport 96..288 at resolution 24 gives steps 4 to 13.
        intBuffer[0] = 0;
        intBuffer[1] = (int) (viewport[1] / resolution);
        intBuffer[2] = 1;
        intBuffer[3] = (int) (viewport[3] / resolution) + 1;
        // Lanes are filled before drawLabels, which reads their screen positions.
        laneUpdater.fillBuffers(metricsAdapter, intBuffer, metrics, 6, lanes);

        drawLabels(canvas);
        if (gridVisible) {
            drawGrid(canvas);
        }
        drawAutomation(canvas);
        drawMarkedLine(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            // The drag follows the pointer that went down first; positions stay in screen pixels
            // between moves.
            case MotionEvent.ACTION_DOWN -> {
                int index = event.getActionIndex();
                float x = event.getX(index);
                float y = event.getY(index);
                lastX = x;
                lastY = y;
                dragging = true;
                pointerId = event.getPointerId(0);
            }
            case MotionEvent.ACTION_MOVE -> {
                if (dragging) {
                    int index = event.findPointerIndex(pointerId);
                    float x = event.getX(index);
                    float y = event.getY(index);
                    // The previous and current positions form one segment, converted to data space
                    // and clamped in place, so the listener receives {value0, tick0, value1,
                    // tick1}.
                    dragBuffer[0] = lastX;
                    dragBuffer[1] = lastY;
                    dragBuffer[2] = x;
                    dragBuffer[3] = y;
                    screenToData(dragBuffer, 0, 4);
                    clampToBounds(dragBuffer);
                    if (listener != null) {
                        listener.onDrag(dragBuffer);
                    }
                    lastX = x;
                    lastY = y;
                    postInvalidateOnAnimation();
                }
            }
            case MotionEvent.ACTION_UP -> {
                pointerId = -1;
                dragging = false;
            }
            // If the dragging pointer lifts, tracking moves to the other of the first two
            // pointers, but dragging is cleared, so moves are ignored until the next ACTION_DOWN.
            case MotionEvent.ACTION_POINTER_UP -> {
                int index = event.getActionIndex();
                if (event.getPointerId(index) == pointerId) {
                    dragging = false;
                    index = index == 0 ? 1 : 0;
                    lastX = event.getX(index);
                    lastY = event.getY(index);
                    pointerId = event.getPointerId(index);
                }

            }
            case MotionEvent.ACTION_CANCEL -> {
                pointerId = -1;
                dragging = false;
            }
        }
        return true;
    }

    /**
     * Clamps two points in place: values to 0..1 and ticks to 0..patternLength-1. With length 384,
     * a value of 1.3 becomes 1.0 and a tick of 400 becomes 383.
     */
    private void clampToBounds(float[] data) {
        for (int i = 0; i < 4; i += 2) {
            data[i] = Math.max(0, data[i]);
            data[i] = Math.min(1.0f, data[i]);
            data[i + 1] = Math.max(data[i + 1], 0);
            data[i + 1] = Math.min(data[i + 1], patternLength - 1);
        }
    }

    /**
     * Inverse of dataToScreen, converting x,y pairs in place. With width 300, no padding and a 60
     * px ruler, paddedWidth is 240 and screen x 180 gives value (180 - 60) / 240 = 0.5. With
     * height 400 and viewport ticks 96..192, screen y 100 gives 100 / 400 * 96 + 96 = 120.
     */
    public void screenToData(float[] coords, int offset, int length) {
        float paddingStart = getPaddingStart();
        float paddingEnd = getPaddingEnd();
        float paddingTop = getPaddingTop();
        float paddingBottom = getPaddingBottom();
        float paddedWidth = getWidth() - paddingStart - paddingEnd - rulerWidth;
        float paddedHeight = getHeight() - paddingBottom - paddingTop;
        float sceneHeight = viewport[3] - viewport[1];
        for (int i = offset; i < offset + length; i += 2) {
            float screenX = coords[i];
            float screenY = coords[i + 1];
            float x = (screenX - paddingStart - rulerWidth) / paddedWidth;
            float y = (screenY - paddingTop) / paddedHeight * sceneHeight + viewport[1];
            coords[i] = x;
            coords[i + 1] = y;
        }
    }

    /**
     * Converts x,y pairs in place from data to pixels: value 0..1 spans the padded width right of
     * the ruler, and the visible tick range spans the padded height, so ticks outside it land
     * outside the padded area. AutomationEditorMetrics also calls it for grid points.
     */
    public void dataToScreen(float[] coords, int offset, int length) {
        float paddingStart = getPaddingStart();
        float paddingEnd = getPaddingEnd();
        float paddingTop = getPaddingTop();
        float paddingBottom = getPaddingBottom();

        float paddedWidth = getWidth() - paddingStart - paddingEnd - rulerWidth;
        float paddedHeight = getHeight() - paddingBottom - paddingTop;
        float sceneHeight = viewport[3] - viewport[1];
        for (int i = offset; i < offset + length; i += 2) {
            //scaling up from [0, 1] range to [0, paddedWidth] etc
            float x = coords[i];
            float y = coords[i + 1];
            coords[i] = rulerWidth + paddingStart + x * paddedWidth;
            coords[i + 1] = ((y - viewport[1]) / sceneHeight) * paddedHeight + paddingTop;
        }
    }

    private void drawGrid(Canvas canvas) {
        // Lanes below the zoom level are skipped, so a higher level draws fewer lanes.
        for (int i = metrics.subIndex; i < 6; i++) {
            gridPaint.setColor(laneColors[i]);
            canvas.drawLines(lanes[i].values, 0, lanes[i].count, gridPaint);
        }
        // Two fixed vertical lines at values 0 and 0.5 across the visible ticks; line i fills
        // floats 4i..4i+3 as (x, y0), (x, y1).
        for (int i = 0; i < 2; i++) {
            gridBuffer[2 * i * 2] = (float) i / 2;
            gridBuffer[2 * i * 2 + 1] = viewport[1];
            gridBuffer[(2 * i + 1) * 2] = (float) i / 2;
            gridBuffer[(2 * i + 1) * 2 + 1] = viewport[3];
        }
        dataToScreen(gridBuffer, 0, 8);
        gridPaint.setColor(laneColors[2]);
        canvas.drawLines(gridBuffer, 0, 8, gridPaint);
        // Same layout shifted by 0.25, giving lines at 0.25 and 0.75 in lane 0's color.
        for (int i = 0; i < 2; i++) {
            gridBuffer[2 * i * 2] = (float) i / 2 + 1.0f / 4;
            gridBuffer[2 * i * 2 + 1] = viewport[1];
            gridBuffer[(2 * i + 1) * 2] = (float) i / 2 + 1.0f / 4;
            gridBuffer[(2 * i + 1) * 2 + 1] = viewport[3];
        }
        dataToScreen(gridBuffer, 0, 8);
        gridPaint.setColor(laneColors[0]);
        canvas.drawLines(gridBuffer, 0, 8, gridPaint);
    }

    private void drawMarkedLine(Canvas canvas) {
        if (markedTimeUnit < 0) {
            return;
        }
        // A horizontal line across the full value range at the marked tick.
        gridBuffer[0] = 0;
        gridBuffer[1] = markedTimeUnit;
        gridBuffer[2] = 1;
        gridBuffer[3] = markedTimeUnit;
        dataToScreen(gridBuffer, 0, 4);
        canvas.drawLines(gridBuffer, 0, 4, cursorPaint);
    }

    /**
     * Each float event becomes one horizontal bar from value 0 to its value at its tick. lineBuffer
     * starts at 4096 floats, 1024 bars, and grows when more are needed.
     */
    private void drawAutomation(Canvas canvas) {
        // The buffer is rebuilt each frame because dataToScreen overwrites it with pixels.
        List<EventBase> events = pattern.events.getEvents();
        if (events.size() > 0) {
            int count = 0;
            for (int i = 0; i < events.size(); i++) {
                EventBase e = events.get(i);
                // type 4 events carry a float value
                if (e.eventType == 4) {
                    FloatEvent fEvent = (FloatEvent) e;
                    // Counts stay multiples of 4, so one doubling always makes room for the next
                    // bar, and the larger buffer is kept for later frames.
                    if (count + 4 > lineBuffer.length) {
                        lineBuffer = Arrays.copyOf(lineBuffer, lineBuffer.length * 2);
                    }
                    lineBuffer[count++] = 0;
                    lineBuffer[count++] = fEvent.ppq;
                    lineBuffer[count++] = fEvent.floatValue;
                    lineBuffer[count++] = fEvent.ppq;
                }
            }
            dataToScreen(lineBuffer, 0, count);
            canvas.drawLines(lineBuffer, 0, count, linePaint);
        }
    }

    private void drawLabels(Canvas canvas) {
        // Labels are rebuilt only when the column count changes, e.g. after a new pattern length
        // or resolution.
        if (labelCache.lastIndex != metricsAdapter.getColumnCount()) {
            laneUpdater.buildLabels(labelCache, metricsAdapter, metrics);
        }
        // Lanes from mainIndex to 5 carry labels. Each line takes 4 floats, and its start point's
        // y plus 4 dp places the text, right-aligned against the ruler's edge.
        for (int lane = metrics.mainIndex; lane <= 5; lane++) {
            float posY, posX;
            int i, labelIndex;
            String name;
            Buffers buf = lanes[lane];
            int count = buf.count / 4;
            for (i = 0; i < count; i++) {
                posY = buf.values[i * 4 + 1] + 4 * oneDp;
                posX = rulerWidth - 4 * oneDp;
                labelIndex = buf.indices[i];
                name = labelCache.labels.get(labelIndex);
                if (name == null || name.equals("1")) {
                    continue;
                }
                canvas.drawText(name, posX, posY, textPaint);
            }
        }
    }

    /**
     * Ignores dx, sets the visible height to dy ticks, then scrolls so the old center returns to
     * the middle: viewport 0..384 zoomed to 192 becomes 0..192, then scrolls by 96 to 96..288.
     * scrollBy's clamping can shift the center near the clip ends.
     */
    public void setZoom(float dx, float dy) {
        float centerY = viewport[1] + (viewport[3] - viewport[1]) / 2;
        viewport[3] = viewport[1] + dy;
        scrollBy(0, centerY - (viewport[1] + (viewport[3] - viewport[1]) / 2));
    }

    public void setMainColor(int mainColor) {
        this.mainColor = mainColor;
        linePaint.setColor(this.mainColor);
    }

    public void setGridVisible(boolean gridVisible) {
        this.gridVisible = gridVisible;
    }

    /**
     * Updates patternLength but leaves the viewport as it was.
     */
    public void setPatternSequence(Clip pattern) {
        this.pattern = pattern;
        patternLength = this.pattern.events.getLength();
    }

    public void setResolution(int midiEventResolution) {
        this.resolution = midiEventResolution;
    }

    public void setMarkedTimeUnit(int markedTimeUnit) {
        this.markedTimeUnit = markedTimeUnit;
        postInvalidateOnAnimation();
    }

    public int getPatternLen() {
        return patternLength;
    }

    public int getResolution() {
        return resolution;
    }

    public void setListener(EditorListener listener) {
        this.listener = listener;
    }

    public void setMetrics(GridConfig metrics) {
        this.metrics = metrics;
    }

    @Override
    public float getSceneWidth() {
        return 1;
    }

    @Override
    public float getSceneHeight() {
        return patternLength;
    }

    /**
     * Maps the number of visible grid steps to a level 0..3: under 20 gives 0, 20 to 39 gives 1,
     * 40 to 79 gives 2, and 80 or more gives 3. Ticks 0..384 at resolution 24 are 16 steps, level
     * 0; at resolution 4 they are 96 steps, level 3.
     */
    private int zoomLevel() {
        int length;
        if (resolution > 0) {
            length = (int) ((viewport[3] - viewport[1]) / resolution);
        } else {
            length = 32;
        }
        int subIndex;
        if (length >= 20) {
            if (20 <= length && length < 40) subIndex = 1;
            else if (40 <= length && length < 80) subIndex = 2;
            else if (80 <= length) subIndex = 3;
            else subIndex = 0;
        } else {
            subIndex = 0;
        }
        return subIndex;
    }

    /**
     * Ignores dx. With viewport 300..384 and length 384, dy 50 is cut to 0 and dy -400 to -300.
     * The upper limit is applied first, so a view taller than the clip has its top pinned at 0.
     */
    @Override
    public void scrollBy(float dx, float dy) {
        // keep the visible range inside [0, patternLength]
        if (dy > patternLength - viewport[3]) {
            dy = patternLength - viewport[3];
        }
        if (dy < -viewport[1]) {
            dy = -viewport[1];
        }
        viewport[1] += dy;
        viewport[3] += dy;
        postInvalidateOnAnimation();
    }

    /**
     * Stores {x0, y0, x1, y1} without clamping and schedules a redraw.
     */
    public void setViewport(float x0, float y0, float x1, float y1) {
        viewport[0] = x0;
        viewport[1] = y0;
        viewport[2] = x1;
        viewport[3] = y1;
        postInvalidateOnAnimation();
    }

    @Override
    public void getViewport(float[] out) {
        System.arraycopy(viewport, 0, out, 0, 4);
    }

    @Override
    public void onViewportChanged() {
        listener.onEditCommitted();
    }

    /**
     * onDrag receives the clamped {value0, tick0, value1, tick1} segment of each move; the same
     * array is reused on the next move.
     */
    public interface EditorListener {
        void onDrag(float[] coords);

        void onEditCommitted();
    }
}
