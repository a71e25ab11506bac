/*
 * Drives a drum voice's settings screens through the running app under Robolectric. Each test
 * starts the app, taps the first drum clip twice, opens the step sequencer, taps the first
 * channel's title and builds the voice screen from the intent the app started. The tests then use
 * gestures on the views and poll the native engine through NativeApi until it reports the expected
 * pitch, channel-strip level or loaded sample. After each test, Jobs.exit closes every screen
 * built with Jobs.open and then the main controller kept in the field.
 */
package com.sellavo.seqvence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import app.context.AudioEngine;
import app.license.LicenseState;

import co.seqvence.seqvence2.free.R;

import com.sellavo.seqvence.audioprocess.NativeApi;
import com.sellavo.seqvence.audioprocess.SampleInfo;
import com.sellavo.seqvence.audioprocess.ShadowCapturingAudioTrack;
import com.sellavo.seqvence.audioprocess.VoiceParams;
import com.sellavo.seqvence.editors.activities.ActivityBrowserDrumSample;
import com.sellavo.seqvence.editors.activities.ActivityDrumSampleProperties;
import com.sellavo.seqvence.editors.activities.ActivityFxReverb;
import com.sellavo.seqvence.editors.activities.ActivityStepSequencer;
import com.sellavo.seqvence.editors.fragment_combinator.CombinatorGroupView;
import com.sellavo.seqvence.editors.view.KnobView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A drum voice's Sample and Fx pages, opened from a channel of the step sequencer. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrumVoiceJobsTest {

    /**
     * Set by openFirstVoice for the After method; it stays null if a test fails before the app
     * starts, and Jobs.exit then skips the main screen.
     */
    private ActivityController<Activity> controller;

    @After
    public void exitApp() {
        Jobs.exit(controller);
    }

    @Test
    public void voicePitchGoesToTheEngineAndTheFxPageDrivesTheChannelStrip() throws Exception {
        ActivityDrumSampleProperties voice = openFirstVoice();
        assertEquals("Assets/Samples2/Bank01/Basic/bd01.wav",
                ((TextView) voice.findViewById(R.id.textSampleName)).getText().toString());

        View pitch = voice.findViewById(R.id.seekPitch);
        SeekBar bar = (SeekBar) pitch.findViewById(R.id.seekBar);
        // Drags from the middle of the bar to 80% of its width, so the progress ends above half
        // and the derived speed is positive.
        Jobs.drag(bar, bar.getWidth() / 2f, bar.getHeight() / 2f, bar.getWidth() * 0.8f, bar.getHeight() / 2f);
        // Maps progress 0..max onto -500..500; for example, a max of 100 and a progress of 80 give
        // 0.8 * 1000 - 500 = 300.
        float speed = (float) bar.getProgress() / bar.getMax() * 1000 - 500;
        assertTrue(speed > 0);
        // Compares floats exactly, so the engine must hold the very value computed here from the
        // bar's progress.
        Jobs.runUntil("pitch set", () -> voiceParams(0, 0).values[23] == speed);

        ViewPager pages = (ViewPager) voice.findViewById(R.id.container);
        // Switches the pager to its second page, which holds the strip knob and the reverb button;
        // the idle lets that page lay out before the knob is touched.
        pages.setCurrentItem(1);
        MainScreen.idle(Duration.ofMillis(300));
        KnobView volume = (KnobView) voice.findViewById(R.id.knobStripVol);
        // Jobs.turn returns the value the knob sent during the move, and that is the value the
        // engine must report at slot 1100.
        float level = Jobs.turn(volume, -30);
        Jobs.runUntil("strip volume set", () -> Jobs.params(1100).get(0) == level);
        assertTrue(voice.findViewById(R.id.btnReverb1).performClick());
        // The reverb button must start the same reverb screen, with dest_id 10910, that FxJobsTest
        // opens from the Scene page menu.
        assertEquals(10910, MainScreen.nextStarted(voice, ActivityFxReverb.class).getIntExtra("dest_id", -1));
    }

    @Test
    public void onlyProUsersBrowseTheirOwnSamplesWherePickingPreviewsAndLoadLoadsIntoTheVoice() throws Exception {
        ActivityDrumSampleProperties voice = openFirstVoice();
        // Puts a user sample into a "Samples" folder under external storage, copied from a bundled
        // snare asset, so the browser has a file of its own to list.
        File own = new File(Environment.getExternalStorageDirectory(), "Samples");
        own.mkdirs();
        try (InputStream in = voice.getAssets().open("files7cffee04b571/Samples2/Bank01/Basic/sd01.wav")) {
            Files.copy(in, new File(own, "snare.wav").toPath());
        }

        // A free user sees the own samples as pro only, and they do not open.
        ListView list = browse(voice);
        // A free user sees exactly two entries, and tapping the pro-only one must leave the same
        // two entries shown.
        assertEquals(Arrays.asList("Free Samples", "My Samples (pro only)"), shown(list));
        open(list, "My Samples (pro only)");
        assertEquals(Arrays.asList("Free Samples", "My Samples (pro only)"), shown(list));

        // A pro user opens them; picking a file plays it, its load button loads it into the voice.
        ((LicenseState) AudioEngine.getInstance().mixerBoard).setPro(true);
        // Starts a new browser after the licence change, so its list is built under the pro state.
        list = browse(voice);
        // Walks down to the copied file: My Samples, then Storage, then the Samples folder.
        open(list, "My Samples");
        open(list, "Storage");
        open(list, "Samples");
        // Clears the captured audio first, so the peak read next comes from the preview alone.
        ShadowCapturingAudioTrack.reset();
        int row = open(list, "snare.wav");
        Jobs.runUntil("preview heard", () -> ShadowCapturingAudioTrack.peak() > 3000);
        // Picking a file only previews it: voice 0 of dest 0 still holds bd01.wav.
        assertEquals("bd01.wav", sampleName(0, 0));
        // The row index returned by open finds the load button of the tapped entry.
        View load = list.getChildAt(row).findViewById(R.id.btnLoad);
        assertEquals(View.VISIBLE, load.getVisibility());
        assertTrue(load.performClick());
        Jobs.runUntil("sample loaded", () -> "snare.wav".equals(sampleName(0, 0)));
        TextView shownName = (TextView) voice.findViewById(R.id.textSampleName);
        // The sample page shows a longer path, so only its ending is checked.
        Jobs.runUntil("sample page shows it", () -> shownName.getText().toString().endsWith("/Samples/snare.wav"));
    }

    private static ListView browse(Activity voice) {
        // Checks that the browser is started for dest 0 and voice 0, then builds it through
        // Jobs.open so that Jobs.exit closes it.
        assertTrue(voice.findViewById(R.id.btnBrowseForSample).performClick());
        Intent intent = MainScreen.nextStarted(voice, ActivityBrowserDrumSample.class);
        assertEquals(0, intent.getIntExtra("dest_id", -1));
        assertEquals(0, intent.getIntExtra("voiceIndex", -1));
        return (ListView) Jobs.open(ActivityBrowserDrumSample.class, intent).findViewById(R.id.listBrowser);
    }

    /**
     * Asks the native engine for the sample info of slot 0 of a voice and keeps only the file
     * name, without its folders.
     */
    private static String sampleName(int dest, int voice) {
        SampleInfo info = new SampleInfo();
        NativeApi.readSampleInfo(dest, voice, 0, info);
        return new File(info.fileName).getName();
    }

    /** Taps the entry with the given text and returns its row. */
    private static int open(ListView list, String name) {
        // Idles first so the list has created its rows. Only the current child rows are searched,
        // so an entry outside them is not found, and the error then lists what was shown.
        MainScreen.idle(Duration.ofMillis(100));
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((TextView) list.getChildAt(i).findViewById(R.id.text)).getText().toString().equals(name)) {
                assertTrue(list.performItemClick(list.getChildAt(i), i, i));
                MainScreen.idle(Duration.ofMillis(100));
                return i;
            }
        }
        throw new AssertionError("no entry " + name + " in " + shown(list));
    }

    /**
     * Reads the text of each child row in order; it serves both the list assertions and the
     * failure message of open.
     */
    private static List<String> shown(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.text)).getText().toString());
        }
        return names;
    }

    /** The tutorial's drum clip opened in the step sequencer, then its first channel's settings. */
    private ActivityDrumSampleProperties openFirstVoice() throws Exception {
        controller = Jobs.start();
        Activity main = controller.get();
        // Two taps on the first cell of the first Scene group, the same double tap DrumEditor.open
        // uses, make the app start the step sequencer.
        CombinatorGroupView drums = MainScreen.sceneGroups(main, new ArrayList<>()).get(0);
        MainScreen.tapCell(drums, 0);
        MainScreen.tapCell(drums, 0);
        ActivityStepSequencer steps =
                Jobs.open(ActivityStepSequencer.class, MainScreen.nextStarted(main, ActivityStepSequencer.class));
        // The title button inside the channels view opens the settings of the first channel's
        // voice.
        assertTrue(steps.findViewById(R.id.viewChannels).findViewById(R.id.btnChanTitle).performClick());
        Intent intent = MainScreen.nextStarted(steps, ActivityDrumSampleProperties.class);
        assertEquals(0, intent.getIntExtra("dest_id", -1));
        assertEquals(0, intent.getIntExtra("voiceIndex", -1));
        return Jobs.open(ActivityDrumSampleProperties.class, intent);
    }

    /**
     * Fills a new VoiceParams from the engine for the given dest and voice; the tests read its
     * values array by index.
     */
    static VoiceParams voiceParams(int dest, int voice) {
        VoiceParams params = new VoiceParams();
        NativeApi.readVoiceParams(dest, voice, params);
        return params;
    }
}
