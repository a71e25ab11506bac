package midi.event;

/**
 * One event of a MIDI track at an absolute tick. getStatus and getPayload give the bytes a file
 * holds after the delta time.
 */
public abstract class MidiEvent {

    private final long tick;

    protected MidiEvent(long tick) {
        this.tick = tick;
    }

    public long getTick() {
        return tick;
    }

    /**
     * The status byte, 0x80 to 0xFF.
     */
    public abstract int getStatus();

    /**
     * The bytes after the status byte.
     */
    public abstract byte[] getPayload();
}
