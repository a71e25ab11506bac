/*
 * Small float-array helpers for grid drawing: a preallocated segment pool, in-place rect inset and
 * point shifting, and a row test. The row test maps a screen rect to cell units through
 * SequencerGeometry and writes a horizontal line back in screen pixels. Rects are read as left,
 * top, right, bottom.
 */
package com.sellavo.seqvence.editors.view;

public class GeometryHelper {

    public static void updateSegments(SequencerGeometry geometry, float[] rect, SegmentBuffer buffer) {

    }

    /**
     * Preallocates 128 Segment objects and 512 floats so drawing can reuse them without
     * allocating; count and pointCount start at zero and are left to callers.
     */
    public static class SegmentBuffer {
        public Segment[] segments;
        public float[] points;
        public int count;
        public int pointCount;

        public SegmentBuffer() {
            this.segments = new Segment[0x80];
            this.points = new float[0x200];
            this.count = 0;
            this.pointCount = 0;
            int i = 0;
            for (; ; ) {
                if (i >= segments.length) break;
                segments[i] = new Segment();
                i++;
            }
        }
    }

    public static class Segment {
        public float[] coords;
        boolean visible;
        public int row;

        public Segment() {
            this.coords = new float[2];
            this.visible = false;
        }
    }

    /**
     * Moves each edge inward by v, so a positive v shrinks the rect and a negative v grows it;
     * e.g. {0,0,10,10} with v=2 becomes {2,2,8,8}.
     */
    public static void inflateRect(float v, float[] points) {
        points[0] += v;
        points[1] += v;
        points[2] -= v;
        points[3] -= v;
    }
    /**
     * Treats the array as x/y pairs, adding dx to each even entry and dy to each odd entry.
     */
    public static void translatePoints(float[] points, int offset, int count, float dx, float dy) {
        for (int i = 0; i < offset + count; i += 2) {

            points[i] += dx;
            points[i + 1] += dy;

        }
    }

    // tells whether the row lies in the rect's visible rows and writes that row's line in screen coordinates
    public static boolean isPointInRow(SequencerGeometry geometry, float[] point, int row, float[] output) {
        // screenToCell rewrites point in place, so the caller's rect is left in cell units after
        // this call.
        geometry.screenToCell(point, 0, 4);
        int top = (int) point[1];
        int bottom = (int) point[3];
        // The bottom edge is extended by one to include a partly shown row, then capped at the
        // last row index; e.g. bottom 7.6 truncates to 7, becomes 8, then is limited to
        // rowCount-1.
        bottom += 1;
        bottom = Math.min(bottom, geometry.getRowCount() - 1);

        boolean result = top <= row && row <= bottom;

        // The line spans the rect's x range at the given row and is written even when result is
        // false; writeValues then turns it into pixels.
        output[0] = point[0];
        output[1] = row;
        output[2] = point[2];
        output[3] = row;

        geometry.writeValues(output, 0, 4);

        return result;

    }
}
