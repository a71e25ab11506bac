/*
 * Draws a time ruler strip from a SequencerState given through setDrawData. The layers are the
 * loop selection with triangle markers, row-number labels, a playhead line and a line at the
 * marked time unit, drawn in that order so later layers cover earlier ones. Each layer turns a row
 * into screen coordinates through GeometryHelper, using the shared scratch arrays bounds and
 * drawnBounds. Every helper refills bounds with the full view rectangle before it calls
 * GeometryHelper. Notifications from the IndexedState given to setViewsSync schedule a redraw on
 * the next animation frame.
 */
package com.sellavo.seqvence.editors.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.View;

import app.base.Listener;
import app.base.Notifier;
import app.util.Preconditions;
import co.seqvence.seqvence2.free.R;

public class TimeDivisionBar extends View implements Listener {

    /**
     * While this is null, onDraw draws only the background colour.
     */
    private SequencerState drawData;
    private IndexedState viewsSync;

    protected Paint linePaint;
    protected Paint fillPaint;
    protected Paint textPaint;

    Path leftMarker;
    Path rightMarker;

    /**
     * bounds holds the view rectangle as left, top, right, bottom. drawnBounds receives four
     * coordinates from GeometryHelper. All draw helpers share both arrays, so they are only valid
     * inside one helper call.
     */
    float[] bounds = new float[4];
    float[] drawnBounds = new float[4];

    GeometryHelper.SegmentBuffer segmentBuffer = new GeometryHelper.SegmentBuffer();

    protected int accentColor;
    protected int whiteColor;
    protected int highlightColor;

    public void setDrawData(SequencerState drawData) {
        this.drawData = drawData;
    }

    public void setViewsSync(IndexedState viewsSync) {
        this.viewsSync = viewsSync;
        // Registers this view with the new source. Its events then reach onEvent, which accepts
        // notifications only from this object.
        this.viewsSync.addListener(this);
    }

    public TimeDivisionBar(Context context) {
        super(context);
        initPaints();
    }

    public TimeDivisionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public TimeDivisionBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints();
    }

    private void initPaints() {
        this.setBackgroundColor(getResources().getColor(R.color.colorPrimary1));
        // Opaque green, used for label text and for the loop markers when drawData is disabled.
        highlightColor = 0xff00ff00;
        accentColor = getResources().getColor(R.color.color1_500);
        whiteColor = getResources().getColor(R.color.colorWhite);

        linePaint = new Paint();
        linePaint.setAntiAlias(true);
        linePaint.setStyle(Paint.Style.STROKE);

        textPaint = new Paint();
        textPaint.setAntiAlias(true);

        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL);

        float textSize = getResources().getDimensionPixelSize(R.dimen.text_size_14);

        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setTextSize(textSize);
        textPaint.setColor(highlightColor);
    }

    private void drawPlayhead(@NonNull Canvas canvas) {
        int width = this.getWidth();
        int height = this.getHeight();

        bounds[0] = 0;
        bounds[1] = 0;
        bounds[2] = width;
        bounds[3] = height;

        // The line is drawn only when isPointInRow reports the playhead row inside the view.
        int playHead = drawData.gestureState.getRow();
        if (GeometryHelper.isPointInRow(drawData.geometry, bounds, playHead, drawnBounds)) {
            linePaint.setStrokeWidth(drawData.geometry.getUnitSize() * 1);
            linePaint.setColor(Color.WHITE);
            // Offset 0 and count 4 draw exactly one segment from the four floats in drawnBounds.
            canvas.drawLines(drawnBounds, 0, 4, linePaint);
        }
    }

    private void drawSelection(@NonNull Canvas canvas) {

        int width = this.getWidth();
        int height = this.getHeight();

        bounds[0] = 0;
        bounds[1] = 0;
        bounds[2] = width;
        bounds[3] = height;

        SequencerState updateModel = this.drawData;
        SequencerGeometry geometry = updateModel.geometry;

        int currentLoopStart = updateModel.loopStart;

        // The return value is ignored. Only the start edge of the loop-start row is kept, because
        // the next call overwrites drawnBounds.
        GeometryHelper.isPointInRow(geometry, bounds, currentLoopStart, drawnBounds);
        float yStart = drawnBounds[0];

        bounds[0] = 0;
        bounds[1] = 0;
        bounds[2] = width;
        bounds[3] = height;

        GeometryHelper.isPointInRow(this.drawData.geometry, bounds, this.drawData.loopPoint, drawnBounds);
        // The rectangle runs from the loop-start edge to the far edge of the loop-point row, and
        // its vertical extent comes from the loop-point result.
        drawnBounds[0] = yStart;

        Paint paint = fillPaint;
        // Keeps the accent RGB and sets alpha to 0x40, about 25% opacity. When disabled, the fill
        // is fully transparent, but the markers are still drawn, in highlightColor.
        int selectionColor = accentColor & 0xffffff | 0x40000000;
        paint.setColor(this.drawData.enabled ? selectionColor : 0x00000000);
        paint.setStyle(Paint.Style.FILL);

        canvas.drawRect(drawnBounds[0], drawnBounds[1], drawnBounds[2], drawnBounds[3], paint);

        if (leftMarker == null) {
            // The paths are built once from the height at the first draw and are not rebuilt if
            // the view height changes later.
            createMarkerPaths(height);
        }

        paint.setColor(this.drawData.enabled ? accentColor : highlightColor);

        canvas.save();
        // The left marker's flat side sits on the start edge and points inward. The right marker,
        // translated to the end edge, points left.
        canvas.translate(drawnBounds[0], 0);
        canvas.drawPath(leftMarker, paint);
        canvas.restore();

        canvas.save();
        canvas.translate(drawnBounds[2], 0);
        canvas.drawPath(rightMarker, paint);
        canvas.restore();
    }

    private void drawLabels(Canvas canvas) {
        int width = this.getWidth();
        int height = this.getHeight();

        bounds[0] = 0f;
        bounds[1] = 0f;
        bounds[2] = width;
        bounds[3] = height;

        // The count is reset so updateSegments refills the buffer from empty on each draw.
        segmentBuffer.count = 0;

        float unitSize = drawData.geometry.getUnitSize();
        GeometryHelper.updateSegments(drawData.geometry, bounds, segmentBuffer);

        float textSize = textPaint.descent() - textPaint.ascent();
        // The text baseline sits three units above the bottom edge.
        float relTextOffset = bounds[3] - drawData.geometry.getUnitSize() * 3;
        for (int k = 0; k < segmentBuffer.count; ++k) {

            if (segmentBuffer.segments[k].row == 1)
                segmentBuffer.segments[k].coords[0] += drawData.geometry.getUnitSize() * 4;

            canvas.drawText(String.valueOf(segmentBuffer.segments[k].row), segmentBuffer.segments[k].coords[0], relTextOffset, textPaint);
        }
    }

    private void drawGridLines(@NonNull Canvas canvas) {
        int width = this.getWidth();
        int height = this.getHeight();

        bounds[0] = 0;
        bounds[1] = 0;
        bounds[2] = width;
        bounds[3] = height;

        int currTimeUnit = drawData.markedTimeUnit;
        boolean pointVisible = GeometryHelper.isPointInRow(drawData.geometry, bounds, currTimeUnit, drawnBounds);
        if (currTimeUnit == 0){
            // For unit 0, both x coordinates move right by 1.5 units. For example, with a unit
            // size of 2 the line moves 3 px.
            drawnBounds[0] += drawData.geometry.getUnitSize() * 1.5;
            drawnBounds[2] += drawData.geometry.getUnitSize() * 1.5;
        }

        if (pointVisible) {
            // Twice the playhead's stroke width, so this line stays visible when the two overlap.
            this.linePaint.setStrokeWidth(drawData.geometry.getUnitSize() * 2);
            this.linePaint.setColor(whiteColor);
            canvas.drawLines(drawnBounds, 0, 4, linePaint);
        }
    }

    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        super.onDraw(canvas);

        // The selection comes first, so labels, playhead and grid line are painted over it.
        if (drawData != null) {
            if (drawData.loopVisible) {
                drawSelection(canvas);
            }

            drawLabels(canvas);

            if (drawData.cursorVisible) {
                drawPlayhead(canvas);
            }

            drawGridLines(canvas);
        }
    }

    @Override
    public void onEvent(Notifier notifier, int event, Object param) {
        if (notifier == viewsSync) {
            postInvalidateOnAnimation();
        } else
            Preconditions.check(false);
    }

    // triangle markers pointing inwards from the loop boundaries
    private void createMarkerPaths(float height) {
        // Height times √3/2 is the altitude of an equilateral triangle whose side is the full
        // height. For a height of 40 that is about 34.6.
        float width = (float) Math.sqrt(3) / 2f * height;
        leftMarker = new Path();
        leftMarker.moveTo(0, 0);
        leftMarker.lineTo(width, height / 2f);
        leftMarker.lineTo(0, height);
        leftMarker.lineTo(0, 0);
        leftMarker.close();

        rightMarker = new Path();
        rightMarker.moveTo(0, 0);
        rightMarker.lineTo(0, height);
        rightMarker.lineTo(-width, height / 2f);
        rightMarker.lineTo(0, 0);
        rightMarker.close();
    }
}
