package app.editor.controller;

/**
 * Position and start value of a drag. Active starts true, while deltaActive starts false.
 */
public class DragState {
    private boolean active = true;
    private int x = 0;
    private int startValue = 0;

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


    public int getStartValue() {
        return startValue;
    }

    public void setX(int x) {
        this.x = x;
    }

    public void setY(int y) {
        this.y = y;
    }


    public void setStartValue(int startValue) {
        this.startValue = startValue;
    }


    public boolean deltaActive = false;
    public int delta = 0;
}
