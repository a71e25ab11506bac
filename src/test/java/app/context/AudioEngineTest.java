/*
 * Robolectric tests that start the real audio engine, load the tutorial project and check what it
 * reports and plays: its drum track, live output while stopped and while playing, offline WAV
 * rendering with and without notes, and a save-and-reload round trip that must give back
 * byte-identical engine state. Every wait goes through runUntil, which polls a condition while the
 * engine threads run in real time and the main looper delivers what they post. Each test starts
 * its own engine in startEngine and stops it in stopEngine.
 */
package app.context;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.config.Clip;
import app.config.NameEvent;
import app.editor.base.SequencerActionHelper;
import app.editor.command.ClearPatternAction;
import app.event.FloatEvent;

import com.sellavo.seqvence.audioprocess.ByteBlob;
import com.sellavo.seqvence.audioprocess.MixerState;
import com.sellavo.seqvence.audioprocess.NativeApi;
import com.sellavo.seqvence.audioprocess.ParamState;
import com.sellavo.seqvence.audioprocess.ShadowCapturingAudioTrack;
import com.sellavo.seqvence.editors.activities.ProjectFiles;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The engine as MainActivityBase.onCreate starts it, with the tutorial project loaded into it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AudioEngineTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private AudioEngine engine;

    @Before
    public void startEngine() throws Exception {
        AudioEngine.start(RuntimeEnvironment.getApplication());
        engine = AudioEngine.getInstance();
        engine.tickDispatcher.start(500, 50);
        new ProjectFiles().create(ProjectFiles.TUTORIAL);
        // Loading is asynchronous; the track list stays empty until the engine has reported the
        // project's tracks.
        runUntil("tracks reported", () -> !engine.config.getEvents().getTracks().isEmpty());
    }

    @After
    public void stopEngine() {
        AudioEngine.stop(RuntimeEnvironment.getApplication());
    }

    @Test
    public void tutorialLoadsItsDrumTrackAndPlaysIt() throws Exception {
        assertArrayEquals(new int[]{0}, engine.config.getEvents().getTrackIds());
        assertEquals("Drums 1", engine.config.getEvents().getModuleName(0));
        NameEvent drums = (NameEvent) engine.config.getEvents().findTrackById(0);
        assertEquals("drum kit", 0, drums.payload.loopStart);
        // The sample labels come from samples, which reads each note's settings label in order.
        assertTrue(samples(drums).contains("files7cffee04b571/Samples2/Bank01/Basic/bd01.wav"));

        ShadowCapturingAudioTrack.reset();
        // Waits for the capturing audio track to have received output before measuring it, so the
        // silence check does not pass on an empty capture.
        runUntil("blocks written", () -> ShadowCapturingAudioTrack.written() > 44100);
        // With the transport stopped every written sample must be exactly zero.
        assertEquals("silent while stopped", 0, ShadowCapturingAudioTrack.peak());

        SequencerActionHelper.togglePlayback(engine.processor);
        runUntil("sound while playing", () -> ShadowCapturingAudioTrack.peak() > 3000);
        // The second toggle stops playback again before stopEngine runs.
        SequencerActionHelper.togglePlayback(engine.processor);
    }

    @Test
    public void rendersTheTutorialsNotesToAWavAndSilenceWithoutThem() throws Exception {
        // Two bars in ticks, from the grid's ticks per bar.
        int twoBars = 2 * engine.config.getGrid().ticksPerBar;
        short[] withNotes = render(twoBars, "tutorial.wav");
        // At 120 bpm in 4/4 a bar lasts 2 seconds, so two bars are 4 s × 44100 frames × 2 channels
        // = 352800 samples.
        assertEquals("two bars at 120 bpm, stereo", 4 * 44100 * 2, withNotes.length);
        assertTrue("sound from the notes", peak(withNotes) > 3000);

        Clip drums = engine.config.getChannel(201).getSlot(0);
        // The clear runs through the clip's pool, as an editor command would, before the second
        // render.
        drums.getPool().execute(new ClearPatternAction(drums, engine.config, null));
        assertEquals("silent without notes", 0, peak(render(twoBars, "cleared.wav")));
    }

    @Test
    public void savedEngineStateLoadsBackToTheSameTracks() throws Exception {
        // Kept to compare with the reloaded track, including sample order, since List.equals is
        // order-sensitive.
        List<String> kit = samples((NameEvent) engine.config.getEvents().findTrackById(0));
        FloatEvent volume = new FloatEvent();
        volume.flags = 1;
        volume.slot = 1000;
        volume.floatValue = 0.5f;
        engine.audioOutput.scheduleEvent(volume);
        // The volume event is applied by the engine later, so the test polls the native mixer
        // state until it reads 0.5.
        runUntil("master volume set", () -> masterVolume() == 0.5f);
        File project = new File(tmp.getRoot(), "Saved");
        new ProjectFiles().save(project.getPath());
        // engine.dat is kept to compare byte for byte with the state of the engine after reload.
        byte[] saved = Files.readAllBytes(new File(project, "engine.dat").toPath());

        stopEngine();
        AudioEngine.start(RuntimeEnvironment.getApplication());
        engine = AudioEngine.getInstance();
        engine.tickDispatcher.start(500, 50);
        // The fresh engine has no tracks until a project is loaded, so the later checks can only
        // pass through the load.
        assertEquals(0, engine.config.getEvents().getTracks().size());
        new ProjectFiles().create(project.getPath());
        runUntil("tracks reported", () -> !engine.config.getEvents().getTracks().isEmpty());

        assertArrayEquals(new int[]{0}, engine.config.getEvents().getTrackIds());
        assertEquals(kit, samples((NameEvent) engine.config.getEvents().findTrackById(0)));
        assertEquals(0.5f, masterVolume(), 0f);
        ByteBlob again = new ByteBlob();
        NativeApi.copyEngineState(again);
        // The reloaded engine's state must equal the saved file exactly.
        assertArrayEquals(saved, again.bytes);
    }

    /** Renders ticks 0..endTick as the export dialog does (format 1 = WAV) and reads the WAV back. */
    private short[] render(int endTick, String name) throws Exception {
        File wav = new File(tmp.getRoot(), name);
        // Format 1 selects WAV, as the method comment says; the render runs off the test thread
        // and sets its output path when done.
        engine.renderEngine.configure(0, endTick, 1, wav.getPath());
        runUntil("render finished", () -> engine.renderEngine.getOutputPath() != null);
        assertEquals(0, engine.renderEngine.getStateIndex());
        ByteBuffer bytes = ByteBuffer.wrap(Files.readAllBytes(wav.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        // Checks the canonical 44-byte WAV header: RIFF size is the file length minus 8, 2
        // channels at offset 22, 44100 Hz at 24, 16 bits at 34 and the data chunk id at 36.
        assertEquals("RIFF", new String(bytes.array(), 0, 4, StandardCharsets.US_ASCII));
        assertEquals(bytes.limit() - 8, bytes.getInt(4));
        assertEquals(2, bytes.getShort(22));
        assertEquals(44100, bytes.getInt(24));
        assertEquals(16, bytes.getShort(34));
        assertEquals("data", new String(bytes.array(), 36, 4, StandardCharsets.US_ASCII));
        // The data chunk length at offset 40 is in bytes, so halving it gives the count of 16-bit
        // samples.
        short[] pcm = new short[bytes.getInt(40) / 2];
        ((Buffer) bytes).position(44);
        // Reads the samples from offset 44 in little-endian order, as set on the wrapping buffer.
        bytes.asShortBuffer().get(pcm);
        return pcm;
    }

    static float masterVolume() {
        // A new MixerState is filled from native code on each call, so the value is current.
        MixerState mixer = new MixerState();
        NativeApi.readMixerState(mixer);
        return mixer.volume;
    }

    static int peak(short[] pcm) {
        int max = 0;
        for (short s : pcm) {
            // The short is widened to int before Math.abs, so −32768 gives 32768 rather than
            // staying negative.
            max = Math.max(max, Math.abs(s));
        }
        return max;
    }

    static List<String> samples(NameEvent track) {
        List<String> labels = new ArrayList<>();
        for (ParamState note : track.payload.notes) {
            labels.add(note.settings.label);
        }
        return labels;
    }

    /** Lets the engine's threads run in real time and the main looper take what they post. */
    static void runUntil(String what, BooleanSupplier done) throws InterruptedException {
        // Fails the calling test with the given label once 15 seconds pass without the condition
        // becoming true.
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            assertTrue(what, System.currentTimeMillis() < end);
            // Sleeping in real time lets the engine threads progress; idling the main looper for
            // 20 ms runs the messages they posted meanwhile.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }
}
