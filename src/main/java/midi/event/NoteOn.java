package midi.event;

/**
 * A note-on. Velocity 0 is kept as a note-on, not turned into a note-off.
 */
public class NoteOn extends ChannelEvent {

    public NoteOn(long tick, int channel, int note, int velocity) {
        super(tick, 0x90, channel, note, velocity);
    }

    public int getNoteValue() {
        return data1;
    }

    public int getVelocity() {
        return data2;
    }
}
