/*
 * Collects, for a tick window, copies of events from the clips that the target tracks point to.
 * collect clears its scratch lists, then classifyEvents scans the target tracks for type-32
 * references. Each reference gives a channel (startValue) and a slot (endValue), and those whose
 * clip overlaps the window are sorted by channel into two candidate lists. addMatches copies
 * qualifying events from the first list with absolute ticks, emitEvents is handed the second list,
 * and the results are sorted by tick and appended for the caller. The target tracks depend on the
 * settings mode and the render engine state, and are rebuilt when either notifies. setSettings
 * must run before the first collect, because refreshTargetTracks reads the mode.
 */
package app.config;

import android.util.SparseArray;

import app.base.Listener;
import app.base.Notifier;
import app.context.AudioEngine;
import app.event.EventBase;
import app.event.NoteEvent;
import app.event.TempoEvent;
import app.config.AppConfig;
import app.util.Preconditions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NoteCollector implements Listener {
    /**
     * Gets candidates on channels 200, 201, 202 and 207.
     */
    private List<Candidate> noteEvents = new ArrayList<>();
    /**
     * Gets candidates on channels 205 and 206. Candidates on other channels are dropped.
     */
    private List<Candidate> drumEvents = new ArrayList<>();
    /**
     * Reused on every collect, so it is valid only until the next call.
     */
    private List<EventBase> results = new ArrayList<>(10);
    private List<EventBase> pending = new ArrayList<>(10);
    private List<NoteEvent> controlEvents = new ArrayList<>(10);
    private List<Track> targetTracks = new ArrayList<>();
    private final ChannelCache scratch = new ChannelCache();
    private final Marker helper = new Marker();
    /**
     * Indexed by channel id minus 200, so channel ids must run contiguously from 200.
     */
    private Channel[] channelTable;
    private final Sequence sequence;
    private Settings settings;

    public NoteCollector(Sequence sequence) {
        this.sequence = sequence;
    }

    /**
     * Sized once from the current channel count. Later calls reuse the same array.
     */
    private void allocateChannels() {
        channelTable = new Channel[sequence.getChannels().size()];
    }

    /**
     * Runs on every classify because Sequence.reset replaces the Channel objects, and the table
     * must point at the current ones.
     */
    private void indexChannels() {
        SparseArray<Channel> channels = sequence.getChannels();
        for (int i = 0, count = channels.size(); i < count; i++) {
            int key = channels.keyAt(i);
            Channel channel = channels.valueAt(i);
            channelTable[key - 200] = channel;
        }
    }

    /**
     * Modes 1, 21 and 22 use tracks 300 and 301, and 2 uses 300 and 302, but only while the
     * render engine is in state 0 (not exporting). Otherwise they use 301 and 303 respectively.
     * Any other mode fails the check and leaves the list empty.
     */
    private void refreshTargetTracks() {
        // The engine state is read on each rebuild, so a change in it takes effect only through
        // onEvent or an empty list.
        int section = AudioEngine.getInstance().renderEngine.getStateIndex();
        targetTracks.clear();
        if (settings.getMode() == 1 || settings.getMode() == 21 || settings.getMode() == 22) {
            if (section == 0) {
                targetTracks.add(sequence.getTrack(300));
                targetTracks.add(sequence.getTrack(301));
            } else {
                targetTracks.add(sequence.getTrack(301));
            }
        } else if (settings.getMode() == 2) {
            if (section == 0) {
                targetTracks.add(sequence.getTrack(300));
                targetTracks.add(sequence.getTrack(302));
            } else {
                targetTracks.add(sequence.getTrack(303));
            }
        } else {
            Preconditions.check(false);
        }
    }

    /**
     * Sequence returns a single tempo no matter which tick is asked for.
     */
    public double tempoAt(int ppq) {
        return sequence.getTempoAt(ppq);
    }

    public AppConfig getGrid() {
        return sequence.getGrid();
    }

    public void setSettings(Settings settings) {
        this.settings = settings;
    }

    /**
     * The caller's list is only appended to, never cleared, so earlier contents stay in front of
     * the new events.
     */
    public void collect(int startTick, int endTick, List<EventBase> events) {
        noteEvents.clear();
        drumEvents.clear();
        results.clear();
        classifyEvents(startTick, endTick, noteEvents, drumEvents);
        addMatches(startTick, endTick, noteEvents, results);
        emitEvents(startTick, endTick, drumEvents, results);
        Collections.sort(results, EventBase.PPQ_COMPARATOR);
        events.addAll(results);
        noteEvents.clear();
        drumEvents.clear();
    }

    /**
     * Each candidate's tick is where its clip starts, and its value becomes the slot of every
     * copied event.
     */
    private void addMatches(int start, int endTick, List<Candidate> source, List<EventBase> events) {
        for (int i = 0; i < source.size(); i++) {
            Candidate candidate = source.get(i);
            collectNotes(candidate.pattern, start, endTick, candidate.tick, candidate.value, events);
        }
    }

    private void emitEvents(int start, int endTick, List<Candidate> channels, List<EventBase> events) {

    }

    /**
     * Treats the clip as the half-open range [patternStart, patternStart + length). Example: a
     * clip at 384 that is 384 long, with window [0, 384): 0 < 768 holds but 384 > 384 does not, so
     * there is no overlap.
     */
    private boolean overlaps(Clip part, int patternStart, int windowStart, int windowEnd) {
        int length = part.events.getLength();
        return windowStart < patternStart + length && windowEnd > patternStart;
    }

    /**
     * Clips windowEnd to the clip's end, so events past the clip length are never emitted. Only
     * event types 1, 4 and 256 are copied. Example: basePos 384 and ev.ppq 24 give 408, which
     * falls inside the window [384, 768).
     */
    private void collectNotes(Clip part, int windowStart, int windowEnd, int basePos, int track, List<EventBase> notes) {
        int end = basePos + part.events.getLength();
        if (windowEnd > end) {
            windowEnd = end;
        }
        EventList seq = part.events;
        if (seq != null) {
            List<EventBase> list = seq.getEvents();
            for (int i = 0; i < list.size(); i++) {
                EventBase ev = list.get(i);
                int absolute = basePos + ev.ppq;
                if (windowStart <= absolute && absolute < windowEnd) {
                    if (ev.eventType == 1
                            || ev.eventType == 4
                            || ev.eventType == 256) {
                        // The stored event is cloned so that setting the absolute tick and the
                        // slot leaves the clip unchanged.
                        EventBase copy = ev.clone();
                        copy.ppq = absolute;
                        copy.slot = track;
                        notes.add(copy);
                    }
                }
            }
        }
    }

    /**
     * Despite the parameter names, outputs receives the first candidate list and events receives
     * the second.
     */
    private void classifyEvents(int windowStart, int windowEnd, List<Candidate> outputs, List<Candidate> events) {
        outputs.clear();
        events.clear();
        if (channelTable == null) {
            allocateChannels();
        }
        indexChannels();
        // The targets are built lazily here only when the list is empty. After that, onEvent keeps
        // them current.
        if (targetTracks.isEmpty()) {
            refreshTargetTracks();
        }
        for (int i = 0; i < targetTracks.size(); i++) {
            Track track = targetTracks.get(i);
            for (EventBase occurrences : track.events.getEvents()) {
                if (32 == occurrences.eventType) {
                    TempoEvent tempo = (TempoEvent) occurrences;
                    int ppq = tempo.ppq;
                    // startValue minus 200 must be a valid index into channelTable, and endValue
                    // must be within 0 to 47.
                    Channel channel = channelTable[tempo.startValue - 200];
                    Clip pattern = channel.getSlot(tempo.endValue);
                    // If the check returns for an empty slot, the null test below still skips that
                    // reference.
                    Preconditions.check(pattern != null);
                    if (pattern != null) {
                        if (!overlaps(pattern, ppq, windowStart, windowEnd)) {
                            continue;
                        }
                        Candidate candidate = new Candidate();
                        candidate.type = channel.getIndex();
                        candidate.tick = ppq;
                        candidate.pattern = pattern;
                        candidate.value = tempo.track;
                        // Channel ids 203 and 204 match neither branch, so their references are
                        // ignored.
                        int kind = candidate.type;
                        if (kind == 206 || kind == 205) {
                            events.add(candidate);
                        } else if (kind == 202 || kind == 201 || kind == 200 || kind == 207) {
                            outputs.add(candidate);
                        }
                    }
                }
            }
        }
    }

    /**
     * Settings events 1 and 3 and render engine event 4 rebuild the target tracks. Any other event
     * is ignored.
     */
    @Override
    public void onEvent(Notifier sender, int type, Object details) {
        if (sender == settings) {
            if (type == 1) {
                refreshTargetTracks();
            } else if (type == 3) {
                refreshTargetTracks();
            }
        } else if (sender == AudioEngine.getInstance().renderEngine) {
            if (type == 4) {
                refreshTargetTracks();
            }
        }
    }

    /**
     * type is the channel id, tick is the clip's start, and value is the track byte copied from
     * the reference event.
     */
    private static class Candidate {
        int type;
        int tick;
        Clip pattern;
        int value;
    }
}
