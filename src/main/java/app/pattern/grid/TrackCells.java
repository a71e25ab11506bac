/*
 * Holds one track's cells in an Android SparseArray keyed by step, with an initial capacity of 8.
 */
package app.pattern.grid;

import android.util.SparseArray;

public class TrackCells {

    public SparseArray<Cell> cells;

    public TrackCells() {
        cells = new SparseArray<Cell>(8);
    }

}
