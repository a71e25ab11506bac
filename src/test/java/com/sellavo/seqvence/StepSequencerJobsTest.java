/*
 * Robolectric tests that drive the drum step sequencer through the DrumEditor helper, opened on
 * the tutorial's drum clip as a free user (false) or pro user (true). EditorTouch taps and drags
 * cells of the grid, where the first coordinate is the channel (note 36 plus its index) and the
 * second the step column. Notes are checked as the "tick:note:velocity" strings DrumEditor.notes
 * returns, sound through the written amount and peak captured by ShadowCapturingAudioTrack, and
 * sample swaps through the swap panel's labels and the pad paths DrumEditor.awaitPad waits for.
 * The screen field links each test to the @After method that closes the editor.
 */
package com.sellavo.seqvence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import app.config.Clip;
import app.context.AudioEngine;
import app.editor.base.EditorTouch;
import app.library.SampleEntry;
import app.library.SampleLibrary;

import co.seqvence.seqvence2.free.R;

import com.sellavo.seqvence.audioprocess.ShadowCapturingAudioTrack;
import com.sellavo.seqvence.editors.activities.ActivityNewApp;
import com.sellavo.seqvence.editors.activities.ActivityQuickDirectoryChooser;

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
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Programming drums in the step sequencer, opened on the tutorial's drum clip. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StepSequencerJobsTest {

    private DrumEditor screen;

    @After
    public void exitApp() {
        if (screen != null) {
            screen.close();
        }
    }

    @Test
    public void tapsToggleStepsDragSetsVelocityAndThePatternPlays() throws Exception {
        screen = DrumEditor.open(false);
        Clip clip = DrumEditor.clip();
        // Ticks per step column, with integer division; e.g. a length of 384 gives 48, placing
        // step 2 at tick 96 and step 4 at tick 192.
        int spacing = clip.events.getLength() / 8;

        // Clear asks first; Cancel keeps the notes, Continue removes them.
        int notes = clip.events.getEvents().size();
        // The neutral button acts as Cancel here: the note count is unchanged afterwards.
        screen.clearPattern(AlertDialog.BUTTON_NEUTRAL);
        assertEquals(notes, clip.events.getEvents().size());
        screen.clearPattern(AlertDialog.BUTTON_POSITIVE);
        assertEquals(List.of(), DrumEditor.notes());

        // Playing the empty pattern is silent.
        View play = screen.steps.getView().findViewById(R.id.fab);
        play.performClick();
        // Processor state 1 after the first click starts playback; the second click further down
        // brings it back to 0.
        assertEquals(1, AudioEngine.getInstance().processor.getState());
        ShadowCapturingAudioTrack.reset();
        // reset drops audio captured earlier, so the peak covers only output written after
        // playback began; waiting for over 3 × 44100 written units makes the silence check span a
        // stretch of output rather than an empty buffer.
        Jobs.runUntil("blocks written", () -> ShadowCapturingAudioTrack.written() > 3 * 44100);
        assertEquals("empty pattern", 0, ShadowCapturingAudioTrack.peak());

        // Taps on empty steps add notes (channel 2 plays note 37), a second tap removes one.
        EditorTouch.tap(screen.steps, 0, 0);
        // Step 2 of channel 1 lands at tick 2 × spacing with note 37; new notes take velocity 127.
        EditorTouch.tap(screen.steps, 1, 2);
        EditorTouch.tap(screen.steps, 2, 4);
        // Same cell as the tap before it, so that note 38 at tick 4 × spacing is removed again and
        // only two notes remain.
        EditorTouch.tap(screen.steps, 2, 4);
        assertEquals(List.of("0:36:127", 2 * spacing + ":37:127"), DrumEditor.notes());
        ShadowCapturingAudioTrack.reset();
        // Playback is still running here, so a peak above 3000 shows the two new notes are heard.
        Jobs.runUntil("the new steps sound", () -> ShadowCapturingAudioTrack.peak() > 3000);
        play.performClick();
        assertEquals(0, AudioEngine.getInstance().processor.getState());

        // Dragging a step to the left lowers its velocity to the next level below.
        EditorTouch.drag(screen.steps, 0, 0, -1f, 0);
        // The drag of -1 on channel 0, step 0 takes that note from velocity 127 to 63; the other
        // note is untouched.
        assertEquals(List.of("0:36:63", 2 * spacing + ":37:127"), DrumEditor.notes());
    }

    @Test
    public void channelsPreviewTheirSoundAndRowsAreCopiedPastedAndDeleted() throws Exception {
        screen = DrumEditor.open(false);
        Clip clip = DrumEditor.clip();
        int spacing = clip.events.getLength() / 8;
        screen.clearPattern(AlertDialog.BUTTON_POSITIVE);
        EditorTouch.tap(screen.steps, 0, 0);
        // Two kicks on channel 0, at tick 0 and tick 4 × spacing.
        EditorTouch.tap(screen.steps, 0, 4);

        // A tap on a channel plays its sound at once, without playback.
        ShadowCapturingAudioTrack.reset();
        // Playback is stopped, yet output keeps being written; a zero peak before the channel tap
        // shows the kick heard next comes from the tap alone.
        Jobs.runUntil("blocks written", () -> ShadowCapturingAudioTrack.written() > 44100);
        assertEquals(0, ShadowCapturingAudioTrack.peak());
        assertTrue(channel(0).performClick());
        Jobs.runUntil("the kick sounds", () -> ShadowCapturingAudioTrack.peak() > 3000);

        // Long-press channel 1 (the kick), copy its row, paste it onto channel 4, delete row 1.
        assertTrue(channel(0).performLongClick());
        EditorTouch.pickAction(screen.steps, R.id.action_copy);
        // Channel 3 plays note 39, so the pasted row repeats the kick ticks with that note.
        assertTrue(channel(3).performLongClick());
        EditorTouch.pickAction(screen.steps, R.id.action_paste);
        // sorted orders the strings as text, so the expected list does not depend on the order
        // notes reports them in.
        assertEquals(List.of("0:36:127", "0:39:127", 4 * spacing + ":36:127", 4 * spacing + ":39:127"),
                sorted(DrumEditor.notes()));
        assertTrue(channel(0).performLongClick());
        // Deleting channel 0's row leaves only the pasted note 39 copies.
        EditorTouch.pickAction(screen.steps, R.id.action_delete);
        assertEquals(List.of("0:39:127", 4 * spacing + ":39:127"), sorted(DrumEditor.notes()));
    }

    @Test
    public void aScenePageCopyPastedOntoSelectedRowsReplacesOnlyThoseRows() throws Exception {
        screen = DrumEditor.open(false);
        // leaveForScenePage runs the block on the main screen and returns to the editor; the block
        // long-presses cell 1 of the first scene group and copies that clip.
        screen.leaveForScenePage(() -> {
            Jobs.longPressCell(MainScreen.sceneGroups(screen.main.get(), new ArrayList<>()).get(0), 1);
            Jobs.pickAction(screen.main.get(), R.id.action_copy);
        });

        // Channels 1 and 3 (notes 36 and 38) get the copied D_1's rows: kicks at 0 and 240, no
        // note 38. Rows 37 and 39 stay as they were.
        assertTrue(channel(0).performLongClick());
        // The long click starts a row selection and this click adds channel 2, so the paste goes
        // to rows 0 and 2 only.
        assertTrue(channel(2).performClick());
        EditorTouch.pickAction(screen.steps, R.id.action_paste);
        // Text order puts "96:37:105" last, after "336:39:80", because the strings compare
        // character by character.
        assertEquals(List.of("0:36:110", "240:36:100", "288:37:105", "336:39:80", "96:37:105"),
                sorted(DrumEditor.notes()));
    }

    @Test
    public void freeVersionEditsSixChannelsAndTwoBarsAndProUnlocksTwelveAndLongerPatterns() throws Exception {
        screen = DrumEditor.open(false);
        Clip clip = DrumEditor.clip();
        int bar = clip.events.getLength();
        screen.clearPattern(AlertDialog.BUTTON_POSITIVE);

        // Free: channels 7..12 take no steps (scrolled into view first), lengths above 2 bars
        // lead to the upgrade screen and leave the pattern as it was.
        EditorTouch.drag(screen.steps, 5, 6, -5, 0);
        EditorTouch.tap(screen.steps, 5, 0);
        EditorTouch.tap(screen.steps, 6, 0);
        assertEquals(List.of("0:41:127"), DrumEditor.notes());
        assertTrue(shadowOf(screen.editor.get()).clickMenuItem(R.id.action_pattern_len4));
        // nextStarted checks that the upgrade screen was started in place of the length change.
        MainScreen.nextStarted(screen.editor.get(), ActivityNewApp.class);
        assertEquals(bar, clip.events.getLength());
        assertTrue(shadowOf(screen.editor.get()).clickMenuItem(R.id.action_pattern_len_other));
        MainScreen.nextStarted(screen.editor.get(), ActivityNewApp.class);
        // The latest dialog is the earlier Clear confirmation, so it exists; not showing means no
        // length dialog opened over it.
        assertFalse("no length dialog", ShadowAlertDialog.getLatestDialog().isShowing());
        assertTrue(shadowOf(screen.editor.get()).clickMenuItem(R.id.action_pattern_len2));
        // bar is the clip length when the editor opened, so two bars are twice that value.
        assertEquals(2 * bar, clip.events.getLength());

        // Pro (the purchase state set here): the editor opened again takes all twelve channels,
        // 4 bars, and any length from the "Other" dialog.
        screen.reopen(true);
        EditorTouch.drag(screen.steps, 5, 6, -5, 0);
        EditorTouch.tap(screen.steps, 6, 0);
        // Compared unsorted, so the order is the one DrumEditor.notes reports.
        assertEquals(List.of("0:42:127", "0:41:127"), DrumEditor.notes());
        assertTrue(shadowOf(screen.editor.get()).clickMenuItem(R.id.action_pattern_len4));
        assertEquals(4 * bar, clip.events.getLength());
        assertTrue(shadowOf(screen.editor.get()).clickMenuItem(R.id.action_pattern_len_other));
        // Idling with zero duration runs the queued main-thread work, so the dialog exists before
        // it is fetched.
        MainScreen.idle(Duration.ZERO);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        View length = dialog.findViewById(R.id.incrementText);
        // The dialog opens at the current length of 4; one minus step and OK set 3 bars.
        assertEquals("4", ((TextView) length.findViewById(R.id.textValue)).getText().toString());
        length.findViewById(R.id.btnMinus).performClick();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        MainScreen.idle(Duration.ZERO);
        assertEquals(3 * bar, clip.events.getLength());
    }

    @Test
    public void eachChannelLabelStandsOverItsGridColumn() throws Exception {
        screen = DrumEditor.open(false);
        int[] grid = new int[2];
        // Window position of the grid, to which each column's centre x from EditorTouch.point is
        // added.
        screen.steps.getView().findViewById(R.id.viewSequencer).getLocationInWindow(grid);
        for (int i = 0; i < 12; i++) {
            int[] label = new int[2];
            channel(i).getLocationInWindow(label);
            // Label i's centre must lie within 3 pixels of grid column i's centre, i + 0.5 columns
            // from the grid's left edge.
            assertEquals("channel " + (i + 1), grid[0] + EditorTouch.point(screen.steps, i + 0.5f, 0)[0],
                    label[0] + channel(i).getWidth() / 2f, 3f);
        }
    }

    @Test
    public void swapPanelStepsThroughACategorysSamplesAndPicksAnotherCategory() throws Exception {
        screen = DrumEditor.open(false);
        assertTrue(shadowOf(screen.editor.get()).clickMenuItem(R.id.action_toggle_swap_panel));
        View panel = screen.steps.getView().findViewById(R.id.panelSwap);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals("Kicks Snares Hats Hats Toms Toms", labels(panel));

        // Next on channel 5 (toms) loads the category's next sample into that pad of the kit.
        List<SampleEntry> toms = SampleLibrary.getInstance().getEntries("tom");
        // With exactly two tom samples, two Next presses go to the second sample and then back to
        // the first.
        assertEquals(2, toms.size());
        panel.findViewById(R.id.swapDown4).performClick();
        // Pad 4 belongs to the fifth channel; awaitPad waits until the kit loads that sample path.
        DrumEditor.awaitPad(4, toms.get(1).path);
        panel.findViewById(R.id.swapDown4).performClick();
        DrumEditor.awaitPad(4, toms.get(0).path);

        // The category button of channel 2 offers "Select directory" and the categories;
        // after picking Claps the arrows load a clap into pad 2.
        panel.findViewById(R.id.swapCat1).performClick();
        MainScreen.idle(Duration.ZERO);
        ShadowAlertDialog picker = shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog());
        // Item 0 is the directory entry, and item 5 is Claps.
        assertEquals(screen.editor.get().getString(R.string.select_directory), picker.getItems()[0].toString());
        assertEquals("Claps", picker.getItems()[5].toString());
        picker.clickOnItem(5);
        MainScreen.idle(Duration.ZERO);
        assertEquals("Kicks Claps Hats Hats Toms Toms", labels(panel));
        panel.findViewById(R.id.swapUp1).performClick();
        // swapUp1 on the Claps category loads the first "cl" entry into pad 1.
        DrumEditor.awaitPad(1, SampleLibrary.getInstance().getEntries("cl").get(0).path);

        // An own directory is for pro users only: the free version shows the upgrade screen.
        panel.findViewById(R.id.swapCat1).performClick();
        MainScreen.idle(Duration.ZERO);
        // Item 0 is the directory entry; for a free user it opens the upgrade screen, and the
        // labels stay as they were.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
        MainScreen.nextStarted(screen.editor.get(), ActivityNewApp.class);
        assertEquals("Kicks Claps Hats Hats Toms Toms", labels(panel));
    }

    @Test
    public void proUsersPickAnOwnSampleDirectoryForAChannel() throws Exception {
        File mine = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "My hats");
        // mkdirs returns true only when it creates the folder, so this also fails if the folder is
        // already there.
        assertTrue(mine.mkdirs());
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets()
                .open("files7cffee04b571/Samples2/Bank01/Basic/oh01.wav")) {
            Files.copy(in, new File(mine, "open.wav").toPath());
        }
        // Opened as pro, so the directory entry starts the chooser instead of the upgrade screen.
        screen = DrumEditor.open(true);
        assertTrue(shadowOf(screen.editor.get()).clickMenuItem(R.id.action_toggle_swap_panel));
        View panel = screen.steps.getView().findViewById(R.id.panelSwap);
        panel.findViewById(R.id.swapCat2).performClick();
        MainScreen.idle(Duration.ZERO);
        // swapCat2 belongs to the third channel; item 0 asks for a directory through a screen
        // started for a result.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);

        // The chooser starts in Downloads; the user opens "My hats" and confirms it.
        Intent request = shadowOf(screen.editor.get()).getNextStartedActivityForResult().intent;
        assertEquals(ActivityQuickDirectoryChooser.class.getName(), request.getComponent().getClassName());
        ActivityController<ActivityQuickDirectoryChooser> chooser =
                Robolectric.buildActivity(ActivityQuickDirectoryChooser.class, request).setup();
        ListView dirs = (ListView) chooser.get().findViewById(R.id.listView);
        // Scans the visible rows and keeps the last one labelled "My hats".
        int row = -1;
        for (int i = 0; i < dirs.getChildCount(); i++) {
            if ("My hats".equals(((TextView) dirs.getChildAt(i).findViewById(R.id.text1)).getText().toString())) {
                row = i;
            }
        }
        assertTrue(dirs.performItemClick(dirs.getChildAt(row), row, row));
        assertTrue(shadowOf(chooser.get()).clickMenuItem(R.id.action_check));
        assertTrue(chooser.get().isFinishing());
        // The chooser's own result code and intent are passed to the editor by hand, then the
        // chooser is torn down.
        shadowOf(screen.editor.get()).receiveResult(request, shadowOf(chooser.get()).getResultCode(),
                shadowOf(chooser.get()).getResultIntent());
        chooser.pause().stop().destroy();
        MainScreen.idle(Duration.ZERO);

        // Channel 3 now takes its samples from that directory.
        assertEquals("Kicks Snares /../My ha Hats Toms Toms", labels(panel));
        panel.findViewById(R.id.swapDown2).performClick();
        // The folder holds only open.wav, so the next sample for pad 2 is that file.
        DrumEditor.awaitPad(2, new File(mine, "open.wav").getPath());
    }

    /** The category labels of the swap panel's six channels. */
    private static String labels(View panel) {
        // Fixed order from channel 0 to 5, so the string lists the labels left to right.
        int[] ids = {R.id.swapCat0, R.id.swapCat1, R.id.swapCat2, R.id.swapCat3, R.id.swapCat4, R.id.swapCat5};
        StringBuilder text = new StringBuilder();
        for (int id : ids) {
            // A space goes before every label except the first, so there is no leading or trailing
            // space.
            text.append(text.length() > 0 ? " " : "").append(((TextView) panel.findViewById(id)).getText());
        }
        return text.toString();
    }

    private View channel(int index) {
        // Child index equals the 0-based channel index.
        return ((ViewGroup) screen.steps.getView().findViewById(R.id.linLayoutChannels)).getChildAt(index);
    }

    private static List<String> sorted(List<String> list) {
        // Sorts the given list in place by natural String order and returns that same list, so the
        // caller's list is changed.
        list.sort(null);
        return list;
    }
}
