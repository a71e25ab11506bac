/*
 * Holds a song's loop bounds and three lists of entries, voice states and parameter states. It
 * serialises them as an 8-byte tag, an info int, the two loop ints, and then each list as a count
 * followed by its items. transfer copies one song into another by writing and re-reading through a
 * temporary buffer. createWithNote builds a song holding one voice and one parameter state at a
 * given position.
 */
package com.sellavo.seqvence.audioprocess;

import com.sellavo.seqvence.editors.browser.FileUtils;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class SongFile {

    public int loopStart = -1;
    public int loopEnd = -1;
    public List<TrackEntry> entries = new ArrayList<>();
    public List<VoiceState> tracks = new ArrayList<>();
    public List<ParamState> notes = new ArrayList<>();

    public SongFile() {
    }

    public void writeTo(ByteBuffer buffer) {
        byte[] tag = new byte[]{'s', 'm', 'p', 's', '0', '2', 0, 0};
        buffer.put(tag);
        // Always written as -1; readFrom skips it without checking, as it does the tag.
        int info = -1;
        buffer.putInt(info);
        buffer.putInt(loopStart);
        buffer.putInt(loopEnd);
        buffer.putInt(entries.size());
        for (TrackEntry entry : entries) {
            entry.writeTo(buffer);
        }
        buffer.putInt(tracks.size());
        for (VoiceState state : tracks) {
            state.write(buffer);
        }

        buffer.putInt(notes.size());
        for (ParamState state : notes) {
            state.write(buffer);
        }
    }

    public void readFrom(ByteBuffer buffer) {
        byte[] tag = new byte[8];
        buffer.get(tag);
        // skip the info value
        buffer.getInt();
        loopStart = buffer.getInt();
        loopEnd = buffer.getInt();
        int count = buffer.getInt();
        // Each list is cleared before refilling, so reading into an existing object replaces its
        // contents rather than appending to them.
        entries.clear();
        for (int i = 0; i < count; ++i) {
            TrackEntry entry = new TrackEntry();
            entry.readFrom(buffer);
            entries.add(entry);
        }
        tracks.clear();
        count = buffer.getInt();
        for (int i = 0; i < count; ++i) {
            VoiceState state = new VoiceState();
            state.read(buffer);
            tracks.add(state);
        }

        notes.clear();
        count = buffer.getInt();
        for (int i = 0; i < count; ++i) {
            ParamState paramState = new ParamState();
            paramState.read(buffer);
            notes.add(paramState);
        }
    }

    public static void transfer(SongFile output, SongFile input) {
        // The serialised song must fit in 16 KB, or writeTo throws BufferOverflowException. rewind
        // puts the position back to 0 so readFrom starts at the tag, and each item in output is a
        // new instance filled by readFrom.
        ByteBuffer eventBuffer = ByteBuffer.allocate(16 * 1024);
        input.writeTo(eventBuffer);
        ((Buffer) eventBuffer).rewind();
        output.readFrom(eventBuffer);
    }

    public static SongFile createWithNote(int position, String path) {

        SongFile songFile = new SongFile();
        VoiceState trackState = new VoiceState();
        EventHeader trackHeader = trackState.header;
        trackHeader.position = position;
        trackHeader.startTime = trackHeader.position;
        trackHeader.path = FileUtils.getFileName(path);
        trackHeader.path = FileUtils.stripExtension(trackHeader.path);
        trackHeader.flags |= 1L;
        trackHeader.flags |= 2L;
        trackHeader.flags |= 0x400L;
        trackState.voiceIds.add(0);
        songFile.tracks.add(trackState);

        ParamState paramState = new ParamState();
        EventHeader header = paramState.settings;
        header.position = position;
        header.startTime = header.position;
        final int defaultMidi = 36;
        header.pitch = defaultMidi;
        // The parameter state spans five keys either side of its pitch, 31 to 41 around 36. Its
        // label keeps the full path, while the voice gets the path passed through getFileName and
        // stripExtension.
        header.minKey = defaultMidi - 5;
        header.maxKey = defaultMidi + 5;
        header.label = path;

        header.flags |= 1L;
        header.flags |= 2L;
        header.flags |= 0x40L;
        header.flags |= 4L;
        header.flags |= 8L;
        header.flags |= 0x200L;

        songFile.notes.add(paramState);
        return songFile;
    }
}
