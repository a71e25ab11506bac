package midi.event;

/**
 * A channel message with two data bytes: the kind is the high nibble of the status byte and the
 * channel (0 to 15) the low one.
 */
public abstract class ChannelEvent extends MidiEvent {

    private final int kind;
    private final int channel;
    final int data1;
    final int data2;

    ChannelEvent(long tick, int kind, int channel, int data1, int data2) {
        super(tick);
        this.kind = kind;
        this.channel = channel;
        this.data1 = data1;
        this.data2 = data2;
    }

    public int getChannel() {
        return channel;
    }

    @Override
    public int getStatus() {
        return kind | (channel & 0x0F);
    }

    @Override
    public byte[] getPayload() {
        return new byte[]{(byte) (data1 & 0x7F), (byte) (data2 & 0x7F)};
    }
}
