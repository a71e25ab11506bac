/*
 * Holds one song model: tracks 300 to 303 by id, channels 200 to 207 each with 48 clip slots, plus
 * the grid, tempo, selection, a History, an engine state and a Sequencer built on this instance.
 * Tracks hold type-32 reference events whose startValue names a channel and whose endValue names a
 * slot. Track 300 gets placements of channel 200, slot 0. Track 302 holds a single reference at
 * tick 0, and the length of its clip is the song length. The constructor runs setDefaults, which
 * runs reset. initialize builds the same tracks and channels but does not release listeners or
 * reset the tempo, controller, engine state or selection.
 */
package app.config;

import android.util.SparseArray;

import app.base.Notifier;
import app.editor.command.History;
import app.event.EventBase;
import app.event.MarkerEvent;
import app.event.TempoEvent;
import app.config.AppConfig;
import app.util.Preconditions;
import music.theory.IntPair;

import java.util.ArrayList;

public class Sequence extends Notifier {
    /**
     * Keyed by track id, from 300 to 303.
     */
    private SparseArray<Track> tracks;
    private SparseArray<Channel> channels;
    private History buffer;
    private final EngineState events = new EngineState();
    private final Sequencer audioController;

    private IntPair selection = new IntPair(0, 0);
    /**
     * Package-private. getTempoAt returns this value for every tick.
     */
    double tempo = 120.0;
    private AppConfig grid;
    private StepGrid mixer;
    /**
     * Name of the last preset loaded into each destination id.
     */
    private final SparseArray<String> presetNames = new SparseArray<>();

    /**
     * buffer is created only here, so reset and initialize keep the same History.
     */
    public Sequence(int id) {
        buffer = new History(64);
        setIndex(id);
        setLabel("model");
        // Must be set before setDefaults, because reset calls audioController.clearPatterns.
        audioController = new Sequencer(this);
        setDefaults();
    }

    /**
     * Listeners on the old tracks, channels and mixer are checked and cleared before those objects
     * are replaced.
     */
    private void reset(double tempo, int numerator, int denominator, int subdivision) {
        releaseResources();
        tracks = new SparseArray<Track>();
        Track marker = new Track();
        marker.setIndex(301);
        tracks.append(301, marker);
        Track track = new Track();
        track.setIndex(300);
        tracks.append(300, track);
        Track r = new Track();
        r.setIndex(302);
        tracks.append(302, r);
        Track note = new Track();
        note.setIndex(303);
        tracks.append(303, note);
        // The channels and grid must exist before createDefaultNotes, which reads grid.ticksPerBar
        // and channel 200.
        initChannels();
        this.tempo = tempo;
        grid = new AppConfig(numerator, denominator, subdivision);
        mixer = new StepGrid();
        audioController.clearPatterns();
        events.reset();
        addInitialEvent();
        createDefaultNotes();
        // Track 302 references the pattern to export, channel 201 slot 0, as in initialize.
        TempoEvent pattern = new TempoEvent();
        pattern.startValue = 201;
        // reset does not create that clip itself. getLength creates it later through getOrCreate.
        getTrack(302).events.addEvent(pattern);
        selection = new IntPair(0, 0);
    }

    /**
     * The id 94 matches the track byte that createDefaultNotes writes into each reference.
     */
    private void addInitialEvent() {
        NameEvent nameEvent = new NameEvent(94, 0);
        events.setActiveVoice(nameEvent);
    }

    /**
     * Ids are appended in ascending order from 200 with no gaps, which NoteCollector's
     * id-minus-200 table depends on.
     */
    private void initChannels() {
        channels = new SparseArray<>();
        SparseArray<String> labels = new SparseArray<>();
        labels.put(200, "M");
        labels.put(201, "D");
        labels.put(202, "K");
        labels.put(203, "X");
        labels.put(204, "C");
        labels.put(205, "F");
        labels.put(206, "S");
        labels.put(207, "P");
        for (int i = 200; i <= 207; i++) {
            Channel channel = Channel.create(i, labels.get(i));
            channels.append(i, channel);
        }
    }

    private void releaseResources() {
        int listenerCount = 0;
        if (tracks != null) {
            for (int i = 0; i < tracks.size(); i++) {
                Track track = tracks.valueAt(i);
                listenerCount += track.listenerCount();
                // The running total is checked after each object, so the first object with any
                // listener fails the check before its listeners are cleared.
                Preconditions.check(listenerCount == 0);
                track.clearListeners();
            }
        }
        if (channels != null) {
            for (int i = 0; i < channels.size(); i++) {
                Channel channel = channels.valueAt(i);
                listenerCount += channel.listenerCount();
                Preconditions.check(listenerCount == 0);
                channel.clearListeners();
            }
        }
        if (mixer != null) {
            listenerCount += mixer.listenerCount();
            Preconditions.check(listenerCount == 0);
            mixer.clearListeners();
        }
        Preconditions.check(listenerCount == 0);
    }

    public Channel getChannel(int i) {
        return channels.get(i);
    }

    public Track getTrack(int i) {
        return tracks.get(i);
    }

    /**
     * The tick is ignored.
     */
    public double getTempoAt(int tick) {
        return tempo;
    }

    public Sequencer getController() {
        return audioController;
    }

    public History getBuffer() {
        return buffer;
    }

    public EngineState getEvents() {
        return events;
    }

    /**
     * Expects track 302 to hold exactly one type-32 event at tick 0. Anything else leaves -1 and
     * fails the check.
     */
    public int getLength() {
        Track track = getTrack(302);
        int length = -1;
        if (track.events.getEvents().size() == 1) {
            EventBase event = track.events.getEvents().get(0);
            if (32 == event.eventType) {
                TempoEvent tempoEvent = (TempoEvent) event;
                Preconditions.check(tempoEvent.ppq == 0);
                // This can create the clip as a side effect, one bar long. With the default grid
                // it returns 384.
                length = getChannel(tempoEvent.startValue).getOrCreate(tempoEvent.endValue, grid).events.getLength();
            }
        }
        Preconditions.check(length != -1);
        return length;
    }

    public SparseArray<Channel> getChannels() {
        return channels;
    }

    public IntPair getSelection() {
        return selection;
    }

    public double getTempo() {
        return tempo;
    }

    public AppConfig getGrid() {
        return grid;
    }

    public SparseArray<String> getPresetNames() {
        return presetNames;
    }

    /**
     * Sets 120 BPM, 4/4 time and 4 steps per beat.
     */
    public void setDefaults() {
        reset(120, 4, 4, 4);
    }

    /**
     * The channel 200 slot 0 clip is one bar long, with a marker on each grid step: with the
     * default grid (4/4, 4 steps per beat) 384 ticks and 16 markers 24 ticks apart. Track 300 is
     * cleared and gets 16 references to it at 0, 384, and so on up to 5760. createSlot replaces
     * any clip already in slot 0.
     */
    public void createDefaultNotes() {
        int ticksPerBar = grid.ticksPerBar;
        Clip clip = getChannel(200).createSlot(ticksPerBar, 0);
        for (int i = 0; i < grid.numerator * grid.subdivision; i++) {
            EventBase marker = new MarkerEvent();
            // Uses integer division, so the spacing rounds down when ticksPerBeat is not a
            // multiple of subdivision.
            marker.ppq = grid.ticksPerBeat / grid.subdivision * i;
            clip.events.addEvent(marker);
        }
        Track track = getTrack(300);
        // Clears the list directly, which bypasses addEvent and its onUpdated call.
        track.events.getEvents().clear();
        // Stored as each reference's track value. NoteCollector passes it through as the slot of
        // the collected events.
        byte track2 = 94;
        byte slot = 0;
        // Always 16 placements, whatever the grid, so the total span is 16 bars.
        for (int i = 0; i < 16; i++) {
            TempoEvent tempoEvent = new TempoEvent();
            tempoEvent.track = track2;
            tempoEvent.ppq = i * ticksPerBar;
            tempoEvent.startValue = 200;
            tempoEvent.endValue = slot;
            track.events.addEvent(tempoEvent);
        }
    }

    /**
     * Replaces only the grid. Existing clips and references keep their tick lengths.
     */
    public void setGrid(int numerator, int denominator, int subdivision) {
        grid = new AppConfig(numerator, denominator, subdivision);
    }

    /**
     * Adds the same tick-0 reference to both tracks 301 and 302, the first with tempo fields set
     * explicitly.
     */
    public void initialize(int numerator, int denominator, int subdivision) {
        tracks = new SparseArray<Track>();
        Track marker = new Track();
        marker.setIndex(301);
        tracks.append(301, marker);
        Track track = new Track();
        track.setIndex(300);
        tracks.append(300, track);
        Track r = new Track();
        r.setIndex(302);
        tracks.append(302, r);
        Track note = new Track();
        note.setIndex(303);
        tracks.append(303, note);
        initChannels();
        grid = new AppConfig(numerator, denominator, subdivision);
        createDefaultNotes();
        TempoEvent event = new TempoEvent();
        event.track = 0;
        event.ppq = 0;
        event.startValue = 201;
        event.endValue = 0;
        event.curve = 0;
        getTrack(301).events.addEvent(event);
        // A clone, so the two tracks do not share one event object.
        TempoEvent event2 = (TempoEvent) event.clone();
        getTrack(302).events.addEvent(event2);
        // Ensures the slot referenced above exists, one bar (grid.ticksPerBar) long.
        getChannel(201).getOrCreate(0, grid);
    }

    public void setTempo(double tempo) {
        this.tempo = tempo;
    }

    public void setSelection(IntPair selection) {
        this.selection = selection;
    }

    /**
     * Returns the latest end among type-32 references that have an existing channel and clip, or 0
     * if there are none. Example: a reference at 384 to a 384-tick clip gives 768.
     */
    public int getMaxEnd(EventList track) {
        int value = 0;
        for (int i = 0; i < track.getEvents().size(); i++) {
            EventBase event = track.getEvents().get(i);
            if (event.eventType == 32) {
                TempoEvent tempoEvent = (TempoEvent) event;
                Channel channel = getChannel(tempoEvent.startValue);
                if (channel != null) {
                    Clip part = channel.getSlot(tempoEvent.endValue);
                    if (part != null) {
                        int end = tempoEvent.ppq + part.events.getLength();
                        if (end > value) {
                            value = end;
                        }
                    }
                }
            }
        }
        return value;
    }

    /**
     * Only channels 201, 202 and 207 are filtered, each keeping only the listed slots. An empty
     * list removes all clips of that channel.
     */
    public void setChannelFilters(ArrayList<Integer> rhythmFilters, ArrayList<Integer> melodyFilters, ArrayList<Integer> popFilters) {
        channels.get(201).retainSlots(rhythmFilters);
        channels.get(202).retainSlots(melodyFilters);
        channels.get(207).retainSlots(popFilters);
    }
}
