/*
 * A note-off (kind 0x80) whose first data byte is the note number.
 */
package midi.event;

public class NoteOff extends ChannelEvent {

    public NoteOff(long tick, int channel, int note, int velocity) {
        super(tick, 0x80, channel, note, velocity);
    }

    public int getNoteValue() {
        return data1;
    }
}
