package com.sellavo.seqvence.audioprocess;

import java.nio.ByteBuffer;

/**
 * Fixed block of 32 floats with no length prefix, so write and read always move exactly 128 bytes.
 */
public class VoiceParams {
    public float[] values = new float[32];

    public void write(ByteBuffer bb) {
        for (int i=0; i<32; i++) {
            bb.putFloat( values[i] );
        }
    }

    public void read(ByteBuffer bb) {
        for (int i=0; i<32; i++) {
            values[i] = bb.getFloat();
        }
    }
}
