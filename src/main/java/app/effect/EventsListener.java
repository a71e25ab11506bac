/*
 * Callback receiving a full event list on load, then removed and added batches.
 */
package app.effect;

import app.event.EventBase;

import java.util.List;

public interface EventsListener {
    void onEventsLoaded(List<EventBase> events);
    void onEventsUpdated(List<EventBase> removed, List<EventBase> added);
}
