package app.util;

/**
 * Static helpers the editors share for engine events, patterns and ads.
 */
public final class EventUtils {

    private EventUtils() {
    }

    /**
     * Asks the engine for a new generator in slot. genType 5 loads an empty sampler module of the
     * given kind (0 drums, 1 or 2 sampler, as SongFile.loopStart); genType 3 loads an empty synth
     * state, and kind is unused (-1).
     */
    public static void initTrack(int slot, int genType, int kind) {
        com.sellavo.seqvence.audioprocess.AudioEngine engine =
                app.context.AudioEngine.getInstance().audioOutput;
        if (genType == 5) {
            app.event.AudioClipEvent event = new app.event.AudioClipEvent();
            event.slot = slot;
            event.flags = 1;
            event.params.loopStart = kind;
            engine.scheduleEvent(event);
        } else if (genType == 3) {
            app.event.AudioEvent event = new app.event.AudioEvent();
            event.slot = slot;
            event.flags = 1;
            engine.scheduleEvent(event);
        }
    }

    /**
     * Asks the engine to drop the generator in slot by loading a module of kind -100 there, the
     * kind EngineState reads as "no module".
     */
    public static void releaseTrack(int slot) {
        app.event.AudioClipEvent event = new app.event.AudioClipEvent();
        event.slot = slot;
        event.flags = 1;
        event.params.loopStart = -100;
        app.context.AudioEngine.getInstance().audioOutput.scheduleEvent(event);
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
