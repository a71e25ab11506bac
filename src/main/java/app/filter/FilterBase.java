/*
 * Filters a freshly loaded event list in place. Each note event is kept or removed by the
 * subclass's matches test, and every other event passes through. voiceFlags starts as null, so a
 * subclass that reads it needs setVoiceFlags first.
 */
package app.filter;

import app.effect.EventsListener;
import app.event.EventBase;
import app.event.NoteEvent;

import java.util.Iterator;
import java.util.List;

public abstract class FilterBase implements EventsListener
{
    private VoiceFlags voiceFlags;

    public FilterBase()
    {
    }

    public VoiceFlags getVoiceFlags()
    {
        return voiceFlags;
    }

    public void setVoiceFlags(VoiceFlags voiceFlags)
    {
        this.voiceFlags = voiceFlags;
    }

    protected abstract boolean matches(NoteEvent event);

    @Override
    public void onEventsLoaded(List<EventBase> eventList)
    {
        Iterator<EventBase> it = eventList.iterator();

        while (it.hasNext())
        {
            EventBase e = it.next();
            // only note events (type 1) are filtered
            if (e.eventType == 1)
            {
                if (!matches((NoteEvent) e))
                {
                    // Removing through the iterator is what lets the list shrink during the walk.
                    it.remove();
                }
            }
        }
    }

    @Override
    public void onEventsUpdated(List<EventBase> changedOrRemoved, List<EventBase> added)
    {

    }
}
