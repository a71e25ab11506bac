/*
 * Grid cell of kind 1 holding base, offset, channel and a display label. It reports value 1 and
 * inactive, and clone copies every field, including the current label.
 */
package app.pattern.grid;

public class ParamCell extends Cell {

    public int base;
    public int offset;
    public int channel;
    public String label = "0";

    public ParamCell() {
        base = 0;
        offset = 0;
        channel = -1;
        label = "0";
    }

    /**
     * Rebuilds the label from offset alone and adds + only for positive values: -3 gives "-3", 0
     * gives "0" and 5 gives "+5". The label does not change by itself, so this must be called
     * after offset changes.
     */
    public void updateLabel() {
        if (offset < 0) {
            label = String.valueOf(offset);
        }
        else if (offset == 0) {
            label = String.valueOf(offset);
        }
        else {
            label = "+" + String.valueOf(offset);
        }
    }

    public ParamCell(ParamCell other) {
        super(other);
        base = other.base;
        offset = other.offset;
        channel = other.channel;
        label = other.label;
    }

    @Override
    public Cell clone() {
        return new ParamCell(this);
    }

    @Override
    public int getValue() {
        return 1;
    }

    @Override
    public int getKind() {
        return 1;
    }

    @Override
    public boolean isActive() {
        return false;
    }
}
