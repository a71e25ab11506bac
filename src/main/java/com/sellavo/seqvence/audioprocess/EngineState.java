/*
 * Snapshot of the whole engine: voices stored as SongFile records, effect states, the mixer state
 * and a list of ids. The same 12-byte lead-in as EffectState comes before the fields. read clears
 * each list before filling it, so a reused instance ends up with only the buffer's contents.
 */
package com.sellavo.seqvence.audioprocess;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class EngineState {
    public List<SongFile> voices = new ArrayList<>();
    public List<EffectState> effects = new ArrayList<>();
    public MixerState mixer = new MixerState();
    public List<Integer> ids = new ArrayList<>();

    public void write(ByteBuffer bb) {
        bb.put(new byte[8]);
        bb.putInt(-1);
        bb.putInt(voices.size());
        for (SongFile f : voices) {
            f.writeTo(bb);
        }
        bb.putInt(effects.size());
        for (EffectState es : effects) {
            es.write(bb);
        }
        mixer.write(bb);
        bb.putInt(ids.size());
        for (Integer i : ids) {
            bb.putInt(i);
        }
    }

    public void read(ByteBuffer bb) {
        bb.get(new byte[8]); // skip header
        bb.getInt();
        voices.clear();
        int voices_size = bb.getInt();
        for (int i=0; i<voices_size; i++) {
            SongFile f = new SongFile();
            f.readFrom(bb);
            voices.add( f );
        }
        effects.clear();
        int effects_size = bb.getInt();
        for (int i=0; i<effects_size; i++) {
            EffectState es = new EffectState();
            es.read(bb);
            effects.add( es );
        }
        mixer.read(bb);
        ids.clear();
        int ids_size = bb.getInt();
        for (int i=0; i<ids_size; i++) {
            int j = bb.getInt();
            ids.add( j );
        }
    }

    /**
     * Copies by serializing through a fixed 64 KiB buffer that does not grow, so a state larger
     * than that cannot be copied this way.
     */
    public static void copyState(EngineState dst, EngineState src) {
        ByteBuffer bb = ByteBuffer.allocate(64*1024);
        src.write(bb);
        bb.rewind();
        dst.read(bb);
    }
}
