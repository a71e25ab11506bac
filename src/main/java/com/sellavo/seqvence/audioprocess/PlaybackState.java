/*
 * Shared between the control side and the playback thread. Callers queue events and read back
 * position, timestamp and native packets, while the thread pulls events one block at a time with
 * collectEvents and publishes its progress. The event lists and message list are touched only
 * under lock; the on/off flags are volatile and read without it. Events whose flags equal 1 wait
 * in an unscheduled list and fire at the start of the next collected block, while the others go
 * into a list kept ordered by framePosition.
 */
package com.sellavo.seqvence.audioprocess;

import app.event.EventBase;
import app.event.NoteEvent;
import app.packet.Packet;
import app.util.Preconditions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

public class PlaybackState {

    /**
     * Set by setRecording and cleared by the playback thread when it starts a capture.
     */
    private volatile boolean flushing = false;
    private volatile boolean writingFile = false;
    private final Object lock = new Object();
    private volatile boolean silent = false;
    private volatile boolean stopped = false;
    private volatile long positionTime = 0;
    private volatile long timestamp = System.currentTimeMillis();
    private LinkedList<EventBase> scheduled = new LinkedList<>();
    private LinkedList<EventBase> unscheduled = new LinkedList<>();
    private List<Packet> messages = new ArrayList<>(32);
    private volatile String currentPath;


    public PlaybackState() {
    }

    // sorts only when the list is out of order
    private void sortScheduled() {
        boolean sorted = true;
        long prevPosition = 0;
        // Scans for the first step backwards; prevPosition starts at 0, so a negative head
        // position also forces a sort.
        for (int i = 0; i < scheduled.size(); ++i) {
            EventBase event = scheduled.get(i);
            if (event.framePosition < prevPosition) {
                sorted = false;
                break;
            }
            prevPosition = event.framePosition;
        }

        if (!sorted) {
            Collections.sort(scheduled, EventBase.FRAME_COMPARATOR);
        }
    }

    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    public void setStopped(boolean stopped) {
        this.stopped = stopped;
    }

    public void setWritingFile(boolean writing) {
        this.writingFile = writing;
    }

    public void setRecording(boolean recording) {
        this.flushing = recording;
    }

    public String getRecordingPath() {
        synchronized (lock) {
            return currentPath;
        }
    }

    public boolean isSilent() {
        return silent;
    }

    public boolean isStopped() {
        return stopped;
    }

    public boolean isRecording() {
        return flushing;
    }

    public void setPosition(long position) {
        synchronized (lock) {
            // Holds the frame at which the next collected block begins, since the playback thread
            // stores it after advancing.
            positionTime = position;
        }
    }

    public void setTimestamp(long stamp) {
        synchronized (lock) {
            timestamp = stamp;
        }
    }

    public long getPosition() {
        synchronized (lock) {
            return positionTime;
        }
    }

    public long getTimestamp() {
        synchronized (lock) {
            return timestamp;
        }
    }

    public void scheduleEvent(EventBase event) {
        synchronized (lock) {
            addEvent(event);
            sortScheduled();
        }
    }

    public void scheduleEvents(List<EventBase> events) {
        synchronized (lock) {
            for (EventBase e : events) {
                addEvent(e);
            }
            sortScheduled();
        }
    }

    public void addMessages(List<Packet> msgs) {
        synchronized (lock) {
            messages.addAll(msgs);
        }
    }

    public void scheduleEventAt(EventBase event, int delay) {
        synchronized (lock) {
            // Flags are forced to 0 so the event goes to the ordered list rather than the
            // unscheduled one.
            event.framePosition = positionTime + delay;
            event.flags = 0;
            scheduled.add(event);
            sortScheduled();
        }
    }

    private void addEvent(EventBase event) {
        if (event.flags == 1) {
            event.framePosition = -1; // assigned when the event is collected
            unscheduled.add(event);
        } else {
            scheduled.add(event);
        }
    }

    public void collectEvents(long start, long end, List<EventBase> outputEvents) {

        synchronized (lock) {

            // Unscheduled events are stamped with the block start and emitted on the next call,
            // whatever the range.
            for (int i = 0; i < unscheduled.size(); ++i) {
                EventBase e = unscheduled.get(i);
                e.framePosition = start;
                outputEvents.add(e);
            }
            unscheduled.clear();

            boolean valid = false;
            // Walks the ordered list from its head. With start 1024, end 2048 and events at 900,
            // 1500 and 2100, 900 is dropped as late, 1500 is emitted and 2100 stays for a later
            // block. The three conditions cover every position, so the last branch is not reached.
            while (!valid && !scheduled.isEmpty()) {
                EventBase e = scheduled.element();
                if (start <= e.framePosition && e.framePosition < end) {
                    outputEvents.add(e);
                    scheduled.remove();
                } else if (e.framePosition < start) {
                    scheduled.remove();
                } else if (end <= e.framePosition) {
                    valid = true;
                } else {
                    Preconditions.checkState(false);
                }
            }
        }
    }

    public void removeTransient() {

        synchronized (lock) {
            Iterator<EventBase> iter = unscheduled.iterator();
            while (iter.hasNext()) {
                EventBase e = iter.next();
                // Type 1 events are removed from both lists, whether or not their frame has been
                // set.
                if (e.eventType == 1) {
                    iter.remove();
                }
            }

            iter = scheduled.iterator();
            while (iter.hasNext()) {
                EventBase e = iter.next();
                if (e.eventType == 1) {
                    iter.remove();
                }
            }
        }
    }

    public void clear() {
        synchronized (lock) {
            unscheduled.clear();
            scheduled.clear();
        }
    }

    public void drainMessages(List<Packet> outputMessages) {
        synchronized (lock) {
            // Appends rather than replaces, so the caller must clear its list if it wants only new
            // packets.
            outputMessages.addAll(messages);
            messages.clear();
        }
    }

    public void removeNote(int param, int keyIndex, int track) {

        synchronized (lock) {
            ListIterator<EventBase> it = scheduled.listIterator();
            while (it.hasNext()) {
                EventBase event = it.next();
                // Searches only the ordered list and only type 1 events, which are treated as
                // NoteEvent; a match needs param, slot and track all equal.
                if (event.eventType == 1) {
                    NoteEvent n = (NoteEvent) event;
                    if (n.param == param && n.slot == keyIndex && n.track == track) {
                        it.remove();
                    }
                }
            }
        }
    }
}
