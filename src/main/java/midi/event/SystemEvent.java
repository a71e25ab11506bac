package midi.event;

import app.codec.VarInt;

import java.io.ByteArrayOutputStream;

/**
 * A system exclusive event. A file only holds 0xF0 and 0xF7 sysex events, so any other type is
 * written as 0xF0; the data is written as given, with its length before it.
 */
public class SystemEvent extends MidiEvent {

    private final int type;
    private final byte[] data;

    public SystemEvent(int type, long tick, byte[] data) {
        super(tick);
        this.type = type;
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }

    @Override
    public int getStatus() {
        return type == 0xF7 ? 0xF7 : 0xF0;
    }

    @Override
    public byte[] getPayload() {
        byte[] length = new VarInt(data.length).getEncoded();
        ByteArrayOutputStream out = new ByteArrayOutputStream(length.length + data.length);
        out.write(length, 0, length.length);
        out.write(data, 0, data.length);
        return out.toByteArray();
    }
}
