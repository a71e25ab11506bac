/*
 * An immutable pair of ints; clone returns a new pair holding the same values.
 */
package music.theory;

public class IntPair {
    public final int first, second;

    public IntPair(int x, int y) {
        first = x;
        second = y;
    }

    @Override
    public IntPair clone() {
        return new IntPair(first, second);
    }
}
