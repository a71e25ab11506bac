package com.sellavo.seqvence.audioprocess;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * An EventHeader followed by a list of voice ids, preceded by its count. read clears the ids
 * first, so only the buffer's ids remain afterwards.
 */
public class VoiceState {
    public EventHeader header = new EventHeader();
    public List<Integer> voiceIds = new ArrayList<>();

    public void write(ByteBuffer bb) {
        header.writeTo(bb);
        bb.putInt(voiceIds.size());
        for (Integer voiceId : voiceIds) {
            bb.putInt(voiceId);
        }
    }

    public void read(ByteBuffer bb) {
        header.readFrom(bb);
        voiceIds.clear();
        int size = bb.getInt();
        for (int i=0; i<size; i++) {
            voiceIds.add(bb.getInt());
        }
    }
}
