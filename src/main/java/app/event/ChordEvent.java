/*
 * Chord event holding flags2 and a list of integer values, written after the header and 32 zero
 * bytes as flags2, a count, then each value. Copies built for clone get their own list with the
 * same values.
 */
package app.event;

import app.util.Preconditions;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class ChordEvent extends EventBase {

    public int flags2;
    public List<Integer> values = new ArrayList<>();


    public ChordEvent() {
        super(32768);
    }

    @Override
    public void write(ByteBuffer buffer) {
        super.write(buffer);

        for (int i = 0; i < 32; i++) {
            buffer.put((byte)0);
        }

        buffer.putInt(flags2);

        // The count prefix tells a reader how many ints follow: three values add 4 bytes of count
        // plus 12 of values.
        buffer.putInt(values.size());

        for (int value : values) {
            buffer.putInt(value);
        }
    }

    @Override
    public void writeCompact(ByteBuffer buffer) {
        Preconditions.check(false);
        super.writeCompact(buffer);
    }

    @Override
    public void readCompact(ByteBuffer buffer) {
        Preconditions.check(false);
        super.readCompact(buffer);
    }

    @Override
    public EventBase clone() {
        return new ChordEvent(this);
    }

    public ChordEvent(ChordEvent source) {
        super(source);
        this.flags2 = source.flags2;

        for (int value : source.values) {
            this.values.add(value);
        }

    }
}
