/*
 * Draws the shared layers of a grid editor. drawAll collects cells from the viewport's cell
 * container, rebuilds the grid-line and row-border buffers, then calls overridable hooks in a
 * fixed order around two passes of cell drawing. Cells in the gesture state's highlighted set are
 * drawn in the second pass with foreground set, so they sit on top and subclasses can style them
 * apart. Scratch arrays such as pointBuffer and lineBuffer are reused across methods within one
 * frame, so each method refills them before reading. setViewport must run before drawAll, because
 * its steps read the viewport.
 */
package com.sellavo.seqvence.editors.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import app.pattern.grid.Cell;
import app.pattern.grid.EmptyCell;
import app.pattern.grid.LabelCell;
import app.pattern.grid.NoteCell;
import app.pattern.grid.ParamCell;
import app.pattern.grid.RangeCell;
import app.pattern.grid.ValueCell;
import app.timeline.Buffers;
import app.timeline.LabelState;
import app.timeline.TickCalculator;

import co.seqvence.seqvence2.free.R;

import java.util.ArrayList;
import java.util.List;

/** Common methods for sequencer background, header and event drawing */
public abstract class GridBaseView {

    /**
     * Holds every cell for the current frame; drawAll clears it and refills it from the cell
     * container before any drawing.
     */
    protected List<Cell> notes = new ArrayList<>(64);
    protected List<Cell> visibleNotes = new ArrayList<>(32); // selected cells, drawn last
    protected List<Cell> hiddenNotes = new ArrayList<>(32); // other cells, drawn first

    /**
     * Subclasses read this flag, for example to apply the drag offset and pick a paint, so it must
     * match the pass that is running.
     */
    protected boolean foreground = false; // true while drawing selected cells

    protected SequencerState viewport;
    protected Canvas canvas;
    protected TickCalculator segmentLayout = new TickCalculator();
    protected final float[] scaleFactors = new float[]{0.5f, 0.5f, 1f, 2f, 3f, 4f};
    /**
     * Shared scratch array for bounds or rectangle corners as [left, top, right, bottom]; its
     * contents last only until the next method writes it.
     */
    protected float[] pointBuffer = new float[32];
    protected float[] lineBuffer = new float[32];
    protected  float[] coordBuffer = new float[2];
    protected float[] corners = new float[4];
    protected RectF boundsF = new RectF();
    protected RectF clipF = new RectF();
    protected Rect tmpRect = new Rect();
    /**
     * Integer bounds written by toIntBounds in updateLayout and passed to both buffer fillers.
     */
    protected int[] indices = new int[4];
    /**
     * Looked up by segment index in drawLabels; subclasses rebuild it through segmentLayout.
     */
    protected LabelState labelTable = new LabelState();

    protected final int baseColor;
    /**
     * Six grid-line buffers, one per level, filled by segmentLayout; each line takes four floats
     * in values, and indices holds one label key per line.
     */
    protected Buffers[] segments;
    /**
     * Row-border lines, filled by CellFiller with the same four-floats-per-line layout.
     */
    protected Buffers overlaySegment;
    protected Paint fillPaint, antiAliasPaint, strokePaint;
    protected int colorPrimary, colorText12, colorBorder, colorWhite, color500, secondaryTextColor;
    /**
     * Pixel size of one dp, used as the unit for stroke widths, paddings and radii.
     */
    protected final float oneDp;
    protected float textSize12;
    protected Paint labelPaint;
    protected Drawable moveIcon, unfoldIcon;


    public GridBaseView(Context ctx, int color) {

        this.baseColor = color;
        // The count of six matches the level count passed to fillBuffers in updateLayout.
        segments = new Buffers[6];
        for (int k = 0; k < 6; k++)
            segments[k] = new Buffers();

        overlaySegment = new Buffers();
        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL);

        strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setStyle(Paint.Style.STROKE);

        antiAliasPaint = new Paint();
        antiAliasPaint.setAntiAlias(true);

        colorPrimary = ctx.getResources().getColor(R.color.colorPrimary1);
        colorText12 = ctx.getResources().getColor(R.color.colorText12PercPrim3);
        colorWhite = ctx.getResources().getColor(R.color.colorWhite);
        color500 = ctx.getResources().getColor(R.color.color1_500);
        // colorBorder reads the same resource as colorWhite.
        colorBorder = ctx.getResources().getColor(R.color.colorWhite);
        oneDp = ctx.getResources().getDimensionPixelSize(R.dimen.onedp);

        textSize12 = ctx.getResources().getDimensionPixelSize(R.dimen.text_size_12);

        labelPaint = new Paint();
        labelPaint.setAntiAlias(true);
        // With right alignment the x passed in drawLabels is the text's right edge, so labels end
        // 4dp left of the grid's x offset.
        labelPaint.setTextAlign(Paint.Align.RIGHT);
        labelPaint.setTextSize(textSize12);
        labelPaint.setColor(ctx.getResources().getColor(R.color.colorText25Perc));

        moveIcon = ctx.getResources().getDrawable(R.drawable.ic_open_with_prim3_24dp);
        unfoldIcon = ctx.getResources().getDrawable(R.drawable.ic_unfold_more1_prim3_24dp);
        secondaryTextColor = ctx.getResources().getColor(R.color.colorTextSecondary);
    }


    public void setViewport(SequencerState viewport) {
        this.viewport = viewport;
    }

    protected void drawTopBorder(Canvas canvas) {
        // A negative marked unit means there is no marker, so nothing is drawn.
        if ( viewport.markedTimeUnit < 0 ) return;

        viewport.geometry.getBoundsArray(pointBuffer);
        // isPointInRow writes the row's line into lineBuffer and reports whether it is visible;
        // only its first four floats, one line, are drawn.
        boolean isVisible = GeometryHelper.isPointInRow(viewport.geometry, pointBuffer, viewport.markedTimeUnit, lineBuffer);

        // For row 0 the line moves down 1.5dp, half the 3dp stroke, so the whole stroke lies below
        // the row's edge: a line at y 0 then spans 0 to 3dp.
        if ( viewport.markedTimeUnit == 0 ) {
            lineBuffer[1] += oneDp * 1.5f;
            lineBuffer[3] += oneDp * 1.5f;
        }
        if (isVisible) {
            strokePaint.setStrokeWidth(oneDp * 3f);
            strokePaint.setColor(colorWhite);
            canvas.drawLines(lineBuffer, 0, 4, strokePaint);
        }
    }


    protected void drawHeaderShade(Canvas canvas) {

        // The loop point is mapped to screen space through writeValues; pointBuffer[1] is then
        // overwritten so the shade starts 1dp below the loop line, e.g. loop y 200 and bottom 800
        // give a half-black rectangle from 201 to 800.
        viewport.geometry.getBoundsArray(pointBuffer);

        coordBuffer[0] = 0f;
        coordBuffer[1] = viewport.loopPoint;
        viewport.geometry.writeValues(coordBuffer, 0, 2);

        // When the loop point falls below the bottom bound, nothing is shaded.
        if ( coordBuffer[1] <= pointBuffer[3] ) {

            pointBuffer[1] = coordBuffer[1] + oneDp;
            fillPaint.setColor(0x80000000);
            canvas.drawRect(
                    pointBuffer[0],
                    pointBuffer[1],
                    pointBuffer[2],
                    pointBuffer[3],
                    fillPaint);

        }
    }


    /**
     * Must run each frame before lines or labels are drawn, since both read the buffers it fills;
     * drawAll calls it right after collecting cells.
     */
    protected void updateLayout() {

        viewport.geometry.getOffsetBoundsArray(pointBuffer);

        viewport.geometry.toIntBounds(pointBuffer, indices);
        // fill row borders
        CellFiller.fillSegmentData(viewport.geometry, indices, overlaySegment);
        //  fill grid lines
        segmentLayout.fillBuffers(viewport.geometry, indices, viewport.geometry.getSync(), 6, segments);
    }


    /**
     * Visits levels startSegment through endSegment inclusive; each line takes four floats, so a
     * count of 12 yields 3 labels, each placed 4dp below the line's start y.
     */
    protected void drawLabels(Canvas canvas, int startSegment, int endSegment) {
        float x, y;
        int startIndex;

        for ( int k = startSegment; k <= endSegment; k++ ) {

            Buffers segment = segments[k];
            int segmentSize = segment.count / 4;

            for ( int j = 0; j < segmentSize; j++ ) {

                y = segment.values[ j * 4 + 1 ] + oneDp * 4f;
                x = viewport.geometry.getOffsetX() - oneDp * 4f;
                startIndex = segment.indices[j];

                String label = labelTable.labels.get(startIndex);

                // Lines with no label or the label "1" are skipped.
                if ( label == null || label.equals("1") ) continue;
                canvas.drawText(label, x, y, labelPaint);
            }
        }
    }


    /**
     * rect is in grid units; the same drag offsets as computeNoteRect are applied before mapping
     * to screen space.
     */
    protected void drawNoteHandles(Canvas canvas, Rect rect) {

        pointBuffer[0] = rect.left;
        pointBuffer[1] = rect.top;
        pointBuffer[2] = rect.right;
        pointBuffer[3] = rect.bottom;


        // Mode 1 moves the whole rectangle by the drag x and y; mode 2 moves only the bottom edge,
        // stretching it.
        if ( viewport.dragOffsetDisplayType == 1 ) { // shift by drag offset

            GeometryHelper.translatePoints(pointBuffer, 0, 4,
                    viewport.dragState.getX(),
                    viewport.dragState.getY());

        }  else if ( viewport.dragOffsetDisplayType == 2 ) { // extend by resize offset

            pointBuffer[3] += viewport.dragState.getY();
        }

        // Scale [x,y] from note units to screen coordinates
        viewport.geometry.writeValues(pointBuffer, 0, 4);

        // draw bounds rectangle
        strokePaint.setStrokeWidth(oneDp * 2f);
        strokePaint.setColor(colorBorder);
        canvas.drawRect(pointBuffer[0], pointBuffer[1], pointBuffer[2], pointBuffer[3], strokePaint);

        fillPaint.setColor(colorBorder);

        // draw top and bottom circles
        canvas.drawCircle(pointBuffer[0], pointBuffer[1], oneDp * 8f, fillPaint);
        // The second circle sits on the bottom-right corner, opposite the top-left one.
        canvas.drawCircle(pointBuffer[2], pointBuffer[3], oneDp * 8f, fillPaint);



        float ux = viewport.geometry.getUnitSize();

        // Handle sizes scale with the grid unit, so with a unit of 2 each icon fills a 48px square
        // inside a bezel of radius 36.
        float circleRadius = 12f * ux;
        float bezelRadius = 18f * ux;

        int handleIndex = viewport.gestureState.getMode();

        viewport.geometry.computeHandleRect(pointBuffer, handleIndex, corners);
        float x1 = corners[0], y1 = corners[1], x2 = corners[2], y2 = corners[3]; // coordinates of top and bottom corners

        // Mode 0 draws only the outline and corner dots, without the icon handles.
        if (handleIndex != 0) { // top and bottom corners

            fillPaint.setColor(secondaryTextColor);
            canvas.drawCircle(x1, y1, bezelRadius, fillPaint);
            canvas.drawCircle(x2, y2, bezelRadius, fillPaint);
            moveIcon.setBounds((int) (x1 - circleRadius), (int) (y1 - circleRadius), (int) (x1 + circleRadius), (int) (y1 + circleRadius));
            moveIcon.draw(canvas);
            unfoldIcon.setBounds((int) (x2 - circleRadius), (int) (y2 - circleRadius), (int) (x2 + circleRadius), (int) (y2 + circleRadius));
            unfoldIcon.draw(canvas);
        }
    }


    void drawAll(Canvas canvas) {
        this.canvas = canvas;

        notes.clear();
        viewport.cellContainer.collectCells(notes);
        updateLayout();
        drawBackground(this.canvas);
        drawKeyLines(this.canvas);
        drawHighlight(this.canvas);

        visibleNotes.clear();
        hiddenNotes.clear();
        // Cells are split by membership in the highlighted set, keeping their collected order
        // within each list.
        for (int p = 0; p < notes.size(); p++) {
            Cell note = notes.get(p);
            if (viewport.gestureState.getHighlightedNotes().contains(note)) { // draw at the end
                visibleNotes.add(note);
            } else { // draw at the beginning
                hiddenNotes.add(note);
            }
        }

        foreground = false;
        for (int p = 0; p < hiddenNotes.size(); p++) {
            drawEvent(hiddenNotes.get(p));
        }

        // Runs between the passes, so its output covers ordinary cells but stays under highlighted
        // ones.
        drawBeforeNotes(this.canvas);

        foreground = true;
        for (int p = 0; p < visibleNotes.size(); p++) {
            drawEvent(visibleNotes.get(p));
        }

        // Handles are drawn only while the gesture state has a hit rectangle.
        if (viewport.gestureState.getHitRect() != null)
            drawNoteHandles(this.canvas, viewport.gestureState.getHitRect());

        drawTopBorder(this.canvas);
        drawBeatLabels(this.canvas);
        drawOverlay(this.canvas);
        drawHeaderShade(this.canvas);

        // The field holds a canvas only for the length of one drawAll call.
        this.canvas = null;
    }



    /**
     * Builds a rectangle one unit wide and start units tall: step 3, end 10, start 4 give [3, 10,
     * 4, 14] before offsets and mapping to screen.
     */
    public void computeNoteRect(int step, int end, int start,
                                 boolean includeDrag, float[] coords) {

        coords[0] = step;
        coords[1] = end;
        coords[2] = step + 1;
        coords[3] = end + start;

        if ( includeDrag ) {

            if ( viewport.dragOffsetDisplayType == 1 ) {

                GeometryHelper.translatePoints(coords, 0, 4,
                        viewport.dragState.getX(),
                        viewport.dragState.getY());

            } else if ( viewport.dragOffsetDisplayType == 2 ) {

                coords[3] += viewport.dragState.getY();
            }
        }

        viewport.geometry.writeValues(coords, 0, 4); // add offset

    }


    /**
     * Dispatches on the kind code and casts to the matching cell class; kinds outside 1 to 6 draw
     * nothing.
     */
    public void drawEvent(Cell event) {

        int t = event.getKind();

        if (t == 5)
            drawMarkerEvent((NoteCell) event);
        else if (t == 1)
            drawTempoEvent((ParamCell) event);
        else if ( t == 4 )
            drawRegionEvent((ValueCell) event);
        else if ( t == 6 )
            drawControlEvent((EmptyCell) event);
        else if ( t == 3 )
            drawNoteEvent((RangeCell) event);
        else if ( t == 2 )
            drawChordEvent((LabelCell) event);

    }

    /**
     * The per-kind drawers do nothing here; a subclass overrides the ones it shows.
     */
    public void drawMarkerEvent(NoteCell e) {
    }

    public void drawRegionEvent(ValueCell e) {
    }

    public void drawControlEvent(EmptyCell e) {
    }

    public void drawNoteEvent(RangeCell e) {
    }

    public void drawChordEvent(LabelCell e) {
    }

    public void drawTempoEvent(ParamCell e) {
    }

    /**
     * Hooks called by drawAll in this order: background, key lines, highlight, cells, beforeNotes,
     * handles, top border, beat labels, overlay, header shade.
     */
    protected abstract void drawKeyLines(Canvas canvas);
    protected void drawBackground(Canvas canvas) {}
    protected void drawBeforeNotes(Canvas canvas) {}
    protected abstract void drawOverlay(Canvas canvas);
    protected void drawBeatLabels(Canvas canvas) {}
    protected void drawHighlight(Canvas canvas) {}
}
