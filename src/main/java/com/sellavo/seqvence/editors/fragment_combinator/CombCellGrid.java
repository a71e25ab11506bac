/*
 * Shared drawing state for the combinator cell grid, read by ViewCombCells and ViewCombOverlay. It
 * holds fixed row and column counts, the pattern whose clips fill the cells in row-major order,
 * and highlight and edit data. A cell index converts to and from a position as row*columns+col.
 */
package com.sellavo.seqvence.editors.fragment_combinator;

import app.config.Pattern;

import java.util.List;

public class CombCellGrid
{
    public final int rows;
    public final int columns;
    public Pattern pattern;
    public ColorPulseAnimator drawer;
    public int activeTrackId;
    public int highlightIndex = -1;
    List<FragmentCombinator.QueuedEdit> clipItems;

    public CombCellGrid(int rows, int columns) {
        this.rows = rows;
        this.columns = columns;
    }

    /**
     * Coordinates are in cell units. With 4 columns, (2.5, 1.2) gives row 1, column 2 and index 6;
     * any point outside the grid yields -1.
     */
    public int hitTestCell(float originX, float originY)
    {
        int result = -1;

        if((0 <= originX) && (originX < columns) && (0 <= originY) && (originY < rows))
        {
            int row = (int) originY;
            int col = (int) originX;

            result = row * columns + col;
        }

        return result;
    }

    boolean canAddCell(int index)
    {
        boolean result = false;
        // Only the slot right after the last clip accepts a new clip, and only while there are
        // fewer than 8. With 5 clips, index 5 is true and index 6 is false.
        result = pattern.clips.size() < 8 && index == pattern.clips.size();

        return result;
    }

    boolean isValidCell(int index)
    {
        boolean result = true;
        if((index < 0) || (index >= pattern.clips.size()))
            result = false;

        return result;
    }

    public int rowOf(int index) { return index / columns; }
    public int columnOf(int index) { return index % columns; }
}
