/*
 * Assigns engine parameters to the axes of the main screen's XY pads through the parameter chooser
 * dialog, then checks both directions: the pad shows the engine's values, and dragging it writes
 * new ones. Each test starts the app, moves the pager to page 0 and idles. The helpers assign and
 * drag simulate the taps and the touch gesture, and Jobs.runUntil waits until the engine value is
 * within 1e-4 of the expected one.
 */
package com.sellavo.seqvence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;

import app.context.AudioEngine;

import co.seqvence.seqvence2.free.R;

import com.sellavo.seqvence.editors.fragment_xy_controller.ViewXYController;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

/** The XY pads on page 0 of the main screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class XYPadJobsTest {

    /**
     * Set by each test so exitApp closes the app that test started.
     */
    private ActivityController<Activity> controller;

    @After
    public void exitApp() {
        Jobs.exit(controller);
    }

    @Test
    public void assignedPadAxesSendTheirValuesToTheEngineAndFollowIt() throws Exception {
        controller = Jobs.start();
        Activity main = controller.get();
        ((ViewPager) main.findViewById(R.id.container)).setCurrentItem(0);
        // Idling lets page 0 and its pads be built before they are looked up.
        MainScreen.idle(Duration.ofMillis(500));
        View pad = main.findViewById(R.id.xyController1);

        // X: the drum track's group volume; Y: the send "Volume" of its first channel.
        assign(main, pad.findViewById(R.id.btnX), 0, "Group Volume");
        assign(main, pad.findViewById(R.id.btnY), 0, "Chan 1 Volume");
        assertEquals("X: Drums 1/Group Volume", ((Button) pad.findViewById(R.id.btnX)).getText().toString());
        assertEquals("Y: Drums 1/Chan1/Volume", ((Button) pad.findViewById(R.id.btnY)).getText().toString());

        // The pad shows what the engine holds, read back every 300 ms.
        ViewXYController xy = (ViewXYController) pad.findViewById(R.id.viewController);
        // 700 ms spans at least two of the 300 ms reads, so the pad has picked up the values of
        // the parameters just assigned.
        MainScreen.idle(Duration.ofMillis(700));
        assertEquals(Jobs.params(1000).get(1), xy.getValX(), 1e-6);
        assertEquals(Jobs.params(1100).get(0), xy.getValY(), 1e-6);

        // Dragging the point a quarter pad left and down sends both axes to the engine.
        float startX = xy.getValX();
        float startY = xy.getValY();
        drag(xy, -0.25f, -0.25f);
        // Moving left lowers X by a quarter of the pad and moving down lowers Y by a quarter, so
        // each engine value must drop by 0.25.
        Jobs.runUntil("group volume set", () -> Math.abs(Jobs.params(1000).get(1) - (startX - 0.25f)) < 1e-4);
        Jobs.runUntil("channel volume set", () -> Math.abs(Jobs.params(1100).get(0) - (startY - 0.25f)) < 1e-4);
    }

    @Test
    public void aPadAssignedToASynthTrackDrivesItsFilterAndItsMixerStrip() throws Exception {
        controller = Jobs.start();
        Activity main = controller.get();
        // Adding a synth gives the chooser a second track tab; its name is read from the engine so
        // the button labels can be checked without fixing it here.
        Jobs.addSynth(main);
        String synth = AudioEngine.getInstance().config.getEvents().getModuleName(4);
        ((ViewPager) main.findViewById(R.id.container)).setCurrentItem(0);
        MainScreen.idle(Duration.ofMillis(500));
        View pad = main.findViewById(R.id.xyController2);

        // The synth's tab offers its own parameters and the sends of its mixer strip.
        assign(main, pad.findViewById(R.id.btnX), 1, "Freq");
        assign(main, pad.findViewById(R.id.btnY), 1, "Volume");
        assertEquals("X: " + synth + "/Freq", ((Button) pad.findViewById(R.id.btnX)).getText().toString());
        assertEquals("Y: " + synth + "/Volume", ((Button) pad.findViewById(R.id.btnY)).getText().toString());

        ViewXYController xy = (ViewXYController) pad.findViewById(R.id.viewController);
        MainScreen.idle(Duration.ofMillis(700));
        float startX = xy.getValX();
        float startY = xy.getValY();
        drag(xy, 0.125f, -0.125f);
        // Right raises X by 0.125 and down lowers Y by 0.125; the size check keeps get(6) from
        // throwing while the list is still short.
        Jobs.runUntil("filter set", () -> Jobs.params(4).size() > 6
                && Math.abs(Jobs.params(4).get(6) - (startX + 0.125f)) < 1e-4);
        Jobs.runUntil("strip volume set",
                () -> Math.abs(Jobs.params(1100 + 48 * 100).get(0) - (startY - 0.125f)) < 1e-4);
    }

    /** Drags the pad's point by the given fractions of the pad, up for positive dy. */
    private static void drag(ViewXYController xy, float dx, float dy) {
        // Converts the pad values to pixels, flipping Y because view y grows downward. For
        // example, valY 0.5 and height 400 give a start at y 200, and dy -0.25 ends the drag at y
        // 300, which is a value of 0.25.
        float x = xy.getValX() * xy.getWidth();
        float y = (1 - xy.getValY()) * xy.getHeight();
        Jobs.drag(xy, x, y, x + dx * xy.getWidth(), y - dy * xy.getHeight());
    }

    /** An axis button, then the track's tab and the parameter's row in the chooser. */
    private static void assign(Activity main, View button, int track, String param) {
        // performClick returns true only when a click listener ran, so this asserts that the
        // button is wired.
        assertTrue(button.performClick());
        // Idling lets the dialog fragment be added before it is looked up by its tag.
        MainScreen.idle(Duration.ofMillis(300));
        DialogFragment dialog = (DialogFragment) ((FragmentActivity) main).getSupportFragmentManager()
                .findFragmentByTag("dialogChooseParam");
        ((TabLayout) dialog.getDialog().findViewById(R.id.tabLayout)).getTabAt(track).select();
        // The parameter's row is found by its text, after the tab for the given track has been
        // selected.
        Jobs.pickRow((RecyclerView) dialog.getDialog().findViewById(R.id.recyclerPresets), param);
        MainScreen.idle(Duration.ofMillis(300));
    }
}
