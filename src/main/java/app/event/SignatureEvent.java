/*
 * Signature event storing beats, beatUnit and clocksPerClick; write puts the three ints after the
 * 36-byte header, and 20 zero bytes fill out the 32-byte payload. clone copies the three fields
 * and the header through the copy constructor.
 */
package app.event;

import app.util.Preconditions;

import java.nio.ByteBuffer;

public class SignatureEvent extends EventBase {

    public int beats;
    public int beatUnit;
    public int clocksPerClick;

    public SignatureEvent() {
        super(8192);
    }

    @Override
    public void write(ByteBuffer buffer) {
        super.write(buffer);

        buffer.putInt(beats);
        buffer.putInt(beatUnit);
        buffer.putInt(clocksPerClick);

        for (int i = 0; i < 20; i++) {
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

    public SignatureEvent(SignatureEvent source) {
        super(source);
        this.beats = source.beats;
        this.beatUnit = source.beatUnit;
        this.clocksPerClick = source.clocksPerClick;
    }

    @Override
    public EventBase clone() {
        return new SignatureEvent(this);
    }
}
