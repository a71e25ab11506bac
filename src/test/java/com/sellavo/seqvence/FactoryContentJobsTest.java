/*
 * Checks through the running app that factory content reaches the native engine for a free user.
 * It covers a Demo drum kit loaded from a track's action mode, two Demo synth presets, the sample
 * library under a German locale, and the step sequencer's swap panel and sample browser. Each test
 * drives the UI or calls a screen's load callback, then polls the engine with Jobs.runUntil or
 * DrumEditor.awaitPad. The After method closes whatever the test opened: screens started through
 * Jobs, the DrumEditor, or both.
 */
package com.sellavo.seqvence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;

import app.config.ValueEvent;
import app.context.AudioEngine;
import app.library.SampleEntry;
import app.library.SampleLibrary;
import app.sequencer.ui.DrumPattern;

import co.seqvence.seqvence2.free.R;

import com.sellavo.seqvence.editors.activities.ActivityBrowserDrumSample;
import com.sellavo.seqvence.editors.activities.ActivityDrumSampleProperties;
import com.sellavo.seqvence.editors.activities.ActivitySynthProperties1;
import com.sellavo.seqvence.editors.browser.BrowserView;
import com.sellavo.seqvence.editors.fragment_combinator.CombinatorGroupView;
import com.sellavo.seqvence.editors.fragment_combinator.FragmentCombinator;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The factory content a free user loads: Demo drum kits, Demo synth presets and library samples. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FactoryContentJobsTest {

    /**
     * Asset folder of the Collection samples; the kit's pads and the browser's folder are both
     * checked against paths under it.
     */
    private static final String COLLECTION = "files7cffee04b571/Samples2/Bank02/Collection/";

    private ActivityController<Activity> controller;
    private DrumEditor screen;

    /**
     * Only one of the two fields is set, depending on how the test started the app; Jobs.exit
     * skips a null controller, and screen is checked here.
     */
    @After
    public void exitApp() {
        Jobs.exit(controller);
        if (screen != null) {
            screen.close();
        }
    }

    @Test
    public void aFreeUsersTrackLoadOfADemoKitPutsItsSamplesOnTheDrumPads() throws Exception {
        controller = Jobs.start();
        FragmentActivity main = (FragmentActivity) controller.get();
        CombinatorGroupView drums = MainScreen.sceneGroups(main, new ArrayList<>()).get(0);
        // A long click on the track title starts the action mode, whose Load item opens the preset
        // dialog.
        assertTrue(drums.findViewById(R.id.textTitle).performLongClick());
        MainScreen.idle(Duration.ZERO);
        Jobs.pickAction(main, R.id.action_load);
        DialogFragment browser = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialogPressets");
        TabLayout tabs = (TabLayout) browser.getDialog().findViewById(R.id.tabLayout);
        // Only checks that the dialog has tabs; the kit is loaded next by calling the fragment's
        // load callback with its asset path, not by tapping a row.
        assertTrue("the Demo kits are offered", tabs.getTabCount() > 0);

        // A picked kit reaches the Scene page as its asset path.
        ((FragmentCombinator) main.getSupportFragmentManager().findFragmentByTag("fragmentCombinator"))
                .onPresetLoad("files7cffee04b571/Presets/v2/Drum Kits/Demo/Collection Kit.sfz");
        // Pad n must end up holding the nth path here, from the kick on pad 0 to the percussion
        // sample on pad 5.
        String[] pads = {"Kicks1/kick01", "Snares1/snare01", "Hats1/hat01", "Cymbals1/cymbal01", "Claps1/clap01",
                "Perc1/perc01"};
        for (int pad = 0; pad < pads.length; pad++) {
            DrumEditor.awaitPad(pad, COLLECTION + pads[pad] + ".wav");
        }
        // After the load, the first track's module name carries the kit's name.
        assertEquals("Drums 1 - Collection Kit", AudioEngine.getInstance().config.getEvents().getModuleName(0));
    }

    @Test
    public void demoSynthPresetsSetTheSynthsParameters() throws Exception {
        controller = Jobs.start();
        // Adds one synth track with a single clip and opens its screen.
        ActivitySynthProperties1 synth = Jobs.openNewSynth(controller.get(), 1);
        assertTrue("the Demo presets are offered", Jobs.presetBrowser(synth).getTabCount() > 0);

        String demo = "files7cffee04b571/Presets/v2/Synth Presets/Demo/";
        // The expected lists are read straight from the bundled asset files; assertNotEquals makes
        // sure the second load can be told apart from the first.
        List<Float> pad = Jobs.preset(new File("src/main/assets", demo + "Soft Pad.json"));
        List<Float> lead = Jobs.preset(new File("src/main/assets", demo + "Saw Lead.json"));
        assertNotEquals(pad, lead);
        synth.onPresetLoad(demo + "Soft Pad.json");
        // Polls slot 4 because addSynth waits for the track with id 4 to appear for the new synth.
        Jobs.runUntil("pad preset loaded", () -> Jobs.params(4).equals(pad));
        synth.onPresetLoad(demo + "Saw Lead.json");
        Jobs.runUntil("lead preset loaded", () -> Jobs.params(4).equals(lead));
        // The project's copy of the synth is replaced by the lead, not added to.
        Jobs.runUntil("synth copied", () -> ((ValueEvent) AudioEngine.getInstance().config.getEvents().findTrackById(4)).payload.floatValues.equals(lead));
    }

    @Test
    @Config(qualifiers = "de")
    public void underAGermanLocaleTheSampleLibraryStillHoldsTheKitsSamples() throws Exception {
        // Started on a German phone, whose numbers have a decimal comma, the app still has its kicks, snares and hats.
        controller = Jobs.start();
        // With the "de" qualifier set on the test, each of the three library keys must still hold
        // at least one entry after start.
        for (String kit : new String[]{"bd", "sd", "hh"}) {
            assertFalse(kit + " holds samples", SampleLibrary.getInstance().getEntries(kit).isEmpty());
        }
    }

    @Test
    public void everySwapCategoryHoldsASampleAndAFreeSampleLoadsOntoADrumVoice() throws Exception {
        // Opens the step sequencer on the tutorial drum clip as a free user.
        screen = DrumEditor.open(false);
        assertTrue(shadowOf(screen.editor.get()).clickMenuItem(R.id.action_toggle_swap_panel));
        View panel = screen.steps.getView().findViewById(R.id.panelSwap);
        // The first sound of the first pattern; its sample field holds the category picked in the
        // swap dialog.
        DrumPattern.DrumSound sound = AudioEngine.getInstance().uiState.registry.patterns.get(0).sounds.get(0);
        // Starting at MAX_VALUE lets the first pass run before the dialog's item count is known.
        // Each pass then sets rows to that count, so items 1 to count - 1 are picked and item 0 is
        // skipped; with 5 items, the loop picks 1, 2, 3 and 4.
        int rows = Integer.MAX_VALUE;
        for (int row = 1; row < rows; row++) {
            panel.findViewById(R.id.swapCat0).performClick();
            MainScreen.idle(Duration.ZERO);
            rows = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems().length;
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(row);
            MainScreen.idle(Duration.ZERO);
            List<SampleEntry> samples = SampleLibrary.getInstance().getEntries(sound.sample);
            // Every category picked must have library entries, or the swap below would have
            // nothing to load.
            assertFalse(sound.sample + " holds a sample", samples.isEmpty());
            panel.findViewById(R.id.swapDown0).performClick();
            // After swapping down, pad 0 must hold the entry at index 1, or the entry at index 0
            // when the category holds only one, since 1 % 1 is 0.
            DrumEditor.awaitPad(0, samples.get(1 % samples.size()).path);
        }

        // The sample browser, back in the kicks folder of the free samples, lists its WAV as a file.
        assertTrue(screen.editor.get().findViewById(R.id.viewChannels).findViewById(R.id.btnChanTitle).performClick());
        // Opens the first channel's voice screen, and from it the sample browser.
        Activity voice = Jobs.open(ActivityDrumSampleProperties.class,
                MainScreen.nextStarted(screen.editor.get(), ActivityDrumSampleProperties.class));
        assertTrue(voice.findViewById(R.id.btnBrowseForSample).performClick());
        Activity browser = Jobs.open(ActivityBrowserDrumSample.class,
                MainScreen.nextStarted(voice, ActivityBrowserDrumSample.class));
        // The browser keeps its location in its activity preferences; commit writes synchronously,
        // so restoreState reads the Kicks1 folder.
        SharedPreferences state = browser.getPreferences(Context.MODE_PRIVATE);
        state.edit().putString("engine_location", COLLECTION + "Kicks1").commit();
        ((BrowserView) browser.findViewById(R.id.viewBrowser)).restoreState(state);
        MainScreen.idle(Duration.ofMillis(100));
        ListView list = (ListView) browser.findViewById(R.id.listBrowser);
        // The folder must list a parent entry followed by its single WAV file.
        assertEquals(List.of("[..]", "kick01.wav"), Screens.rows(list));
        Screens.clickRow(list, "kick01.wav");
        // Child 1 is the kick01.wav row, as the assertion above showed.
        View load = list.getChildAt(1).findViewById(R.id.btnLoad);
        assertEquals(View.VISIBLE, load.getVisibility());
        assertTrue(load.performClick());
        // Loading must put the kick on pad 0 under its full asset path.
        DrumEditor.awaitPad(0, COLLECTION + "Kicks1/kick01.wav");
    }
}
