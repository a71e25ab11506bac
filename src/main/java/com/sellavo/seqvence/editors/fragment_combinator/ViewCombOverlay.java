/*
 * Draws on top of ViewCombCells and reuses its computeCellBounds, so overlay shapes line up with
 * the cells. While active and given a measure count and a relative position, it draws a playhead
 * line across the cell at displayHighlightIndex. It then fills the cell being edited on the active
 * track with the drawer's current color. setViewCells and setDrawData must both be called before
 * drawing, and drawData needs clipItems and drawer set, because onDraw dereferences them without
 * checks.
 */
package com.sellavo.seqvence.editors.fragment_combinator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import app.config.Event;

import co.seqvence.seqvence2.free.R;

public class ViewCombOverlay extends View {
    private Paint activeStrokePaint;
    private Paint fillPaint;
    private float[] cellRect = new float[4];

    private float cornerRadius; // for view overlay
    private float density;
    private ViewCombCells cells;
    private CombCellGrid drawData;
    private boolean active;
    private int displayHighlightIndex = -1;

    public void setViewCells(ViewCombCells cells)
    {
        this.cells = cells;
    }

    /**
     * Both values stay negative until set, which keeps the playhead hidden.
     */
    private int measureCount = -1;
    private double elapsedRelative = -1;


    public ViewCombOverlay(Context context) {
        super(context);
        initialize(context);
    }

    private void initialize(Context context) {
        density = context.getResources().getDimensionPixelSize(R.dimen.onedp);
        cornerRadius = density * 2;

        activeStrokePaint = new Paint();
        activeStrokePaint.setAntiAlias(true);
        activeStrokePaint.setStyle(Paint.Style.STROKE);
        activeStrokePaint.setStrokeWidth(2*density);
        activeStrokePaint.setColor(0xffffffff); // default highlight color

        fillPaint = new Paint();
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(0x00ffffff); // transparent
    }

    public void setMeasureCount(int measureCount)
    {
        this.measureCount = measureCount;
    }

    public void setElapsedRelative(double elapsedRelative) {
        this.elapsedRelative = elapsedRelative;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
    public ViewCombOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public void setDrawData(CombCellGrid data)
    {
        this.drawData = data;
    }
    public ViewCombOverlay(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(context);
    }

    public void setDisplayHighlighedIndex(int index) {
        this.displayHighlightIndex = index;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        if(active)
        {
            if( (measureCount > -1) && (elapsedRelative >= 0))
            {
                int index = displayHighlightIndex;
                if((index >= 0) && (index < drawData.pattern.clips.size()))
                {
                    cells.computeCellBounds(index, cellRect);
                    // cellRect[1] = top, cellRect[3] = bottom
                    Event clip = drawData.pattern.clips.get(index);
                    int clipSteps = drawData.pattern.getSequencer().getClipSteps(clip.type, clip.value);
                    if(clipSteps > 0)
                    {
                        // The playhead moves down the cell over clipSteps measures. With clipSteps
                        // 4, measureCount 6 and elapsedRelative 0.5, residual is 2 and the line
                        // sits at (2 + 0.5)/4 = 62.5% of the cell height.
                        float residual = measureCount % clipSteps;
                        float baseLineY = cellRect[1] + ((residual + (float)elapsedRelative) / clipSteps) * (cellRect[3] - cellRect[1]);
                        // Inset by 2 dp on each side so the line stays inside the cell outline.
                        canvas.drawLine(cellRect[0] + 2*density, baseLineY, cellRect[2]-2*density, baseLineY, activeStrokePaint);
                    }
                }
            }
        }

        int subHighlightIndex = -1;
        boolean isActiveChannel = false;
        FragmentCombinator.QueuedEdit activeEdit = null;
        // Only the first queued edit whose trackIndex matches activeTrackId is used.
        for(int i=0; i<drawData.clipItems.size(); i++)
        {
            FragmentCombinator.QueuedEdit item = drawData.clipItems.get(i);
            if(item.trackIndex == drawData.activeTrackId)
            {
                isActiveChannel = true;
                activeEdit = item;
                break;
            }
        }

        // sub-highlight
        if(isActiveChannel && activeEdit != null)
        {
            // A cellIndex of -1 falls back to the cell currently shown as highlighted.
            if(activeEdit.cellIndex != -1)
            {
                subHighlightIndex = activeEdit.cellIndex;
            }
            else if(activeEdit.cellIndex == -1)
            {
                subHighlightIndex = displayHighlightIndex;
            }
        }

        for(int i=0; i<drawData.pattern.clips.size(); i++)
        {
            cells.computeCellBounds(i, cellRect);
            // All other cells get a fully transparent fill, which leaves them visually unchanged.
            int color = (i == subHighlightIndex) ? drawData.drawer.getCurrentColor() : 0x00ffffff;
            fillPaint.setColor(color);
            canvas.drawRoundRect(cellRect[0], cellRect[1], cellRect[2], cellRect[3], cornerRadius, cornerRadius, fillPaint);
        }
    }
}
