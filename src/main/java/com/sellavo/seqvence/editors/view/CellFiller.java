/*
 * Builds one vertical line segment for each integer x from the range's start column to its end
 * column, all sharing the range's vertical span. Each segment is stored as four floats (x, startY,
 * x, endY) in the shared Buffers, with its x also recorded in indices. The whole run is then
 * converted from cell units to screen pixels through the geometry in a single call.
 */
package com.sellavo.seqvence.editors.view;

import app.timeline.Buffers;

public class CellFiller {
    private static int[] scratchIndices = new int[6];
    // fills one vertical grid line per column of the cell range, then converts them to screen coordinates
    public static void fillSegmentData(SequencerGeometry geometry, int[] geomIndices, Buffers buffers) {
        int indexCount;
        int rowIndex;
        int currentY;
        int endRow;
        int endColumn;
        int fullRowCount;
        int columnStop;
        // geomIndices is read as [startX, startY, endX, endY] in cell units, so the loop walks x
        // and each line spans from startY to endY.
        rowIndex = geomIndices[0];
        currentY = geomIndices[1];
        endRow = geomIndices[2];
        endColumn = geomIndices[3];
        fullRowCount = geometry.getRowCount();
        // When an end index is one below the count it is compared with, it is bumped by one so the
        // last line lands on the far edge; e.g. count 16 and end 15 gives 16.
        if (endColumn == fullRowCount - 1) {
            endColumn += 1;
        }
        columnStop = geometry.getColumnCount();
        if (endRow == columnStop - 1) {
            endRow += 1;
        }
        int segmentIndex = 0;
        for (int r = rowIndex; r <= endRow; r++) {
            // Each segment takes four floats, so segmentIndex >> 2 is the segment number; once
            // indices is full the loop stops and later columns get no line.
            int currentSegment1 = segmentIndex >> 2;
            if (currentSegment1 >= buffers.indices.length) {
                break;
            }
            buffers.indices[currentSegment1] = r;
            buffers.values[segmentIndex++] = r;
            buffers.values[segmentIndex++] = currentY;
            buffers.values[segmentIndex++] = r;
            buffers.values[segmentIndex++] = endColumn;
        }
        // count holds floats written (four per segment), not segments, and writeValues converts
        // exactly that many.
        indexCount = segmentIndex;
        buffers.count = indexCount;
        geometry.writeValues(buffers.values, 0, indexCount);
    }
}
