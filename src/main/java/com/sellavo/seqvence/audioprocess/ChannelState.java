/*
 * Mutable per-channel record holding a track number, an id, level values and effect states. It is
 * written to and read from a ByteBuffer as ints and floats, with a count before each list.
 */
package com.sellavo.seqvence.audioprocess;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class ChannelState {
    public int track;
    public int id;
    public List<Float> levels = new ArrayList<>();
    public List<EffectState> effects = new ArrayList<>();

    public void write(ByteBuffer bb) {
        bb.putInt(track);
        bb.putInt(id);
        bb.putInt(levels.size());
        for (float f : levels) {
            bb.putFloat(f);
        }
        bb.putInt(effects.size());
        for (EffectState es : effects) {
            es.write(bb);
        }
    }

    /**
     * Appends to levels and effects rather than replacing them, so only a fresh instance ends up
     * with just the buffer's contents.
     */
    public void read(ByteBuffer bb) {
        track = bb.getInt();
        id = bb.getInt();
        int size = bb.getInt();
        for (int i = 0; i < size; i++) {
            float f = bb.getFloat();
            levels.add(f);
        }
        int effects_size = bb.getInt();
        for (int i=0; i<effects_size; i++) {
            EffectState es = new EffectState();
            es.read(bb);
            effects.add( es );
        }
    }

    /**
     * An out-of-range index gives 0.0f instead of throwing: with three levels, index 3 or -1
     * returns 0.
     */
    public float getLevel(int idx) {
        if (idx >= 0 && idx < levels.size()) {
            return levels.get(idx);
        }
        return 0.0f;
    }
}
