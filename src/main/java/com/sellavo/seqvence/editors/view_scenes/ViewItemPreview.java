/*
 * Draws a miniature of a Sequencer for one scene. Each pattern becomes a block of clip cells four
 * columns wide, the cell matching the scene's parameter value for that pattern is filled, and
 * every cell gets a thin outline. Blocks stack down the view one or two rows tall, and an
 * activated view gets a white rounded border. setCombModel and setSceneId only store values and
 * request no redraw; with no model, only the border can appear.
 */
package com.sellavo.seqvence.editors.view_scenes;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import app.config.EngineState;
import app.config.Event;
import app.config.ParamInfo;
import app.config.Pattern;
import app.config.Sequencer;
import app.sequencer.ui.ColorPalette;

import co.seqvence.seqvence2.free.R;

public class ViewItemPreview extends View {
    private Paint fillPaint, activeBorderPaint, strokePaint;
    private float oneDp;
    private float cornerRadius;
    private int activeColor;
    private ColorPalette colorPalette;
    private Sequencer combModel;
    private int sceneId = -1;

    public ViewItemPreview(Context context) {
        super(context);
        init(context);
    }

    public ViewItemPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ViewItemPreview(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        oneDp = context.getResources().getDimensionPixelSize(R.dimen.onedp);
        cornerRadius = oneDp * 2;
        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(0xFF000000);
        activeColor = context.getResources().getColor(R.color.color1_500);
        colorPalette = new ColorPalette(context);

        strokePaint = new Paint(fillPaint);
        strokePaint.setStyle(Paint.Style.STROKE);
        int color = context.getResources().getColor(R.color.colorTextTertiary);
        strokePaint.setColor(color);
        strokePaint.setStrokeWidth(oneDp * 0.5f);

        activeBorderPaint = new Paint();
        activeBorderPaint.setStyle(Paint.Style.STROKE);
        activeBorderPaint.setAntiAlias(true);
        activeBorderPaint.setStrokeWidth(oneDp);
        activeBorderPaint.setColor(0xFFFFFFFF);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawComb(canvas);
        if (isActivated()) {
            // Inset by half of the 1dp stroke so the whole border stays inside the view.
            float borderHalf = oneDp * 0.5f;
            float rightBound = getWidth() - borderHalf;
            float bottomBound = getHeight() - borderHalf;
            canvas.drawRoundRect(borderHalf, borderHalf, rightBound, bottomBound,
                    cornerRadius, cornerRadius, activeBorderPaint);
        }
    }

    public void setCombModel(Sequencer combModel) {
        this.combModel = combModel;
    }

    public void setSceneId(int sceneId) {
        this.sceneId = sceneId;
    }

    private void drawComb(Canvas canvas) {
        if (combModel == null) return;

        float paddingLeft = getPaddingLeft();
        float paddingTop = getPaddingTop();
        float paddingRight = getPaddingRight();
        float paddingBottom = getPaddingBottom();

        float viewWidth = getWidth();
        float viewHeight = getHeight();
        float netWidth = viewWidth - paddingLeft - paddingRight;
        float netHeight = viewHeight - paddingTop - paddingBottom;

        // Up to four patterns are sized as if four fill the height, and more as if eight do. Each
        // pattern takes two row slots, hence subHeight * 2 in the cell height.
        int subWidth = 4, subHeight;
        if (combModel.getPatternCount() <= 4) {
            subHeight = 4;
        } else {
            subHeight = 8;
        }

        // gap between the two rows of one pattern
        float rowSpace = oneDp;
        // With oneDp 1, columns are 2 apart. Rows within a pattern are 2 apart in the four-pattern
        // layout and 1 apart in the eight-pattern layout, and patterns are 6 or 3 apart.
        float horizontalSpace = rowSpace * 2;
        if (subHeight == 4) rowSpace *= 2;
        float verticalSpace = rowSpace * 3;
        // With a net size of 100 by 200 and four patterns, cellWidth = (100 - 3*2) / 4 = 23.5 and
        // cellHeight = (200 - 3*6 - 4*2) / 8 = 21.75.
        float cellWidth = (netWidth - (subWidth - 1) * horizontalSpace) / subWidth;
        float cellHeight = (netHeight
                - (subHeight - 1) * verticalSpace - subHeight * rowSpace) / (subHeight * 2);

        float top = paddingTop, sy, sx;

        EngineState engineConfig = combModel.getEngine().getEvents();
        for (int k = 0; k < combModel.getPatternCount(); k++) {
            Pattern pattern = combModel.getPattern(k);
            int len = pattern.clips.size();
            // Index of the clip selected for this scene in this pattern; when it matches no clip,
            // nothing is filled.
            int selectedIndex = combModel.getParamValue(sceneId, pattern.id);
            for (int j = 0; j < len; j++) {
                Event clip = pattern.clips.get(j);
                // Clip j sits in column j % 4. Clips 0 to 3 form the first row, and every later
                // clip is placed on the second row.
                int col = j % subWidth; // x
                int row = j / subWidth; // y
                sx = (cellWidth + horizontalSpace) * col + paddingLeft;
                if (row == 0) {
                    sy = top;
                } else {
                    sy = top + cellHeight + rowSpace;
                }

                // The selected cell defaults to activeColor and takes the module's palette color
                // when the engine events and a module entry for pattern.id both exist.
                if (j == selectedIndex) {
                    fillPaint.setColor(activeColor);
                    if (engineConfig != null) {
                        ParamInfo paramInfo = engineConfig.getModule(pattern.id);
                        if (paramInfo != null) {
                            int color = colorPalette.getColor(paramInfo.colorIndex, paramInfo.colorVariant);
                            fillPaint.setColor(color);
                        }
                    }
                    canvas.drawRect(sx, sy, sx + cellWidth, sy + cellHeight, fillPaint);
                }
                canvas.drawRect(sx, sy, sx + cellWidth, sy + cellHeight, strokePaint);
            }
            // Advance by two rows plus the pattern gap when clips spill onto a second row,
            // otherwise by one row plus the gap.
            if (len > subWidth) {
                top += cellHeight + rowSpace + cellHeight + verticalSpace;
            } else {
                top += cellHeight + verticalSpace;
            }
        }
    }
}
