/*
 * Draws the combinator grid: one rounded cell per clip of the pattern in CombCellGrid, then a "+"
 * cell in the next free slot while there are fewer than 8 clips. setDrawData must be called before
 * the first draw, because onDraw reads the pattern without a null check. Each cell gets a fill
 * whose color marks the active clip, an outline, an extra white outline for the grid's
 * highlightIndex, and a preview of the source track drawn by CombinatorRenderer. When the clip
 * carries automation, the cell also gets a bar graph of the first automation's levels in its left
 * third. The scratch arrays cellRect and stepRect are reused for every cell, so cell geometry
 * needs no new arrays per frame.
 */
package com.sellavo.seqvence.editors.fragment_combinator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import app.config.AppConfig;
import app.context.AudioEngine;
import app.event.EventBase;
import app.event.FloatEvent;
import app.config.AutomationRef;
import app.config.Channel;
import app.config.Event;
import app.config.Pattern;
import app.config.Track;

import com.sellavo.seqvence.editors.view.GeometryHelper;

import co.seqvence.seqvence2.free.R;

import java.util.List;

public class ViewCombCells extends View
{
    private CombinatorRenderer iconRenderer;
    private CombCellGrid drawData;
    private Rect bounds = new Rect();
    private float cornerRadius;
    private Paint fillPaint;
    /**
     * Scratch rect {left, top, right, bottom}, rewritten by computeCellBounds for each cell and
     * for the add button.
     */
    private float[] cellRect = new float[4];
    /**
     * Scratch rect for a sub-area of a cell. drawCellContent and drawLevelLines each copy it
     * afresh from the cell rect before changing it.
     */
    private float[] stepRect = new float[4];
    private float[] spareRect = new float[4];
    private Drawable addIcon;
    private Paint labelPaint;
    private Paint strokePaint;
    private Paint textPaint;
    private Paint highlightPaint;

    private int activeColor;
    private int colorWhite;
    private int highlightColor;
    private int secondaryTextColor;
    private int tertiaryTextColor;
    private float density;
    private Paint thinStrokePaint;
    private int highlightIndex = -1;

    /**
     * 32 level buckets per automation preview. lineVertices holds 4 floats (x0, y0, x1, y1) per
     * bucket, 128 in all.
     */
    private float[] sampleLevels = new float[32];
    private float[] lineVertices = new float[4 * sampleLevels.length];

    public ViewCombCells(Context context) {
        super(context);
        initialize(context, null, 0);
    }

    private void initialize(Context context, AttributeSet attrs, int defStyle) {
        int textSize = context.getResources().getDimensionPixelSize(R.dimen.text_size_14);
        int textSizeSmall = context.getResources().getDimensionPixelSize(R.dimen.text_size_12);
        int textSizeLarge = context.getResources().getDimensionPixelSize(R.dimen.text_size_14);
        activeColor = context.getResources().getColor(R.color.colorPrimary3);
        colorWhite = context.getResources().getColor(R.color.colorWhite);
        highlightColor = context.getResources().getColor(R.color.colorPrimary2);
        secondaryTextColor = context.getResources().getColor(R.color.colorTextSecondary);
        tertiaryTextColor = context.getResources().getColor(R.color.colorTextTertiary);
        // Pixel size of one dp, used as the unit for stroke widths, insets and corner radius.
        density = context.getResources().getDimensionPixelSize(R.dimen.onedp);
        cornerRadius = density * 2;

        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(activeColor);

        strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setStyle(Paint.Style.STROKE);

        // Copies strokePaint's anti-alias and stroke style, then sets its own width and color for
        // the level lines.
        thinStrokePaint = new Paint(strokePaint);
        thinStrokePaint.setStrokeWidth(density);
        thinStrokePaint.setColor(tertiaryTextColor);

        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setTextSize(textSize);
        textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        textPaint.setColor(secondaryTextColor);

        highlightPaint = new Paint(fillPaint);
        highlightPaint.setColor(highlightColor);

        labelPaint = new Paint();
        labelPaint.setAntiAlias(true);
        labelPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
        labelPaint.setTextSize(
                context.getResources().getDimensionPixelSize(R.dimen.text_size_20));

        labelPaint.setTextAlign(Paint.Align.CENTER);
        labelPaint.setColor(secondaryTextColor);

        iconRenderer = new CombinatorRenderer(context);
        addIcon = context.getDrawable(R.drawable.ic_automation_white_tertiary);
    }

    public void setDrawData(CombCellGrid data)
    {
        this.drawData = data;
    }

    public ViewCombCells(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context, attrs, 0);
    }

    public ViewCombCells(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        for(int i=0; i<drawData.pattern.clips.size(); i++)
        {
            Event clipData = drawData.pattern.clips.get(i);
            drawCell(drawData.pattern, clipData, canvas, i);
        }

        drawAddButton(canvas);
    }

    @Override
    public void postInvalidateOnAnimation() {
        super.postInvalidateOnAnimation();
    }

    /**
     * Changes the fill used for the active cell and requests a redraw on the next animation frame.
     */
    public void setColorHighlight(int color) {
        this.activeColor = color;
        postInvalidateOnAnimation();
    }

    /**
     * While the processor state is 1, this index replaces the pattern's own value when picking the
     * active cell; see drawCell.
     */
    public void setDisplayHighlighedIndex(int index) {
        this.highlightIndex = index;
    }


    /**
     * Cell size comes from integer division of the padded content size by the column and row
     * counts before it is stored as float. With a content width of 1000 and 3 columns, each cell
     * is 333 wide and one pixel is left over on the right. The method also works for indices past
     * the last clip, which drawAddButton relies on.
     */
    public void computeCellBounds(int index, float[] rect)
    {
        int row = drawData.rowOf(index);
        int col = drawData.columnOf(index);

        // Before layout, getWidth and getHeight return 0, so the computed cells have no usable
        // size.
        fillContentRect(bounds);

        int contentRight = bounds.right;
        int contentLeft = bounds.left;
        int contentBottom = bounds.bottom;
        int contentTop = bounds.top;

        float cellWidth = (contentRight - contentLeft) / drawData.columns;
        float cellHeight = (contentBottom - contentTop) / drawData.rows;

        rect[0] = contentLeft + col*cellWidth; // left
        rect[1] = contentTop + row*cellHeight; // top
        rect[2] = rect[0] + cellWidth; // right
        rect[3] = rect[1] + cellHeight; // bottom
    }


    public void fillContentRect(Rect rect)
    {
        rect.left = getPaddingLeft();
        rect.top = getPaddingTop();
        rect.right = getWidth() - getPaddingRight();
        rect.bottom = getHeight() - getPaddingBottom();
    }

    private void drawAddButton(Canvas canvas)
    {
        // Uses the same limit of 8 as CombCellGrid.canAddCell. The button sits at index
        // clips.size(), the only index that method accepts.
        if(drawData.pattern.clips.size() < 8)
        {
            computeCellBounds(drawData.pattern.clips.size(), cellRect);
            GeometryHelper.inflateRect(density * 1.5f, cellRect);

            canvas.drawRoundRect(cellRect[0], cellRect[1], cellRect[2], cellRect[3], cornerRadius, cornerRadius, highlightPaint);

            // ascent is negative, so half of descent plus ascent is a negative offset. Subtracting
            // it moves the baseline down so the "+" glyph is centered vertically in the cell.
            float textHeight = labelPaint.descent() + labelPaint.ascent();
            float baseLineAutoBandY = textHeight * 0.5f;
            canvas.drawText("+", (cellRect[0] + cellRect[2]) / 2, (cellRect[1] + cellRect[3]) / 2 - baseLineAutoBandY, labelPaint);
        }
    }

    private void drawCell(Pattern originPattern, Event clip, Canvas canvas, int index)
    {
        int color;
        computeCellBounds(index, cellRect);
        // The three inflateRect calls act cumulatively on cellRect. The outline is drawn on a rect
        // adjusted from the fill's, and the content on one adjusted again from the outline's.
        GeometryHelper.inflateRect(density, cellRect);

        // In processor state 1, the active cell follows the index set through
        // setDisplayHighlighedIndex; otherwise it follows pattern.getValue(). The active cell is
        // filled with activeColor and every other cell with highlightColor.
        boolean forceSelection = AudioEngine.getInstance().processor.getState() == 1;
        int activePattern = forceSelection ? (highlightIndex) : (drawData.pattern.getValue());
        color = (index == activePattern) ? activeColor : highlightColor;

        fillPaint.setColor(color);
        canvas.drawRoundRect(cellRect[0], cellRect[1], cellRect[2], cellRect[3], cornerRadius, cornerRadius, fillPaint);

        GeometryHelper.inflateRect(density * 0.5f, cellRect);
        strokePaint.setColor(tertiaryTextColor);
        strokePaint.setStrokeWidth(density);
        canvas.drawRoundRect(cellRect[0], cellRect[1], cellRect[2], cellRect[3], cornerRadius, cornerRadius, strokePaint);

        // drawData.highlightIndex is separate from the active index above, so the two can mark
        // different cells at the same time.
        if(index == drawData.highlightIndex)
        {
            strokePaint.setColor(colorWhite);
            strokePaint.setStrokeWidth(2*density);
            canvas.drawRoundRect(cellRect[0], cellRect[1], cellRect[2], cellRect[3], cornerRadius, cornerRadius, strokePaint);
        }

        GeometryHelper.inflateRect(2*density, cellRect);
        // Content is drawn first and the level lines paint on top of it. Both copy stepRect from
        // cellRect, so their order does not change their geometry.
        drawCellContent(originPattern, clip, canvas, cellRect);
        drawLevelLines(originPattern, clip, canvas, cellRect);
    }

    private void drawLevelLines(Pattern originPattern, Event clip, Canvas canvas, float[] targetRect)
    {
        // Clips without automation get no level graph, and drawCellContent then keeps the full
        // cell width for them.
        if(clip.params.size() == 0)
            return;

        for(int i=0; i<4; i++)
            stepRect[i] = targetRect[i];

        // The graph takes the left 33% of the cell, the part drawCellContent leaves free when
        // automation is present.
        stepRect[2] = targetRect[0] + (targetRect[2] - targetRect[0]) * 0.33f; // 33% 차지

        // Only the clip's first automation reference is previewed.
        AutomationRef sdr = clip.params.get(0);

        Channel chSrc = originPattern.getEngine().getChannel(sdr.setId);
        if(chSrc == null)
            return;

        Track trackSrc = chSrc.getSlot(sdr.patternId);
        if(trackSrc == null)
            return;

        // Buckets with no event stay at 0 and draw as zero-length lines.
        for(int i=0; i<sampleLevels.length; i++)
            sampleLevels[i] = 0; // default

        int numSamples = sampleLevels.length;
        // Maps an event position to a bucket. With a track length of 3840 and an event at ppq 960,
        // the index is 960/3840*32 = 8.
        float kPPQFactorY = 1.0f / trackSrc.events.getLength();


        List<EventBase> events = trackSrc.events.getEvents();

        for(int i=0; i<events.size(); i++)
        {
            EventBase ev = events.get(i);
            // Only events of type 4 are read, as FloatEvent. If several land in the same bucket,
            // the later one in the list wins.
            if(ev.eventType == 4)
            {
                FloatEvent evp = (FloatEvent)ev;
                int index = (int)(evp.ppq * kPPQFactorY * numSamples);
                if((index < 0) || (index >= numSamples)) // invalid range
                    continue;

                sampleLevels[index] = evp.floatValue;
            }
        }

        int iVertex = 0;
        float stepHeight = stepRect[3] - stepRect[1];
        float stepWidth = stepRect[2] - stepRect[0];

        numSamples = sampleLevels.length;
        for(int i=0; i<numSamples; i++)
        {
            // Buckets run from top to bottom. Each is a horizontal line that starts at the graph's
            // left edge and whose length is the level times the graph width, so a level of 1 spans
            // the whole left third.
            float stepY = stepRect[1] + stepHeight/numSamples * i;

            lineVertices[iVertex++] = stepRect[0];
            lineVertices[iVertex++] = stepY;
            lineVertices[iVertex++] = stepRect[0] + sampleLevels[i] * stepWidth;
            lineVertices[iVertex++] = stepY;
        }

        // iVertex ends at 128, one line per bucket.
        canvas.drawLines(lineVertices, 0, iVertex, thinStrokePaint);
    }

    private void drawCellContent(Pattern originPattern, Event clip, Canvas canvas, float[] targetRect)
    {
        for(int i=0; i<4; i++)
            stepRect[i] = targetRect[i];

        // With automation present, the content preview starts at 33% of the width so it does not
        // overlap the level graph.
        if(clip.params.size() > 0)
            stepRect[0] = targetRect[0] + (targetRect[2] - targetRect[0]) * 0.33f; // 33% 차지

        AppConfig config = originPattern.getEngine().getGrid();
        Channel chSrc = originPattern.getEngine().getChannel(clip.type);
        if(chSrc == null)
            return;

        Track trackSrc = chSrc.getSlot(clip.value);
        if(trackSrc == null)
            return;

        int length = trackSrc.events.getLength();
        int clipType = clip.type;
        // Clip types 201 and 202 draw beat bands across the full cell rect and their event preview
        // in stepRect. Type 203 draws only track rows, and any other type draws nothing.
        if(clipType == 201)
        {
            iconRenderer.drawBeatBands(length, config, canvas, targetRect);
            iconRenderer.drawNoteBlocks(trackSrc.events, config, canvas, stepRect, density);
        }
        else if(clipType == 203)
        {
            iconRenderer.drawTrackRows(trackSrc.events, originPattern.getEngine(), config, canvas, stepRect, density);
        }
        else if(clipType == 202)
        {
            iconRenderer.drawBeatBands(length, config, canvas, targetRect);
            iconRenderer.drawNoteConnectors(trackSrc.events, canvas, stepRect);
        }
    }
}
