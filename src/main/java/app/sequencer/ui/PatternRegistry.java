/*
 * Maps integer keys to drum patterns; SequencerState.reset clears it.
 */
package app.sequencer.ui;

import java.util.HashMap;
import java.util.Map;

public class PatternRegistry {
    public final Map<Integer, DrumPattern> patterns = new HashMap<>(); 
}
