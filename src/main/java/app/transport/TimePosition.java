/*
 * Pairs a tick index with a time in samples. copy overwrites both fields of dst with those of src.
 */
package app.transport;

public class TimePosition {
    public int frame = 0;
    public long time = 0;

    public static void copy(TimePosition dst, TimePosition src) {
        dst.frame = src.frame;
        dst.time = src.time;
    }
}
