/*
 * Drives the pattern arranger (ActivitySequencerSimple) with finger taps on its bar cells and
 * clicks on its toolbar buttons, then compares the arrangement clip's placements, read from
 * channel 203 slot 0 as strings, against sets the tests build by hand. open() starts the app, sets
 * the pro state, double-taps the scene's third cell, pauses the main activity and builds the
 * arranger from the intent it started. Two tests go back to the main activity and launch the cell
 * to check what track 301 then holds. Teardown destroys the arranger before finishing the main
 * activity.
 */
package com.sellavo.seqvence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RadioGroup;

import app.config.Settings;
import app.context.AudioEngine;
import app.event.EventBase;
import app.event.TempoEvent;
import app.license.LicenseState;

import co.seqvence.seqvence2.free.R;

import com.sellavo.seqvence.editors.activities.ActivitySequencerSimple;
import com.sellavo.seqvence.editors.activities.ActivityStepSequencer;
import com.sellavo.seqvence.editors.fragment_combinator.CombinatorGroupView;
import com.sellavo.seqvence.editors.fragment_seq_simple1.ViewControlGroup;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Drum patterns arranged in rows of bars (ActivitySequencerSimple), opened from the tutorial's 203 cell. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PatternArrangerJobsTest {

    /**
     * Paused while the arranger is in front; tests that go back resume it.
     */
    private ActivityController<Activity> main;
    /**
     * Built by open(), since Robolectric records started activities without running them.
     */
    private ActivityController<ActivitySequencerSimple> arranger;

    @After
    public void exitApp() {
        exitArranger();
        if (main != null) {
            MainScreen.finish(main);
        }
    }

    private void exitArranger() {
        // The pro test already destroyed the arranger to go back, so this check stops a second
        // destroy.
        if (arranger != null && !arranger.get().isDestroyed()) {
            arranger.get().finish();
            arranger.pause().stop().destroy();
        }
    }

    @Test
    public void proUsersPlaceDuplicateEditAndDeletePatternsAndSetTheLoop() throws Exception {
        open(true);
        // Placements are stored in ticks: bar n starts at (n - 1) * bar, so bar 1 is 0 and bar 2
        // is bar.
        int bar = AudioEngine.getInstance().config.getGrid().ticksPerBar;
        assertEquals(View.GONE, arranger.get().findViewById(R.id.blackMask).getVisibility());

        // The tutorial's arrangement clip places its two patterns in bars 1 and 2 of row 1.
        Set<String> placed = placements();
        // "0:0:201/0" reads as tick 0, row 0, set 201, pattern 0.
        assertEquals(Set.of("0:0:201/0", bar + ":0:201/1"), placed);

        // Select bar 2 of row 2 and place pattern 1, then bar 3 of row 3 and pattern 2.
        tap(1, 1);
        click(R.id.pat_1);
        tap(2, 2);
        click(R.id.pat_2);
        // placements() builds a new set on each call, so the expected set is extended by hand.
        placed.add(bar + ":1:201/0");
        placed.add(2 * bar + ":2:201/1");
        assertEquals(placed, placements());

        // Copy puts the selected pattern right after it; Edit opens it in the step sequencer.
        click(R.id.duplicate);
        // The selected placement sits at 2 * bar in row index 2, so its copy lands at 3 * bar in
        // the same row.
        placed.add(3 * bar + ":2:201/1");
        assertEquals(placed, placements());
        click(R.id.edit);
        // Only the intent is checked: set 201, pattern 1 of the selected placement, destination 0.
        Intent edit = MainScreen.nextStarted(arranger.get(), ActivityStepSequencer.class);
        assertEquals(201, edit.getIntExtra("set_id", -1));
        assertEquals(1, edit.getIntExtra("pattern_id", -1));
        assertEquals(0, edit.getIntExtra("dest_id", -1));

        // Delete removes the selected placement.
        tap(1, 1);
        click(R.id.delete);
        placed.remove(bar + ":1:201/0");
        assertEquals(placed, placements());

        // The loop dialog sets a manual loop over bars 2 to 3.
        assertTrue(shadowOf(arranger.get()).clickMenuItem(R.id.action_loop_settings));
        MainScreen.idle(Duration.ZERO);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((RadioGroup) dialog.findViewById(R.id.groupLoopMode)).check(R.id.radioLoopManual);
        // Each plus raises the loop's from and to values by one step.
        dialog.findViewById(R.id.incrementFrom).findViewById(R.id.btnPlus).performClick();
        dialog.findViewById(R.id.incrementTo).findViewById(R.id.btnPlus).performClick();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        MainScreen.idle(Duration.ZERO);
        Settings clock = AudioEngine.getInstance().clock;
        // Expects level 3, offset one bar (the start of bar 2) and rate four bars.
        assertEquals(List.of(3, bar, 4 * bar), List.of(clock.getLevel(), clock.getOffset(), clock.getRate()));

        // Back on the Scene page the clip keeps the placements, and launching its cell plays them.
        exitArranger();
        main.resume();
        assertEquals(placed, placements());
        // A single tap launches the scene's third cell; track 301 must then hold exactly the
        // arranger's placements.
        MainScreen.tapCell(MainScreen.sceneGroups(main.get(), new ArrayList<>()).get(0), 2);
        assertEquals(placed, strings(AudioEngine.getInstance().config.getTrack(301).events.getEvents()));
    }

    @Test
    public void anArrangementClipEmptiedInTheArrangerPlaysNothing() throws Exception {
        open(true);
        // Row index 0 cells 0 and 1 hold the clip's only two placements, so both deletes empty it.
        for (int cell = 0; cell < 2; cell++) {
            tap(0, cell);
            click(R.id.delete);
        }
        assertEquals(Set.of(), placements());
        exitArranger();
        main.resume();
        MainScreen.tapCell(MainScreen.sceneGroups(main.get(), new ArrayList<>()).get(0), 2);
        // An empty event list must equal List.of(): launching the emptied clip leaves track 301
        // with nothing.
        assertEquals(List.of(), AudioEngine.getInstance().config.getTrack(301).events.getEvents());
    }

    @Test
    public void theFreeVersionCoversTheArrangerSoNothingCanBePlaced() throws Exception {
        open(false);
        // In the free version the black mask covers the arranger.
        assertEquals(View.VISIBLE, arranger.get().findViewById(R.id.blackMask).getVisibility());
        Set<String> placed = placements();
        // The tap goes through the window, so the mask takes it and no placement is added.
        tap(1, 1);
        click(R.id.pat_1);
        assertEquals(placed, placements());
    }

    /** Starts the app and opens the arranger with a double tap on the tutorial's 203 cell. */
    private void open(boolean pro) throws Exception {
        main = MainScreen.start();
        ((LicenseState) AudioEngine.getInstance().mixerBoard).setPro(pro);
        CombinatorGroupView drums = MainScreen.sceneGroups(main.get(), new ArrayList<>()).get(0);
        MainScreen.tapCell(drums, 2);
        // This second tap on the same cell is the double tap that starts the arranger.
        MainScreen.tapCell(drums, 2);
        Intent intent = MainScreen.nextStarted(main.get(), ActivitySequencerSimple.class);
        // Paused before the arranger is set up, as when the arranger covers it.
        main.pause();
        arranger = Robolectric.buildActivity(ActivitySequencerSimple.class, intent).setup();
        // Runs the work the arranger posts during set-up.
        MainScreen.idle(Duration.ofMillis(100));
    }

    /** A finger tap on a bar cell of a row, sent through the window, so overlays take it first. */
    private void tap(int group, int cell) {
        // Maps row indices 0 to 3 to the four row views; any other index throws.
        int[] ids = {R.id.viewControlGroup0, R.id.viewControlGroup1, R.id.viewControlGroup2, R.id.viewControlGroup3};
        ViewControlGroup row = (ViewControlGroup) arranger.get().findViewById(ids[group]);
        Rect content = new Rect();
        row.seqView.getContentRect(content);
        int[] at = new int[2];
        row.seqView.getLocationInWindow(at);
        // The centre of the cell's grid square, e.g. with 8 columns cell 1 sits at 1.5 / 8 of the
        // content width; adding the view's window location turns view coordinates into window
        // coordinates.
        float x = at[0] + content.left + (cell % row.grid.columns + 0.5f) * content.width() / row.grid.columns;
        float y = at[1] + content.top + (cell / row.grid.columns + 0.5f) * content.height() / row.grid.rows;
        View window = arranger.get().getWindow().getDecorView();
        long t = SystemClock.uptimeMillis();
        // Down and up at the same point 50 ms apart make a tap, not a drag.
        window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        MainScreen.idle(Duration.ofMillis(100));
    }

    private void click(int id) {
        // performClick returns false when the view has no listener.
        assertTrue(arranger.get().findViewById(id).performClick());
        MainScreen.idle(Duration.ZERO);
    }

    /** The tutorial arrangement clip's placements as "ppq:row:set/pattern". */
    private static Set<String> placements() {
        // Reads the arrangement clip, slot 0 of channel 203, at the moment of the call.
        return strings(AudioEngine.getInstance().config.getChannel(203).getSlot(0).events.getEvents());
    }

    private static Set<String> strings(List<EventBase> events) {
        Set<String> set = new HashSet<>();
        for (EventBase e : events) {
            // Every event in the clip must be a TempoEvent; any other kind throws
            // ClassCastException.
            TempoEvent placement = (TempoEvent) e;
            // curve holds the row, startValue the set and endValue the pattern; a set ignores
            // order, and two identical placements count once.
            set.add(placement.ppq + ":" + placement.curve + ":" + placement.startValue + "/" + placement.endValue);
        }
        return set;
    }
}
