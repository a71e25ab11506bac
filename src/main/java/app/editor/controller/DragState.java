/*
 * Plain mutable holder for a drag's position, flags and active state, plus a delta with its own
 * flag. The setters store values as given, with no range checks.
 */
package app.editor.controller;

/**
 * Position and gesture flags of a drag. Active starts true, while deltaActive starts false.
 */
public class DragState {
    private boolean active = true;
    private int x = 0;
    private int flags = 0;

    public void setActive(boolean active) {
        this.active = active;
    }

    public int getX() {
        return x;
    }


    public int getY() {
        return y;
    }


    private int y = 0;

    public boolean isActive() {
        return active;
    }


    public int getFlags() {
        return flags;
    }

    public void setX(int x) {
        this.x = x;
    }

    public void setY(int y) {
        this.y = y;
    }


    public void setFlags(int flags) {
        this.flags = flags;
    }


    /**
     * These two are public fields, so callers read and write them directly instead of through
     * accessors.
     */
    public boolean deltaActive = false;
    public int delta = 0;
}
