/*
 * Keeps bounded undo and redo stacks of actions, newest first, and notifies listeners with code 1
 * after every push, undo or redo. execute runs an action, sets the audio engine's ready flag and
 * pushes the action. undo reverts the top action and moves it to the redo stack, and redo runs it
 * again and moves it back.
 */
package app.editor.command;

import app.base.Notifier;
import app.context.AudioEngine;
import java.util.LinkedList;

public class History extends Notifier {

    private LinkedList<Action> undoStack;
    private LinkedList<Action> redoStack;

    private final int capacity;

    public History(int capacity) {
        undoStack = new LinkedList<>();
        redoStack = new LinkedList<>();
        setIndex(3522772);
        this.capacity = capacity;
    }

    public void push(Action action) {
        // A new action makes the redo history stale, so the redo stack is cleared before the push.
        redoStack.clear();
        undoStack.addFirst(action);
        // The oldest action is dropped once the stack size exceeds capacity after this push.
        if (undoStack.size() > capacity) {
            undoStack.removeLast();
        }
        notifyListeners(1, null, null);
    }

    //region Helpers

    public boolean canRedo()
    {
        return !redoStack.isEmpty();
    }

    public boolean canUndo()
    {
        return !undoStack.isEmpty();
    }

    public void redo() {
        // pollFirst returns null on an empty stack, so redo with nothing to redo only notifies
        // listeners.
        Action action = redoStack.pollFirst();
        if (action != null) {
            action.execute();
            undoStack.addFirst(action);
        }
        notifyListeners(1, null, null);
    }

    public void undo() {
        // With an empty undo stack nothing is reverted, but listeners are still notified.
        Action action = undoStack.pollFirst();
        if (action != null) {
            action.undo();
            redoStack.addFirst(action);
        }
        notifyListeners(1, null, null);
    }

    public void execute(Action action) {
        action.execute();
        AudioEngine.getInstance().ready = true;
        push(action);
    }
    //endregion
}
