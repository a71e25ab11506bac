package app.util;

import java.util.List;

/**
 * A fixed pool of reusable items; the first count of them are in use.
 */
public class Ring<T> {
    public List<T> items;
    public int count;
}
