/*
 * Translates between the app's event list and multi-track MIDI data read or written through
 * InflatingStream. The importers walk the events of every track, or of one chosen track when
 * quantizing, and append app events in that order, taking each tick as the event position.
 * importMidiWithMeta and exportMidi form a pair: tempo events travel as note-ons whose channel
 * carries a 200 offset. The sequence length travels as a 4-byte little-endian system event that
 * exportMidi writes into a separate first track. Quantized import rescales ticks to 96 per quarter
 * and snaps them to a grid.
 */
package app.sequence.io;

import app.config.EventList;
import app.event.EventBase;
import app.event.FloatEvent;
import app.event.NoteEvent;
import app.event.TempoEvent;
import midi.InflatingStream;
import midi.MidiTrack;
import midi.event.ControlChange;
import midi.event.MidiEvent;
import midi.event.NoteOff;
import midi.event.NoteOn;
import midi.event.SystemEvent;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

public class MidiConverter {

    // special case for reading midi pattern:
    // only note-ons of notes 36..41 placed before octaves * 4
    public static EventList importNotesLimited(InflatingStream is, int octaves) {
        EventList eventList;

        // parse
        eventList = new EventList();
        List<MidiTrack> tracks = is.getTracks();
        for (int i = 0; i < tracks.size(); i++) {
            MidiTrack track = tracks.get(i);
            for (MidiEvent event : track.getEvents()) {
                if (event instanceof NoteOn) {
                    NoteOn note = (NoteOn)event;
                    // create base
                    NoteEvent ne = new NoteEvent();
                    // fix parameters, 144 = note on
                    ne.param = 144;
                    ne.ppq = (int)note.getTick();
                    ne.track = note.getNoteValue();
                    ne.velocity = note.getVelocity();
                    // Channel is fixed to 1 for every note kept here, and note-offs and all other
                    // event kinds are skipped.
                    ne.channel = 1;
                    // generic check
                    if (36 <= ne.track && ne.track < 48) {
                        // The nested checks net out to notes 36 through 41 at ticks below octaves
                        // * 4. For example, octaves 4 keeps ticks 0..15, and ticks are compared as
                        // stored, not rescaled to any resolution.
                        if (ne.ppq < octaves * 4) {
                            if (36 <= ne.track && ne.track < 42) {
                                eventList.addEvent(ne);
                            }
                        }
                    }
                }
            }
        }

        // update & get
        eventList.updateLength(octaves);

        return eventList;
    }

    public static EventList importMidiWithMeta(InflatingStream is) {
        // create base
        EventList eventList = new EventList();
        // parse
        List<MidiTrack> tracks = is.getTracks();
        for (int i = 0; i < tracks.size(); i++) {
            MidiTrack track = tracks.get(i);
            // Every note-on becomes a tempo event whatever its channel, and note-offs and control
            // changes are ignored. The +200 channel offset below is undone by exportMidi, so
            // channel 3 is stored as 203 and written back as 3.
            for (MidiEvent event : track.getEvents()) {
                // tempo event
                if (event instanceof NoteOn) {
                    NoteOn note = (NoteOn)event;
                    // create base
                    TempoEvent te = new TempoEvent();
                    // fix parameters, channel is stored with offset 200
                    te.startValue = note.getChannel() + 200;
                    te.ppq = (int)note.getTick();
                    te.endValue = note.getNoteValue();
                    te.curve = note.getVelocity();
                    eventList.addEvent(te);
                    // meta event
                } else if (event instanceof SystemEvent && ((SystemEvent)event).getData().length == 4) {
                    SystemEvent se = (SystemEvent)event;
                    // fix data
                    ByteBuffer bb = ByteBuffer.wrap(se.getData()).order(ByteOrder.LITTLE_ENDIAN);
                    // Little-endian matches the order exportMidi uses when stamping the length.
                    eventList.setLength(bb.getInt());
                }
            }
        }

        return eventList;
    }

    public static EventList importMidi(InflatingStream is) {
        // create base
        EventList eventList = new EventList();
        // parse
        List<MidiTrack> tracks = is.getTracks();
        // parse tracks in file
        for (int i = 0; i < tracks.size(); i++) {
            MidiTrack track = tracks.get(i);
            // parse events of each channel
            for (MidiEvent event : track.getEvents()) {
                if (event instanceof NoteOn) {
                    NoteOn note = (NoteOn)event;
                    // create base
                    NoteEvent ne = new NoteEvent();
                    // fix parameters, 144 = note on
                    ne.param = 144;
                    ne.ppq = (int)note.getTick();
                    ne.track = note.getNoteValue();
                    ne.velocity = note.getVelocity();
                    eventList.addEvent(ne);
                } else if (event instanceof NoteOff) {
                    NoteOff note = (NoteOff)event;
                    NoteEvent ne = new NoteEvent();
                    // 128 = note off
                    ne.param = 128;
                    ne.ppq = (int)note.getTick();
                    ne.track = note.getNoteValue();
                    // Note-offs always carry velocity 0, whatever release velocity the file holds.
                    ne.velocity = 0;
                    eventList.addEvent(ne);
                } else if (event instanceof ControlChange) {
                    ControlChange ctrlch = (ControlChange)event;
                    FloatEvent fe = new FloatEvent();
                    fe.ppq = (int)ctrlch.getTick();
                    fe.intValue = ctrlch.getControllerType();
                    // [0..127] -> [0.0..1.0]
                    fe.floatValue = ctrlch.getValue() * 0.007874016F;
                    // 0.007874016 is about 1/127, so controller value 127 maps to 1.0 and 64 to
                    // about 0.504. The clamps hold the result in [0, 1] even for values outside
                    // 0..127.
                    if (fe.floatValue < 0.0f) {
                        fe.floatValue = 0.0f;
                    }
                    if (fe.floatValue > 1.0f) {
                        fe.floatValue = 1.0f;
                    }
                    eventList.addEvent(fe);
                    // meta event
                } else if (event instanceof SystemEvent && ((SystemEvent)event).getData().length == 4) {
                    SystemEvent se = (SystemEvent)event;
                    // fix data
                    ByteBuffer bb = ByteBuffer.wrap(se.getData()).order(ByteOrder.LITTLE_ENDIAN);
                    eventList.setLength(bb.getInt());
                }
            }
        }

        return eventList;
    }

    // --- QUANT BLOCK START ---
    private static final int MIDI_SEQ_PPQ = 96;
    /**
     * Cap on note-ons and note-offs combined, counted per call.
     */
    private static final int MIDI_MAX_NOTES = 512;

    /**
     * Reads only the chosen track, rescaling and snapping note times to a grid of quant ticks at
     * 96 per quarter. quant must be positive because quantizeTick divides by it, and track must
     * not be negative. A null track list or an index past the end gives an empty list, and
     * updateLength is then skipped.
     */
    public static EventList importMidiQuantized(InflatingStream is, int track, int octave, int quant) {
        EventList eventList;

        // parse
        int notes_cnt = 0;

        eventList = new EventList();
        // Resolution of the source file, which quantizeTick uses to rescale each tick.
        int ref_ppq = is.getResolution();
        List<MidiTrack> tracks = is.getTracks();
        if (tracks != null && track < tracks.size()) {
            MidiTrack midiTrack = tracks.get(track);
            // parse events of each channel
            for (MidiEvent event : midiTrack.getEvents()) {
                if (event instanceof NoteOn) {
                    NoteOn note = (NoteOn) event;
                    // create base
                    NoteEvent ne = new NoteEvent();
                    // fix parameters, 144 = note on
                    ne.param = 144;
                    ne.ppq = quantizeTick(note.getTick(), ref_ppq, quant);
                    ne.track = note.getNoteValue();
                    ne.velocity = note.getVelocity();
                    eventList.addEvent(ne);
                    notes_cnt++;

                    // Reaching the cap stops reading the track, but updateLength still runs on
                    // what was collected.
                    if (notes_cnt >= MIDI_MAX_NOTES) {
                        break;
                    }
                } else if (event instanceof NoteOff) {
                    NoteOff note = (NoteOff) event;
                    NoteEvent ne = new NoteEvent();
                    // fix parameters, 128 = note off
                    ne.param = 128;
                    ne.ppq = quantizeTick(note.getTick(), ref_ppq, quant);
                    // check note off position
                    if (ne.ppq > 0 && ne.ppq % quant == 0) {
                        // quantizeTick always returns a multiple of quant, so any note-off after
                        // tick 0 is pulled back one tick, ending just before that grid step. For
                        // example, 48 becomes 47 with quant 24.
                        ne.ppq--;
                    }
                    ne.track = note.getNoteValue();
                    ne.velocity = 0;
                    eventList.addEvent(ne);
                    notes_cnt++;

                    if (notes_cnt >= MIDI_MAX_NOTES) {
                        break;
                    }
                }
            }

            // update & get
            eventList.updateLength(octave);
        }

        return eventList;
    }

    /**
     * Rescales by 96 / ref_ppq, so at 480 per quarter tick 240 becomes 48, while at 96 ticks pass
     * unchanged. Adding quant/2 - 1 before integer division rounds to the nearest grid point with
     * exact halves going down: with quant 24, 12 gives 0 and 13 gives 24.
     */
    private static int quantizeTick(long ppq, int ref_ppq, int quant) {
        int out_ppq;
        int adj_ppq;

        // convert
        adj_ppq = ref_ppq == MIDI_SEQ_PPQ ? (int)ppq : (int)(ppq * (double) MIDI_SEQ_PPQ / ref_ppq);
        // do quant
        out_ppq = (adj_ppq + (quant/2 - 1)) / quant * quant;

        return out_ppq;
    }
    // --- QUANT BLOCK END ---

    /** Returns false when the file could not be written. */
    public static boolean exportMidi(EventList eventList, File outFile) {
        // create tracks
        MidiTrack dataTrack = new MidiTrack();
        // Events go to mainTrack, while dataTrack holds only the length stamp and is added to the
        // stream first.
        MidiTrack mainTrack = new MidiTrack();

        // transfer data to tracks
        for (EventBase event : eventList.getEvents()) {
            // Types other than 1, 4 and 32 produce no MIDI event, and neither do note events whose
            // param is neither 144 nor 128.
            switch (event.eventType) {
                // notes
                case 1:
                    NoteEvent ne = (NoteEvent) event;
                    if (ne.param == 144) {
                        // Notes are written on channel 0, so the channel set by importNotesLimited
                        // is not kept.
                        NoteOn nn = new NoteOn(ne.ppq, 0, ne.track, ne.velocity);
                        mainTrack.addEvent(nn);
                    } else if (ne.param == 128) {
                        NoteOff no = new NoteOff(ne.ppq, 0, ne.track, 0);
                        mainTrack.addEvent(no);
                    }
                    break;

                // for float controls
                case 4:
                    FloatEvent fe = (FloatEvent)event;
                    // [0.0..1.0] -> [0..127]
                    int iv = (int)(fe.floatValue * 127.0f);
                    // The conversion truncates rather than rounds, so 0.5 becomes 63 because 0.5 *
                    // 127 = 63.5.
                    if (iv < 0) {
                        iv = 0;
                    }
                    if (iv > 127) {
                        iv = 127;
                    }
                    ControlChange cc = new ControlChange(fe.ppq, 0, fe.intValue, iv);
                    mainTrack.addEvent(cc);
                    break;

                // for tempo change
                case 32:
                    TempoEvent te = (TempoEvent)event;
                    // start value holds the channel with offset 200
                    NoteOn nv = new NoteOn(te.ppq, te.startValue - 200, te.endValue, te.curve);
                    mainTrack.addEvent(nv);
                    break;
            }
        }

        // stamp track length data
        {
            // set id
            final int TRACK_LENGTH = 0xF1;
            // The length is stamped as 4 little-endian bytes at tick 0 under id 0xF1. The
            // importers recognise it only by its 4-byte data size, not by this id.
            ByteBuffer val = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);
            int length = eventList.getLength();
            val.putInt(length);
            // create event
            SystemEvent sysEvent = new SystemEvent(TRACK_LENGTH, 0L, val.array());
            // insert to track
            dataTrack.addEvent(sysEvent);
        }

        // compose into single stream
        InflatingStream midiStream = new InflatingStream(MIDI_SEQ_PPQ);
        // The stream declares 96 ticks per quarter, the same resolution quantized import targets.
        midiStream.addTrack(dataTrack);
        midiStream.addTrack(mainTrack);

        // write to file
        try {
            midiStream.writeToFile(outFile);
            return true;
        } catch (IOException e) {
            // On a write failure the trace is printed and false is returned; no other exception
            // type is caught here.
            e.printStackTrace();
            return false;
        }
    }
}
