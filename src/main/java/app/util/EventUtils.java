package app.util;

/**
 * Static helpers the editors share for engine events, patterns and ads.
 */
public final class EventUtils {

    private EventUtils() {
    }

    /**
     * The banner request the activities load into their AdView.
     */
    public static com.google.android.gms.ads.AdRequest createAdRequest() {
        return new com.google.android.gms.ads.AdRequest.Builder().build();
    }

    /**
     * The first step marker (event type 256) in a list of played events, or null when there is
     * none.
     */
    public static app.event.EventBase findFirst(java.util.List<app.event.EventBase> events) {
        for (app.event.EventBase event : events) {
            if (event.eventType == 256) {
                return event;
            }
        }
        return null;
    }

    /**
     * Fills track 303, which pattern export plays instead of track 302, with the pattern that
     * track 302 references repeated back to back.
     */
    public static void applyRepeatCount(app.config.Sequence sequence, int repeat) {
        app.event.EventBase source = sequence.getTrack(302).events.getEvents().get(0);
        int length = sequence.getLength();
        app.config.EventList target = sequence.getTrack(303).events;
        target.clear();
        for (int i = 0; i < repeat; i++) {
            app.event.EventBase copy = source.clone();
            copy.ppq = i * length;
            target.addEvent(copy);
        }
        target.setLength(length * repeat);
    }
}
