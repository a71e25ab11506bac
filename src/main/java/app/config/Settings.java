/*
 * Stores mode, level, offset and rate, and remembers the mode that was active before the last
 * setMode. None of the setters notifies, so listeners such as NoteCollector see a change only when
 * a caller sends the notification.
 */
package app.config;

import app.base.Listener;
import app.base.Notifier;

public class Settings extends Notifier {
    private int lastMode = -1;
    private int mode = 1;
    private int level = 4;
    private int offset = 0;
    private int rate = 87;

    public Settings() {
        setIndex(50216931);
    }

    /**
     * Only delegates to the parent implementation.
     */
    @Override
    public void notifyListeners(int id, Object data, Listener client) {
        super.notifyListeners(id, data, client);
    }

    public void setLevel(int level) {
        this.level = level;
    }

    /**
     * lastMode stays -1 until the first call. Setting the same mode twice makes lastMode equal to
     * mode.
     */
    public void setMode(int mode) {
        this.lastMode = this.mode;
        this.mode = mode;
    }

    public void setOffset(int move) {
        this.offset = move;
    }


    public void setRate(int rate) {
        this.rate = rate;
    }

    public int getLevel() {
        return level;
    }

    public int getMode() {
        return mode;
    }

    public int getLastMode() {
        return lastMode;
    }

    public int getOffset() {
        return offset;
    }

    public int getRate() {
        return rate;
    }

}
