/*
 * Marker event with no fields of its own: its 32-byte payload is the constant 123 followed by 28
 * zeros, and clone copies only the header fields through the copy constructor.
 */
package app.event;

import app.util.Preconditions;

import java.nio.ByteBuffer;

public class MarkerEvent extends EventBase {

    public MarkerEvent() {
        super(256);
    }

    @Override
    public void write(ByteBuffer buffer) {
        super.write(buffer);

        buffer.putInt(123);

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

    /**
     * Only the EventBase fields exist to copy.
     */
    public MarkerEvent(MarkerEvent source) {
        super(source);
    }

    @Override
    public EventBase clone() {
        return new MarkerEvent(this);
    }
}
