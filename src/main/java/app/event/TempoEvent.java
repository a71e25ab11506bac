/*
 * Tempo event holding startValue, endValue and curve, written in both forms: the full record pads
 * the three ints to a 32-byte payload, and the compact form appends them after the base's 9 bytes,
 * for 21 bytes in all. readCompact reads them back in the same order, so the two methods must
 * change together.
 */
package app.event;

import java.nio.ByteBuffer;

public class TempoEvent extends EventBase {

    public int startValue;
    public int endValue;
    public int curve;

    public TempoEvent() {
        super(32);
    }

    @Override
    public void write(ByteBuffer buffer) {
        super.write(buffer);

        buffer.putInt(startValue);
        buffer.putInt(endValue);
        buffer.putInt(curve);

        for (int i = 0; i < 20; i++) {
            buffer.put((byte)0);
        }
    }

    @Override
    public void writeCompact(ByteBuffer buffer) {
        super.writeCompact(buffer);

        buffer.putInt(startValue);
        buffer.putInt(endValue);
        buffer.putInt(curve);
    }

    @Override
    public void readCompact(ByteBuffer buffer) {
        super.readCompact(buffer);

        startValue = buffer.getInt();
        endValue = buffer.getInt();
        curve = buffer.getInt();

    }

    public TempoEvent(TempoEvent source) {
        super(source);
        this.startValue = source.startValue;
        this.endValue = source.endValue;
        this.curve = source.curve;
    }

    @Override
    public EventBase clone() {
        return new TempoEvent(this);
    }
}
