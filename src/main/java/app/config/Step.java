package app.config;

public class Step {
    public final int column; // позиция в текущей строке паттерна
    public final int row; // строка, к которой относится ячейка
    public boolean enabled; // включена ли ячейка сейчас (true/false)
    public int eventType; // тип события ячейки
    public int eventValue; // значение события ячейки

    public Step(int col, int row) {
        this.column = col;
        this.row = row;
        reset();
    }

    /**
     * -1 type and value mean the cell has no event; the cell is also disabled.
     */
    public void reset() {
        eventType = -1;
        eventValue = -1;
        enabled = false;
    }

    @Override
    public Step clone() {
        return new Step(this);
    }


    /**
     * Copies every field, so clone returns an independent cell with the same position and state.
     */
    public Step(Step cell) {
        this.column = cell.column;
        this.row = cell.row;
        this.eventType = cell.eventType;
        this.eventValue = cell.eventValue;
        this.enabled = cell.enabled;
    }
}
