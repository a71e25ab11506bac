/*
 * Serializable state of one effect: type, id, channel, position and three value lists. write emits
 * 8 zero bytes and a -1 int before the fields, and read skips those 12 bytes without checking
 * them, so the two methods must stay in step field by field.
 */
package com.sellavo.seqvence.audioprocess;

import com.sellavo.seqvence.audioprocess.StringCodec;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class EffectState {
    public int type;
    public int id;
    public int channel;
    public int position;
    public List<Float> floatValues = new ArrayList<>();
    public List<String> strings = new ArrayList<>();
    public List<Integer> intValues = new ArrayList<>();

    public void write(ByteBuffer bb) {
        bb.put(new byte[8]);
        bb.putInt(-1);
        bb.putInt(type);
        bb.putInt(id);
        bb.putInt(channel);
        bb.putInt(position);
        bb.putInt(floatValues.size());
        for (Float f : floatValues) {
            bb.putFloat(f);
        }
        bb.putInt(strings.size());
        for (String s : strings) {
            StringCodec.writeString(bb, s);
        }
        bb.putInt(intValues.size());
        for (Integer i : intValues) {
            bb.putInt(i);
        }
    }

    /**
     * Each list is cleared before it is filled, so an instance can be read into again.
     */
    public void read(ByteBuffer bb) {
        bb.get(new byte[8]); // skip header
        bb.getInt();
        type = bb.getInt();
        id = bb.getInt();
        channel = bb.getInt();
        position = bb.getInt();
        floatValues.clear();
        int size = bb.getInt();
        for (int i=0; i<size; i++) {
            float f = bb.getFloat();
            floatValues.add( f );
        }
        strings.clear();
        int strings_size = bb.getInt();
        for (int i=0; i<strings_size; i++) {
            String s = StringCodec.readString(bb);
            strings.add(s);
        }
        intValues.clear();
        int intValues_size = bb.getInt();
        for (int i=0; i<intValues_size; i++) {
            int j = bb.getInt();
            intValues.add( j );
        }
    }

    /**
     * Makes a deep copy by writing src into a 512-byte buffer and reading it back. The fixed part
     * alone takes 40 bytes, and a state whose lists and strings need more than 512 bytes overflows
     * the buffer during the write.
     */
    public static void copyState(EffectState dst, EffectState src) {
        ByteBuffer bb = ByteBuffer.allocate(512);
        src.write(bb);
        // rewind moves the position back to 0, so read starts at the lead-in written first.
        bb.rewind();
        dst.read(bb);
    }
}
