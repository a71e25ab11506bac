/*
 * Runs the real-time loop. Each pass collects the events for the next block from PlaybackState,
 * serialises them for the native processor, writes the resulting stereo samples to an AudioTrack,
 * advances the shared position and queues any packets the native side returned. The loop runs
 * until the state's stopped flag is set, then stops and releases the track. It can also capture a
 * fixed run of output blocks into a file when the state requests recording.
 */
package com.sellavo.seqvence.audioprocess;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import app.event.EventBase;
import app.packet.Packet;
import com.sellavo.seqvence.editors.browser.FileUtils;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class PlaybackThread implements Runnable {

    private int bufferSize;
    private int framesPerBuffer;
    private int samplesPerBuffer;
    private long samplePosition;
    private ByteBuffer eventBuffer;
    private byte[] outputBytes;
    private short[] outputSamples;
    private PlaybackState state;
    private List<EventBase> pendingEvents;
    private List<Packet> messages;
    private ByteBuffer outputView;

    public PlaybackThread(int bufferSize, int framesPerBuffer, PlaybackState state) {

        this.bufferSize = bufferSize;
        this.framesPerBuffer = framesPerBuffer;
        // Samples are interleaved stereo, two shorts per frame.
        this.samplesPerBuffer = this.framesPerBuffer * 2;
        this.state = state;
        this.samplePosition = 0;
        // All serialised events of one block must fit in 32 KB, or writeEvents throws
        // BufferOverflowException.
        this.eventBuffer = ByteBuffer.allocate(32 * 1024);
        this.eventBuffer.order(ByteOrder.LITTLE_ENDIAN);
        this.outputBytes = new byte[4 * 1024];
        this.outputView = ByteBuffer.wrap(outputBytes);
        this.outputView.order(ByteOrder.LITTLE_ENDIAN);
        this.outputSamples = new short[samplesPerBuffer];
        this.pendingEvents = new ArrayList<>(32);
        this.messages = new ArrayList<>(32);
    }

    @Override
    public void run() {

        int bufferLength = 0;
        ByteBuffer recordBuffer = null;
        AudioTrack audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 44100,
                AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT, bufferSize,
                AudioTrack.MODE_STREAM);

        audioTrack.play();

        while (!state.isStopped()) {

            pendingEvents.clear();
            state.collectEvents(samplePosition, samplePosition + framesPerBuffer,
                    pendingEvents);


            boolean silent = state.isSilent();
            if (silent) {
                // output silence
                Arrays.fill(outputSamples, (short) 0);
            } else {
                // process non empty block, serialize events and send to native
                EventCodec.writeEvents(pendingEvents, eventBuffer);
                // This is the byte length of the serialised events, not a frame count.
                int inputFrameNumber = eventBuffer.position();
                byte[] inputEventData = eventBuffer.array();

                NativeApi.Process(samplePosition, framesPerBuffer, inputEventData,
                        inputFrameNumber, outputBytes, outputSamples);

                // output into java audio queue
                int numWritten = audioTrack.write(outputSamples, 0, samplesPerBuffer);
                // write returns fewer samples, or a negative error code, when the full block was
                // not queued; this is only logged.
                if (samplesPerBuffer != numWritten) {
                    Log.d("MainLoop", "run: numWritten = " + numWritten);
                }

                if (state.isRecording()) {
                    state.setWritingFile(true);
                    state.setRecording(false);
                    // capture the next 100 blocks
                    bufferLength = 100;
                    recordBuffer = ByteBuffer.allocate(bufferSize * 110);
                    recordBuffer.order(ByteOrder.LITTLE_ENDIAN);
                } else if (bufferLength > 0) {
                    for (int i = 0; i < samplesPerBuffer; ++i) {
                        recordBuffer.putShort(outputSamples[i]);
                    }

                    if (--bufferLength == 0) {
                        // array() returns the whole backing array, so the file also holds the
                        // unused zero tail after the 100 captured blocks.
                        FileUtils.writeBytes(state.getRecordingPath(), recordBuffer.array());
                        state.setWritingFile(false);
                        recordBuffer = null;
                        bufferLength = 0;
                    }
                }

            }

            samplePosition += framesPerBuffer;
            state.setPosition(samplePosition);
            long timestamp = System.currentTimeMillis();
            state.setTimestamp(timestamp);

            // read messages from native, and update state
            if (!silent) {
                ((Buffer) outputView).position(0);

                EventCodec.readMessages(outputView, messages);
                if (messages.size() > 0) {
                    state.addMessages(messages);
                    messages.clear();
                }
            }
        }

        audioTrack.stop();
        audioTrack.release();
    }
}
