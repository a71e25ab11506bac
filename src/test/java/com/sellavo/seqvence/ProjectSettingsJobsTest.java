/*
 * Opens project settings from the main screen's drawer under Robolectric and works its seek bars,
 * signature list and key spinners. It then checks the engine's config, the native mixer volume and
 * the labels shown. openSettings needs a started main screen; it stores the started screen in
 * opened and settings, which every view helper reads. A new signature takes effect only after
 * Apply and a confirmation, and then returnTo hands control back to the main screen so the rebuilt
 * grid and clips can be checked. The main screen is finished after each test.
 */
package com.sellavo.seqvence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import app.config.AppConfig;
import app.context.AudioEngine;

import co.seqvence.seqvence2.free.R;

import com.sellavo.seqvence.audioprocess.MixerState;
import com.sellavo.seqvence.audioprocess.NativeApi;
import com.sellavo.seqvence.editors.activities.ActivityProjectSettings2;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Project settings (drawer "Project settings"): tempo, master volume, time signature and key. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProjectSettingsJobsTest {

    private ActivityController<Activity> controller;
    private ActivityController<ActivityProjectSettings2> settings;
    /**
     * returnTo uses this to go back to the main screen; settings is the activity it wraps.
     */
    private Screens.ForResult<ActivityProjectSettings2> opened;

    @After
    public void exitApp() {
        if (controller != null) {
            MainScreen.finish(controller);
        }
    }

    @Test
    public void tempoAndVolumeChangeLiveAndANewTimeSignatureResetsTheProjectsGrid() throws Exception {
        controller = MainScreen.start();
        openSettings();

        // Setting the ones bar to 5, with the tens bar where the project left it, gives a tempo of
        // 125.
        tap(seekBar(R.id.seekTempo1), 5);
        assertEquals(125.0, config().getTempo(), 0);
        assertEquals(" 125", text(R.id.textTempoValue));

        // Volume progress 50 shows -18 dB. The mixer stores this as a linear gain, 10^(-18/20) ≈
        // 0.126, which is polled until it matches within 1e-4.
        tap(volume(), 50);
        assertEquals("-18dB", volumeLabel());
        Jobs.runUntil("master volume set", () -> Math.abs(masterVolume() - Math.pow(10, -18 / 20.0)) < 1e-4);

        // Common signatures: 3/4, Apply, Continue; the main screen resets the project to it.
        pickCommonSignature(2);
        View apply = signatureView().findViewById(R.id.btnApply);
        assertEquals(View.VISIBLE, apply.getVisibility());
        apply.performClick();
        MainScreen.idle(Duration.ZERO);
        Screens.press(Screens.dialog("Project will reset."), DialogInterface.BUTTON_POSITIVE);
        opened.returnTo(controller);

        // 3/4 gives ticksPerBar of 3 × 96 = 288, and the drum clip is reset to one such bar. The
        // tempo of 125 survives the reset.
        assertEquals(new AppConfig(3, 4, 4), config().getGrid());
        assertEquals(3 * 96, config().getGrid().ticksPerBar);
        assertEquals(3 * 96, Screens.drumClipLength());
        assertEquals(125.0, config().getTempo(), 0);

        // Opened again, the screen shows the engine's volume.
        openSettings();
        assertEquals(50, volume().getProgress());
        assertEquals("-18dB", volumeLabel());
    }

    @Test
    public void tempoStaysWithin30And400() throws Exception {
        controller = MainScreen.start();
        openSettings();
        SeekBar tens = seekBar(R.id.seekTempo10);

        // With the ones bar at 7, tens 40 would pass 400, so the tempo is held at 400. Tens 0 is
        // raised to the lower limit of 30, and tens 9 then gives 90, not 97.
        tap(seekBar(R.id.seekTempo1), 7);
        tap(tens, 40);
        assertEquals(400.0, config().getTempo(), 0);
        assertEquals(" 400", text(R.id.textTempoValue));
        tap(tens, 0);
        assertEquals(30.0, config().getTempo(), 0);
        tap(tens, 9);
        assertEquals(90.0, config().getTempo(), 0);
    }

    @Test
    public void aTimeSignatureIsAppliedOnlyWhenChangedAndConfirmed() throws Exception {
        controller = MainScreen.start();
        openSettings();
        View apply = signatureView().findViewById(R.id.btnApply);
        assertEquals("the project's own signature", View.INVISIBLE, apply.getVisibility());

        // Neutral on the reset dialog keeps the screen open and the grid at 4/4. Picking item 0
        // afterwards matches the project's own signature, so Apply hides again.
        pickCommonSignature(3);
        assertEquals(View.VISIBLE, apply.getVisibility());
        apply.performClick();
        MainScreen.idle(Duration.ZERO);
        Screens.press(Screens.dialog("Project will reset."), DialogInterface.BUTTON_NEUTRAL);
        assertFalse(settings.get().isFinishing());
        assertEquals(new AppConfig(4, 4, 4), config().getGrid());

        pickCommonSignature(0);
        assertEquals(View.INVISIBLE, apply.getVisibility());
    }

    @Test
    public void theKeyChosenIsSavedWithTheProjectAndBackWhenItIsOpened() throws Exception {
        controller = MainScreen.start();
        openSettings();
        Spinner key = (Spinner) settings.get().findViewById(R.id.spinnerKey);
        Spinner mode = (Spinner) settings.get().findViewById(R.id.spinnerMode);
        // The key's Apply button sits in the container two levels above the key spinner. It is a
        // different button from the signature fragment's Apply.
        View apply = ((View) key.getParent().getParent()).findViewById(R.id.btnApply);
        assertEquals(View.INVISIBLE, apply.getVisibility());
        key.setSelection(2);
        mode.setSelection(1);
        MainScreen.idle(Duration.ZERO);
        assertEquals(View.VISIBLE, apply.getVisibility());
        apply.performClick();
        assertEquals("Key changed.", ShadowToast.getTextOfLatestToast());
        // key() writes the engine's selection pair as "first second". Here that is the chosen
        // spinner positions, and New resets it to "0 0".
        assertEquals("2 1", key());
        settings.get().onBackPressed();
        opened.returnTo(controller);

        Screens.saveAs(controller.get(), "In D minor");
        Screens.pickDrawerItem(controller.get(), R.id.action_nav_projects_new);
        assertEquals("0 0", key());
        Screens.openUserProject(controller, "In D minor");
        assertEquals("2 1", key());
    }

    // ---- helpers

    private static app.config.Sequence config() {
        return AudioEngine.getInstance().config;
    }

    private static String key() {
        return config().getSelection().first + " " + config().getSelection().second;
    }

    private void openSettings() {
        Screens.pickDrawerItem(controller.get(), R.id.action_project_settings);
        opened = new Screens.ForResult<>(controller, ActivityProjectSettings2.class, 15);
        settings = opened.screen;
    }

    /** The "Common" button and a signature of its list. */
    private void pickCommonSignature(int item) {
        settings.get().findViewById(R.id.btnCommonSignatures).performClick();
        MainScreen.idle(Duration.ZERO);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        MainScreen.idle(Duration.ZERO);
    }

    private View signatureView() {
        return settings.get().getSupportFragmentManager().findFragmentByTag("fragmentSettingsTimeSignature").getView();
    }

    private SeekBar seekBar(int id) {
        return (SeekBar) settings.get().findViewById(id);
    }

    private SeekBar volume() {
        return (SeekBar) settings.get().findViewById(R.id.seekVolume).findViewById(R.id.seekBar);
    }

    private String volumeLabel() {
        return ((TextView) settings.get().findViewById(R.id.seekVolume).findViewById(R.id.textView)).getText().toString();
    }

    private String text(int id) {
        return ((TextView) settings.get().findViewById(id)).getText().toString();
    }

    /** A finger tap on a seek bar where its track shows the given progress. */
    private static void tap(SeekBar bar, int progress) {
        // Maps progress onto the track between the paddings. For example, width 400, no padding,
        // max 100 and progress 50 give x = 200.
        float x = bar.getPaddingLeft()
                + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * progress / (float) bar.getMax();
        float y = bar.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // Down and up land on the same point 50 ms apart. The assert then checks that the bar
        // settled exactly on the requested progress despite float rounding.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        MainScreen.idle(Duration.ofMillis(50));
        assertEquals(progress, bar.getProgress());
    }

    private static float masterVolume() {
        // A fresh MixerState is filled from the native engine each time, so the volume read is the
        // current one.
        MixerState mixer = new MixerState();
        NativeApi.readMixerState(mixer);
        return mixer.volume;
    }
}
