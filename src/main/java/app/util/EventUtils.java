package app.util;

/**
 * Static helpers the editors share for engine events, patterns and ads.
 */
public final class EventUtils {

    private EventUtils() {
    }
}
