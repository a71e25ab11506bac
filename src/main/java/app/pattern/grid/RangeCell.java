/*
 * Grid cell of kind 3 spanning start to end, both 0 at creation. Its value is end, it is always
 * active, and clone copies both bounds and the position.
 */
package app.pattern.grid;

public class RangeCell extends Cell {

    public int start;
    public int end;

    public RangeCell() {
        start = 0;
        end = 0;
    }

    @Override
    public int getValue() {
        return end;
    }

    @Override
    public Cell clone() {
        return new RangeCell(this);
    }

    public RangeCell(RangeCell other) {
        super(other);
        this.start = other.start;
        this.end = other.end;
    }

    @Override
    public int getKind() {
        return 3;
    }

    @Override
    public boolean isActive() {
        return true;
    }
}
