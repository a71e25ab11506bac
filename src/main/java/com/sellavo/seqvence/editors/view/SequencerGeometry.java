/*
 * Holds the grid's scroll position, cell size, header offsets, margins and view bounds, and
 * converts points between screen pixels and cell coordinates. writeValues maps x_px = x_cell *
 * cellWidth + offsetX - scrollX (likewise for y), and screenToCell inverts it. setBounds
 * recomputes row height when a visible-row count is set and clamps both scroll values into the
 * content range. The scroll setters store values unchecked, so clamping only happens on a bounds
 * change.
 */
package com.sellavo.seqvence.editors.view;

import android.graphics.RectF;

import app.timeline.GridConfig;
import app.timeline.GridSource;

public class SequencerGeometry implements GridSource {
    private float scrollX;
    private float scrollY;
    private int rowCount;
    private int columnCount;
    private int marginRight;
    private int marginBottom;
    /**
     * -1 means no fixed number of rows; while it is not positive, setBounds leaves cellHeight as
     * it was set directly.
     */
    private int visibleRows = -1;
    private float cellWidth;
    private float cellHeight= -1;
    private float offsetX = 0;
    private float offsetY = 0;
    private float unitSize;
    private RectF bounds = new RectF(0, 0, 1000, 1000);
    private float scaleFactor;
    private GridConfig sync;



    /**
     * Divides the bounds height left after the bottom margin among visibleRows; e.g. height 1000,
     * margin 40 and 8 rows gives 120 px per row, while 0 rows gives an infinite float.
     */
    private float computeRowHeight() {
        return (bounds.height() - marginBottom) / visibleRows;
    }

    public void setSync(GridConfig sync) {
        this.sync = sync;

    }

    /**
     * Fractional count of columns that fit across the bounds width.
     */
    public float getVisibleColumns() {
        return bounds.width() / cellWidth;
    }

    public void setUnitSize(float unitSize) {
        this.unitSize = unitSize;
    }

    public void setScrollX(float scrollX) {
        this.scrollX = scrollX;
    }

    public void setScrollY(float scrollY) {
        this.scrollY = scrollY;
    }

    public void setCellHeight(float cellHeight) {
        this.cellHeight = cellHeight;
    }

    public GridConfig getSync() {
        return sync;
    }

    public float getOffsetX() {
        return offsetX;
    }

    public float getOffsetY() {
        return offsetY;
    }

    public float getUnitSize() {
        return unitSize;
    }

    public float getScrollX() {
        return scrollX;
    }

    public float getScrollY() {
        return scrollY;
    }

    public float getCellHeight() {
        return cellHeight;
    }

    public float getViewHeight() {
        return bounds.height();
    }

    public float getCellWidth() {
        return cellWidth;
    }

    public void setScaleFactor(float scaleFactor) {
        this.scaleFactor = scaleFactor;
    }

    /**
     * Recomputes cellHeight at once from the current bounds, so calling it before setBounds uses
     * the initial 1000-pixel-high bounds.
     */
    public void setVisibleRows(int visibleRows) {
        this.visibleRows = visibleRows;
        this.cellHeight = computeRowHeight();
    }

    public void setRowCount(int rowCount) {
        this.rowCount = rowCount;
    }

    public void setColumnCount(int columnCount) {
        this.columnCount = columnCount;
    }

    /**
     * Content right edge (offset plus all columns plus right margin) minus view width, floored at
     * zero; e.g. offset 50, 20 columns of 40 and margin 10 in a 600 px view gives 860 - 600 = 260.
     */
    public int getMaxScrollX() {
        return Math.max(0, (int) (offsetX + columnCount * cellWidth + marginRight) - (int) bounds.width());

    }

    /**
     * Same idea vertically, but the whole difference is truncated at once; e.g. 30 rows of 25.5
     * px, no offset or margin, in a 500 px view gives 765 - 500 = 265.
     */
    public int getMaxScrollY() {
        return Math.max(0, (int) (offsetY + cellHeight * rowCount + marginBottom - (int) bounds.height()));
    }

    /**
     * Width of the cells alone, without offset or margin; ViewSequencer uses it as the horizontal
     * scroll range.
     */
    public int getContentWidth() {
        return (int) (columnCount * cellWidth);
    }

    public int getContentHeight() {
        return (int) (cellHeight * rowCount);
    }

    public void setCellWidth(float cellWidth) {
        this.cellWidth = cellWidth;
    }

    public void setOffsetX(float offsetX) {
        this.offsetX = offsetX;
    }

    public void setOffsetY(float offsetY) {
        this.offsetY = offsetY;
    }

    @Override
    public int getRowCount() {
        return rowCount;
    }

    @Override
    public int getColumnCount() {
        return columnCount;
    }

    /**
     * Only left and top move by the offsets, giving the content area that lies inside them.
     */
    public void copyOffsetBounds(RectF rect) {
        rect.set(bounds);
        rect.left += offsetX;
        rect.top += offsetY;
    }

    public void copyBounds(RectF rect) {
        rect.set(bounds);
    }

    public void getBoundsArray(float[] result) {
        result[0] = bounds.left;
        result[1] = bounds.top;
        result[2] = bounds.right;
        result[3] = bounds.bottom;
    }

    public void getOffsetBoundsArray(float[] result) {
        result[0] = bounds.left + offsetX ;
        result[1] = bounds.top + offsetY;
        result[2] = bounds.right;
        result[3] = bounds.bottom;
    }
    /**
     * Order matters: cellHeight is updated first so the vertical maximum uses the new row height,
     * then both scroll values are pulled back into [0, max].
     */
    public void setBounds(float left, float top, float right, float bottom) {

        bounds.set(left, top, right, bottom);
        if (visibleRows > 0) {
            this.cellHeight = computeRowHeight();
        }
        this.scrollX = clampScroll(scrollX, getMaxScrollX());
        this.scrollY = clampNonNegative(scrollY, getMaxScrollY());
    }

    public void setMargins(int rightMargin, int bottomMargin) {
        marginRight = rightMargin;
        marginBottom = bottomMargin;
    }

    /**
     * Converts the screen rect in temp (changed in place) to cells, truncating toward zero and
     * adding one to the end edges so partly visible cells are covered; e.g. x from 2.3 to 5.7
     * gives 2 and 6.
     */
    public void toIntBounds(float[] temp, int[] result) {
        screenToCell(temp, 0, 4);
        result[0] = (int) temp[0];
        result[1] = (int) temp[1];
        result[2] = (int) temp[2] + 1;
        result[3] = (int) temp[3] + 1;
    }

    // converts x/y pairs from screen pixels to cell coordinates
    public void screenToCell( float[] points, int offset, int pointCount) {
        for (int i = offset; i < offset + pointCount; i += 2) {
            // offset and pointCount count floats, not pairs, so pointCount 4 converts two points.
            points[i] = 1.0f / cellWidth * (points[i] + scrollX - offsetX);
            points[i + 1] = 1.0f / cellHeight * (points[i + 1] + scrollY - offsetY);
        }
    }

    // converts x/y pairs from cell coordinates to screen pixels
    @Override
    public void writeValues( float[] points, int offset, int pointCount) {
        for (int i = offset; i < offset + pointCount; i += 2) {
            // e.g. cell x 3 with cellWidth 40, offsetX 50 and scrollX 100 gives 3*40 + 50 - 100 =
            // 70 px.
            points[i] = points[i] * cellWidth + offsetX - scrollX;
            points[i + 1] = points[i + 1] * cellHeight + offsetY - scrollY;
        }
    }

    /**
     * Limits value to [0, range]; a negative range yields 0.
     */
    public static float clampNonNegative(float value, float range) {
        return Math.max(0, Math.min(range, value));
    }
    public static float clampScroll(float value, float range) {
        return Math.max(0, Math.min(range, value));
    }
    // places a handle line next to the given rect; type selects the side (1..3, other = below bottom)
    public void computeHandleRect(float[] rect, int type, float[] corner) {
        // Sizes scale with unitSize: the handle is 48 units wide with a 6-unit gap, and x always
        // starts half a handle right of the rect's left edge.
        final float handleWidth = unitSize * 48;
        final float offset = handleWidth / 2;
        final float margin = unitSize * 6;
        float px = 0;
        float py = 0;
        switch (type) {
            // Type 1 goes above the top edge, 2 just inside below the top, 3 just inside above the
            // bottom, any other below the bottom; e.g. unitSize 2, top 100, type 1 gives y = 100 -
            // 12 - 48 = 40.
            case 1:
                px = rect[0] + offset;
                py = rect[1] - margin - offset;
                break;
            case 2:
                px = rect[0] + offset;
                py = rect[1] + margin + offset;
                break;
            case 3:
                px = rect[0] + offset;
                py = rect[3] - margin - offset;
                break;
            default:
                px = rect[0] + offset;
                py = rect[3] + margin + offset;
                break;
        }
        // The result is a horizontal line from (px, py) running handleWidth + margin to the right.
        corner[0] = px;
        corner[1] = py;
        corner[2] = px + handleWidth + margin;
        corner[3] = py;
    }

}
