/*
 * Draws a compact step grid on top of GridBaseView. The constructor prepares paints, line colors
 * and two message strings. drawKeyLines strokes the line segments for the current subdivision
 * level and every level after it. drawOverlay fills the left strip and draws labels, and
 * drawHeaderShade darkens everything right of grid column 6 unless compact. drawTempoEvent paints
 * each parameter cell as a box holding a value bar or an offset number, chosen by
 * viewport.dragParams.mode; viewport.geometry converts its grid coordinates to screen coordinates
 * in place.
 */
package com.sellavo.seqvence.editors.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

import app.pattern.grid.EmptyCell;
import app.pattern.grid.ParamCell;
import app.timeline.GridConfig;
import app.util.Preconditions;

import co.seqvence.seqvence2.free.R;

public class CompactGridView extends GridBaseView {
    private final String messageLine1, messageLine2;
    private final boolean compact;
    /**
     * Scratch arrays reused on every draw, each laid out as left, top, right, bottom: rectBuffer
     * holds the cell rect, clipBounds the view bounds and barRect the inset value bar.
     */
    private float[] rectBuffer = new float[4];
    private float[] clipBounds = new float[4];
    private float[] barRect = new float[4];
    private Paint fillPaint2, barPaint, outlinePaint, valuePaint, labelPaint2, maskPaint;
    private final int maskColor;
    private final float textSize;
    private int[] colors = new int[6];

    public CompactGridView(Context context, int externalPath, boolean compact) {
        super(context, externalPath);

        this.compact = compact;

        // grid
        colors[0] = 0x60FFFFFF & context.getResources().getColor(R.color.colorText12PercPrim3);
        colors[1] = context.getResources().getColor(R.color.colorText12PercPrim3);
        colors[2] = context.getResources().getColor(R.color.colorText25PercPrim3);
        colors[3] = colors[4] = colors[5] = context.getResources().getColor(R.color.colorText50PercPrim3);

        textSize = context.getResources().getDimensionPixelSize(R.dimen.text_size_12);


        fillPaint2 = new Paint();
        fillPaint2.setAntiAlias(true);
        fillPaint2.setStyle(Paint.Style.FILL);
        fillPaint2.setColor(baseColor);

        int primaryColor = context.getResources().getColor(R.color.colorPrimary3);
        barPaint = new Paint(fillPaint2);
        barPaint.setColor(primaryColor);

        outlinePaint = new Paint();
        outlinePaint.setAntiAlias(true);
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setColor(primaryColor);
        outlinePaint.setStrokeWidth(oneDp);

        valuePaint = new Paint();
        valuePaint.setAntiAlias(true);
        valuePaint.setTextAlign(Paint.Align.CENTER);
        valuePaint.setTextSize(textSize);
        valuePaint.setColor(primaryColor);

        int textSize4 = context.getResources().getDimensionPixelSize(R.dimen.text_size_14);
        int labelColor = context.getResources().getColor(R.color.colorTextSecondary);

        labelPaint2 = new Paint();
        labelPaint2.setAntiAlias(true);
        labelPaint2.setTextSize(textSize4);
        labelPaint2.setColor(labelColor);
        labelPaint2.setTextAlign(Paint.Align.CENTER);

        messageLine1 = context.getResources().getString(R.string.msgStepSeqPremium1);
        messageLine2 = context.getResources().getString(R.string.msgStepSeqPremium2);

        maskColor = context.getResources().getColor(R.color.colorBlackMask);
        maskPaint = new Paint(fillPaint2);
        maskPaint.setColor(maskColor);
    }

    /**
     * At subIndex 0 every cell spans one step. At subIndex 1 a step on a multiple of divisions[1]
     * / divisions[0] spans two when the cell at step + 1 is null: divisions 4 and 8 give a ratio
     * of 2, so step 4 spans 2 if step 5 is empty. Any other subIndex passes false to
     * Preconditions.check and returns 1.
     */
    private int getStepSpan(int track, int step) {
        GridConfig geometry = viewport.geometry.getSync();
        int trackSize = 1;

        switch (geometry.subIndex) {
            case 0:
                break;
            case 1:
                if (step % (geometry.divisions[1] / geometry.divisions[0]) == 0) {
                    if (viewport.cellContainer.getCell(track, step + 1) == null) {
                        trackSize = 2;
                    }
                }
                break;
            default:
                Preconditions.check(false);
                break;
        }

        return trackSize;
    }

    @Override
    protected void drawBeforeNotes(Canvas canvas) {
    }

    @Override
    protected void drawKeyLines(Canvas canvas) {
        float w = oneDp * 2;

        strokePaint.setColor(colorText12);
        strokePaint.setStrokeWidth(w);
        canvas.drawLines(overlaySegment.values, 0, overlaySegment.count, strokePaint);

        // Levels below subIndex are skipped, so with subIndex 1 only segments 1 through 5 are
        // drawn.
        int subIndex = viewport.geometry.getSync().subIndex;
        for (int i = subIndex; i < 6; i++) {
            strokePaint.setStrokeWidth(w);
            strokePaint.setColor(colors[i]);
            canvas.drawLines(segments[i].values, 0, segments[i].count, strokePaint);
        }
    }

    @Override
    protected void drawOverlay(Canvas canvas) {
        viewport.geometry.copyBounds(boundsF);
        boundsF.right = viewport.geometry.getOffsetX();

        fillPaint.setColor(colorPrimary);
        canvas.drawRect(boundsF, fillPaint);

        // Labels are rebuilt only when the cached table was built for a different column count,
        // not on every frame.
        if (labelTable.lastIndex != viewport.geometry.getColumnCount()) {
            segmentLayout.buildLabels(labelTable, viewport.geometry, viewport.geometry.getSync());
        }
        drawLabels(canvas, viewport.geometry.getSync().mainIndex, 5);
    }

    @Override
    protected void drawHeaderShade(Canvas canvas) {
        super.drawHeaderShade(canvas);

        if (!compact) {
            // draw message hint
            viewport.geometry.getBoundsArray(pointBuffer);
            float boundWidth = pointBuffer[2] - pointBuffer[0];
            coordBuffer[0] = 6;
            coordBuffer[1] = 0;
            viewport.geometry.writeValues(coordBuffer, 0, 2);
            if (coordBuffer[0] < pointBuffer[2]) {
                pointBuffer[0] = coordBuffer[0] + oneDp;
                fillPaint.setColor(0x80000000);
                canvas.drawRect(pointBuffer[0], pointBuffer[1], pointBuffer[2], pointBuffer[3], fillPaint);
                // Text needs a shade at least a third of the bounds width: with bounds 0 to 900
                // and column 6 at x 600, the shade spans 601 to 900, width 299, below 300, so no
                // text is drawn. The second line sits one text height, descent minus ascent, below
                // the first.
                if ((pointBuffer[2] - pointBuffer[0]) >= (boundWidth / 3)) {
                    float x = pointBuffer[0] + (pointBuffer[2] - pointBuffer[0]) / 2;
                    float y1 = pointBuffer[1] + (pointBuffer[3] - pointBuffer[1]) / 3;
                    canvas.drawText(messageLine1, x, y1, labelPaint2);
                    float y2 = y1 + (labelPaint2.descent() - labelPaint2.ascent());
                    canvas.drawText(messageLine2, x, y2, labelPaint2);
                }

            }
        }
    }

    @Override
    public void drawControlEvent(EmptyCell record) {
    }

    @Override
    public void drawTempoEvent(ParamCell record) {
        // The cell rect uses track on x and step on y and covers getStepSpan steps. It is
        // converted to screen units and drawn only when it overlaps the view bounds.
        int span = getStepSpan(record.track, record.step);
        rectBuffer[0] = record.track;
        rectBuffer[1] = record.step;
        rectBuffer[2] = record.track + 1;
        rectBuffer[3] = record.step + span;

        viewport.geometry.writeValues(rectBuffer, 0, 4);
        viewport.geometry.getBoundsArray(clipBounds);
        if (rectBuffer[0] < clipBounds[2] && rectBuffer[2] > clipBounds[0]
                && rectBuffer[1] < clipBounds[3] && rectBuffer[3] > clipBounds[1]) {
            GeometryHelper.inflateRect(oneDp, rectBuffer);

            canvas.drawRect(rectBuffer[0], rectBuffer[1], rectBuffer[2], rectBuffer[3], fillPaint2);

            // The value bar sits 4dp inside the cell's left, top and right edges and is 4dp tall.
            barRect[0] = rectBuffer[0] + oneDp * 4;
            barRect[1] = rectBuffer[1] + oneDp * 4;
            barRect[2] = rectBuffer[2] - oneDp * 4;
            barRect[3] = barRect[1] + oneDp * 4;

            int deltaValue = 0;
            int mode = viewport.dragParams.mode;
            switch (mode) {
                case 1:
                    // value bar
                    if (viewport.dragParams.active) {
                        if (viewport.dragParams.track == record.track && viewport.dragParams.step == record.step) {
                            deltaValue = viewport.dragParams.delta;
                        }
                    }
                    // Fill fraction on a 0 to 127 scale: base 64 with no drag gives about 0.504,
                    // so the bar fills just over half its outline.
                    float a = (float) (deltaValue + record.base) / 127;
                    canvas.drawRect(barRect[0], barRect[1], barRect[2], barRect[3], outlinePaint);
                    barRect[2] = barRect[0] + (barRect[2] - barRect[0]) * a;
                    canvas.drawRect(barRect[0], barRect[1], barRect[2], barRect[3], barPaint);
                    break;
                case 2:
                    // offset text
                    String message = record.label;
                    boolean active = false;
                    if (viewport.dragParams.active) {
                        if (viewport.dragParams.track == record.track && viewport.dragParams.step == record.step) {
                            deltaValue = viewport.dragParams.delta;
                            active = true;
                        }
                    }
                    // Only the cell being dragged shows a computed offset, and every other cell
                    // shows record.label. Positive values get a plus sign: offset 3 with delta -5
                    // gives -2, offset 1 with delta 3 gives +4.
                    if (active) {
                        int offsetValue = record.offset + deltaValue;
                        if (offsetValue < 0) {
                            message = String.valueOf(offsetValue);
                        } else if (offsetValue == 0) {
                            message = String.valueOf(offsetValue);
                        } else {
                            message = "+" + String.valueOf(offsetValue);
                        }
                    }
                    float ox = (rectBuffer[2] + rectBuffer[0]) / 2;
                    float oy = (rectBuffer[3] + rectBuffer[1]) / 2;
                    // With ascent -12 and descent 3, oh is -4.5, so the baseline moves 4.5 px
                    // below the center and the text sits vertically centered.
                    float oh = (valuePaint.descent() + valuePaint.ascent()) * 0.5f;
                    canvas.drawText(message, ox, oy - oh, valuePaint);
                    break;
            }
        }
    }
}
