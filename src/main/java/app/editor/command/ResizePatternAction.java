/*
 * Sets a clip's length to a number of bars from the sequence's grid, sets it back on undo, and
 * notifies the clip and the sequence callback each time.
 */
package app.editor.command;

import app.config.AppConfig;
import app.config.Clip;
import app.config.Sequence;

public class ResizePatternAction extends Action {

    private Sequence callback;
    private Clip target;
    private int multiplier;
    private int originalCount;

    public ResizePatternAction(Clip target, Sequence callback, int multiplier) {
        super(400);
        this.target = target;
        this.callback = callback;
        this.multiplier = multiplier;
    }

    @Override
    public void execute() {
        AppConfig config = callback.getGrid();
        int length = target.events.getLength();
        // The old length is stored as whole bars by integer division, and undo restores that count
        // times ticksPerBar; for example, with 96 ticks per bar a length of 200 is stored as 2 and
        // restored as 192.
        originalCount = length / config.ticksPerBar;
        target.events.setLength(config.ticksPerBar * multiplier);
        target.notifyListeners(1, null, null);
        callback.notifyListeners(22, null, null);
    }

    @Override
    public void undo() {
        AppConfig config = callback.getGrid();
        target.events.setLength(config.ticksPerBar * originalCount);
        target.notifyListeners(12, "Undo pattern length", null);
        callback.notifyListeners(22, null, null);
    }
}
