/*
 * Pairs an int index with a VoiceParams record and serialises them in that order, index first.
 */
package com.sellavo.seqvence.audioprocess;

import java.nio.ByteBuffer;

public class TrackEntry {

    public int index;
    public VoiceParams data = new VoiceParams();

    public void writeTo(ByteBuffer buffer) {
        buffer.putInt(index);
        data.write(buffer);
    }

    public void readFrom(ByteBuffer buffer) {
        index = buffer.getInt();
        data.read(buffer);
    }
}
