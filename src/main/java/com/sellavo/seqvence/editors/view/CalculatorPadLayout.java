/*
 * Lays out its visible children in a fixed grid of rows by columns, taken from the standard
 * rowCount and columnCount attributes. Rows fill left to right, mirrored in right-to-left layouts,
 * and each child is sized to its cell minus its margins. Children are measured only inside
 * onLayout, with exact specs that match their cells, so the grid decides their bounds rather than
 * their own sizes. Children must carry MarginLayoutParams, which the layout-params overrides
 * create and check.
 */
package com.sellavo.seqvence.editors.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class CalculatorPadLayout extends ViewGroup {
    /**
     * Grid dimensions, both defaulting to 1; they divide the available size in onLayout, so each
     * must be at least 1.
     */
    private int rows;
    private int columns;

    public CalculatorPadLayout(Context context) {
        this(context, null);
    }

    public CalculatorPadLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CalculatorPadLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, new int[]{
                android.R.attr.rowCount,
                android.R.attr.columnCount
        }, defStyleAttr, 0);
        try {
            rows = typedArray.getInt(0, 1);
            columns = typedArray.getInt(1, 1);
        } finally {
            typedArray.recycle();
        }
    }

    @Override
    public boolean shouldDelayChildPressedState() {
        // Pressed state is shown at once, since nothing in this layout scrolls.
        return false;
    }

    @Override
    protected boolean checkLayoutParams(LayoutParams p) {
        return p instanceof MarginLayoutParams;
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        return new MarginLayoutParams(p);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        final int paddingStart = getPaddingLeft();
        final int paddingEnd = getPaddingRight();
        final int paddingTop = getPaddingTop();
        final int paddingBottom = getPaddingBottom();
        final boolean isLayoutDirectionRtl = getLayoutDirection() == LAYOUT_DIRECTION_RTL;

        float width = right - left - paddingStart - paddingEnd;
        // Math.round returns an int and columns is an int, so this is integer division: 1000 px
        // across 3 columns gives 333 px cells, leaving 1 px unused at the end.
        float cellWidth = Math.round(width) / columns;
        float height = bottom - top - paddingTop - paddingBottom;
        float cellHeight = Math.round(height) / rows;

        int rowIndex = 0;
        int columnIndex = 0;
        int childCount = getChildCount();

        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            // GONE children take no cell, so the next visible child fills that slot.
            if (child.getVisibility() == GONE) {
                continue;
            }

            final MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            // With cellHeight 100, paddingTop 10 and 4 px top and bottom margins, a child in row 1
            // spans 114 to 206, because the margins trim the cell from both sides.
            int childTop = (int) (rowIndex * cellHeight + paddingTop + lp.topMargin);
            int childBottom = (int) (childTop - lp.topMargin - lp.bottomMargin + cellHeight);
            int childLeft = (int) (columnIndex * cellWidth + paddingStart + lp.leftMargin);
            int childRight = (int) (childLeft - lp.leftMargin - lp.rightMargin + cellWidth);

            if (isLayoutDirectionRtl) {
                // mirror the column for right-to-left layouts
                int mirroredColumn = columns - 1 - columnIndex;
                // In a 4-column grid, column 0 lands in slot 3, so the first child of each row
                // sits at the right edge.
                childLeft = (int) (mirroredColumn * cellWidth + paddingStart + lp.leftMargin);
                childRight = (int) (childLeft - lp.leftMargin - lp.rightMargin + cellWidth);
            }

            int widthSpec = MeasureSpec.makeMeasureSpec(childRight - childLeft, MeasureSpec.EXACTLY);
            int heightSpec = MeasureSpec.makeMeasureSpec(childBottom - childTop, MeasureSpec.EXACTLY);
            // Re-measuring is skipped when the child already has its cell size, which spares a
            // measure pass on every layout.
            if (childRight - childLeft != child.getMeasuredWidth() || childBottom - childTop != child.getMeasuredHeight()) {
                child.measure(widthSpec, heightSpec);
            }
            child.layout(childLeft, childTop, childRight, childBottom);

            columnIndex++;
            // Advances row-major: a full column count carries into the next row, and the row wraps
            // modulo rows. In a 2 by 3 grid the seventh visible child returns to cell (0,0) and
            // overlaps the first.
            rowIndex = (rowIndex + columnIndex / columns) % rows;
            columnIndex = columnIndex % columns;
        }
    }
}
