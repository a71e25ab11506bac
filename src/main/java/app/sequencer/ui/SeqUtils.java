/*
 * Static helpers that find, gather, insert, clone and remove events in event lists. Events are
 * addressed either directly or through EventRef ppq and track pairs. Several scans stop at the
 * first event with a later ppq, so they need lists sorted by ppq. findEvent is the shared lookup
 * behind removeEvents, insertEvents, lookupEvents and cloneEvents. Iterator removals change the
 * given list in place, and results are appended to caller-supplied lists without clearing them.
 */
package app.sequencer.ui;

import android.util.Log;

import app.config.EventList;
import app.event.EventBase;
import app.event.TempoEvent;

import app.util.Preconditions;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SeqUtils {
    static List<EventBase> pending = new ArrayList<>(20);

    /**
     * Stops at the first later ppq, so events must be sorted by ppq. Earlier events are skipped
     * and events at exactly ppq are appended.
     */
    public static void collectAtTime(List<EventBase> events, int ppq, List<EventBase> dest) {
        for (int k = 0; k < events.size(); k++) {
            EventBase ev = events.get(k);
            if (ev.ppq > ppq) break;
            if (ev.ppq == ppq) {
                dest.add(ev);
            }
        }
    }

    /**
     * Scans the whole list, since no order by track is assumed.
     */
    public static void collectByTrack(List<EventBase> events, int track, List<EventBase> dest) {
        for (int k = 0; k < events.size(); k++) {
            EventBase ev = events.get(k);
            if (ev.track == track) {
                dest.add(ev);
            }
        }
    }

    /**
     * Addresses one event by its time and track, the same pair findEvent matches on.
     */
    public static class EventRef {
        public int ppq;
        public int track;

        public EventRef(int ppq, int track) {
            this.ppq = ppq;
            this.track = track;
        }
    }

    public static void removeEvents(EventList evList_, List<EventRef> evRefs_, List<EventBase> subResult) {
        EventBase evFound;
        // Each found event is removed from the list and appended to subResult. A ref with no match
        // is logged and skipped, so subResult can end up shorter than evRefs_.
        for (EventRef ref : evRefs_) {
            evFound = SeqUtils.findEvent(evList_.getEvents(), ref.ppq, ref.track);
            if (evFound != null) {
                evList_.getEvents().remove(evFound);
                subResult.add(evFound);
            } else {
                Log.w("SeqUtils", "removeEvents: evFound is null");
            }
        }
    }

    /**
     * RangeFilter reads start and key here and sizes the window from its own width.
     */
    public static class Range {
        public int start; // ppq
        public int end;
        public int key;

        public Range(int start, int end, int key) {
            this.start = start;
            this.end = end;
            this.key = key;
        }
    }

    /**
     * Find event in sorted event list by exact ppq/track.
     * Fails the check if more than one event matches.
     */
    public static EventBase findEvent(List<EventBase> events, int ppq, int track) {
        int count = 0;
        EventBase found = null;
        for (int i = 0; i < events.size(); i++) {
            EventBase ev = events.get(i);
            // The early exit relies on sorting by ppq. Counting continues past the first match so
            // the check below can see duplicates.
            if (ev.ppq > ppq) break;
            if (ev.ppq == ppq && ev.track == track) {
                count++;
                found = ev;
            }
        }
        Preconditions.check(count <= 1);
        return found;
    }

    /**
     * Uses iterator removal, since calling remove on the list inside a for-each loop would raise
     * ConcurrentModificationException.
     */
    public static void removeByTrack(List<EventBase> events, int track) {
        for (Iterator<EventBase> it = events.iterator(); it.hasNext(); ) {
            EventBase ev = it.next();
            if (ev.track == track) {
                it.remove();
            }
        }
    }

    public static void insertEvents(EventList evList, List<EventBase> events) {
        EventBase evFound;
        // An event whose ppq and track already exist in the list is logged and not added, so
        // inserting the same events twice adds nothing the second time.
        for (EventBase ev : events) {
            evFound = SeqUtils.findEvent(evList.getEvents(), ev.ppq, ev.track);
            if (evFound == null) {
                evList.addEvent(ev);
            } else {
                Log.w("SeqUtils", "insertEvents: evFound is not null, " + evFound);
            }
        }
    }

    public static void lookupEvents(EventList evList_, List<EventRef> evRefs_, List<EventBase> subResult) {
        EventBase evFound;
        for (EventRef ref : evRefs_) {
            evFound = SeqUtils.findEvent(evList_.getEvents(), ref.ppq, ref.track);
            // A missing ref fails the check. The null test after it still keeps a missing event
            // out of subResult.
            Preconditions.check(evFound != null);
            if (evFound != null) {
                subResult.add(evFound);
            }
        }
    }

    /**
     * Removes type 32 events whose track equals channel, whose curve equals parameter and whose
     * ppq lies in [start, end). With start 0 and end 96, an event at ppq 96 stays.
     */
    public static void removeInRange(List<EventBase> events, int start, int end, int channel, int parameter) {
        for (Iterator<EventBase> it = events.iterator(); it.hasNext(); ) {
            EventBase evBase = it.next();
            if (evBase.eventType == 32) {
                TempoEvent ev = (TempoEvent) evBase;
                if (ev.track == channel && ev.curve == parameter) {
                    if (start <= ev.ppq && ev.ppq < end) {
                        it.remove();
                    }
                }
            }
        }
    }

    public static void removeAtPpq(List<EventBase> events, int ppq) {
        EventBase ev;
        for (Iterator<EventBase> it = events.iterator(); it.hasNext(); ) {
            ev = it.next();
            if (ev.ppq == ppq) {
                it.remove();
            }
        }
    }

    /**
     * Removes and returns the first type 32 event that matches channel, curve and exact ppq, or
     * returns null when none does. Later duplicates stay in the list.
     */
    public static TempoEvent extractMatching(List<EventBase> events, int ppq, int channel, int parameter) {
        for (Iterator<EventBase> it = events.iterator(); it.hasNext(); ) {
            EventBase evBase = it.next();
            if (evBase.eventType != 32) continue;
            TempoEvent ev = (TempoEvent) evBase;
            if (ev.track == channel && ev.curve == parameter) {
                if (ppq == ev.ppq) {
                    it.remove();
                    return ev;
                }
            }
        }
        return null;
    }

    /**
     * Every ref must resolve to an event. What each found event's clone() returns is appended to
     * subResult, and the list itself is not changed.
     */
    public static void cloneEvents(EventList evList_, List<EventRef> evRefs_, List<EventBase> subResult) {
        EventBase evFound;
        for (EventRef ref : evRefs_) {
            evFound = SeqUtils.findEvent(evList_.getEvents(), ref.ppq, ref.track);
            Preconditions.check(evFound != null);
            subResult.add(evFound.clone());
        }
    }

}
