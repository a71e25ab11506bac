/*
 * Sets up and controls playback. create sizes the audio buffer, builds a PlaybackThread around a
 * shared PlaybackState and initialises the native side. start and stop run and halt that thread.
 * Scheduling calls hand clones to the state, so the state can rewrite frame positions and flags
 * without touching caller-owned events. Position, timestamp and native packets are read back from
 * the same state.
 */
package com.sellavo.seqvence.audioprocess;

import android.content.res.AssetManager;
import android.media.AudioFormat;
import android.media.AudioTrack;

import app.event.EventBase;
import app.packet.Packet;

import java.util.ArrayList;
import java.util.List;

public class AudioEngine {

    private PlaybackState state;
    private List<EventBase> pendingEvents;
    private int halfBufferFrames;
    private int minBufferSize;
    private Thread thread;
    private PlaybackThread player;

    private AudioEngine() {
        pendingEvents = new ArrayList<EventBase>(64);
    }

    public static AudioEngine create(String songPath, AssetManager assetManager) {

        AudioEngine route = new AudioEngine();

        route.state = new PlaybackState();
        route.minBufferSize = AudioTrack.getMinBufferSize(44100,
                AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);

        final int bufferSizeQuantum = 1024;
        // Rounds up to a multiple of 1024 bytes and always adds one quantum: 3528 becomes 4096,
        // and an exact 4096 becomes 5120. halfBufferFrames is then bytes / 2 channels / 2 bytes,
        // so 4096 bytes give 1024 frames.
        route.minBufferSize = (route.minBufferSize / bufferSizeQuantum + 1) * bufferSizeQuantum;
        route.halfBufferFrames = route.minBufferSize / 2 / 2;

        route.player = new PlaybackThread(route.minBufferSize, route.halfBufferFrames, route.state);
        // Passes the stereo sample count per block, the same figure PlaybackThread uses as
        // samplesPerBuffer.
        NativeApi.Create(songPath, route.halfBufferFrames * 2, assetManager);
        return route;
    }

    public void discardTransient() {
        state.removeTransient();
    }

    public void destroy() {
        NativeApi.Destroy();
    }

    public long getPosition() {
        return state.getPosition();
    }

    public long getTimestamp() {
        return state.getTimestamp();
    }

    public int getFramesPerBuffer() {
        return halfBufferFrames;
    }

    public void start() {
        state.setStopped(false);
        thread = new Thread(player);
        // set highest priority thread
        thread.setPriority(Thread.MAX_PRIORITY);
        thread.start();
    }

    public void stop() {
        state.setStopped(true);
        try {
            // Waits until the run loop sees the stopped flag and releases its AudioTrack; an
            // interrupt ends the wait early.
            thread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public void scheduleEvents(List<EventBase> events) {

        // create a copy of event list
        pendingEvents.clear();
        for (int i = 0; i < events.size(); ++i) {
            EventBase e = events.get(i).clone();
            pendingEvents.add(e);
        }

        state.scheduleEvents(pendingEvents);
    }

    public void scheduleEvent(EventBase event) {
        if (event.flags == 1) {
            // Fully qualified because this class shares the simple name AudioEngine.
            app.context.AudioEngine.getInstance().ready = true;
        }
        EventBase copy = event.clone();
        state.scheduleEvent(copy);
    }

    public void scheduleEventAt(EventBase event, int delay) {
        EventBase copy = event.clone();
        // Adds one block of lead on top of the state's position. With 1024-frame blocks, position
        // 4096 and delay 10, the event lands at 5130, in block 5120..6144.
        state.scheduleEventAt(copy, halfBufferFrames + delay);
    }

    public void clear() {
        state.clear();
    }

    public void drainMessages(List<Packet> messages) {
        state.drainMessages(messages);
    }

    public void setSilent(boolean silent) {
        state.setSilent(silent);
    }

    public void removeNote(int param, int keyIndex, int track) {
        state.removeNote(param, keyIndex, track);
    }
}
