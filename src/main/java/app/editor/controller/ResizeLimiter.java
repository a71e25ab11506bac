package app.editor.controller;

import android.util.Log;

import app.config.Track;
import app.event.EventBase;
import app.event.NoteEvent;
import app.sequencer.ui.ParamEvents;
import app.sequencer.ui.SeqUtils;

import app.util.Preconditions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Checks a selection of note ons and their paired note offs before a resize or a move, and works
 * out how far the edit may go.
 */
public class ResizeLimiter {


    /**
     * validate selection, it must only contain NoteOn events with associated NoteOffs
     * a negative delta is limited by the shortest selected note
     *
     * @return validity of resize operation and limited delta ppq
     */
    public static ResizeResult limitResize(
            Track t, List<SeqUtils.EventRef> selection, int deltaPpq, int stepPpq)
    {
        // look up the selected events
        List<EventBase> noteOns = new ArrayList<EventBase>();
        // The lookup can come back with fewer events than refs. The size check below treats that
        // as an invalid selection rather than working on a subset.
        SeqUtils.lookupEvents(t.events, selection, noteOns);

        if (noteOns.isEmpty() || selection.size() != noteOns.size()) {
            // garbage input, return invalid
            return new ResizeResult(false, 0);
        }

        // do nothing in case we're dealing with note off event
        if (!allNoteOn(noteOns)) {
            return new ResizeResult(false, 0);
        }

        // associate events with note offs
        List<NoteEvent> noteOffs = new ArrayList<NoteEvent>();
        // This fills noteOffs with one entry per note on that has a partner. If the sizes differ,
        // at least one selected note has no partner.
        pairNoteOffs(noteOns, t.events.getEvents(), noteOffs);

        if (noteOns.size() != noteOffs.size()) {
            // garbage input
            return new ResizeResult(false, 0);
        }

        List<EventBase> joined = new ArrayList<EventBase>();
        joined.addAll(noteOns);
        joined.addAll(noteOffs);
        // The list is sorted by ppq so that minNoteGap can look forward from each note on to the
        // event that follows it.
        Collections.sort(joined, EventBase.PPQ_COMPARATOR);
        int minGap = minNoteGap(joined);

        boolean valid = true;
        int limitedDeltaPpq = deltaPpq;

        // Positive deltas pass through unchanged. Only shrinking is limited, so the result is the
        // larger of deltaPpq and l. For example, with stepPpq=24 and minGap=96, l is -73, so a
        // delta of -100 becomes -73 and a delta of -10 stays -10.
        if (deltaPpq < 0) {
            // l is the lowest delta the shortest note allows
            int l = stepPpq - (minGap + 1);

            // If the shortest note is already shorter than stepPpq - 1, it has no room to shrink,
            // and the resize is rejected.
            if (l > 0) {
                Log.d("SeqDev", "limitDeltaPpqForResize: l > 0. najkraca nota je kraca od cell");
                limitedDeltaPpq = 0;
                valid = false;
            } else if (l != 0) {
                if (deltaPpq < l) {
                    Log.d("SeqDev", "limitDeltaPpqForResize: (2) deltaPpq=" + deltaPpq + " l=" + l);
                } else {
                    l = deltaPpq;
                }

                limitedDeltaPpq = l;
            } else {
                if (deltaPpq < l) {
                    Log.d("SeqDev", "limitDeltaPpqForResize: (1) deltaPpq=" + deltaPpq + " l=" + l);
                }

                limitedDeltaPpq = 0;
            }
        }

        return new ResizeResult(valid, limitedDeltaPpq);
    }

    public static ResizeRange moveRange(Track t, List<SeqUtils.EventRef> selection,
                                        int leftMinPpq, int rightMinPpq)
    {
        // find range that selection can span over track without going out of bounds
        //
        List<EventBase> noteOns = new ArrayList<EventBase>();
        SeqUtils.lookupEvents(t.events, selection, noteOns);

        if (noteOns.isEmpty() || selection.size() != noteOns.size()) {
            // garbage input, return invalid
            return new ResizeRange(false, 0, 0);
        }

        // do nothing in case we're dealing with note off event
        if (!allNoteOn(noteOns)) {
            return new ResizeRange(false, 0, 0);
        }


        List<NoteEvent> noteOffs = new ArrayList<NoteEvent>();
        pairNoteOffs(noteOns, t.events.getEvents(), noteOffs);

        if (noteOns.size() != noteOffs.size()) {
            // garbage input
            return new ResizeRange(false, 0, 0);
        }

        int minPpq = 100000;
        int minTrack = 100000;
        int maxTrack = 0;
        // This cast holds because allNoteOn has already checked every element.
        for (NoteEvent e : (List<NoteEvent>) (List) noteOns) {
            if (e.ppq < minPpq) minPpq = e.ppq;
            if (e.track < minTrack) minTrack = e.track;
            if (e.track > maxTrack) maxTrack = e.track;
        }

        // The lower bound is the larger of -minPpq and leftMinPpq. The upper bound is the larger
        // of 36 - minTrack and rightMinPpq, then capped so that maxTrack plus the bound is at most
        // 96. For example, with minPpq=48, leftMinPpq=-200, minTrack=10, maxTrack=20 and
        // rightMinPpq=0, the range is -48..26.
        int tMin = -minPpq, tMax = 36 - minTrack;
        tMin = leftMinPpq >= tMin ? leftMinPpq : tMin;
        tMax = rightMinPpq >= tMax ? rightMinPpq : tMax;
        tMax = maxTrack + tMax <= 96 ? tMax : 96 - maxTrack;
        return new ResizeRange(true, tMin, tMax);
    }

    // return shortest gap if any or infinitePpq
    private static int infinitePpq = 100000;
    /**
     * This returns infinitePpq as soon as any note on has no following event, and discards any
     * minimum already found. An empty list also gives infinitePpq.
     */
    private static int minNoteGap(List<EventBase> joined) {
        int minPpq = infinitePpq;

        for (NoteEvent n : (List<NoteEvent>) (List) joined) {
            if (n.param != 144) continue; // search only an on block
            EventBase f = ParamEvents.findNextOnTrack(joined, n);

            // not found, no note off, return immediately
            if (f == null) {return infinitePpq;}

            // minima
            int duration = f.ppq - n.ppq;
            if (duration < minPpq) {minPpq = duration;}
        }

        return minPpq;
    }

    public static boolean allNoteOn(List<EventBase> events) {
        for (EventBase e : events) {
            if (e.eventType == 1 && ((NoteEvent) e).param == 144) {continue;}

            return false;
        }

        return true;
    }

    // noteOns must only contain note on events
    public static void pairNoteOffs(
            List<EventBase> noteOns, List<EventBase> events, List<NoteEvent> noteOffs)
    {
        for (NoteEvent n : (List<NoteEvent>) (List) noteOns) {
            // Each note on adds at most one entry to noteOffs, so callers can compare list sizes.
            Preconditions.checkState(n.param == 144);
            NoteEvent f = ParamEvents.findNextOnTrack(events, n);
            Preconditions.checkState(f != null);
            Preconditions.checkState(f.param == 128);

            if (f==null||f.param != 128) {
                continue;
            }

            noteOffs.add(f);
        }
    }


    public static class ResizeRange {
        public final boolean valid;
        public final int minDeltaPpq;
        public final int maxDeltaPpq;

        public ResizeRange(boolean valid, int minDeltaPpq, int maxDeltaPpq) {
            this.valid = valid;
            this.minDeltaPpq = minDeltaPpq;
            this.maxDeltaPpq = maxDeltaPpq;
        }
    }

    public static class ResizeResult {
        public final boolean valid;
        public final int deltaPpq;

        public ResizeResult(boolean valid, int deltaPpq) {
            this.valid = valid;
            this.deltaPpq = deltaPpq;
        }
    }
}
