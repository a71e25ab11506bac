/*
 * Callbacks that SequenceParser fires as it reads a sequence. newTrack and newEvent open a new
 * target, and the setters that follow describe that target, as SequenceBuilder shows.
 */
package app.sequence;

public interface SequenceListener {

    void setName(String name);
    void setGroup(String number);
    void setSample(String label);
    void setLabel(String label);
    void setComment(String comment);

    void newTrack();
    void newEvent();

    void setPad(byte value);
    void setLoVel(byte value);
    void setPitch(byte value);
    void setLoKey(byte value);
    void setHiKey(byte value);
    void setMode(byte mode);
    void setHiVel(byte value);

    void setKey(byte value);
    void setOffBy(int value);
}
