/*
 * Builds one process-wide engine and connects a sequence, its settings, a note collector, a
 * transport, a tick dispatcher, a playback sync, an audio output and a render engine. start
 * creates the instance once and calls setup. setup creates each component, registers the listeners
 * and tick subscriptions between them, and starts the output last. getInstance hands the shared
 * engine to callers and returns null before start and after stop.
 */
package app.context;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.sqlite.SQLiteDatabase;

import app.animation.TransportAnimator;
import app.billing.BillingManager;
import app.config.EngineState;
import app.config.NoteCollector;
import app.config.Sequence;
import app.config.Settings;
import app.license.License;
import app.render.RenderEngine;
import app.scheduler.TickDispatcher;
import app.sequencer.ui.SequencerState;
import app.transport.Transport;
import app.transport.TransportBase;

import com.sellavo.seqvence.app.SeqvenceFiles;
import com.sellavo.seqvence.audioprocess.PlaybackSync;

import java.io.File;

public class AudioEngine {

    public Sequence config;
    public Settings clock;
    public NoteCollector noteCollector;
    public TransportBase processor;
    public TickDispatcher tickDispatcher;
    public PlaybackSync playbackSync;
    /**
     * Written fully qualified because its simple name clashes with this class's own name.
     */
    public com.sellavo.seqvence.audioprocess.AudioEngine audioOutput;
    public RenderEngine renderEngine;
    public SequencerState uiState;
    public TransportAnimator transportAnimator;

    public AssetManager assets;
    public BillingManager sampleLoader;
    public License mixerBoard;
    public SQLiteDatabase database;

    public String dataPath;
    public boolean ready;
    public boolean running;

    /**
     * Leaves every component unset. Nothing is usable until setup has run, and start runs it
     * straight after construction.
     */
    public AudioEngine() {

        config = null;
        dataPath = null;

        ready = false;

        noteCollector = null;
        processor = null;
        audioOutput = null;
        playbackSync = null;
        assets = null;

        running = false;
    }

    private static AudioEngine instance = null;
    /**
     * Does nothing while an instance exists, even when given a different Context. The soundgen
     * directory is ensured before setup because setup creates the audio output on
     * filesDir/soundgen.
     */
    public static void start (Context context) {

        if (instance == null) {
            instance = new AudioEngine();
            SeqvenceFiles.ensureSoundgenDir(context);
            instance.setup(context);
        }
    }

    /**
     * Shutdown stops the processor, then stops the dispatcher, then stops the output before
     * destroying it. Clearing the instance lets a later start build a new engine.
     */
    public static void stop (Context context) {
        if(instance != null) {
            instance.processor.stop();
            instance.tickDispatcher.stop();
            instance.audioOutput.stop();
            instance.audioOutput.destroy();
            instance = null;
        }
    }

    private void setup (Context context) {
        assets = context.getAssets();
        config = new Sequence(90);
        clock = new Settings();

        noteCollector = new NoteCollector(config);
        noteCollector.setSettings(clock);

        // The sequence's controller hears settings changes. Later the same settings also notify
        // the note collector and the transport.
        clock.addListener(config.getController());

        audioOutput = com.sellavo.seqvence.audioprocess.AudioEngine.create(
                context.getFilesDir() + File.separator + "soundgen", assets);
        playbackSync = new PlaybackSync();
        playbackSync.attach(audioOutput);


        // The sequence's event state listens to the playback sync, which is itself attached to the
        // audio output just above.
        EngineState engineState = config.getEvents();
        playbackSync.addListener(engineState);

        transportAnimator = new TransportAnimator();
        transportAnimator.setIndex(2);
        transportAnimator.clearQueues();

        processor = new Transport(clock, noteCollector, audioOutput, transportAnimator);
        processor.setIndex(1);

        tickDispatcher = new TickDispatcher();
        // The transport and the playback sync subscribe with the same second argument, 1, while
        // the render engine below uses 8.
        tickDispatcher.addSubscription(processor, 1);
        tickDispatcher.addSubscription(playbackSync, 1);

        renderEngine = new RenderEngine();
        renderEngine.setAudioOutput(audioOutput);
        renderEngine.setArrangement(noteCollector);
        tickDispatcher.addSubscription(renderEngine, 8);
        renderEngine.addListener(noteCollector);

        clock.addListener(noteCollector);
        // The transport listens to the sequence, the settings and the sequence's controller, so
        // changes from any of the three reach it.
        config.addListener(processor);
        clock.addListener(processor);
        config.getController().addListener(processor);

        uiState = new SequencerState();

        // Output is started only after all components, listeners and subscriptions in setup are in
        // place.
        audioOutput.start();
    }

    /**
     * Returns null before the first start and again after stop clears the instance.
     */
    public static AudioEngine getInstance () {
        return instance;
    }

}
