/*
 * Base for undoable editor commands: subclasses supply execute and undo, and each instance keeps a
 * kind and its creation time.
 */
package app.editor.command;

public abstract class Action {

    private final int kind;
    private long timestamp;

    public Action(int kind) {
        this.kind = kind;
        stamp();
    }

    public abstract void execute();

    public abstract void undo();

    public void stamp() {
        timestamp = System.currentTimeMillis();
    }
}
