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
import java.util.List;

/** J14: drum patterns arranged in rows of bars (ActivitySequencerSimple), as a 203 cell opens it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PatternArrangerJobsTest {

    private ActivityController<Activity> main;
    private ActivityController<ActivitySequencerSimple> arranger;

    @After
    public void exitApp() {
        if (arranger != null) {
            arranger.get().finish();
            arranger.pause().stop().destroy();
        }
        if (main != null) {
            MainScreen.finish(main);
        }
    }

    @Test
    public void proUsersPlaceDuplicateEditAndDeletePatternsAndSetTheLoop() throws Exception {
        open(true);
        int bar = AudioEngine.getInstance().config.getGrid().ticksPerBar;
        assertEquals(View.GONE, arranger.get().findViewById(R.id.blackMask).getVisibility());

        // Track 301 starts with the Scene page's schedule: the tutorial clip at bar 1 of row 1.
        List<String> placed = placements();
        assertEquals(List.of("0:0:201/0"), placed);

        // Select bar 2 of row 2 and place pattern 1, then bar 3 of row 3 and pattern 2.
        tap(1, 1);
        click(R.id.pat_1);
        tap(2, 2);
        click(R.id.pat_2);
        placed.add(bar + ":1:201/0");
        placed.add(2 * bar + ":2:201/1");
        assertEquals(placed, placements());

        // Copy puts the selected pattern right after it; Edit opens it in the step sequencer.
        click(R.id.duplicate);
        placed.add(3 * bar + ":2:201/1");
        assertEquals(placed, placements());
        click(R.id.edit);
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
        dialog.findViewById(R.id.incrementFrom).findViewById(R.id.btnPlus).performClick();
        dialog.findViewById(R.id.incrementTo).findViewById(R.id.btnPlus).performClick();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        MainScreen.idle(Duration.ZERO);
        Settings clock = AudioEngine.getInstance().clock;
        assertEquals(List.of(3, bar, 4 * bar), List.of(clock.getLevel(), clock.getOffset(), clock.getRate()));
    }

    @Test
    public void theFreeVersionCoversTheArrangerSoNothingCanBePlaced() throws Exception {
        open(false);
        assertEquals(View.VISIBLE, arranger.get().findViewById(R.id.blackMask).getVisibility());
        List<String> placed = placements();
        tap(1, 1);
        click(R.id.pat_1);
        assertEquals(placed, placements());
    }

    /** Starts the app and opens the arranger with the extras the Scene page gives a 203 cell. */
    private void open(boolean pro) throws Exception {
        main = MainScreen.start();
        ((LicenseState) AudioEngine.getInstance().mixerBoard).setPro(pro);
        Intent intent = new Intent(main.get(), ActivitySequencerSimple.class)
                .putExtra("set_id", 203).putExtra("pattern_id", 0).putExtra("dest_id", 0)
                .putExtra("trackIndex", 0).putExtra("patternIndex", 0);
        main.pause();
        arranger = Robolectric.buildActivity(ActivitySequencerSimple.class, intent).setup();
        MainScreen.idle(Duration.ofMillis(100));
    }

    /** A finger tap on a bar cell of a row, sent through the window, so overlays take it first. */
    private void tap(int group, int cell) {
        int[] ids = {R.id.viewControlGroup0, R.id.viewControlGroup1, R.id.viewControlGroup2, R.id.viewControlGroup3};
        ViewControlGroup row = (ViewControlGroup) arranger.get().findViewById(ids[group]);
        Rect content = new Rect();
        row.seqView.getContentRect(content);
        int[] at = new int[2];
        row.seqView.getLocationInWindow(at);
        float x = at[0] + content.left + (cell % row.grid.columns + 0.5f) * content.width() / row.grid.columns;
        float y = at[1] + content.top + (cell / row.grid.columns + 0.5f) * content.height() / row.grid.rows;
        View window = arranger.get().getWindow().getDecorView();
        long t = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        MainScreen.idle(Duration.ofMillis(100));
    }

    private void click(int id) {
        assertTrue(arranger.get().findViewById(id).performClick());
        MainScreen.idle(Duration.ZERO);
    }

    /** Track 301's placements as "ppq:row:set/pattern". */
    private static List<String> placements() {
        List<String> list = new ArrayList<>();
        for (EventBase e : AudioEngine.getInstance().config.getTrack(301).events.getEvents()) {
            TempoEvent placement = (TempoEvent) e;
            list.add(placement.ppq + ":" + placement.curve + ":" + placement.startValue + "/" + placement.endValue);
        }
        return list;
    }
}
