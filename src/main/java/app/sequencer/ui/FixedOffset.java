/*
 * A Shifter that adds a constant delta in shift and subtracts it in unshift, so unshift(shift(x))
 * returns x. With delta 3, shift(5) is 8.
 */
package app.sequencer.ui;

public class FixedOffset implements Shifter {
    private int delta;
    private final int origin;

    public FixedOffset(int delta, int origin) {
        this.delta = delta;
        this.origin = origin;
    }

    @Override
    public int shift(int destIndex) {
        return delta + destIndex;
    }

    @Override
    public int unshift(int index) {
        return index - delta;
    }
}
