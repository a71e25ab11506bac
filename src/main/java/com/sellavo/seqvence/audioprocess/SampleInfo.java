/*
 * Sample metadata plus a short preview read from a buffer: channel count, frame count, sample rate
 * and file name, then exactly 1024 shorts into the preallocated pcm array.
 */
package com.sellavo.seqvence.audioprocess;

import com.sellavo.seqvence.audioprocess.StringCodec;

import java.nio.ByteBuffer;

public class SampleInfo {
    public int channels;
    public int frames = 100000;
    public int sampleRate;
    public String fileName;
    public short[] pcm = new short[1024];

    public void read(ByteBuffer bb) {
        channels = bb.getInt();
        frames = bb.getInt();
        sampleRate = bb.getInt();
        fileName = StringCodec.readString(bb);
        // A missing name becomes an empty string, so callers need no null check.
        if (fileName == null)
            fileName = "";
        for (int i=0; i<1024; i++) {
            pcm[i] = bb.getShort();
        }
    }
}
