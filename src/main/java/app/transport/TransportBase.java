/*
 * Holds the effect filters that transports dispatch events to: a list of per-track filters found
 * by track id, plus one voice filter. Subclasses provide playback through the abstract methods and
 * receive dispatcher ticks and notifier events.
 */
package app.transport;

import app.base.Listener;
import app.base.Notifier;
import app.filter.FilterBase;
import app.filter.TrackFilter;
import app.filter.VoiceFilter;
import app.filter.VoiceFlags;
import app.scheduler.TickDispatcher;

import java.util.ArrayList;
import java.util.List;

public abstract class TransportBase extends Notifier
        implements TickDispatcher.Callback, Listener {

    public abstract void boost();
    public abstract int getLoopStart();
    public abstract int getLoopEnd();
    public abstract int getPosition();
    public abstract int getState();

    public abstract void play();
    public abstract void stop();

    protected List<TrackFilter> effects;
    protected VoiceFilter effectList;

    public TransportBase() {
        effects = new ArrayList<TrackFilter>();
        effectList = new VoiceFilter();
    }

    public void addEffect(TrackFilter effect) {
        effects.add(effect);
    }

    /**
     * Returns null when no filter has that track id.
     */
    public VoiceFlags getEffectData(int trackIndex) {
        FilterBase fx = findEffect(trackIndex);
        return fx != null ? fx.getVoiceFlags() : null;
    }

    /**
     * Returns the first filter added for the id, so a later filter with the same id is never
     * found.
     */
    public TrackFilter findEffect(int trackIndex) {
        for (TrackFilter fx : effects) {
            if (fx.getTrackId() == trackIndex) {
                return fx;
            }
        }
        return null;
    }

    public void clearEffects() {
        effects.clear();
    }

    /**
     * Playback has no resume point, so pausing stops it.
     */
    public void pause() {
        stop();
    }
}
