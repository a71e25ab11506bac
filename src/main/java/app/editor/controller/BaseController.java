/*
 * Holds an editor controller's collaborators: undo history, gesture model, viewport geometry,
 * sequencer view and item grid. Each is injected through a setter and read back by subclasses
 * through getters. Undo and redo queries and actions pass straight to the History object, so
 * setHistory must be called before any of them.
 */
package app.editor.controller;

import app.editor.command.History;
import app.sequencer.gesture.BaseGestureController;
import app.pattern.grid.Grid;
import com.sellavo.seqvence.editors.view.SequencerGeometry;
import com.sellavo.seqvence.editors.view.ViewSequencer;

public abstract class BaseController implements BaseGestureController.EditorCallbacks {

    private History history;
    private BaseGestureController model;

    private SequencerGeometry viewport;
    private ViewSequencer sequencer;
    private Grid itemLayout;

    public void setHistory(History history) {
        this.history = history;
    }

    /**
     * Throws NullPointerException if setHistory was never called; undo and redo below have the
     * same requirement.
     */
    public boolean canUndo() {
        return history.canUndo();
    }

    public boolean canRedo() {
        return history.canRedo();
    }

    public Grid getItemLayout() {
        return itemLayout;
    }

    public History getHistory() {
        return history;
    }

    public BaseGestureController getModel() {
        return model;
    }

    public SequencerGeometry getViewport() {
        return viewport;
    }

    public ViewSequencer getSequencer() {
        return sequencer;
    }

    public void undo() {
        history.undo();
    }

    public void redo() {
        history.redo();
    }


    public void setViewport(SequencerGeometry viewport) {
        this.viewport = viewport;
    }

    public void setSequencer(ViewSequencer sequencer) {
        this.sequencer = sequencer;
    }


    public void setItemLayout(Grid itemLayout) {
        this.itemLayout = itemLayout;
    }

    public void setModel(BaseGestureController model) {
        this.model = model;
    }


}
