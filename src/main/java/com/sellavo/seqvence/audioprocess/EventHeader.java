/*
 * Holds one event's settings and copies them to and from a ByteBuffer field by field, in the
 * buffer's own byte order. readFrom must read exactly the sequence writeTo writes: one long, nine
 * ints, two strings through StringCodec, then eight ints. Changing either method alone shifts
 * every later field.
 */
package com.sellavo.seqvence.audioprocess;

import com.sellavo.seqvence.audioprocess.StringCodec;

import java.nio.ByteBuffer;

public class EventHeader {
    public long flags = 0;
    public int startTime = 0;
    public int position = 0;
    /**
     * Defaults give a key range of just 72 to 72 with pitch 72; the index fields start at -1.
     */
    public int minKey = 72;
    public int maxKey = 72;
    public int velocity = 0;
    public int maxVelocity = 127;
    public int pitch = 72;
    public int channel = 0;
    public int port = 0;
    public String label = "";
    public String path = "";
    public int mode = 0;
    public int bankIndex = -1;
    public int programIndex = -1;
    public int midiIndex = -1;
    public int instrumentIndex = -1;
    public int effectIndex = -1;
    public int automationIndex = -1;
    public int linkIndex = -1;

    public void writeTo(ByteBuffer buffer) {
        buffer.putLong(flags);
        buffer.putInt(startTime);
        buffer.putInt(position);
        buffer.putInt(minKey);
        buffer.putInt(maxKey);
        buffer.putInt(velocity);
        buffer.putInt(maxVelocity);
        buffer.putInt(pitch);
        buffer.putInt(channel);
        buffer.putInt(port);
        StringCodec.writeString(buffer, label);
        StringCodec.writeString(buffer, path);
        buffer.putInt(mode);
        buffer.putInt(bankIndex);
        buffer.putInt(programIndex);
        buffer.putInt(midiIndex);
        buffer.putInt(instrumentIndex);
        buffer.putInt(effectIndex);
        buffer.putInt(automationIndex);
        buffer.putInt(linkIndex);
    }

    public void readFrom(ByteBuffer buffer) {
        flags = buffer.getLong();
        startTime = buffer.getInt();
        position = buffer.getInt();
        minKey = buffer.getInt();
        maxKey = buffer.getInt();
        velocity = buffer.getInt();
        maxVelocity = buffer.getInt();
        pitch = buffer.getInt();
        channel = buffer.getInt();
        port = buffer.getInt();
        // The strings sit between fixed-size fields, so the record length varies with label and
        // path, and a reader cannot skip a header without decoding both strings.
        label = StringCodec.readString(buffer);
        path = StringCodec.readString(buffer);
        mode = buffer.getInt();
        bankIndex = buffer.getInt();
        programIndex = buffer.getInt();
        midiIndex = buffer.getInt();
        instrumentIndex = buffer.getInt();
        effectIndex = buffer.getInt();
        automationIndex = buffer.getInt();
        linkIndex = buffer.getInt();
    }
}
