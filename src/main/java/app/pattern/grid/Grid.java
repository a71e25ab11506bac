/*
 * Holds one sparse cell map per track, indexed first by track number and then by step. setCell
 * stamps the cell with its position before storing it. collectCells flattens every track's cells
 * into the caller's list in track order and then ascending step order.
 */
package app.pattern.grid;

import app.base.Notifier;
import java.util.ArrayList;
import java.util.List;

public class Grid extends Notifier {

    public List<TrackCells> tracks;

    public Grid(int trackCount) {
        super.setIndex(1234);
        tracks = new ArrayList<>(trackCount);
        for (int i = 0; i < trackCount; i++) {
            final TrackCells track = new TrackCells();
            tracks.add(track);
        }
    }

    public int trackCount() {
        return tracks.size();
    }

    public Cell getCell(int trackIndex, int step) {
        final TrackCells track = tracks.get(trackIndex);
        // SparseArray.get returns null for a step with no cell, while an out-of-range track index
        // throws.
        return track.cells.get(step);
    }

    //region Modify
    public Cell removeCell(int trackIndex, int step) {
        TrackCells track = tracks.get(trackIndex);
        final Cell c = track.cells.get(step);
        // Removing a step with no cell does nothing, and the method then returns null.
        track.cells.remove(step);
        return c;
    }

    public void clearAll() {
        for (int i = 0; i < tracks.size(); i++) {
            // Tracks stay in place and only their cells are removed, so trackCount does not
            // change.
            tracks.get(i).cells.clear();
        }
    }

    public void setCell(int track, int step, Cell cell) {
        cell.track = track;
        cell.step = step;
        // append is fastest when the steps arrive in ascending order, but it also places a lower
        // step correctly.
        tracks.get(track).cells.append(step, cell);
    }
    //endregion

    //region Aggregation
    public void collectCells(List<Cell> result) {
        final int n = trackCount();
        for (int i = 0; i < n; i++) {
            final TrackCells track = tracks.get(i);
            final int cellCount = track.cells.size();
            if (cellCount > 0) {
                for (int j = 0; j < cellCount; j++) {
                    result.add(track.cells.valueAt(j));
                }
            }
        }
    }
    //endregion

}
