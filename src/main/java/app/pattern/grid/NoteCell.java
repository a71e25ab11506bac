/*
 * Grid cell of kind 5 whose value is its pitch, with a tied flag. It is always active, and clone
 * copies the position, the pitch and the tie.
 */
package app.pattern.grid;

public class NoteCell extends Cell {

    public int pitch;
    public boolean tied;

    public NoteCell() {
    }

    @Override
    public int getValue() {
        return pitch;
    }

    public NoteCell(NoteCell other) {
        super(other);
        this.pitch = other.pitch;
        this.tied = other.tied;
    }

    @Override
    public Cell clone() {
        return new NoteCell(this);
    }

    @Override
    public int getKind() {
        return 5;
    }

    @Override
    public boolean isActive() {
        return true;
    }
}
