/*
 * Placeholder cell of kind 6 with value 0 that always reports itself active.
 */
package app.pattern.grid;

public class EmptyCell extends Cell {

    public boolean active = true;

    public EmptyCell() {
    }

    @Override
    public int getValue() {
        return 0;
    }

    @Override
    public int getKind() {
        return 6;
    }

    @Override
    public boolean isActive() {
        return true;
    }

    @Override
    public Cell clone() {
        return null;
    }
}
