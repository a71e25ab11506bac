/*
 * Builds a row of four Step cells, each holding its column 0..3 and this row's index.
 */
package app.config;

public class GridRow {
    public int channel;
    public final int index;
    public Step[] cells;

    public GridRow(int idx) {
        index = idx;
        cells = new Step[4];

        for (int i = 0; i < 4; i++) {
            Step cell = new Step(i, index);
            cells[i] = cell;
        }
    }
}
