package app.timeline;

/**
 * interface that supplies information to a grid
 */
public interface GridSource {
    int getRowCount();
    int getColumnCount();
    /**
     * Receives flat line coordinates, four floats per line, starting at offset.
     */
    void writeValues(float[] values, int offset, int count);
}
