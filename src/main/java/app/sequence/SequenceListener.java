package app.sequence;

/**
 * Parse callbacks. newTrack and newEvent start a record that the following setters fill in.
 */
public interface SequenceListener {

    void setName(String name);
    void setNumber(String number);
    void setTitle(String label);
    void setLabel(String label);
    void setComment(String comment);

    void newTrack();
    void newEvent();

    void setVolume(byte value);
    void setPan(byte value);
    void setPitch(byte value);
    void setTone(byte value);
    void setLevel(byte value);
    void setMode(byte mode);
    void setVelocity(byte value);

    void setDefaults(byte value);
    void setMask(int value);
}
