/*
 * Base for items with a fixed id, a changeable time and a type number supplied by subclasses, such
 * as 3 or 5.
 */
package app.config;

public abstract class TimedItem {
    private final int id;
    private long time = 0;

    public TimedItem(int id, long time) {
        this.id = id;
        this.time = time;
    }

    public abstract int getType();

    public long getTime() {
        return time;
    }

    public int getId() {
        return id;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
