/*
 * A timed item of type 5 that carries a SongFile payload. fillNames first sets every entry of the
 * array to an empty string. For each payload track whose header has flag bit 0 set and whose
 * startTime is a valid index, it then stores the header path without its extension at that index.
 */
package app.config;

import com.sellavo.seqvence.audioprocess.EventHeader;
import com.sellavo.seqvence.audioprocess.SongFile;
import com.sellavo.seqvence.audioprocess.VoiceState;
import com.sellavo.seqvence.editors.browser.FileUtils;

public class NameEvent extends TimedItem {
    public SongFile payload = new SongFile();

    public NameEvent(int id, long time) {
        super(id, time);
    }

    /**
     * A null event leaves every name empty. When two tracks share an index, the later one
     * overwrites the earlier one.
     */
    public static void fillNames(NameEvent event, String[] names) {
        for (int i = 0; i < names.length; i++) {
            names[i] = "";
        }
        if (event == null) {
            return;
        }
        SongFile songFile = event.payload;
        for (VoiceState track : songFile.tracks) {
            EventHeader header = track.header;
            int endSlot = header.startTime;
            if (endSlot < 0) {
                continue;
            }
            if (endSlot >= names.length) {
                continue;
            }
            long flag = header.flags;
            if ((flag & 1L) != 0) {
                names[endSlot] = FileUtils.stripExtension(header.path);
            }
        }
    }

    @Override
    public int getType() {
        return 5;
    }
}
