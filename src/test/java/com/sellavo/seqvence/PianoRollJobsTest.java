package com.sellavo.seqvence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import app.config.Clip;
import app.config.EventList;
import app.config.Pattern;
import app.context.AudioEngine;
import app.editor.base.EditorTouch;
import app.editor.base.PianoRollFragment;
import app.event.EventBase;
import app.event.NoteEvent;
import app.sequence.io.MidiConverter;

import co.seqvence.seqvence2.free.R;

import com.sellavo.seqvence.editors.activities.ActivityPianoRoll;
import com.sellavo.seqvence.editors.fragment_combinator.CombinatorGroupView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Melodic notes in the piano roll, opened on a new synth track's clip. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PianoRollJobsTest {

    private ActivityController<Activity> main;
    private ActivityController<ActivityPianoRoll> editor;
    private PianoRollFragment roll;
    private Clip clip;

    @After
    public void exitApp() {
        if (editor != null) {
            editor.get().finish();
            editor.pause().stop().destroy();
        }
        if (main != null) {
            MainScreen.finish(main);
        }
    }

    @Test
    public void notesAreAddedMovedResizedAndReVelocitiedWithUndoAndRedo() throws Exception {
        open();
        int step = AudioEngine.getInstance().config.getGrid().ticksPerBar / 16;

        // A tap on an empty cell adds a two-step note; column 24 is middle C.
        EditorTouch.tap(roll, 24, 0);
        EditorTouch.tap(roll, 26, 4);
        assertEquals(List.of("0:60:125:" + 2 * step, 4 * step + ":62:125:" + 2 * step), notes());

        // Dragging a note moves it in time and pitch.
        EditorTouch.drag(roll, 24, 0, 1, 8);
        assertEquals(List.of(4 * step + ":62:125:" + 2 * step, 8 * step + ":61:125:" + 2 * step), notes());

        // With "Velocity" on, a drag to the left lowers the note's velocity.
        assertTrue(shadowOf(editor.get()).clickMenuItem(R.id.action_velocity_toggle));
        EditorTouch.drag(roll, 26, 4, -1, 0);
        assertTrue(shadowOf(editor.get()).clickMenuItem(R.id.action_velocity_toggle));
        assertEquals(List.of(4 * step + ":62:63:" + 2 * step, 8 * step + ":61:125:" + 2 * step), notes());

        // "Select area", a tap on a note and a drag of the frame's resize handle lengthen it.
        assertTrue(shadowOf(editor.get()).clickMenuItem(R.id.action_bluerect_toggle));
        EditorTouch.tap(roll, 25, 8);
        EditorTouch.dragFrom(roll, EditorTouch.handle(roll, true), 0, 4);
        List<String> edited = List.of(4 * step + ":62:63:" + 2 * step, 8 * step + ":61:125:" + 6 * step);
        assertEquals(edited, notes());

        // Undo steps back through the edits, redo forward again.
        assertTrue(shadowOf(editor.get()).clickMenuItem(R.id.action_undo));
        assertTrue(shadowOf(editor.get()).clickMenuItem(R.id.action_undo));
        assertEquals(List.of(4 * step + ":62:125:" + 2 * step, 8 * step + ":61:125:" + 2 * step), notes());
        assertTrue(shadowOf(editor.get()).clickMenuItem(R.id.action_redo));
        assertTrue(shadowOf(editor.get()).clickMenuItem(R.id.action_redo));
        assertEquals(edited, notes());
    }

    @Test
    public void aMidiFileReplacesTheNotesAndAFileThatIsNoMidiChangesNothing() throws Exception {
        open();
        int bar = AudioEngine.getInstance().config.getGrid().ticksPerBar;
        EditorTouch.tap(roll, 24, 0);
        List<String> before = notes();

        // A file that is no MIDI file leaves the pattern as it was.
        File text = new File(RuntimeEnvironment.getApplication().getCacheDir(), "notes.txt");
        Files.writeString(text.toPath(), "no midi here");
        pickFile(text);
        assertEquals(before, notes());

        // A MIDI file with two notes in its second bar replaces the pattern, two bars long.
        EventList melody = new EventList();
        melody.addEvent(note(144, bar, 64));
        melody.addEvent(note(128, bar + 47, 64));
        melody.addEvent(note(144, bar + 48, 67));
        melody.addEvent(note(128, bar + 95, 67));
        melody.setLength(2 * bar);
        File midi = new File(RuntimeEnvironment.getApplication().getCacheDir(), "melody.mid");
        MidiConverter.exportMidi(melody, midi);
        pickFile(midi);
        assertEquals(List.of(bar + ":64:100:48", bar + 48 + ":67:100:48"), notes());
        assertEquals(2 * bar, clip.events.getLength());

        // Undo brings the notes from before the import back.
        assertTrue(shadowOf(editor.get()).clickMenuItem(R.id.action_undo));
        assertEquals(before, notes());
    }

    @Test
    public void aClipOfSixHundredNotesCanStillBeEditedWithUndo() throws Exception {
        open();
        int step = AudioEngine.getInstance().config.getGrid().ticksPerBar / 16;

        // The clip holds a one-step note on every step of the 38 keys from the C above middle C up.
        for (int key = 72; key < 110; key++) {
            for (int s = 0; s < 16; s++) {
                clip.events.addEvent(note(144, s * step, key));
                clip.events.addEvent(note(128, s * step + step - 1, key));
            }
        }
        assertEquals(608, notes().size());

        // A tap on middle C still adds a note, and undo takes it away again.
        EditorTouch.tap(roll, 24, 0);
        assertEquals(609, notes().size());
        assertTrue(notes().contains("0:60:125:" + 2 * step));
        assertTrue(shadowOf(editor.get()).clickMenuItem(R.id.action_undo));
        assertEquals(608, notes().size());
        assertFalse(notes().contains("0:60:125:" + 2 * step));
    }

    /** Picks "Load MIDI file" and returns the file the way a document picker does. */
    private void pickFile(File file) throws Exception {
        assertTrue(shadowOf(editor.get()).clickMenuItem(R.id.action_load));
        Intent request = shadowOf(editor.get()).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());
        assertEquals("audio/midi", request.getType());
        shadowOf(editor.get()).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        MainScreen.awaitBackgroundTasks();
    }

    private static NoteEvent note(int param, int ppq, int key) {
        NoteEvent note = new NoteEvent();
        note.param = param;
        note.ppq = ppq;
        note.track = key;
        note.velocity = param == 144 ? 100 : 0;
        return note;
    }

    /** Starts the app, adds a synth track on the Scene page and double-taps its first clip. */
    private void open() throws Exception {
        main = MainScreen.start();
        main.get().findViewById(R.id.btnAddNew).performClick();
        MainScreen.idle(Duration.ZERO);
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
        MainScreen.idle(Duration.ZERO);
        CombinatorGroupView synth = MainScreen.sceneGroups(main.get(), new ArrayList<>()).get(1);
        Pattern track = synth.drawData.pattern;
        Jobs.runUntil("the engine reports the synth", () -> AudioEngine.getInstance().config.getEvents().findTrackById(track.id) != null);
        MainScreen.tapCell(synth, 0);
        MainScreen.tapCell(synth, 0);
        Intent intent = MainScreen.nextStarted(main.get(), ActivityPianoRoll.class);
        clip = AudioEngine.getInstance().config.getChannel(202).getSlot(intent.getIntExtra("pattern_id", -1));
        main.pause();
        editor = Robolectric.buildActivity(ActivityPianoRoll.class, intent).setup();
        MainScreen.idle(Duration.ofMillis(100));
        roll = (PianoRollFragment) editor.get().getFragmentManager().findFragmentByTag("fragmentPianoRoll");
    }

    /** The clip's notes as "ppq:key:velocity:length". */
    private List<String> notes() {
        List<String> notes = new ArrayList<>();
        List<EventBase> events = clip.events.getEvents();
        for (EventBase e : events) {
            NoteEvent on = (NoteEvent) e;
            if (on.param == 144) {
                int end = -1;
                for (EventBase o : events) {
                    if (o.ppq >= on.ppq && o.track == on.track && ((NoteEvent) o).param == 128) {
                        end = o.ppq;
                        break;
                    }
                }
                notes.add(on.ppq + ":" + on.track + ":" + on.velocity + ":" + (end - on.ppq + 1));
            }
        }
        return notes;
    }
}
