/*
 * Collects parser callbacks into lists of tracks and events. Each setter writes one field of the
 * current header, the open event's if there is one or else the current track's, and sets a flag
 * bit marking that field as given. buildOutput then turns these lists into a SongFile. It makes
 * one track per event when the first event carries a start time; otherwise it keeps the parsed
 * tracks and fills in missing names. Either way it adds default synth parameters for each track.
 * Callers run parse first, then pass getTracks and getEvents to buildOutput.
 */
package app.sequence;

import com.sellavo.seqvence.audioprocess.EventHeader;
import com.sellavo.seqvence.audioprocess.ParamState;
import com.sellavo.seqvence.audioprocess.SongFile;
import com.sellavo.seqvence.audioprocess.TrackEntry;
import com.sellavo.seqvence.audioprocess.VoiceState;
import com.sellavo.seqvence.editors.browser.FileUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class SequenceBuilder implements SequenceListener {

    private List<VoiceState> tracks;
    /**
     * One list shared by all tracks; a track refers to its events by index in this list through
     * voiceIds.
     */
    private List<ParamState> events;

    private VoiceState currentTrack;
    private ParamState currentEvent;

    public SequenceBuilder () {
        tracks = new ArrayList<VoiceState>();
        events = new ArrayList<ParamState>();
        currentTrack = null;
        currentEvent = null;
    }

    /**
     * An open event wins over the track. The result is null before any newTrack or newEvent, so
     * setters called then are ignored.
     */
    private EventHeader currentProps() {
        if (currentEvent != null)
            return currentEvent.settings;
        if (currentTrack != null)
            return currentTrack.header;
        return null;
    }

    private void clearAll() {
        tracks.clear();
        events.clear();
        currentTrack = null;
        currentEvent = null;
    }

    /**
     * Clears earlier results first, so one builder can parse several streams. Returns false on an
     * IOException or SequenceParseException, keeping whatever was collected before the failure.
     */
    public boolean parse(InputStream seqFileStream) {
        SequenceParser parser = new SequenceParser();
        parser.setListener(this);
        try {
            clearAll();
            parser.read(seqFileStream);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (SequenceParseException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Sets the same three fields and bits as setLoKey (4), setHiKey (8) and setPitch (0x40)
     * together.
     */
    @Override
    public void setKey(byte value) {
        EventHeader properties = currentProps();
        if (properties != null) {
            properties.minKey = value;
            properties.maxKey = value;
            properties.pitch = value;

            properties.flags |= 4L;
            properties.flags |= 8L;
            properties.flags |= 0x40L;
        }
    }

    @Override
    public void setOffBy(int value) {
        // Stores the value in the channel field and sets bit 0x80.
        EventHeader properties = currentProps();
        if (properties != null) {
            properties.channel = value;
            properties.flags |= 0x80L;
        }
    }

    @Override
    public void setName(String name) {
    }

    @Override
    public void newEvent() {
        // Appends the event's index in the shared list to the current track. For example, track A
        // with two events and then track B with one gives A [0, 1] and B [2]. An event before any
        // track belongs to none.
        currentEvent = new ParamState();
        events.add(currentEvent);
        if (currentTrack != null) {
            currentTrack.voiceIds.add(events.size() - 1);
        }
    }

    public List<VoiceState> getTracks() {
        return tracks;
    }

    public List<ParamState> getEvents() {
        return events;
    }

    @Override
    public void setHiKey(byte value) {
        EventHeader properties = currentProps();
        if (properties != null) {
            properties.maxKey = value;
            properties.flags |= 8L;
        }
    }

    @Override
    public void setMode(byte mode) {
        EventHeader properties = currentProps();
        if (properties != null) {
            properties.mode = mode;
            // Bit 0x800 together with mode 0 is what buildOutput checks before naming a track from
            // its first event.
            properties.flags |= 0x800L;
        }
    }

    @Override
    public void setGroup(String number) {
        EventHeader properties = currentProps();
        if (properties != null) {
            // Only a valid decimal sets bit 0x100. For "3" the port is 3 and the bit is set. For
            // "x" the port becomes 0 without the bit, so buildOutput treats the port as absent.
            try {
                properties.port = Integer.parseInt(number);
                properties.flags |= 0x100L;
            } catch (NumberFormatException e) {
                properties.port = 0;
                e.printStackTrace();
            }
        }
    }

    /**
     * Not part of the listener interface; setPad calls it to copy the pad value into position with
     * bit 2.
     */
    public void setOffset(byte value) {
        EventHeader properties = currentProps();
        if (properties != null) {
            properties.position = value;
            properties.flags |= 2L;
        }
    }

    @Override
    public void setLoVel(byte value) {
        // Writes the header's velocity field with bit 0x20. maxVelocity is set separately by
        // setHiVel with bit 0x10.
        EventHeader properties = currentProps();
        if (properties != null) {
            properties.velocity = value;
            properties.flags |= 0x20L;
        }
    }

    @Override
    public void setSample(String label) {
        // buildOutput derives track names from this label.
        EventHeader properties = currentProps();
        if (properties != null) {
            properties.label = label;
            properties.flags |= 0x200L;
        }
    }

    @Override
    public void setComment(String comment) {
    }

    @Override
    public void setLabel(String label) {
        // Stores the label in path with bit 0x400, which buildOutput treats as a name the track
        // already has.
        EventHeader properties = currentProps();
        if (properties != null) {
            properties.path = label;
            properties.flags |= 0x400L;
        }
    }

    @Override
    public void setPitch(byte value) {
        EventHeader properties = currentProps();
        if (properties != null) {
            properties.pitch = value;
            properties.flags |= 0x40L;
        }
    }

    @Override
    public void setPad(byte value) {
        EventHeader properties = currentProps();
        if (properties != null) {
            // Sets both startTime and position, bits 1 and 2. Bit 1 on the first event makes
            // buildOutput give every event its own track.
            properties.startTime = value;
            properties.flags |= 1L;
            setOffset(value);
        }
    }

    @Override
    public void setLoKey(byte value) {
        EventHeader properties = currentProps();
        if (properties != null) {
            properties.minKey = value;
            properties.flags |= 4L;
        }
    }

    /**
     * Closes any open event, so later setters describe the new track's header until the next
     * newEvent.
     */
    @Override
    public void newTrack() {
        currentTrack = new VoiceState();
        currentEvent = null;
        tracks.add(currentTrack);
    }

    @Override
    public void setHiVel(byte value) {
        EventHeader properties = currentProps();
        if (properties != null) {
            properties.maxVelocity = value;
            properties.flags |= 0x10L;
        }
    }

    /**
     * Returns false and leaves out untouched when there are no events or the first is null. Which
     * branch runs depends only on bit 1 of the first event. Results are appended to out's lists
     * rather than replacing them.
     */
    public static boolean buildOutput(List<VoiceState> input, List<ParamState> events, SongFile out) {

        if (events.isEmpty())
            return false;

        if (events.get(0) == null)
            return false;

        // Events that carry their own start time each get a track of their own
        if ((events.get(0).settings.flags & 1L) != 0) {
            // The input tracks are ignored here. Each event's start time becomes the new track's
            // start time and position, and its sample label, passed through getFileName and
            // stripExtension, becomes the track path.
            for (ParamState event : events) {
                VoiceState track = new VoiceState();
                track.header.startTime = event.settings.startTime;
                track.header.position = track.header.startTime;

                track.header.path = FileUtils.getFileName(event.settings.label);
                track.header.path = FileUtils.stripExtension(track.header.path);

                track.header.flags |= 1L;
                track.header.flags |= 2L;
                track.header.flags |= 0x400L;

                // The port is copied only when the event marked it as given, so an unparsed group
                // leaves the track without bit 0x100.
                if ((event.settings.flags & 0x100L) != 0) {
                    track.header.port = event.settings.port;
                    track.header.flags |= 0x100L;
                }

                out.notes.add(event);
                // The index is taken after the add, so it points at this event even when out.notes
                // already held entries; with 3 existing notes the first event gets id 3.
                track.voiceIds.add(out.notes.size() - 1);
                out.tracks.add(track);
            }
        } else {
            // A track is named only when it has mode bit 0x800 with mode 0, has no path bit 0x400
            // yet, and has at least one event whose index is in range. The name comes from the
            // first event's sample label, and these input tracks are changed in place.
            for (VoiceState sourceTrack : input) {
                long flags = sourceTrack.header.flags;
                if ((flags & 0x800L) != 0)
                    if (sourceTrack.header.mode == 0)
                        if ((flags & 0x400L) == 0)
                            if (sourceTrack.voiceIds.size() > 0) {
                                if (sourceTrack.voiceIds.get(0) < events.size()) {
                                    ParamState event = events.get(sourceTrack.voiceIds.get(0));
                                    sourceTrack.header.path = FileUtils.getFileName(event.settings.label);
                                    sourceTrack.header.path = FileUtils.stripExtension(sourceTrack.header.path);
                                    sourceTrack.header.flags |= 0x400L;
                                }
                            }
            }

            // The parsed events go over as they are, so the indices stored in voiceIds keep
            // pointing at the same events within this batch.
            out.tracks.addAll(input);
            out.notes.addAll(events);
        }

        // Default synth parameters for every track
        for (VoiceState track : out.tracks) {
            // Each track gets a TrackEntry whose index is the track's start time.
            TrackEntry info = new TrackEntry();
            info.index = track.header.startTime;

            float[] adsrDx = info.data.values;

            adsrDx[0] = 0.01f;
            adsrDx[1] = 5e-05f;
            adsrDx[3] = 0.001f;

            adsrDx[4] = 0.01f;
            adsrDx[5] = 5e-05f;
            adsrDx[7] = 0.001f;

            adsrDx[22] = 0.9f;
            adsrDx[25] = -1.0f;
            // Slot 27 takes the track's port when bit 0x100 is set and 0 otherwise, so port 3
            // gives 3.0f. Slots not written here keep whatever TrackEntry starts them with.
            adsrDx[27] = (track.header.flags & 0x100L) != 0 ? track.header.port : 0;
            adsrDx[29] = 0.5f;

            out.entries.add(info);
        }

        return true;
    }
}
