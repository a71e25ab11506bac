/*
 * Grid cell of kind 4 whose value is its amount, which starts at 0. It reports inactive, and clone
 * copies the amount and the position.
 */
package app.pattern.grid;

public class ValueCell extends Cell {

    public int amount;

    public ValueCell() {
        amount = 0;
    }

    @Override
    public int getValue() {
        return amount;
    }


    @Override
    public Cell clone() {
        return new ValueCell(this);
    }

    public ValueCell(ValueCell other) {
        super(other);
        this.amount = other.amount;
    }

    @Override
    public int getKind() {
        return 4;
    }

    @Override
    public boolean isActive() {
        return false;
    }
}
