/*
 * A Notifier that owns one event list, empty at construction.
 */
package app.config;

import app.base.Notifier;

public class Track extends Notifier {
    public EventList events;

    public Track() {
        events = new EventList();
    }
}
