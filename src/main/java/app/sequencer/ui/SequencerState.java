/*
 * A Notifier that holds shared UI state: a cursor, a list of track controllers and a pattern
 * registry. reset empties the controllers and the patterns but keeps the same cursor object.
 */
package app.sequencer.ui;

import app.base.Listener;
import app.base.Notifier;

import java.util.ArrayList;

public class SequencerState extends Notifier {
    public Cursor2 cursor = new Cursor2();

    @Override
    public void addListener(Listener l) {
        super.addListener(l);
    }

    @Override
    public void removeListener(Listener l) {
        super.removeListener(l);
    }

    public SequencerState() {
        setIndex(318123);
    }

    public ArrayList<UiStateController> tracks = new ArrayList<>();

    public PatternRegistry registry = new PatternRegistry();

    public void reset() {
        tracks.clear();
        registry.patterns.clear();
    }
}
