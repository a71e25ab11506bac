/*
 * Java side of the native soundgen engine: it loads the library, declares the native entry points
 * and wraps the state queries. Each read method has native code copy a record into one of the
 * shared static arrays, wraps that array as a little-endian ByteBuffer and lets the target object
 * parse it. The copy methods instead take a length from the record header and copy that many raw
 * bytes into a ByteBlob. Because the arrays are shared, an array's contents hold only until the
 * next call that fills it.
 */
package com.sellavo.seqvence.audioprocess;

import com.sellavo.seqvence.audioprocess.ByteBlob;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class NativeApi {
    static {
        // Runs once, when the class is first used, so the native methods are bound before any of
        // them is called.
        System.loadLibrary("soundgen");
    }

    private static byte[] smallBuffer = new byte[256];
    /**
     * sampleBuffer holds 4096 bytes and serves the smaller records, while stateBuffer holds 16384
     * bytes for sampler and engine state. Each native call is passed the full length of its array
     * as the size.
     */
    private static byte[] sampleBuffer = new byte[256 * 16];
    private static byte[] stateBuffer = new byte[256 * 64];

    public static void readSampleInfo(int slot, int voice, int sample, SampleInfo si) {
        int bufferSize = sampleBuffer.length;
        GetSampleInfoInternal(slot, voice, sample, sampleBuffer, bufferSize);
        ByteBuffer bb = ByteBuffer.wrap(sampleBuffer);
        // The native data is little-endian and ByteBuffer defaults to big-endian, so the order
        // must be set before parsing.
        bb.order(ByteOrder.LITTLE_ENDIAN);
        si.read(bb);
    }

    public static void readVoiceParams(int slot, int voice, VoiceParams ps) {
        int bufferSize = sampleBuffer.length;
        GetVoiceInfoParamsInternal(slot, voice, sampleBuffer, bufferSize);
        ByteBuffer bb = ByteBuffer.wrap(sampleBuffer);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        ps.read(bb);
    }

    public native static int Create(String path, int size, Object object);

    public native static int Destroy();

    public static native void OpenAudioFileStream(int slot, String name, float level);

    public native static void WriteAudioFileStream(short[] dst, int size);

    public native static void CloseAudioFileStream();

    private native static void GetSampleInfoInternal(int slot, int voice, int sample, byte[] data, int size);

    public native static void Process(long samples, int numEvents, byte[] events, int size, byte[] packets, short[] waveform);

    public static void readVoice(int slot, SongFile sf) {
        int bufferSize = stateBuffer.length;
        // Sampler state goes through the larger stateBuffer rather than sampleBuffer.
        GetSamplerStateInternal(slot, stateBuffer, bufferSize);
        ByteBuffer bb = ByteBuffer.wrap(stateBuffer);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        sf.readFrom(bb);
    }

    public static void copySamplerState(int slot, ByteBlob bb) {
        int bufferSize = stateBuffer.length;
        GetSamplerStateInternal(slot, stateBuffer, bufferSize);
        // The header value is used as the byte count of the whole record, header included, because
        // the copy starts at index 0. A value above the buffer length makes arraycopy throw
        // IndexOutOfBoundsException.
        int len = HeaderReader.readHeaderValue(stateBuffer);
        bb.bytes = new byte[len];
        System.arraycopy(stateBuffer, 0, bb.bytes, 0, len);
    }

    private native static void GetSamplerStateInternal(int slot, byte[] data, int size);

    private native static void GetVoiceInfoParamsInternal(int slot, int sample, byte[] data, int size);

    public static void readMixerState(MixerState ms) {
        int bufferSize = sampleBuffer.length;
        GetMixerStateInternal(sampleBuffer, bufferSize);
        ByteBuffer bb = ByteBuffer.wrap(sampleBuffer);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        ms.read(bb);
    }

    private native static void GetMixerStateInternal(byte[] data, int size);

    /**
     * Makes the same header-sized raw copy as copySamplerState, here of the whole engine state.
     */
    public static void copyEngineState(ByteBlob bb) {
        int bufferSize = stateBuffer.length;
        GetEngineStateInternal(stateBuffer, bufferSize);
        int len = HeaderReader.readHeaderValue(stateBuffer);
        bb.bytes = new byte[len];
        System.arraycopy(stateBuffer, 0, bb.bytes, 0, len);
    }

    private native static void GetEngineStateInternal(byte[] data, int size);

    public static void readEffectState(int slot, EffectState es) {
        int bufferSize = sampleBuffer.length;
        GetEffectStateInternal(slot, sampleBuffer, bufferSize);
        ByteBuffer bb = ByteBuffer.wrap(sampleBuffer);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        es.read(bb);
    }

    private native static void GetEffectStateInternal(int slot, byte[] data, int size);

    public static void readParams(int slot, ParamList pl) {
        int bufferSize = sampleBuffer.length;
        GetParamsInternal(slot, sampleBuffer, bufferSize);
        ByteBuffer bb = ByteBuffer.wrap(sampleBuffer);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        pl.read(bb);
    }

    private native static void GetParamsInternal(int slot, byte[] data, int size);

    public static void readOpenNotes(int slot, OpenNotes openNotes) {
        int bufferSize = sampleBuffer.length;
        GetOpenNotesInternal(slot, sampleBuffer, bufferSize);
        ByteBuffer bb = ByteBuffer.wrap(sampleBuffer);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        openNotes.read(bb);
    }

    private native static void GetOpenNotesInternal(int slot, byte[] data, int size);

}
