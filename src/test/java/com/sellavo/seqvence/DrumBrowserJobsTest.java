/*
 * Exercises the step sequencer's drum pattern and drum kit browsers under Robolectric: a menu item
 * starts a browser activity, whose list rows are opened, loaded, renamed or deleted, and whose
 * name dialog saves files. The DrumEditor helper holds the editor screen, and the browser field
 * holds whichever browser is open, one at a time. openPatterns and openKits set that field,
 * closeBrowser tears it down, and the row helpers lay out the list so its row views exist. Results
 * are checked against both the engine's state and the files in the external storage folders.
 */
package com.sellavo.seqvence;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import app.config.EventList;
import app.config.NameEvent;
import app.context.AudioEngine;
import app.editor.base.EditorTouch;
import app.event.NoteEvent;
import app.sequence.io.MidiConverter;

import co.seqvence.seqvence2.free.R;

import com.sellavo.seqvence.audioprocess.ByteBlob;
import com.sellavo.seqvence.audioprocess.NativeApi;
import com.sellavo.seqvence.audioprocess.ParamState;
import com.sellavo.seqvence.editors.activities.ActivityBrowserKits;
import com.sellavo.seqvence.editors.activities.ActivityBrowserSeqs;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Drum patterns and drum kits, browsed, loaded and saved from the step sequencer's menu. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrumBrowserJobsTest {

    /**
     * The step sequencer screen from DrumEditor.open; the boolean passed to open is true in the
     * tests that expect pro-only folders to open.
     */
    private DrumEditor screen;
    /**
     * Null when no browser is open. openPatterns and openKits replace it without closing the
     * previous one, so the tests call closeBrowser before opening another.
     */
    private ActivityController<? extends Activity> browser;

    /**
     * Closes the browser before the editor screen it was started from.
     */
    @After
    public void exitApp() {
        closeBrowser();
        if (screen != null) {
            screen.close();
        }
    }

    @Test
    public void patternsAreSavedAndLoadedBackFromOwnFilesAndMidi() throws Exception {
        screen = DrumEditor.open(true);
        int bar = DrumEditor.clip().events.getLength();
        // Empties the clip first, so only the two taps below make up the saved pattern.
        screen.clearPattern(AlertDialog.BUTTON_POSITIVE);
        EditorTouch.tap(screen.steps, 0, 0);
        EditorTouch.tap(screen.steps, 1, 2);
        List<String> beat = DrumEditor.notes();
        // The exact bytes of the event list; the saved .mid file must equal them byte for byte.
        byte[] saved = DrumEditor.clip().events.toBytes();

        // A MIDI file of two bars, kicks on every beat and a note the drum grid has no row for.
        File dir = new File(Environment.getExternalStorageDirectory(), "seqvence/user_preset_seq_drums");
        // The folder must not exist yet; mkdirs returns false if it is already there, which would
        // fail the test.
        assertTrue(dir.mkdirs());
        EventList groove = new EventList();
        for (int beatIndex = 0; beatIndex < 8; beatIndex++) {
            // Eight kicks a quarter bar apart span two bars: with a bar of 384 ticks they fall at
            // 0, 96, and so on up to 672.
            groove.addEvent(note(beatIndex * bar / 4, 36));
        }
        // A key-45 note at an eighth of a bar, 48 ticks for a bar of 384; the expected notes below
        // leave it out.
        groove.addEvent(note(bar / 8, 45));
        groove.setLength(2 * bar);
        MidiConverter.exportMidi(groove, new File(dir, "Groove.mid"));

        // Save: the name dialog writes the pattern under that name.
        openPatterns();
        assertTrue(shadowOf(browser.get()).clickMenuItem(R.id.action_save));
        enterText("Beat");
        assertArrayEquals(saved, Files.readAllBytes(new File(dir, "Beat.mid").toPath()));

        // Load the MIDI file: its drum notes replace the pattern, whose length is whole bars.
        openRow("User patterns");
        // The browser lists a parent entry "[..]" first, then the files with their .mid extension.
        assertEquals(List.of("[..]", "Beat.mid", "Groove.mid"), rows());
        load("Groove.mid");
        List<String> kicks = new ArrayList<>();
        for (int beatIndex = 0; beatIndex < 8; beatIndex++) {
            // Each expected note reads "tick:key:velocity"; the 100 matches the velocity the note
            // helper writes.
            kicks.add(beatIndex * bar / 4 + ":36:100");
        }
        assertEquals(kicks, DrumEditor.notes());
        // The imported pattern keeps the file's length of two bars.
        assertEquals(2 * bar, DrumEditor.clip().events.getLength());

        // Load the saved pattern back.
        load("Beat.mid");
        assertEquals(beat, DrumEditor.notes());
        // Loading the saved file brings back both the notes and the original one-bar length.
        assertEquals(bar, DrumEditor.clip().events.getLength());
    }

    @Test
    public void freeUsersCannotOpenPatternFoldersAndProUsersRenameAndDeleteTheirPatterns() throws Exception {
        screen = DrumEditor.open(false);
        File dir = new File(Environment.getExternalStorageDirectory(), "seqvence/user_preset_seq_drums");

        // Free: both folders are marked pro-only and do not open; saving still works.
        openPatterns();
        assertEquals(List.of("Factory patterns (pro only)", "User patterns (pro only)"), rows());
        // Opening a pro-only folder leaves the list unchanged, which the next line checks.
        openRow("User patterns (pro only)");
        assertEquals(List.of("Factory patterns (pro only)", "User patterns (pro only)"), rows());
        assertTrue(shadowOf(browser.get()).clickMenuItem(R.id.action_save));
        enterText("Beat");
        byte[] first = Files.readAllBytes(new File(dir, "Beat.mid").toPath());
        // Closes the browser so the next step edits the pattern on the sequencer screen itself.
        closeBrowser();

        // Saving under a taken name asks first: Cancel keeps the file, Overwrite replaces it.
        EditorTouch.tap(screen.steps, 3, 0);
        openPatterns();
        // Runs the same save twice: first Cancel (the neutral button), then Overwrite (the
        // positive button).
        for (int button : new int[]{AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_POSITIVE}) {
            assertTrue(shadowOf(browser.get()).clickMenuItem(R.id.action_save));
            enterText("Beat");
            AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            assertEquals("Pattern with this name already exists.", shadowOf(confirm).getMessage().toString());
            confirm.getButton(button).performClick();
            MainScreen.idle(Duration.ZERO);
            // After Cancel the file still holds the first save; after Overwrite it holds the
            // edited pattern's bytes.
            assertArrayEquals(button == AlertDialog.BUTTON_NEUTRAL ? first : DrumEditor.clip().events.toBytes(),
                    Files.readAllBytes(new File(dir, "Beat.mid").toPath()));
        }
        closeBrowser();

        // Pro: rename Beat to Fill, then delete it after confirming.
        DrumEditor.setPro(true);
        openPatterns();
        openRow("User patterns");
        contextAction("Beat.mid", R.id.action_rename);
        enterText("Fill");
        // The rename keeps the .mid extension and replaces the old file, whose absence is checked
        // next.
        assertEquals(List.of("[..]", "Fill.mid"), rows());
        assertFalse(new File(dir, "Beat.mid").exists());
        contextAction("Fill.mid", R.id.action_delete);
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Fill.mid will be deleted.", shadowOf(confirm).getMessage().toString());
        // Only confirming removes the file; the list then shows only the parent entry.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        MainScreen.idle(Duration.ZERO);
        assertEquals(List.of("[..]"), rows());
        assertFalse(new File(dir, "Fill.mid").exists());
    }

    @Test
    public void kitsAreSavedAndLoadedFromKitAndSfzFiles() throws Exception {
        screen = DrumEditor.open(true);
        List<String> tutorialKit = pads();
        File dir = new File(Environment.getExternalStorageDirectory(), "seqvence/user_preset_kits");

        // Save the tutorial's kit as the engine holds it.
        openKits();
        // The kit is saved as the sampler's state, so the next lines compare the file with a fresh
        // copy of the state.
        assertTrue(shadowOf(browser.get()).clickMenuItem(R.id.action_save));
        enterText("Mine");
        ByteBlob state = new ByteBlob();
        // Sampler 0 is the drum destination, the same 0 that openKits asserts as destinationId.
        NativeApi.copySamplerState(0, state);
        assertArrayEquals(state.bytes, Files.readAllBytes(new File(dir, "Mine.kit").toPath()));

        // An SFZ kit of two pads replaces the kit, and the track is named after the file.
        String basic = "files7cffee04b571/Samples2/Bank01/Basic/";
        // Two regions map keys 36 and 37 to pads 0 and 1, each with a sample path relative to the
        // app's samples.
        Files.writeString(new File(dir, "Two pads.sfz").toPath(), "<group> mode=0\n"
                + "<region> sample=" + basic + "sd01.wav key=36 pad=0\n"
                + "<region> sample=" + basic + "cl01.wav key=37 pad=1\n");
        openRow("User kits");
        // Kits are listed without their .kit or .sfz extension, unlike pattern files.
        assertEquals(List.of("[..]", "Mine", "Two pads"), rows());
        load("Two pads");
        // The kit loads asynchronously, so this polls until the pads report the two SFZ samples in
        // order.
        Jobs.runUntil("the SFZ kit is loaded", () -> pads().equals(List.of(basic + "sd01.wav", basic + "cl01.wav")));
        assertTrue(AudioEngine.getInstance().config.getEvents().getModuleName(0).endsWith("Two pads"));

        // The saved kit brings the tutorial's sounds back.
        load("Mine");
        // Loading Mine must bring back the pad samples recorded before any kit was changed.
        Jobs.runUntil("the saved kit is loaded", () -> pads().equals(tutorialKit));
        assertTrue(AudioEngine.getInstance().config.getEvents().getModuleName(0).endsWith("Mine"));
    }

    @Test
    public void freeUsersBrowseFactoryKitsButNotTheirOwn() throws Exception {
        screen = DrumEditor.open(false);
        openKits();
        assertEquals(List.of("Factory kits", "User kits (pro only)"), rows());
        // As with patterns, a pro-only folder does not open, so the list stays the same.
        openRow("User kits (pro only)");
        assertEquals(List.of("Factory kits", "User kits (pro only)"), rows());
        openRow("Factory kits");
        // A factory folder opens for free users, shown by the parent entry at the top.
        assertEquals("[..]", rows().get(0));
    }

    /** The samples of the tutorial drum track's pads, as the engine reports them. */
    private static List<String> pads() {
        List<String> pads = new ArrayList<>();
        // Track 0 is the drum track; its payload holds one state per pad, whose label is the
        // sample path.
        NameEvent kit = (NameEvent) AudioEngine.getInstance().config.getEvents().findTrackById(0);
        for (ParamState note : kit.payload.notes) {
            pads.add(note.settings.label);
        }
        return pads;
    }

    private void openKits() {
        assertTrue(shadowOf(screen.editor.get()).clickMenuItem(R.id.action_drum_kits));
        Intent intent = MainScreen.nextStarted(screen.editor.get(), ActivityBrowserKits.class);
        // The browser is started for destination 0, the drum sampler the kit tests read.
        assertEquals(0, intent.getIntExtra("destinationId", -1));
        // setup takes the browser through create, start and resume, so its list and menu are
        // ready.
        browser = Robolectric.buildActivity(ActivityBrowserKits.class, intent).setup();
        MainScreen.idle(Duration.ZERO);
    }

    private static NoteEvent note(int ppq, int key) {
        NoteEvent note = new NoteEvent();
        note.param = 144;
        note.ppq = ppq;
        // The note's track field carries the MIDI key, which becomes the drum row on import.
        note.track = key;
        note.velocity = 100;
        return note;
    }

    private void openPatterns() {
        assertTrue(shadowOf(screen.editor.get()).clickMenuItem(R.id.action_drum_seqs));
        Intent intent = MainScreen.nextStarted(screen.editor.get(), ActivityBrowserSeqs.class);
        browser = Robolectric.buildActivity(ActivityBrowserSeqs.class, intent).setup();
        MainScreen.idle(Duration.ZERO);
    }

    /**
     * Safe to call more than once, since it does nothing while browser is null.
     */
    private void closeBrowser() {
        if (browser != null) {
            browser.get().finish();
            // The activity is finished first, then its lifecycle is driven to destroy so nothing
            // stays open between steps.
            browser.pause().stop().destroy();
            browser = null;
        }
    }

    private ListView list() {
        ListView list = (ListView) browser.get().findViewById(R.id.listBrowser);
        // The list has no window here, so it is measured and laid out at 480 × 800; without this
        // it creates no child row views.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        // Re-laid out on every call, so the rows reflect the adapter after each change. Only rows
        // that fit in 800 pixels become children.
        list.layout(0, 0, 480, 800);
        return list;
    }

    /** The texts of the shown rows. */
    private List<String> rows() {
        ListView list = list();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Reads the text view of each child row, which is the row label shown to the user.
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.text)).getText().toString());
        }
        return rows;
    }

    private int row(String text) {
        int row = rows().indexOf(text);
        // The failure message lists the rows that were actually shown.
        assertTrue("row " + text + " in " + rows(), row >= 0);
        return row;
    }

    private void openRow(String text) {
        int row = row(text);
        // The row's index is passed as both its position and its id.
        list().performItemClick(list().getChildAt(row), row, row);
        MainScreen.idle(Duration.ZERO);
    }

    /** Taps a file row, which shows its load button, and taps that. */
    private void load(String text) {
        openRow(text);
        // Looked up again after openRow, because the layout rebuilds the row views.
        View button = list().getChildAt(row(text)).findViewById(R.id.btnLoad);
        // The load button must be visible after the tap; a row that does not load fails here with
        // its name.
        assertEquals(text + " loadable", View.VISIBLE, button.getVisibility());
        assertTrue(button.performClick());
        MainScreen.idle(Duration.ZERO);
    }

    /** Long-presses a row and picks an item of its context menu. */
    private void contextAction(String text, int itemId) {
        int row = row(text);
        // Robolectric shows the context menu as an alert dialog whose list items are the
        // MenuItems.
        assertTrue(list().showContextMenuForChild(list().getChildAt(row)));
        MainScreen.idle(Duration.ZERO);
        ListView menu = ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            // Clicks the item whose id matches; if none matches, nothing is clicked and the
            // caller's asserts fail instead.
            if (((MenuItem) menu.getAdapter().getItem(i)).getItemId() == itemId) {
                assertTrue(menu.performItemClick(null, i, i));
            }
        }
        MainScreen.idle(Duration.ZERO);
    }

    private void enterText(String text) {
        // Lets the dialog show before it is fetched as the latest one.
        MainScreen.idle(Duration.ZERO);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editKitName)).setText(text);
        // The positive button accepts the name, which saves, renames or opens the overwrite
        // prompt.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        MainScreen.idle(Duration.ZERO);
    }
}
