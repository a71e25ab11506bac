/*
 * Static searches over event lists for note events, by time, by track or both. findAfter,
 * findNextOnTrack and findAfterTime require each visited event to be type 1 and cast it to
 * NoteEvent. The min and max searches skip other types instead. Each search returns the first
 * match in list order, or null.
 */
package app.sequencer.ui;

import app.event.EventBase;
import app.event.NoteEvent;

import app.util.Preconditions;

import java.util.List;

public class ParamEvents {
    public static NoteEvent findAfter(List<EventBase> events, int ppq, int newY) {
        NoteEvent ev;
        for (EventBase evb : events) {
            Preconditions.check(1 == evb.eventType);
            ev = (NoteEvent) evb;
            // Returns the first later note on track newY in list order; if the list is sorted by
            // ppq, that is the earliest one.
            if (ev.ppq > ppq) {
                if (newY == ev.track) {
                    return ev;
                }
            }
        }
        return null;
    }

    public static NoteEvent findNextOnTrack(List<EventBase> events, NoteEvent noteEvent) {
        NoteEvent ev;
        // indexOf gives -1 when noteEvent is not in the list, so the scan then starts at index 0.
        int kStart = events.indexOf(noteEvent) + 1;
        for (int k_ = kStart; k_ < events.size(); k_++) {
            EventBase evb = events.get(k_);
            Preconditions.check(1 == evb.eventType);
            ev = (NoteEvent) evb;
            if (ev.track == noteEvent.track) {
                return ev;
            }
        }
        return null;
    }

    public static NoteEvent findMaxByTrack(List<EventBase> events) {
        NoteEvent prev = null;
        for (EventBase evb : events) {
            if (1 != evb.eventType) continue;
            // The strict greater-than keeps the first of several events that share the highest
            // track.
            if (null == prev || prev != null && evb.track > prev.track) {
                prev = (NoteEvent) evb;
            }
        }
        return prev;
    }

    public static NoteEvent findMinByTrack(List<EventBase> events) {
        NoteEvent prev = null;
        for (EventBase evb : events) {
            if (1 != evb.eventType) continue;
            if (null == prev || prev != null && evb.track < prev.track) {
                prev = (NoteEvent) evb;
            }
        }
        return prev;
    }

    public static NoteEvent findAfterTime(List<EventBase> events, int ppq) {
        NoteEvent ev;
        for (EventBase evb : events) {
            Preconditions.check(1 == evb.eventType);
            ev = (NoteEvent) evb;
            if (ev.ppq > ppq) {
                return ev;
            }
        }
        return null;
    }
}
