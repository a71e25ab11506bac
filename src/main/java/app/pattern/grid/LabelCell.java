/*
 * Grid cell of kind 2 that carries a number, which is its value, and a text. It is always active
 * and clones through its copy constructor.
 */
package app.pattern.grid;

public class LabelCell extends Cell {

    public int number;
    public String text;

    public LabelCell() {
    }

    @Override
    public int getValue() {
        return number;
    }

    public LabelCell(LabelCell other) {
        super(other);
        this.number = other.number;
        // The text reference is shared with the copy.
        this.text = other.text;
    }

    @Override
    public Cell clone() {
        return new LabelCell(this);
    }

    @Override
    public int getKind() {
        return 2;
    }

    @Override
    public boolean isActive() {
        return true;
    }
}
