/*
 * Holds the eight pattern pad view ids, pat1 to pat8 in order, as a private list.
 */
package app.sequencer.ui;

import co.seqvence.seqvence2.free.R;

import java.util.Arrays;
import java.util.List;

public class PadIds implements Marker {
    private List<Integer> padIds = Arrays.asList(R.id.pat1, R.id.pat2, R.id.pat3, R.id.pat4, R.id.pat5,
            R.id.pat6, R.id.pat7, R.id.pat8);
}
