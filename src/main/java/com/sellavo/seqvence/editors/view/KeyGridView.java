/*
 * Draws a piano-roll style grid on top of GridBaseView's pipeline. Row borders are turned into
 * pitches through the viewport's row converter; the strip above the y offset is painted as white
 * or black key bands, with a note name on each band of pitch class 0. Rows in the selected scale
 * are tinted, grid lines are drawn per level, and note cells become rectangles with an underline
 * and an optional value bar. The overlay fills the left key column, draws beat labels and adds an
 * arrow at the active row. Key bands are drawn in the beat-label hook, after the cells.
 */
package com.sellavo.seqvence.editors.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;

import co.seqvence.seqvence2.free.R;

import app.pattern.grid.RangeCell;
import app.sequencer.ui.FixedOffset;
import music.theory.Scales;

public class KeyGridView extends GridBaseView {


    private int noteColor;
    private Paint overlayPaint;
    private Paint pathPaint;

    private Paint highlightPaint;
    private Paint dimPaint;
    private Paint basePaint;

    // to draw key rows
    private Paint whiteKeyPaint;
    private Paint blackKeyPaint;

    private Paint progressPaint, outlinePaint;
    private Paint selectionPaint;

    private float labelTextSize;
    private Paint textPaint;

    private int[] keyBandColors;
    /**
     * Marks each of the 12 pitch classes, from index 0, as a white key (1) or a black key (2).
     */
    private static final int[] keyPattern = {1, 2, 1, 2, 1, 1, 2, 1, 2, 1, 2, 1};

    private FixedOffset noteNames;
    private Path arrowPath;
    private float[] noteRect = new float[4];


    public KeyGridView(Context context, int color) {
        super(context, color);
        keyBandColors = new int[6];
        // The mask keeps the RGB and cuts alpha to its bits in 0x60, so an opaque colour ends with
        // alpha 0x60.
        keyBandColors[0] = context.getResources().getColor(R.color.colorText12PercPrim3) & 0x60ffffff;
        keyBandColors[1] = context.getResources().getColor(R.color.colorText12PercPrim3);
        keyBandColors[2] = context.getResources().getColor(R.color.colorText25PercPrim3);
        keyBandColors[3] = context.getResources().getColor(R.color.colorText50PercPrim3);
        // Levels 3 to 5 share one colour.
        keyBandColors[5] = keyBandColors[4] = keyBandColors[3];


        basePaint = new Paint();
        basePaint.setAntiAlias(true);
        basePaint.setStyle(Paint.Style.FILL);
        basePaint.setColor(baseColor);

        highlightPaint = new Paint(basePaint);
        highlightPaint.setColor(0xf0ffffff);

        dimPaint = new Paint(basePaint);
        dimPaint.setColor(0x80000000);

        // The base colour's RGB with a fixed alpha of 0x50.
        noteColor = 0x50000000 | (baseColor & 0xffffff);

        pathPaint = new Paint(basePaint);
        pathPaint.setColor(noteColor);

        overlayPaint = new Paint(basePaint);
        overlayPaint.setColor(noteColor);


        // underline inside note rectangles
        selectionPaint = new Paint();
        selectionPaint.setAntiAlias(true);
        selectionPaint.setStyle(Paint.Style.STROKE);

        int highlight = context.getResources().getColor(R.color.colorPrimary3);
        selectionPaint.setColor(highlight);
        selectionPaint.setStrokeWidth(oneDp * 2f);


        // to fill the value bar inside notes
        progressPaint = new Paint(basePaint);
        progressPaint.setColor(highlight);

        // outline of the value bar
        outlinePaint = new Paint();
        outlinePaint.setAntiAlias(true);
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setColor(highlight);
        outlinePaint.setStrokeWidth(oneDp);


        // to draw key rows
        whiteKeyPaint = new Paint(basePaint);
        whiteKeyPaint.setColor(0xffffffff);
        blackKeyPaint = new Paint(whiteKeyPaint);
        blackKeyPaint.setColor(0xff000000);

        labelTextSize = context.getResources().getDimensionPixelSize(R.dimen.text_size_12);

        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.ITALIC));
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(labelTextSize);
        textPaint.setColor(0xff000000);

    }


    private void drawKeyBands(Canvas canvas) {

        // The converter is cast and cached on first use; a converter of any other type would throw
        // ClassCastException.
        if ( noteNames == null )
            noteNames = (FixedOffset) viewport.rowValueConverter;

        float h = viewport.geometry.getOffsetY();
        viewport.geometry.getBoundsArray(lineBuffer);
        int segmentSize = overlaySegment.count / 4;

        // Each band spans from border j to border j+1, so n border lines give n-1 bands.
        for ( int j = 0; j < segmentSize - 1; j++ ) {

            // convert row index to note
            int note = noteNames.shift( overlaySegment.indices[j] );
            int k = note % 12;

            canvas.drawRect(
                    overlaySegment.values[j * 4],
                    0f,
                    overlaySegment.values[(j + 1) * 4],
                    h,
                    keyPattern[k] == 1 ? whiteKeyPaint : blackKeyPaint);

            if ( k == 0 ) {

                float w = overlaySegment.values[(j + 1) * 4] - overlaySegment.values[j * 4];

                // Text shrinks to 70% of a narrow band's width: a 20px band with 36px text gets
                // 14px.
                if ( w * 0.7f < labelTextSize )
                    textPaint.setTextSize(w * 0.7f);
                else
                    textPaint.setTextSize(labelTextSize);



                float x = ( overlaySegment.values[j * 4] + overlaySegment.values[(j + 1) * 4] ) / 2;
                float y = ( 0f + h ) / 2;
                // Ascent is negative, so shifting the baseline by half their sum centres the text
                // on y: ascent -28 and descent 8 give a baseline at y+10.
                float fontHeight = textPaint.descent() + textPaint.ascent();
                canvas.drawText( Scales.noteName( note ), x, y - fontHeight * 0.5f, textPaint);

            }
        }
    }


    @Override
    public void drawNoteEvent(RangeCell event) {

        // foreground is passed as the drag flag, so only highlighted notes show the drag offset.
        super.computeNoteRect(event.track, event.step, event.end, foreground, noteRect);

        viewport.geometry.getBoundsArray(lineBuffer);


        // Notes that do not overlap the visible bounds are skipped entirely.
        if (noteRect[0] < lineBuffer[2] && noteRect[2] > lineBuffer[0] && noteRect[1] < lineBuffer[3] && noteRect[3] > lineBuffer[1]) {

            GeometryHelper.inflateRect(oneDp, noteRect);


            canvas.drawRect(noteRect[0], noteRect[1], noteRect[2], noteRect[3], basePaint);

            // Highlighted notes get a second fill over the base colour; the first pass gets no
            // paint here.
            Paint p = choosePaint();
            if ( p != null )
                canvas.drawRect(noteRect[0], noteRect[1], noteRect[2], noteRect[3], p);



            // The underline is inset 15% of the width on each side: a 40px note gives dx 6, drawn
            // 7px above the bottom edge when oneDp is 1.
            float dx = ( noteRect[2] - noteRect[0] ) * 0.15f;
            float fx = noteRect[0] + dx;
            float fy = noteRect[3] - dx - oneDp;
            float tx = noteRect[2] - dx;

            canvas.drawLine(fx, fy, tx, fy, selectionPaint);


            // draw value bar when flag 4 is set
            if ( (viewport.dragState.getFlags() & 4) != 0 ) {
                // The bar is drawn only in notes wider than 6dp and taller than 8dp.
                if ( noteRect[2] - noteRect[0] > 6 * oneDp && noteRect[3] - noteRect[1] > 8 * oneDp ) {

                    float px = noteRect[0] + 4 * oneDp; // padding
                    float py = noteRect[1] + 4 * oneDp;
                    float pt = noteRect[2] - 4 * oneDp;

                    canvas.drawRect(px, py, pt, py + 4 * oneDp, outlinePaint);
                    // Fill length is start over 127 of the bar, so 64 fills about half.
                    pt = px + (pt - px) * (event.start / 127f);
                    canvas.drawRect(px, py, pt, py +  4 * oneDp, progressPaint);
                }
            }
        }


    }

    /**
     * Returns null in the first pass; in mode 1 a highlighted note is bright only while a drag is
     * active and dimmed otherwise, while other modes always use the bright paint.
     */
    public Paint choosePaint() {

        if ( !foreground ) return null;


        if ( viewport.gestureState.getModeIndex() == 1 ) {

            if ( viewport.dragState.isActive() )
                return highlightPaint;
            else
                return dimPaint;

        } else {

            return highlightPaint;
        }
    }

    @Override
    protected void drawHighlight(Canvas canvas) {
        // draw line at active row
        viewport.geometry.getBoundsArray(pointBuffer);
        int row = viewport.gestureState.getRow();
        boolean isVisible = GeometryHelper.isPointInRow(viewport.geometry, pointBuffer, row, lineBuffer);
        if (isVisible) {
            strokePaint.setStrokeWidth(oneDp * 2f);
            strokePaint.setColor(noteColor);
            canvas.drawLines(lineBuffer, 0, 4, strokePaint);
        }
    }

    @Override
    protected void drawKeyLines(Canvas canvas) {

        float w = oneDp * 2f;
        strokePaint.setColor(colorText12);
        strokePaint.setStrokeWidth(w);
        // Row borders are drawn first so that grid lines of each level are painted over them.
        canvas.drawLines(overlaySegment.values, 0, overlaySegment.count, strokePaint);


        // Levels below the sync's subIndex are skipped; each level drawn gets its own colour from
        // keyBandColors.
        for (int k = viewport.geometry.getSync().subIndex; k < 6; k++) {
            // draw grid lines
            strokePaint.setStrokeWidth(w);
            strokePaint.setColor(keyBandColors[k]);
            canvas.drawLines(segments[k].values, 0, segments[k].count, strokePaint);
        }

    }


    @Override
    protected void drawOverlay(Canvas canvas) {


        // fill key column
        viewport.geometry.copyBounds(boundsF);
        // Cutting the right edge at the x offset limits the fill to the left key column.
        boundsF.right = viewport.geometry.getOffsetX();
        fillPaint.setColor(colorPrimary);
        canvas.drawRect(boundsF, fillPaint);

        // Labels are rebuilt when labelTable.lastIndex differs from the current column count.
        if ( labelTable.lastIndex != viewport.geometry.getColumnCount() )
                segmentLayout.buildLabels(labelTable, viewport.geometry, viewport.geometry.getSync());


        drawLabels(canvas, viewport.geometry.getSync().mainIndex, 5);

        viewport.geometry.getBoundsArray(pointBuffer);
        int row = viewport.gestureState.getRow();

        // current cursor
        boolean isVisible = GeometryHelper.isPointInRow(viewport.geometry, pointBuffer, row, lineBuffer);
        if ( isVisible ) {

            // The arrow takes half the key column's width and starts at its middle: an x offset of
            // 40 gives an arrow from x 20 to 40.
            float arrowSize = viewport.geometry.getOffsetX() * 0.5f;
            float startX = arrowSize;
            float startY = lineBuffer[1];

            // The path is built on first use and reused after that.
            if ( arrowPath == null )
                buildArrowPath(arrowSize);

            canvas.save();
            // Shifting up by half the arrow's height centres it on the row line.
            canvas.translate(startX, startY - 0.5f * arrowSize);
            canvas.drawPath(arrowPath, pathPaint);
            canvas.restore();
        }
    }


    @Override
    protected void drawBeatLabels(Canvas canvas) {
        drawKeyBands(canvas);
    }



    @Override
    protected void drawBackground(Canvas canvas) {
        // draw scale rows if enabled
        if ( viewport.scaleVisible ) {


            if ( noteNames == null )
                noteNames = (FixedOffset) viewport.rowValueConverter;

            float h = viewport.geometry.getOffsetY();
            viewport.geometry.getBoundsArray(lineBuffer);
            int segmentSize = overlaySegment.count / 4;

            for (int j = 0; j < segmentSize - 1; j++) {

                int note = noteNames.shift(overlaySegment.indices[j]);

                if (Scales.isInScale(note, viewport.scale.first, viewport.scale.second)) {
                    canvas.drawRect(
                            overlaySegment.values[j * 4],
                            h,
                            overlaySegment.values[(j + 1) * 4],
                            lineBuffer[3],
                            overlayPaint);
                }
            }
        }
    }


    /**
     * Builds a right-pointing triangle through (0,0), (size, size/2) and (0, size).
     */
    final void buildArrowPath(float arrowSize) {

        arrowPath = new Path();
        arrowPath.moveTo(0f, 0f);
        arrowPath.lineTo(arrowSize, 0.5f * arrowSize);
        arrowPath.lineTo(0f, arrowSize);
        arrowPath.lineTo(0f, 0f); // close
        arrowPath.close();

    }


}
