/*
 * Reads and writes Standard MIDI Files in memory. The stream constructor parses the header chunk
 * and then decodes each MTrk chunk through readTrack, which sums delta times into absolute ticks
 * and adds events to a MidiTrack. writeToFile does the reverse, serialising each track through
 * writeTrack into a byte array first so that its chunk length can be written before its data. The
 * resolution and the track list are the only state; getTracks returns the list itself, so tracks
 * added through it or addTrack are written too.
 */
package midi;

import app.codec.ByteUtils;
import app.codec.VarInt;
import midi.event.ControlChange;
import midi.event.MidiEvent;
import midi.event.NoteOff;
import midi.event.NoteOn;
import midi.event.SystemEvent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A Standard MIDI File: its resolution (ticks per quarter note) and its tracks. Reading keeps
 * note-ons, note-offs, controller changes and sysex events; other channel messages and meta
 * events are skipped. Writing gives a type 1 file (type 0 for a single track) with running status
 * and an end-of-track event on every track.
 */
public class InflatingStream {

    /**
     * Chunk ids compared against the first four bytes of the header and of each chunk.
     */
    private static final byte[] HEADER_ID = {'M', 'T', 'h', 'd'};
    private static final byte[] TRACK_ID = {'M', 'T', 'r', 'k'};

    private final int resolution;
    /**
     * Filled by the parsing constructor or by addTrack, and written in list order.
     */
    private final List<MidiTrack> tracks = new ArrayList<>();

    public InflatingStream(int resolution) {
        this.resolution = resolution;
    }

    /**
     * Reads the whole file; chunks other than MTrk are skipped.
     */
    public InflatingStream(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        byte[] header = new byte[14];
        // The 14 bytes are the chunk id, the 4-byte header length and the six header bytes
        // (format, track count, resolution); readFully throws EOFException if the stream ends
        // sooner.
        in.readFully(header);
        if (!ByteUtils.regionEquals(header, HEADER_ID, 0, 4)) {
            throw new IOException("not a MIDI file");
        }
        // Skips any header bytes beyond the six already read, so the standard length of 6 skips
        // none.
        in.skipBytes(ByteUtils.readBigEndianInt(header, 4, 4) - 6);
        int trackCount = ByteUtils.readBigEndianInt(header, 10, 2);
        resolution = ByteUtils.readBigEndianInt(header, 12, 2);
        byte[] chunkHeader = new byte[8];
        // Loops until trackCount MTrk chunks have been kept; other chunks are read whole and
        // dropped without counting, so the loop ends on the declared number of tracks.
        while (tracks.size() < trackCount) {
            in.readFully(chunkHeader);
            byte[] chunk = new byte[ByteUtils.readBigEndianInt(chunkHeader, 4, 4)];
            in.readFully(chunk);
            if (ByteUtils.regionEquals(chunkHeader, TRACK_ID, 0, 4)) {
                tracks.add(readTrack(chunk));
            }
        }
    }

    public List<MidiTrack> getTracks() {
        return tracks;
    }

    public int getResolution() {
        return resolution;
    }

    public void addTrack(MidiTrack track) {
        tracks.add(track);
    }

    public void writeToFile(File file) throws IOException {
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(HEADER_ID);
            out.write(ByteUtils.toBytes(6, 4));
            // Format 0 for exactly one track and format 1 otherwise, which includes an empty track
            // list.
            out.write(ByteUtils.toBytes(tracks.size() == 1 ? 0 : 1, 2));
            out.write(ByteUtils.toBytes(tracks.size(), 2));
            out.write(ByteUtils.toBytes(resolution, 2));
            for (MidiTrack track : tracks) {
                // The track is serialised first because the chunk length must precede its bytes.
                byte[] data = writeTrack(track);
                out.write(TRACK_ID);
                out.write(ByteUtils.toBytes(data.length, 4));
                out.write(data);
            }
        } finally {
            // Closes the file even when a write throws.
            out.close();
        }
    }

    /**
     * A data byte where a status byte is due repeats the last channel status (running status).
     * Reading stops at the end-of-track event or the end of the chunk.
     */
    private static MidiTrack readTrack(byte[] chunk) throws IOException {
        MidiTrack track = new MidiTrack();
        ByteArrayInputStream in = new ByteArrayInputStream(chunk);
        // Deltas are summed into an absolute tick: deltas 0, 96 and 96 give ticks 0, 96 and 192.
        long tick = 0;
        int runningStatus = 0;
        while (in.available() > 0) {
            tick += new VarInt(in).getValue();
            int status = in.read();
            int data1 = -1;
            // A data byte where a status is due reuses the kept status. Example: after 90 3C 64,
            // the bytes 3E 64 are read as a note-on of note 0x3E, velocity 0x64, on channel 0.
            if (status < 0x80) {
                data1 = status;
                status = runningStatus;
            } else if (status < 0xF0) {
                runningStatus = status;
            }
            if (status == 0xFF) {
                int type = in.read();
                // Every meta event is skipped by its length; only end-of-track (0x2F) also stops
                // reading.
                in.skip(new VarInt(in).getValue());
                if (type == 0x2F) {
                    break;
                }
            } else if (status == 0xF0 || status == 0xF7) {
                byte[] data = new byte[new VarInt(in).getValue()];
                in.read(data, 0, data.length);
                track.addEvent(new SystemEvent(status, tick, data));
            } else {
                if (data1 < 0) {
                    data1 = in.read();
                }
                int kind = status & 0xF0;
                // Program change and channel pressure carry a single data byte.
                int data2 = (kind == 0xC0 || kind == 0xD0) ? 0 : in.read();
                int channel = status & 0x0F;
                // Kinds 0xA0, 0xC0, 0xD0 and 0xE0 have their data bytes consumed but add no event.
                if (kind == 0x80) {
                    track.addEvent(new NoteOff(tick, channel, data1, data2));
                } else if (kind == 0x90) {
                    track.addEvent(new NoteOn(tick, channel, data1, data2));
                } else if (kind == 0xB0) {
                    track.addEvent(new ControlChange(tick, channel, data1, data2));
                }
            }
        }
        return track;
    }

    private static byte[] writeTrack(MidiTrack track) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        long previousTick = 0;
        int runningStatus = 0;
        for (MidiEvent event : track.getEvents()) {
            // Each delta is measured from the previous event, which relies on MidiTrack keeping
            // events in tick order.
            out.write(new VarInt((int) (event.getTick() - previousTick)).getEncoded());
            previousTick = event.getTick();
            int status = event.getStatus();
            // Example: two note-ons on channel 0 write 0x90 once; the second event starts straight
            // with its note byte.
            if (status != runningStatus) {
                out.write(status);
            }
            // A sysex event clears running status, so the next channel event writes its status
            // byte again.
            runningStatus = status < 0xF0 ? status : 0;
            out.write(event.getPayload());
        }
        // End of track: delta 0, meta type 0x2F, length 0.
        out.write(new byte[]{0, (byte) 0xFF, 0x2F, 0});
        return out.toByteArray();
    }
}
