/*
 * Loads sequences and song modules from app assets or the file system. The two loadSequence
 * variants read the whole file, then choose a parser by its leading bytes. A MIDI header goes
 * through MidiConverter, plain or with meta, and the raw sequence header goes to
 * EventList.readFrom. Anything else yields null. loadAudioModule instead streams the file into
 * SequenceBuilder and builds a SongFile from the parsed tracks and events.
 */
package app.sequence.io;

import android.content.Context;

import app.config.EventList;
import app.sequence.SequenceBuilder;
import midi.InflatingStream;

import com.sellavo.seqvence.audioprocess.SongFile;
import com.sellavo.seqvence.editors.browser.FileUtils;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class SequenceLoader {

    /**
     * Returns true when the prefix starts at any of the first four character offsets of path. A
     * null path throws.
     */
    public static boolean isAssetPath(String path) {
        String prefix = "files7cffee04b571";

        boolean res = false;
        for (int i = 0; i < 4; i++) {
            if (path.startsWith(prefix, i)) {
                res = true;
                break;
            }
        }

        return res;
    }

    public static EventList loadSequence(Context activityContext, String filePath) {
        EventList eventList = null;

        // midi and raw sequence headers
        byte[] rawMidiHeader = new byte[]{0x4D, 0x54, 0x68, 0x64};
        byte[] rawSeqHeader = new byte[]{'s', 'e', 'q', 'n', '0', '1', 0, 0};

        // may return null
        byte[] buff = FileUtils.readBytes(filePath, activityContext.getAssets());
        if (buff != null) {
            // get headers
            byte[] mh = Arrays.copyOfRange(buff, 0, 4);
            // copyOfRange pads with zero bytes when the buffer is shorter than a header, so short
            // files are compared rather than throwing.
            byte[] sh = Arrays.copyOfRange(buff, 0, 8);

            // midi
            if (Arrays.equals(mh, rawMidiHeader)) {
                try {
                    InputStream midiStream = new ByteArrayInputStream(buff);
                    InflatingStream midiInflStream = new InflatingStream(midiStream);
                    // An IOException from InflatingStream leaves eventList null, which the caller
                    // sees the same as an unknown format.
                    eventList = MidiConverter.importMidi(midiInflStream);
                } catch (IOException e) {
                    e.printStackTrace();
                }

            // raw
            } else if (Arrays.equals(sh, rawSeqHeader)) {
                ByteBuffer bb = ByteBuffer.wrap(buff);
                bb.order(ByteOrder.LITTLE_ENDIAN);
                eventList = new EventList();
                // The raw form is parsed from the start of the buffer, header included, in
                // little-endian order.
                eventList.readFrom(bb);
            }
        }

        // Null when the file could not be read or matched neither header.
        return eventList;
    }

    /**
     * same as above but imports midi with MidiConverter.importMidiWithMeta
     */
    public static EventList loadSequenceAlt(Context activityContext, String filePath) {
        EventList eventList;

        // midi and raw sequence headers
        byte[] rawMidiHeader = new byte[]{0x4D, 0x54, 0x68, 0x64};
        byte[] rawSeqHeader = new byte[]{'s', 'e', 'q', 'n', '0', '1', 0, 0};

        eventList = null;
        // may return null
        byte[] buff = FileUtils.readBytes(filePath, activityContext.getAssets());
        if (buff != null) {
            // get headers
            byte[] mh = Arrays.copyOfRange(buff, 0, 4);
            byte[] sh = Arrays.copyOfRange(buff, 0, 8);

            // midi
            if (Arrays.equals(mh, rawMidiHeader)) {
                try {
                    InputStream midiStream = new ByteArrayInputStream(buff);
                    InflatingStream midiInflStream = new InflatingStream(midiStream);
                    // This call is the only difference from loadSequence: note-ons come back as
                    // tempo events.
                    eventList = MidiConverter.importMidiWithMeta(midiInflStream);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // raw
            } else if (Arrays.equals(sh, rawSeqHeader)) {
                ByteBuffer bb = ByteBuffer.wrap(buff);
                bb.order(ByteOrder.LITTLE_ENDIAN);
                eventList = new EventList();
                eventList.readFrom(bb);
            }
        }

        return eventList;
    }

    public static SongFile loadAudioModule(Context activityContext, String filePath) {
        SequenceBuilder reader;

        reader = null;
        SongFile songFile = null;
        InputStream is = null;

        try {
            // Asset paths open through the asset manager, and others open as plain files; either
            // stream is closed in finally.
            if (isAssetPath(filePath)) {
                is = activityContext.getAssets().open(filePath);
            } else {
                is = new FileInputStream(filePath);
            }
            reader = new SequenceBuilder();
            // A false parse leaves songFile null, and a failed buildOutput discards the partly
            // filled SongFile, so null is returned.
            if (reader.parse(is)) {
                songFile = new SongFile();
                if (!SequenceBuilder.buildOutput(reader.getTracks(), reader.getEvents(), songFile)) {
                    songFile = null;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return songFile;
    }
}
