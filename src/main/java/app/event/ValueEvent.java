/*
 * Event holding a single int value; write pads its 4 bytes with 28 zeros to the 32-byte payload
 * used by the fixed-size events, and clone copies value and the header fields through the copy
 * constructor.
 */
package app.event;

import app.util.Preconditions;

import java.nio.ByteBuffer;

public class ValueEvent extends EventBase {

    public int value;

    public ValueEvent() {
        super(16384);
    }

    @Override
    public void write(ByteBuffer buffer) {
        super.write(buffer);

        buffer.putInt(value);

        for (int i = 0; i < 28; i++) {
            buffer.put((byte)0);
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

    public ValueEvent(ValueEvent source) {
        super(source);
        this.value = source.value;
    }

    @Override
    public EventBase clone() {
        return new ValueEvent(this);
    }
}
