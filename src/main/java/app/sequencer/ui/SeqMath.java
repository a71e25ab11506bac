/*
 * Static helpers that choose a drag axis and move every note of a channel by a track offset.
 */
package app.sequencer.ui;

import app.config.Channel;
import app.config.Track;
import app.event.EventBase;
import app.event.NoteEvent;

public class SeqMath {

    public static int pickAxis(float dx_, float dy_) {
        // Returns 0 when the horizontal move is larger. Ties go to 1, so dx 3 and dy -3 give 1.
        return Math.abs(dx_) > Math.abs(dy_) ? 0 : 1;
    }

    public static void shiftParam(Channel channel, int dy) {
        // Visits slots 0 to 47 and skips null ones. Only type 1 events change, each track growing
        // by dy.
        for (int slot = 0; slot < 48; slot++) {
            Track slotTrack = channel.getSlot(slot);
            if (slotTrack != null) {
                for (EventBase ev : slotTrack.events.getEvents()) {
                    if (ev.eventType == 1) {
                        ((NoteEvent) ev).track += dy;
                    }
                }
            }
        }
    }
}
