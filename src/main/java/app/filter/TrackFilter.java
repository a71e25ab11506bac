/*
 * Drops note events on the chosen slot whose voice is disabled, taking the voice index from the
 * bank or the track; events on other slots always pass.
 */
package app.filter;

import app.event.NoteEvent;

public class TrackFilter extends FilterBase
{
    private int trackId;

    public void setTrackId(int trackId)
    {
        this.trackId = trackId;
    }

    public int getTrackId()
    {
        return trackId;
    }

    @Override
    protected boolean matches(NoteEvent event)
    {
        if (event.slot == trackId)
        {
            int index = -1;

            int bank = event.getBank();

            if (bank == 0)
            {
                // Example: track 38 in bank 0 gives voice 2, and bank 5 gives voice 3. Bank 1
                // leaves -1, which isEnabled treats as out of range, so the event is kept.
                index = event.track - 36;
            }
            else if (bank >= 2)
            {
                index = bank - 2;
            }

            return getVoiceFlags().isEnabled(index);
        }

        return true;
    }
}
