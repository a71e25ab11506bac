package com.sellavo.seqvence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.ActionBarContextView;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import app.context.AudioEngine;
import app.sequence.io.SequenceJson;

import co.seqvence.seqvence2.free.R;

import com.sellavo.seqvence.audioprocess.NativeApi;
import com.sellavo.seqvence.audioprocess.ParamList;
import com.sellavo.seqvence.editors.activities.ActivitySynthProperties1;
import com.sellavo.seqvence.editors.fragment_combinator.CombinatorGroupView;
import com.sellavo.seqvence.editors.view.KnobView;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** What the job tests share: waiting for the engine, finger gestures and the engine's answers. */
final class Jobs {

    private Jobs() {
    }

    /** Lets the engine's threads run in real time and the main looper take what they post. */
    static void runUntil(String what, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            assertTrue(what, System.currentTimeMillis() < end);
            Thread.sleep(20);
            MainScreen.idle(Duration.ofMillis(20));
        }
    }

    /** Starts the app as MainScreen does and waits until the engine has reported the tutorial's track. */
    static ActivityController<Activity> start() throws Exception {
        ActivityController<Activity> main = MainScreen.start();
        runUntil("drum track reported", () -> AudioEngine.getInstance().config.getEvents().findTrackById(0) != null);
        return main;
    }

    /** The parameter block the engine holds for a slot. */
    static List<Float> params(int slot) {
        ParamList list = new ParamList();
        NativeApi.readParams(slot, list);
        return list.values;
    }

    /** Adds a synth track on the Scene page ("Add track", first choice) and returns its group. */
    static CombinatorGroupView addSynth(Activity main) throws InterruptedException {
        AudioEngine engine = AudioEngine.getInstance();
        assertTrue(main.findViewById(R.id.btnAddNew).performClick());
        MainScreen.idle(Duration.ZERO);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        MainScreen.idle(Duration.ZERO);
        runUntil("synth track reported", () -> engine.config.getEvents().findTrackById(4) != null);
        List<CombinatorGroupView> groups = MainScreen.sceneGroups(main, new ArrayList<>());
        return groups.get(groups.size() - 1);
    }

    /**
     * Adds a synth track, gives it clips with "+" and taps its title, which opens the synth screen;
     * returns that screen, built from the intent the app started.
     */
    static ActivitySynthProperties1 openNewSynth(Activity main, int clips) throws InterruptedException {
        CombinatorGroupView synth = addSynth(main);
        for (int i = 1; i < clips; i++) {
            touchCell(synth, i, 30);
        }
        assertEquals(clips, synth.drawData.pattern.clips.size());
        assertTrue(synth.findViewById(R.id.textTitle).performClick());
        Intent intent = MainScreen.nextStarted(main, ActivitySynthProperties1.class);
        return open(ActivitySynthProperties1.class, intent);
    }

    private static final List<ActivityController<? extends Activity>> opened = new ArrayList<>();

    /** Builds and resumes the screen an intent the app started asks for, as Android does. */
    static <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        opened.add(screen);
        MainScreen.idle(Duration.ofMillis(500));
        return screen.get();
    }

    /** Closes the screens opened over the main screen, the top one first, then the main screen. */
    static void exit(ActivityController<Activity> main) {
        for (int i = opened.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> screen = opened.get(i);
            if (!screen.get().isDestroyed()) {
                screen.get().finish();
                screen.pause().stop().destroy();
            }
        }
        opened.clear();
        if (main != null) {
            MainScreen.finish(main);
        }
    }

    /** A finger held on a view until it counts as a long press, then lifted. */
    static void longPress(View view) {
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        MainScreen.idle(Duration.ofMillis(1000));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, x, y, 0));
        MainScreen.idle(Duration.ofMillis(100));
    }

    /** A finger held on a clip cell of a Scene page group until it counts as a long press. */
    static void longPressCell(CombinatorGroupView group, int cell) {
        touchCell(group, cell, 1000);
    }

    /** A finger on a clip cell for the given time; a short touch counts once no second tap follows. */
    static void touchCell(CombinatorGroupView group, int cell, long millis) {
        float[] bounds = new float[4];
        group.cells.computeCellBounds(cell, bounds);
        float x = (bounds[0] + bounds[2]) / 2;
        float y = (bounds[1] + bounds[3]) / 2;
        long t = SystemClock.uptimeMillis();
        group.cells.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        MainScreen.idle(Duration.ofMillis(millis));
        group.cells.dispatchTouchEvent(MotionEvent.obtain(t, t + millis, MotionEvent.ACTION_UP, x, y, 0));
        MainScreen.idle(Duration.ofMillis(400));
    }

    /** Picks an item of the action mode bar a screen shows, as a tap on it does. */
    static void pickAction(Activity screen, int id) {
        ActionBarContextView bar = find(screen.getWindow().getDecorView(), ActionBarContextView.class);
        assertTrue("action mode shown", bar != null && bar.getVisibility() == View.VISIBLE);
        assertTrue(find(bar, ActionMenuView.class).getMenu().performIdentifierAction(id, 0));
        MainScreen.idle(Duration.ofMillis(100));
    }

    static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** A finger put down at (x0, y0), moved to (x1, y1) and lifted, in the view's coordinates. */
    static void drag(View view, float x0, float y0, float x1, float y1) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        float xm = (x0 + x1) / 2;
        float ym = (y0 + y1) / 2;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, xm, ym, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, x1, y1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x1, y1, 0));
        MainScreen.idle(Duration.ofMillis(100));
    }

    /**
     * A finger put on the middle of a knob and moved right by dx pixels; returns the value the knob
     * sent, read before the screen's engine polling can set it again.
     */
    static float turn(KnobView knob, float dx) {
        float x = knob.getWidth() / 2f;
        float y = knob.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        knob.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        knob.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x + dx, y, 0));
        float sent = (float) knob.getValue();
        knob.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x + dx, y, 0));
        MainScreen.idle(Duration.ofMillis(100));
        return sent;
    }

    /** Opens the preset browser from the screen's menu (closing one still open) and returns its tabs. */
    static TabLayout presetBrowser(FragmentActivity screen) {
        FragmentManager fragments = screen.getSupportFragmentManager();
        DialogFragment open = (DialogFragment) fragments.findFragmentByTag("dialogPressets");
        if (open != null) {
            open.dismiss();
            MainScreen.idle(Duration.ofMillis(100));
        }
        shadowOf(screen).clickMenuItem(R.id.action_synth_presets);
        MainScreen.idle(Duration.ofMillis(300));
        DialogFragment browser = (DialogFragment) fragments.findFragmentByTag("dialogPressets");
        return (TabLayout) browser.getDialog().findViewById(R.id.tabLayout);
    }

    /** "Save" in the screen's menu; types the name when given; returns the name first offered. */
    static String save(Activity screen, String name) {
        shadowOf(screen).clickMenuItem(R.id.action_save);
        MainScreen.idle(Duration.ofMillis(100));
        EditText text = (EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.editKitName);
        String offered = text.getText().toString();
        if (name != null) {
            text.setText(name);
        }
        answer(DialogInterface.BUTTON_POSITIVE);
        return offered;
    }

    /** Taps a button of the dialog shown last. */
    static void answer(int button) {
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick());
        MainScreen.idle(Duration.ofMillis(100));
    }

    /** The parameter values a preset file holds. */
    static List<Float> preset(File file) {
        try {
            return SequenceJson.fromJson(new JSONObject(new String(Files.readAllBytes(file.toPath())))).floatValues;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Taps the row of a preset-style list whose text starts with label, then its action button. */
    static void pickRow(RecyclerView list, String label) {
        assertTrue(row(list, label).findViewById(R.id.itemLinLayout).performClick());
        View button = row(list, label).findViewById(R.id.btnLoad);
        assertTrue(label + " can be picked", button.getVisibility() == View.VISIBLE);
        assertTrue(button.performClick());
        MainScreen.idle(Duration.ofMillis(300));
    }

    /** The shown row of a preset-style list whose text starts with label. */
    static View row(RecyclerView list, String label) {
        MainScreen.idle(Duration.ofMillis(300));
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            String text = ((TextView) row.findViewById(R.id.text)).getText().toString();
            if (row.getAlpha() == 1f && text.startsWith(label)) {
                return row;
            }
        }
        throw new AssertionError("no row " + label);
    }
}
