/*
 * Abstract cell of a step grid, holding a track and a step that are both -1 until the cell is
 * placed. Subclasses supply the kind, the value, whether it is active, and a copy.
 */
package app.pattern.grid;

abstract public class Cell {

    public int step;
    public int track;

    public Cell() {
        track = -1;
        step = -1;
    }

    /**
     * Copies only the position; subclasses copy their own fields.
     */
    public Cell(Cell other) {
        this.track = other.track;
        this.step = other.step;
    }

    public abstract int getKind();
    @Override
    public abstract Cell clone();
    abstract public int getValue();

    abstract public boolean isActive();

}
