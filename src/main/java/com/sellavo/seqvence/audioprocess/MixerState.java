/*
 * Mixer snapshot holding a master volume, level values, per-channel states and ids, serialized
 * after the 12-byte lead-in also used by EffectState and EngineState. A channel can be looked up
 * by id, or by a row and column position.
 */
package com.sellavo.seqvence.audioprocess;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class MixerState {
    public float volume;
    public List<Float> levels = new ArrayList<>();
    public List<ChannelState> channels = new ArrayList<>();
    public List<Integer> ids = new ArrayList<>();

    public void write(ByteBuffer bb) {
        bb.put(new byte[8]);
        bb.putInt(-1);
        bb.putFloat(volume);
        bb.putInt(levels.size());
        for (float f : levels) {
            bb.putFloat(f);
        }
        bb.putInt(channels.size());
        for (ChannelState cs : channels) {
            cs.write(bb);
        }
        bb.putInt(ids.size());
        for (Integer i : ids) {
            bb.putInt(i);
        }
    }

    public void read(ByteBuffer bb) {
        bb.get(new byte[8]); // skip header
        bb.getInt();
        volume = bb.getFloat();
        int size = bb.getInt();
        levels.clear();
        for (int i=0; i<size; i++) {
            float f = bb.getFloat();
            levels.add( f );
        }
        channels.clear();
        int channels_size = bb.getInt();
        for (int i=0; i<channels_size; i++) {
            ChannelState cs = new ChannelState();
            cs.read(bb);
            channels.add( cs );
        }
        ids.clear();
        int ids_size = bb.getInt();
        for (int i=0; i<ids_size; i++) {
            int j = bb.getInt();
            ids.add( j );
        }
    }

    /**
     * Returns the first channel with this id, or null when none matches.
     */
    public ChannelState findChannel(int id) {
        for (ChannelState channel : channels) {
            if (channel.id == id)
                return channel;
        }
        return null;
    }

    /**
     * Rows 0 to 3 form a 12-column grid mapped to ids 0 to 47, so row 2, column 5 is id 29. Rows 4
     * to 17 ignore the column and map to ids 48 to 61, so row 4 is 48. Anything else returns null,
     * including a grid row with a column out of range.
     */
    public ChannelState channelAt(int row, int col) {
        if (row >= 0 && row < 4 && col >= 0 && col < 12) {
            return findChannel(row*12+col);
        }
        if (4 <= row && row < 18) {
            return findChannel(row+48-4);
        }
        return null;
    }
}
