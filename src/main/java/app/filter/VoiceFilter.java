/*
 * Keeps a note event only if the flag at its slot is enabled; slots outside 0..15 always pass.
 */
package app.filter;

import app.event.NoteEvent;

public class VoiceFilter extends FilterBase
{

    public VoiceFilter()
    {
        super();
        super.setVoiceFlags(new VoiceFlags(16));
    }

    @Override
    protected boolean matches(NoteEvent event)
    {
        return super.getVoiceFlags().isEnabled(event.slot);
    }
}
