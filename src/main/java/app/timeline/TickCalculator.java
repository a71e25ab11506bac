/*
 * Computes grid lines and bar and beat labels from a GridConfig's divisions. fillBuffers maps each
 * level to a step size and assigns every row in the selection to the highest level whose step
 * divides it. It collects four-float segments per level in Buffers and passes each level's floats
 * to the GridSource. buildLabels fills a LabelState with measure and measure.beat labels up to the
 * source's column count.
 */
package app.timeline;

/**
 * Calculates which grid lines to draw and the labels for bars and beats
 */
public class TickCalculator {

    /**
     * This array is sized by the first call's maxDepth, so later calls must not pass a larger one.
     */
    private int[] positions = null;

    public void fillBuffers(GridSource data, int[] selection, GridConfig config, int maxDepth, Buffers[] buffers) {

        if (positions == null)
            positions = new int[maxDepth];

        int colStart = selection[0];
        int rowStart = selection[1];
        int colEnd = selection[2];
        int rowEnd = selection[3];

        // rowEnd is checked against the column count and colEnd against the row count; reaching
        // the last index extends the range by one.
        if (rowEnd == data.getColumnCount()-1)
            rowEnd += 1;

        if (colEnd == data.getRowCount()-1)
            colEnd += 1;


        int subIndex = config.subIndex;
        int offsetIndex = config.offsetIndex;


        // clear buffer counters
        for (int i=0; i<maxDepth; i++) {
            buffers[i].count = 0;
        }

        int zoom = 4;
        // step interval of each level, from lower to higher
        for (int level=0; level<maxDepth; level++) {

            int index = offsetIndex + level;

            if (index < config.divisions.length) {
                positions[level] = config.divisions[index];
            }
            else {
                // Past the end of divisions the steps keep growing: with {1,2,4,16,64,256},
                // offsetIndex 1 and maxDepth 6, positions become {2,4,16,64,256,1024}.
                positions[level] = zoom * config.divisions[config.divisions.length - 1];
                zoom = zoom * 2;
            }
        }


        int columnStart = colStart;
        int columnEnd = colEnd;


        for (int i=rowStart; i<=rowEnd; i++) {

            int level = maxDepth-1;
            for (; level>=0; level--) {
                if ((i % positions[level]) == 0)
                    break;
            }

            // In that example row 32 lands on level 2 and is drawn, row 2 lands on level 0, which
            // subIndex 2 filters out, and odd rows match no level.
            if ((level >= 0)  && (subIndex <= (offsetIndex + level))) {

                // fill line buffer for this separator
                buffers[level].indices[buffers[level].count / 4] = i;

                // Each line takes four floats, so a level's 256-float buffer holds 64 lines per
                // call.
                buffers[level].values[buffers[level].count++] = columnStart;
                buffers[level].values[buffers[level].count++] = i;
                buffers[level].values[buffers[level].count++] = columnEnd;
                buffers[level].values[buffers[level].count++] = i;
            }
        }

        // write values from all buffers
        for (int level=0; level<maxDepth; level++) {
            data.writeValues(buffers[level].values, 0, buffers[level].count);
        }
    }

    public void buildLabels(LabelState state, GridSource source, GridConfig config) {

        state.labels.clear();
        state.lastIndex = source.getColumnCount();

        int[] divisions = config.divisions;

        // level of measures
        int measureLevel = config.mainIndex + 1;

        // level of beats
        int beatLevel = config.mainIndex;

        // step divisions
        int beatStep = divisions[beatLevel];
        // For a level-3 grid beatStep is 16 and measureStep 64, so index 80 gets "2.2"; mainIndex
        // + 1 must be a valid divisions index.
        int measureStep = divisions[measureLevel];

        int startIndex = 0;
        int endIndex = state.lastIndex;

        for (int i = startIndex; i <= endIndex; i++) {

            if ((i % measureStep) == 0) {
                int measureNumber = ((i / measureStep)+1);
                state.labels.put(i, String.valueOf(measureNumber));
            }
            else if ((i % beatStep) == 0) {
                int measureNumber = ((i / measureStep)+1);
                int beatNumber = ((i % measureStep) / beatStep) + 1;
                state.labels.put(i, String.valueOf(measureNumber) + "." + String.valueOf(beatNumber));
            }
        }
    }
}
