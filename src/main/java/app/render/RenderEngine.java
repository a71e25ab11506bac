/*
 * Renders a range of the arrangement to an audio file, in steps driven by ticks. A three-state
 * machine decides what each onTick does: preparing waits for configure, timing measures a tick's
 * length, and export calls renderBlocks until the range is done. renderBlocks collects events per
 * 512-frame block, turns their tick positions into sample frames, and has the native processor
 * render and append each block. It then reports progress as event 2.
 */
package app.render;

import app.base.Notifier;
import app.config.NoteCollector;
import app.event.EventBase;
import app.scheduler.TickDispatcher;
import app.util.Preconditions;

import com.sellavo.seqvence.audioprocess.AudioEngine;
import com.sellavo.seqvence.audioprocess.EventCodec;
import com.sellavo.seqvence.audioprocess.NativeApi;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public class RenderEngine extends Notifier implements TickDispatcher.Callback
{
    private NoteCollector arrangement;
    private AudioEngine audioOutput;

    private int blockIndex = 0;

    List<EventBase> pendingEvents = new ArrayList<>(8);

    private byte[] audioBytes = new byte[4096];  // Buffer for native processing
    private short[] samples = new short[4096];

    private final RenderState[] states = new RenderState[3];
    private int stateIndex;

    private ByteBuffer buffer;

    // output stream
    private int startBar;
    private int endBar;
    private int streamId;
    private String outputPath;
    private String finishedPath;
    private boolean finished;

    private double expectedMillis;

    public RenderEngine()
    {
        super();

        // state indexes: 0 preparing, 1 timing, 2 export
        states[0] = new PreparingState();
        states[1] = new TimingState();
        states[2] = new ExportState();

        stateIndex = 0;

        // PreparingState is entered at construction, so its event 4 goes out before any listener
        // can have been added.
        currentState().enter(this);

        buffer = ByteBuffer.allocate(4096);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
    }

    private RenderState currentState()
    {
        return states[stateIndex];
    }

    public void setAudioOutput(AudioEngine mPlayer)
    {
        this.audioOutput = mPlayer;
    }

    @Override
    public void onTick()
    {
        currentState().update(this);
    }

    void closeStream()
    {
        NativeApi.CloseAudioFileStream();
        // Set only here, so getOutputPath returns null from setup until the stream is closed.
        finishedPath = outputPath;
    }

    void openStream()
    {
        NativeApi.OpenAudioFileStream(streamId, outputPath, 0.8F);
    }

    void startRecording()
    {
        audioOutput.setSilent(true);
    }

    void stopRecording()
    {
        audioOutput.setSilent(false);
    }

    void renderBlocks()
    {
        final long currentTime = System.currentTimeMillis();

        pendingEvents.clear();

        // The tempo at tick 0 is used for the whole render.
        double tempo = arrangement.tempoAt(0);

        double beatDuration = 60.0 / tempo;

        // Seconds per tick. startBar and endBar are multiplied by samples per tick, so they are
        // handled as tick counts.
        double wholeBeatDuration = beatDuration / arrangement.getGrid().resolution;

        // Example: tempo 120 gives 0.5 s per beat. With resolution 96 that is 1/192 s, which is
        // 229.6875 samples per tick at 44.1 kHz.
        double samplesPerBeat = 44100.0 * wholeBeatDuration;

        // The render starts at startBar: block 0 begins at its frame.
        long startFrame = (long) (startBar * samplesPerBeat);

        boolean done = false;
        boolean ender = false;

        // Runs blocks until the range end is passed or 70% of expectedMillis has gone by; with
        // expectedMillis at 0, one block runs per call. blockIndex persists between calls, so the
        // next tick resumes where this one stopped.
        while (!done && !ender)
        {
            // Each tick is the block's sample position rounded up to whole ticks. Example at
            // 229.6875: block 10 covers 5120..5632, giving ticks 23 and 25.
            int startTick = (int) Math.floor((startFrame + blockIndex * 512) / samplesPerBeat + 0.9999);
            int endTick = (int) Math.floor((startFrame + blockIndex * 512 + 512) / samplesPerBeat + 0.9999);

            // The last block is cut short at endBar. Example at 229.6875 with startBar 0 and
            // endBar 24: block 10 has endTick 25, so len = (int) 5512.5 - 5120 = 392 frames.
            int len = endTick > endBar ? (int) (endBar * samplesPerBeat - startFrame) - blockIndex * 512 : 512;

            Preconditions.check(len <= 512);

            pendingEvents.clear();
            arrangement.collect(startTick, endTick, pendingEvents);

            for (int i = 0; i < pendingEvents.size(); i++)
            {
                EventBase e = pendingEvents.get(i);
                e.duration = 0;
                // Positions become absolute frames from tick 0, the same origin as the frame
                // passed to Process; duration is cleared.
                e.framePosition = (long) (e.ppq * samplesPerBeat);
            }

            EventCodec.writeEvents(pendingEvents, buffer);

            // The native call gets the whole backing array plus the buffer's position as its byte
            // count.
            int callSize = buffer.position();
            byte[] rawEvents = buffer.array();

            // Process always renders a full 512 frames starting at startFrame + blockIndex*512.
            NativeApi.Process(startFrame + blockIndex * 512, 512, rawEvents, callSize, audioBytes, samples);

            // Only len frames are written, which trims the final block.
            NativeApi.WriteAudioFileStream(samples, len);

            done = endTick > endBar;
            // yield after 70% of the measured tick time
            ender = (System.currentTimeMillis() - currentTime) >= expectedMillis * 0.7;

            blockIndex++;
        }

        int currentTick = (int) Math.floor((startFrame + blockIndex * 512) / samplesPerBeat + 1.0);
        // Example: blockIndex 5 at 229.6875 gives currentTick = floor(2560 / 229.6875 + 1) = 12,
        // and 12 of 24 ticks is 50 percent. The percent reaches listeners boxed as the event
        // argument.
        int percent = (int) ((double) (currentTick - startBar) / (endBar - startBar) * 100.0);

        notifyListeners(2, percent, null);

        if (done)
        {
            finished = true;
        }
    }

    public int getStateIndex()
    {
        return stateIndex;
    }

    public String getOutputPath()
    {
        return finishedPath;
    }

    boolean isFinished()
    {
        return finished;
    }

    public void setArrangement(NoteCollector arrangement)
    {
        this.arrangement = arrangement;
    }

    /**
     * Only PreparingState acts on this; in the timing and export states the call is ignored.
     */
    public void configure(int startBar, int endBar, int streamId, String path)
    {
        currentState().handleEvent(this, startBar, endBar, streamId, path);
    }

    /**
     * Resets per-render progress so the engine can be configured again after an export.
     */
    void setup(int startBar, int endBar, int streamId, String outputPath)
    {
        this.startBar = startBar;
        this.endBar = endBar;
        this.streamId = streamId;
        this.outputPath = outputPath;
        this.finishedPath = null;
        this.finished = false;
        this.blockIndex = 0;
    }

    void switchState(int newState)
    {
        // The old state's exit runs before the new state's enter, and stateIndex is already
        // updated when enter runs.
        states[stateIndex].exit(this);
        stateIndex = newState;
        states[stateIndex].enter(this);
    }

    void setExpectedMillis(double v)
    {
        expectedMillis = v;
    }
}
