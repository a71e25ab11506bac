/*
 * A mutable holder for one index that starts at 0; SequencerState keeps one as its cursor.
 */
package app.sequencer.ui;

public class Cursor2 {
    public int index = 0;
}
