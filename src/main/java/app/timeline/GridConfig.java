package app.timeline;

import app.config.AppConfig;
import app.util.Preconditions;

/**
 * Grid divisions and indices for a zoom level
 */
public class GridConfig {

    public final int mainIndex;
    /**
     * Not final; getSubStep follows any change to it.
     */
    public int subIndex;
    public final int offsetIndex;

    public final int spacing;

    public final int[] divisions;

    public final int level;

    public int getSubStep() { return divisions[subIndex]; }

    public GridConfig(AppConfig session, int level) {
        this.level = level;

        // With 4 beats per bar and 4 steps per beat this gives {1, 2, 4, 16, 64, 256}, and spacing
        // is ticksPerBar / 16 (24 ticks).
        if (this.level == 3) {
            divisions = new int[6];
            divisions[0] = 1;
            divisions[1] = 2;
            divisions[2] = divisions[1] * 2;
            divisions[3] = divisions[2] * session.numerator;
            divisions[4] = divisions[3] * session.subdivision;
            divisions[5] = divisions[4] * 4;

            mainIndex = 3;
            subIndex = 2;
            offsetIndex = 1;

            // Integer division drops any remainder of ticksPerBar.
            spacing = session.ticksPerBar / (divisions[mainIndex]);
        } else if (this.level == 2) {

            // The same example gives {1, 2, 8, 32, 128}; spacing is ticksPerBar / 8.
            divisions = new int[5];
            divisions[0] = 1;
            divisions[1] = 2;
            divisions[2] = divisions[1] * session.numerator;
            divisions[3] = divisions[2] * session.subdivision;
            divisions[4] = divisions[3] * 4;

            mainIndex = 2;
            subIndex = 1;
            offsetIndex = 0;

            spacing = session.ticksPerBar / (divisions[mainIndex]);
        } else if (this.level == 1) {

            // With 4 steps per beat this gives {1, 4, 16, 64}; spacing is one whole bar.
            divisions = new int[4];
            divisions[0] = 1;
            divisions[1] = divisions[0] * session.subdivision;
            divisions[2] = divisions[1] * 4;
            divisions[3] = divisions[2] * 4;

            mainIndex = 0;
            subIndex = 1;
            offsetIndex = 0;

            spacing = session.ticksPerBar;
        }
        else {
            // Any other level leaves the fields at -1 and divisions null, then fails the
            // precondition check.
            mainIndex = -1;
            subIndex = -1;
            offsetIndex = -1;

            divisions = null;

            spacing = -1;

            Preconditions.check(false);
        }
    }
}
