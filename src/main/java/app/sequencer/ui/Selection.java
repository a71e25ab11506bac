/*
 * Pairs a list of event references with a list of events, storing both as given in final fields.
 */
package app.sequencer.ui;

import app.event.EventBase;

import java.util.List;

public class Selection {
    public final List<SeqUtils.EventRef> refs;

    public final List<EventBase> events;

    public Selection(List<SeqUtils.EventRef> refs, List<EventBase> events) {
        this.refs = refs;
        this.events = events;
    }
}
