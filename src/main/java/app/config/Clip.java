/*
 * A Track that also holds its own History, built with 64.
 */
package app.config;

import app.editor.command.History;

public class Clip extends Track {
    private History pool;

    public Clip() {
        this.pool = new History(64);
    }

    public History getPool() {
        return pool;
    }
}
