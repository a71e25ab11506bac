/*
 * Holds two destination and parameter id pairs, with both ids starting at -1, and prints them
 * through toString.
 */
package app.sequencer.ui;

import java.util.Arrays;

public class UiStateController {
    public final ControlPair[] pairs;

    public UiStateController() {
        pairs = new ControlPair[2];
        for (int k = 0; k < 2; k++) {
            pairs[k] = new ControlPair();
        }
    }

    @Override
    public String toString() {
        return "UiStateXYController{" +
                "pairs=" + Arrays.toString(pairs) +
                '}';
    }

    /**
     * An inner class, so each pair keeps a reference to its enclosing controller. Both ids stay -1
     * until assigned.
     */
    public class ControlPair {
        public int destId = -1;
        public int paramId = -1;

        @Override
        public String toString() {
            return "Pair{" +
                    "destId=" + destId +
                    ", paramId=" + paramId +
                    '}';
        }
    }
}
