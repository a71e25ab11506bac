package app.timeline;

/**
 * Line coordinates and their positions for one grid level
 */
public class Buffers {
    /**
     * Four floats per line (x0, y0, x1, y1), so 256 floats hold at most 64 lines.
     */
    public float[] values = new float[256];
    /**
     * One grid index per line, at slot count / 4.
     */
    public int[] indices = new int[256/4];
    public int count = 0;
}
