/*
 * Schedules sequencer notes ahead of playback. On each dispatcher tick, or on a boost, the current
 * state runs its update. While playing, the loop marker moves to the last tick already reached by
 * the audio engine. fillBuffer then walks ticks forward from the marker until speed seconds of
 * lookahead are covered, grouping the ticks into blocks that hold a sample time for each tick. The
 * notes on those ticks are given sample and wall-clock times, handed to the effects, sorted, and
 * sent both to the audio engine and to the animator. onEvent re-derives the loop bounds when the
 * sequence or clock changes.
 */
package app.transport;

import app.animation.TransportAnimator;
import app.base.Notifier;
import app.config.NoteCollector;
import app.config.Sequence;
import app.config.Settings;
import app.effect.EventsListener;
import app.event.EventBase;
import app.event.FloatEvent;
import app.util.Preconditions;
import app.util.Ring;

import com.sellavo.seqvence.audioprocess.AudioEngine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class Transport extends TransportBase {

    private NoteCollector noteCollector;
    private Settings clock;

    private AudioEngine audioEngine;
    private TransportAnimator animator;

    private Ring<VoiceState> ringBuffer; // voice allocations in buffer
    private List<EventBase> pending; // events to send to audio engine
    private List<EventBase> notes; // current snapshot of notes
    private TimePosition cursor; // next note scheduling point
    private TimePosition saved; // last seek snapshot

    private IdleState idleState;
    private PlayState playState;

    private TransportState state;
    private int stateCode;
    private long lastSeek;

    private long startTime;
    private long position = 0; // current position in samples

    private boolean looping;
    private int loopStart;
    private int loopEnd;
    private int defaultLoopEnd = 24;

    private TimePosition loopMarker;
    private TimePosition playPosition;

    /**
     * Lookahead in seconds that fillBuffer builds past the loop marker. boost raises it to 1.3.
     */
    private double speed = 0.7;
    /**
     * onTick counts this down. Once it reaches 0, speed goes back to 0.7.
     */
    private int boostTicks = 0;
    private int reportCounter = 0;
    /**
     * Wall time of the previous onTick, used to skip ticks that arrive within 10 ms of each other.
     */
    private long lastTime = 0;

    public Transport(Settings clock, NoteCollector noteCollector,
                     AudioEngine audioEngine, TransportAnimator animator) {
        setLabel("Transport");

        this.noteCollector = noteCollector;
        this.clock = clock;
        this.audioEngine = audioEngine;
        this.animator = animator;

        ringBuffer = new Ring<VoiceState>();
        // A fill starts with these 12 blocks of 2048 ticks each and adds more when it wraps often.
        // count indexes them directly.
        ringBuffer.items = new ArrayList<VoiceState>(12);

        for (int i = 0; i < 12; i++) {
            ringBuffer.items.add(new VoiceState());
        }

        pending = new LinkedList<EventBase>();
        notes = new ArrayList<EventBase>(16);
        cursor = new TimePosition();
        saved = new TimePosition();
        idleState = new IdleState(this);
        playState = new PlayState(this);
        state = idleState;
        stateCode = 0;
        lastSeek = 0;

        position = 0;
        looping = true;
        loopStart = 0;
        loopEnd = defaultLoopEnd;
        loopMarker = new TimePosition();
        playPosition = new TimePosition();
    }

    /**
     * Turns a sample frame into a wall-clock time: the frame's offset from the engine position, in
     * milliseconds, plus one output buffer's duration, added to startTime. Example: a frame 4410
     * samples ahead with 256 frames per buffer gives 100 + 5 (5.8 truncated) = startTime + 105.
     */
    private long timeOf(long frames) {
        double a = Transport.toBeats(frames - position, 44100.0) * 1000;
        double b = Transport.toBeats(audioEngine.getFramesPerBuffer(),
                                     44100.0) * 1000;
        return startTime + (long)a + (long)b;
    }

    /**
     * Divides frames by the rate, which gives seconds when the rate is the sample rate.
     */
    public static double toBeats(long frames, double frequency) {
        return (double)frames / frequency;
    }

    /**
     * The result is in samples, not milliseconds: ticks × 60 / bpm / resolution gives seconds,
     * times frequency. At 120 bpm and resolution 480, one tick is 45.94 samples, truncated to 45.
     */
    static long ticksToMillis(int ticks, double bpm, double frequency, int resolution) {
        return (long) (((double)ticks * 60 / bpm / (double)resolution) * frequency);
    }

    /**
     * Effects receive the list before fillBuffer sorts it, so they see events in collection order.
     */
    private void dispatch(List<EventBase> notes) {
        for (EventsListener listener : effects) {
            listener.onEventsLoaded(notes);
        }
        effectList.onEventsLoaded(notes);
    }

    /**
     * Only clock modes 21 and 22 change the loop. It then spans the whole length of track 301, but
     * never less than one bar. Example: a length of 96 with 384 ticks per bar gives loopEnd 384.
     * In other modes the current bounds stay as they are.
     */
    private void updateLoop() {
        Sequence sequence = app.context.AudioEngine.getInstance().config;
        Settings clock = app.context.AudioEngine.getInstance().clock;

        if (clock.getMode() == 21 ||
            clock.getMode() == 22) {
            looping = true;
            loopStart = 0;
            loopEnd = sequence.getTrack(301).events.getLength();
            if (loopEnd < noteCollector.getGrid().ticksPerBar) {
                loopEnd = noteCollector.getGrid().ticksPerBar;
            }
        }
    }

    /**
     * Decides whether the next tick opens a new block. That happens when there is no block yet,
     * when looping and the position is back at loopStart (so no block spans the wrap), or when the
     * last block holds 2048 ticks. Otherwise the tick joins the last block.
     */
    private boolean canAdvance() {
        return (ringBuffer.count == 0) ||
                ((looping && (playPosition.frame == loopStart)) ||
                (ringBuffer.items.get(ringBuffer.count-1).count == 2048));
    }

    /// COMMANDS

    void setLoopMarker(int position) {
        loopMarker.frame = position;
    }

    // 0 selects the idle state, 1 the playing state
    void setState(int value) {
        stateCode = value;
        switch (stateCode) {
            case 0:
                state = idleState;
                break;
            case 1:
                state = playState;
                break;
            default:
                Preconditions.check(false);
        }
    }

    /// IMPLEMENTATION

    @Override
    public void boost() {
        // The update runs at once with 1.3 s of lookahead. The third onTick after this restores
        // 0.7 before it runs its own update.
        speed = 1.3;
        boostTicks = 3;
        state.onUpdate();
    }

    @Override
    public int getLoopStart() {
        return loopStart;
    }

    @Override
    public int getLoopEnd() {
        return loopEnd;
    }

    @Override
    public int getPosition() {
        return playPosition.frame;
    }

    @Override
    public int getState() {
        return stateCode;
    }

    @Override
    public void play() {
        // In the playing state onEnter does nothing, so calling play while playing has no effect.
        state.onEnter();
    }

    @Override
    public void stop() {
        state.onExit();
    }

    /// ATOMS

    public void tickCounter() {
        // Every tenth call sends the tempo at tick 0 divided by 250 to the engine. For example,
        // 125 bpm is sent as 0.5.
        if (++reportCounter >= 10) {
            reportCounter = 0;

            FloatEvent event = new FloatEvent();
            event.framePosition = 0;
            event.flags = 0;
            event.slot = 10810;
            event.intValue = 1;
            event.floatValue = (float) (noteCollector.tempoAt(0) / 250.0);
            audioEngine.scheduleEventAt(event, 100);
        }
    }

    void clearPending() {
        pending.clear();
    }

    void fillBuffer() {
        VoiceState voice;
        // Earlier blocks are discarded, but their VoiceState objects are reused.
        ringBuffer.count = 0;

        long timeStep = ticksToMillis(1, noteCollector.tempoAt(playPosition.frame),
                44100.0, noteCollector.getGrid().resolution);
        // Ticks per grid step. Example: resolution 480 and subdivision 4 give 120. A value of 0
        // would make the division below fail.
        int ppqMask = noteCollector.getGrid().resolution / noteCollector.getGrid().subdivision;

        // 2.2675736961451248e-05 is 1 / 44100: samples to seconds
        while ((playPosition.time - loopMarker.time) * 2.2675736961451248e-05 < speed) {
            // Runs on to the next grid boundary before the lookahead is checked again. Example: at
            // frame 250 with a step of 120, modulo is 360, so 110 ticks are added. The fill can
            // therefore overshoot speed by up to one grid step.
            int modulo = (playPosition.frame / ppqMask + 1) * ppqMask;
            int gridCount = modulo - playPosition.frame;

            for (int j = 0; j < gridCount; j++) {
                if (canAdvance()) {
                    if (ringBuffer.count == ringBuffer.items.size()) {
                        ringBuffer.items.add(new VoiceState());
                    }
                    voice = ringBuffer.items.get(ringBuffer.count++);
                    voice.reset();

                    voice.head = playPosition.frame;
                    voice.tail = voice.head;
                }

                voice = ringBuffer.items.get(ringBuffer.count-1);
                // Stores the tick's sample time. canAdvance opens a new block before one fills
                // past 2048 entries.
                voice.samples[voice.count++] = (playPosition.time);
                playPosition.time += timeStep;
                playPosition.frame++;
                voice.tail = playPosition.frame;

                // While looping, the tick at loopEnd is never written and the position jumps to
                // loopStart.
                if (playPosition.frame == loopEnd  && looping) {
                    playPosition.frame = loopStart;
                }
            }
        }

        pending.clear();

        for (int i = 0; i < ringBuffer.count; i++) {
            voice = ringBuffer.items.get(i);
            notifyListeners(16, voice.head, null);

            // Catches a position past loopEnd that the wrap above misses, when not looping or when
            // loopEnd has shrunk. Example: frame 30 with loopEnd 24 becomes 6, and listeners get
            // id 32.
            if (playPosition.frame > loopEnd) {
                playPosition.frame = playPosition.frame % loopEnd;
                voice.head = voice.head % loopEnd;
                voice.tail = voice.tail % loopEnd;
                notifyListeners(32, null, null);
            }

            collectNotes(voice, pending);
        }

        dispatch(pending);
        // Sorted after dispatch, so the engine and the animator get the events in frame order.
        Collections.sort(pending, EventBase.FRAME_COMPARATOR);
    }

    void resetLoopMarker() {
        // Puts the scheduling origin 15000 samples after the engine's current position. seekLoop
        // waits until the engine passes this point, and collectNotes adds it to every tick time.
        lastSeek = position + 15000;
        loopMarker.time = 0;
        // The fill then starts at the marker's tick with a relative time of 0.
        TimePosition.copy(playPosition, loopMarker);
    }

    void updateClock() {
        // timeOf relies on the position and the timestamp having been read together.
        position = audioEngine.getPosition();
        startTime = audioEngine.getTimestamp();
    }

    void seekLoop() {
        // Samples the engine has played past lastSeek. The marker's times are relative to this
        // same origin.
        long diff = position - lastSeek;
        if (diff <= 0) {
            return;
        }

        TimePosition.copy(saved, loopMarker);
        TimePosition.copy(cursor, loopMarker);

        // One time step, taken from the tempo at the starting tick, is used for the whole walk.
        long timeStep = ticksToMillis(1, noteCollector.tempoAt(cursor.frame),
                44100.0, noteCollector.getGrid().resolution);

        // Keeps the last tick whose time is no more than diff. Example with a step of 45, a marker
        // at time 0 and diff 100: times 0, 45 and 90 pass, 135 stops the walk, and the marker
        // moves two ticks ahead to time 90.
        while (cursor.time <= diff) {
            TimePosition.copy(saved, cursor);
            cursor.time += timeStep;
            cursor.frame++;
            if (cursor.frame == loopEnd && looping) {
                cursor.frame = loopStart;
            }
        }

        TimePosition.copy(loopMarker, saved);
    }

    void flushNotes() {
        // The animator copies the event references into its own queue, so clearing pending
        // afterwards leaves its queue intact.
        audioEngine.scheduleEvents(pending);
        animator.enqueue(pending);
    }

    public boolean isLooping() {
        return looping;
    }

    /// IFACE

    @Override
    public void onEvent(Notifier sender, int id, Object data) {
        Settings clock = app.context.AudioEngine.getInstance().clock;

        // Re-derives the loop for config event 5, clock events 1 to 3 and controller events 701
        // and 702. Other senders and ids are ignored.
        if (sender == app.context.AudioEngine.getInstance().config) {
            if (id == 5) {
                updateLoop();
            }
        } else if (sender == app.context.AudioEngine.getInstance().clock) {
            if (id == 1 || id == 2
                    || id == 3) {
                updateLoop();
            }
        } else if (sender ==
                app.context.AudioEngine.getInstance().config.getController()) {
            if (id == 701 || id == 702) {
                updateLoop();
            }
        }
    }

    @Override
    public void onTick() {
        long millis = System.currentTimeMillis();
        long interval = millis - lastTime;
        lastTime = millis;

        // The boost countdown runs on every tick, even when the update is skipped.
        if (boostTicks> 0) {
            boostTicks--;
        }
        if (boostTicks == 0) {
            speed = 0.7;
        }
        // A tick that arrives 10 ms or less after the previous one doesn't run an update.
        if (interval > 10) {
            state.onUpdate();
        }
    }

    /**
     * Fetches the notes in the block's tick range into the reused notes list. Each note's offset
     * from head indexes into samples, and notes at offsets of count or more are dropped. Example:
     * head 100 and a note at ppq 103 with samples[3] = 135 give framePosition 135 + lastSeek, and
     * duration becomes that frame's wall time, which the animator uses for timing.
     */
    private void collectNotes(VoiceState voice, List<EventBase> destination) {
        EventBase event;
        long diff, time;

        notes.clear();
        noteCollector.collect(voice.head, voice.tail, notes);

        for (int i = 0; i < notes.size(); i++) {
            event = notes.get(i);
            diff = event.ppq - voice.head;

            if (diff < voice.count) {
                diff = voice.samples[(int)diff] + lastSeek;
                time = timeOf(diff);

                event.framePosition = diff;
                event.duration = time;
                destination.add(event);
            }
        }
    }
}
