/*
 * Event with an int and a float, written in both forms: the full record pads the 8-byte payload
 * with 24 zeros to 32 bytes, and the compact form appends just the two values.
 */
package app.event;

import java.nio.ByteBuffer;

public class FloatEvent extends EventBase {

    public int intValue;
    public float floatValue;

    public FloatEvent() {
        super(4);
    }

    @Override
    public void write(ByteBuffer buffer) {
        super.write(buffer);

        buffer.putInt(intValue);
        buffer.putFloat(floatValue);

        for (int i = 0; i < 24; i++) {
            buffer.put((byte)0);
        }
    }

    @Override
    public void writeCompact(ByteBuffer buffer) {
        // The compact record totals 17 bytes: 4 for the type, 4 for ppq, 1 for track, 4 for the
        // int and 4 for the float.
        super.writeCompact(buffer);

        buffer.putInt(intValue);
        buffer.putFloat(floatValue);
    }

    @Override
    public void readCompact(ByteBuffer buffer) {
        super.readCompact(buffer);

        intValue = buffer.getInt();
        floatValue = buffer.getFloat();
    }

    public FloatEvent(FloatEvent source) {
        super(source);
        this.intValue = source.intValue;
        this.floatValue = source.floatValue;
    }

    @Override
    public EventBase clone() {
        return new FloatEvent(this);
    }
}
