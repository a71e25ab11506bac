/*
 * Static helpers for a grid selection of cells. A cell sits on one track and spans step to
 * step+getValue(). The helpers turn cells into event references at ppq positions, find a
 * selection's bounding box and clamp drag offsets to the grid, snap or round positions, and test
 * same-track overlap with or without an offset. No state is shared: results go into
 * caller-supplied lists and arrays. computeBounds fills the array that clampOffset then reads.
 */
package app.editor.controller;

import app.pattern.grid.Cell;
import app.sequencer.ui.ParamEvents;
import app.sequencer.ui.SeqUtils;
import app.sequencer.ui.Shifter;
import app.event.EventBase;
import app.event.NoteEvent;

import app.util.Preconditions;

import com.sellavo.seqvence.editors.view.SequencerGeometry;

import java.util.List;

public class NoteCollisions {
    /**
     * Each cell maps to ppq = step * step_ppq on the shifter-mapped track; references are appended
     * whether or not an event exists there.
     */
    public static void addRects(List<Cell> selection, Shifter shift, List<SeqUtils.EventRef> selRects, int step_ppq) {
        for (Cell c : selection) {
            int ppq = c.step*step_ppq;
            int track = shift.shift(c.track);
            selRects.add(new SeqUtils.EventRef(ppq, track));
        }
    }

    // add only notes to selRects
    public static void collectPairedRects(List<Cell> selection, Shifter shifter,
                                          List<EventBase> events,
                                          List<SeqUtils.EventRef> selRects, int step_ppq)
    {
        for (Cell c : selection) {
            int ppq = c.step*step_ppq;
            int track = shifter.shift(c.track);
            // Cells whose track the shifter maps to -1 fail this check instead of being skipped.
            Preconditions.checkState(track != -1);

            EventBase e = SeqUtils.findEvent(events, ppq, track);
            if (e == null || e.eventType != 1) continue;

            // if selection is on block, add
            NoteEvent n = (NoteEvent) e;
            // Only events with param 144 start a pair; any other cell is skipped silently.
            if (n.param != 144) continue;

            // search next pair
            NoteEvent f = ParamEvents.findNextOnTrack(events, n);
            if (f == null || f.param != 128) continue;

            // A matched cell appends two references, its own position and its partner's, so
            // selRects grows by two per pair.
            selRects.add(new SeqUtils.EventRef(ppq, track));
            selRects.add(new SeqUtils.EventRef(f.ppq, f.track));
        }

    }

    /**
     * Layout is [trackmin, stepmin, trackmax exclusive, stepmax]. For example, cells (track 2,
     * step 4, value 3) and (track 5, step 1, value 2) with width give [2, 1, 6, 7]. An empty
     * selection leaves [MAX, MAX, 1, 0].
     */
    public static void computeBounds(List<Cell> selection, boolean width, int[] bounds) {
        Preconditions.checkState(bounds.length >= 4);
        bounds[0] = Integer.MAX_VALUE; // trackmin
        bounds[1] = Integer.MAX_VALUE; // stepmin
        bounds[2] = 0; // trackmax
        bounds[3] = 0; // stepmax

        for (int i=0; i < selection.size(); ++i) {
            Cell c = selection.get(i);
            // With width, the step bound is the exclusive end step+value; without it, it is the
            // last start step.
            int ce = width ? c.step+c.getValue() : c.step;

            if (c.step < bounds[1]) {
                bounds[1] = c.step;
            }

            if (c.track < bounds[0]) {
                bounds[0] = c.track;
            }

            if (ce > bounds[3]) {
                bounds[3] = ce;
            }

            if (c.track > bounds[2]) {
                bounds[2] = c.track;
            }
        }

        // move inclusive to exclusive bound
        bounds[2]++;
    }

    /**
     * Limits the track offset so that bounds[0]+dt >= 0 and bounds[2]+dt <= nTracks, and does the
     * same for steps. For example, nTracks 8, bounds[0]=2, bounds[2]=6, dt=5 gives 2. The lower
     * limit is applied last, so it wins when the selection is larger than the grid.
     */
    public static void clampOffset(float dt, float ds, int nTracks, int nSteps, int[] bounds, float[] offset_inplace) {
        offset_inplace[0] = Math.min(dt, nTracks - bounds[2]);
        offset_inplace[0] = Math.max(offset_inplace[0], 0 - bounds[0]);
        offset_inplace[1] = Math.min(ds, nSteps - bounds[3]);
        offset_inplace[1] = Math.max(offset_inplace[1], 0 - bounds[1]);
    }

    public static float clampValue(float replace_val, int len, int sz, int maxneg, int off) {
        // The result lies in [sz-len, maxneg-off]. Because max is applied last, sz-len wins if the
        // range is inverted.
        return Math.max(Math.min(replace_val, maxneg - off), sz - len);
    }

    public static int minStart(List<Cell> cells) {
        int step = Integer.MAX_VALUE;
        // Compares getValue(), not step. An empty list returns Integer.MAX_VALUE.
        for (int i=0; i<cells.size(); i++) step = cells.get(i).getValue() < step ? cells.get(i).getValue() : step;
        return step;
    }

    public static int snapToGrid(SequencerGeometry geom, float ppq)
    {
        // The cast truncates toward zero, so a sign-matched half gives rounding away from zero.
        // With substep 24, ppq 37 snaps to 48 and -37 snaps to -48.
        float o = ppq < 0 ? -0.500f : 0.500f;
        int stp = geom.getSync().getSubStep();
        return ((int) (ppq / stp + o)) * stp;
    }

    public static boolean overlaps(List<Cell> selection, List<Cell> others) {
        boolean collide = false;

        for (int i = 0; i < selection.size(); i++) {
            Cell s = selection.get(i);

            for (int j = 0; j < others.size(); j++) {
                Cell o = others.get(j);

                Preconditions.checkState(s.isActive());
                Preconditions.checkState(o.isActive());

                int send = s.step+s.getValue();
                int oend = o.step+o.getValue();

                // Intervals are half-open, so a cell ending exactly where another starts does not
                // collide.
                if (s.track == o.track && s.step < oend && o.step < send) {
                    return true;
                }
            }
        }

        return collide;

    }

    public static boolean collidesWithOffset(List<Cell> selection, List<Cell> others,
                                             int offsetTracks, int offsetSteps, boolean widthDimensionalCells) {
        boolean colliding = false;
        for (int i = 0; i<selection.size() && !colliding; i++) {
            Cell s = selection.get(i);
            for (int j = 0; j<others.size() && !colliding; j++) {
                Cell o = others.get(j);
                // Cells that are themselves selected move with the selection and cannot block it.
                if (selection.contains(o)) continue;

                if (widthDimensionalCells) {
                    Preconditions.checkState(s.isActive());
                    Preconditions.checkState(o.isActive());

                    int send = s.step+offsetSteps+s.getValue();
                    int sus = s.step+offsetSteps;
                    int tr = s.track+offsetTracks;
                    int oend = o.step+o.getValue();
                    if (tr == o.track && sus < oend && o.step < send) {
                        colliding = true; break;
                    }
                } else {
                    int steps = s.step+offsetSteps;
                    int tr = s.track+offsetTracks;
                    // Without width, only an exact start-step and track match counts.
                    if (steps == o.step && tr == o.track) {
                        colliding = true; break;
                    }
                }
            }
        }

        return colliding;
    }

    public static boolean overlapsAfterShift(List<Cell> selection, List<Cell> cells, int offset) {
        boolean collide = false;
        for (int i = 0; i < cells.size(); i++) {
            Cell a = cells.get(i);
            for (int j = 0; j < cells.size(); j++) {
                Cell b = cells.get(j);

                if (a == b) {continue;}
                if (a.track != b.track) { continue;}

                // Only the ends of selected cells move by offset while starts stay fixed, which
                // tests a resize rather than a move.
                int aend = selection.contains(a) ? a.step+a.getValue()+offset : a.step+a.getValue();
                int bend = selection.contains(b) ? b.step+b.getValue()+offset : b.step+b.getValue();
                int ab = a.step, bb = b.step;
                if (ab < bend && bb < aend) {
                    collide = true;
                    // This break exits only the inner loop; later pairs are still scanned, but
                    // collide stays true.
                    break;
                }
            }
        }

        return collide;
    }

    public static int roundToInt(float step) {
        float t = 1;
        float o = step < 0 ? -0.500f : 0.500f;
        // Rounds half away from zero, for example 2.5 to 3 and -2.5 to -3.
        return ((int) (step / t + o)) * 1;
    }
}
