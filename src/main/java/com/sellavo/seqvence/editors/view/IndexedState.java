/*
 * Holds a row and a column index and calls notifyListeners with code 0 whenever a setter changes a
 * value, passing excludeListener along; setting an unchanged value sends nothing.
 */
package com.sellavo.seqvence.editors.view;

import app.base.Listener;
import app.base.Notifier;

public class IndexedState extends Notifier {
    private int rowIndex = 0;
    private int colIndex = 0;

    public void setRowIndex(int rowIndex, Listener excludeListener) {
        if (rowIndex != this.rowIndex) {
            this.rowIndex = rowIndex;
            notifyListeners(0, null, excludeListener);
        }
    }

    public void setColIndex(int colIndex, Listener excludeListener) {
        if (this.colIndex != colIndex) {
            this.colIndex = colIndex;
            notifyListeners(0, null, excludeListener);
        }
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public int getColIndex() {
        return colIndex;
    }

    /**
     * Sets both indexes at once and sends a single notification, even when both change.
     */
    public void setIndex(int row, int col, Listener excludeListener) {
        if ((row != this.rowIndex) || (col != this.colIndex)) {
            this.rowIndex = row;
            this.colIndex = col;
            notifyListeners(0, null, excludeListener);
        }
    }
}
