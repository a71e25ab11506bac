/*
 * Note event with param, velocity, bank and channel. The full record repeats track among five ints
 * padded with 12 zeros to 32 bytes; the compact form is 17 bytes, the base's 9 plus param and four
 * single bytes.
 */
package app.event;

import java.nio.ByteBuffer;

public class NoteEvent extends EventBase {

    public int param;

    public int velocity;
    public int bank;
    public int channel;

    public NoteEvent() {
        super(1);
    }

    public int getBank() {
        return extractBank(bank);
    }

    /**
     * Bits 16 to 23 hold the bank number: 0x00030005 gives 3, and the other bits are ignored.
     */
    public static int extractBank(int bank) {
        return (bank & 0xff0000) >> 16;
    }

    @Override
    public void writeCompact(ByteBuffer buffer) {
        super.writeCompact(buffer);

        buffer.putInt(param);
        buffer.put((byte)track);
        buffer.put((byte)velocity);
        // Only the low 8 bits of track, velocity and channel survive, and they read back
        // sign-extended. bank keeps its bits 16 to 23, the part getBank reads.
        buffer.put((byte)(bank >> 16));
        buffer.put((byte)channel);
    }

    @Override
    public void readCompact(ByteBuffer buffer) {
        super.readCompact(buffer);

        param = buffer.getInt();
        // This repeats the track byte the base already read, with the same value.
        track = buffer.get();
        velocity = buffer.get();
        // Masking before the shift keeps bank non-negative: a stored byte 0xFF comes back as
        // 0xFF0000, which getBank reads as 255.
        bank = (buffer.get() & 0xff) << 16;
        channel = buffer.get();
    }

    public NoteEvent(NoteEvent source) {
        super(source);
        this.param = source.param;
        this.velocity = source.velocity;
        this.bank = source.bank;
        this.channel = source.channel;
    }

    @Override
    public void write(ByteBuffer buffer) {
        super.write(buffer);

        buffer.putInt(param);
        buffer.putInt(track);

        buffer.putInt(velocity);
        buffer.putInt(bank);
        buffer.putInt(channel);


        for (int i = 0; i < 12; i++) {
            buffer.put((byte)0);
        }
    }

    @Override
    public EventBase clone() {
        return new NoteEvent(this);
    }
}
