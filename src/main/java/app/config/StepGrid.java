package app.config;

import app.base.Notifier;

public class StepGrid extends Notifier {
    public GridRow[] rows; // строки паттерна

    public StepGrid() {
        super.setIndex(193688);

        // Four slots, but only rows 0 and 1 are created; rows 2 and 3 stay null.
        rows = new GridRow[4];
        initDefaultRows();
    }

    /**
     * Cell indexes must stay below 4, the cell count of every GridRow. Row 0 fires type 201 on
     * cells 0 and 1. Row 1 fires type 202 on cells 0 and 2.
     */
    private void initDefaultRows() {
        rows[0] = new GridRow(0);

        rows[0].channel = 0; // устанавливаем дорожку вывода
        rows[0].cells[0].enabled = true; // включаем ячейку 0
        rows[0].cells[0].eventType = 201; // привязываем событие к ячейке
        rows[0].cells[0].eventValue = 0;

        rows[0].cells[1].enabled = true; // включаем ячейку 1
        rows[0].cells[1].eventType = 201; // привязываем событие к ячейке
        rows[0].cells[1].eventValue = 1;

        rows[1] = new GridRow(1);

        rows[1].channel = 1; // устанавливаем дорожку вывода
        rows[1].cells[0].enabled = true; // включаем ячейку 0
        rows[1].cells[0].eventType = 202; // привязываем событие к ячейке
        rows[1].cells[0].eventValue = 0;

        rows[1].cells[2].enabled = true; // включаем ячейку 2
        rows[1].cells[2].eventType = 202; // привязываем событие к ячейке
        rows[1].cells[2].eventValue = 1;
    }
}
