/*
 * Maps an index one way with shift and back again with unshift.
 */
package app.sequencer.ui;

public interface Shifter {
    int shift(int destIndex);

    int unshift(int trackIndex);
}
