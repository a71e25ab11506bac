/*
 * Drives a synth's sound screen the way a user would and checks the results against the engine's
 * list Jobs.params(4) and the preset files on external storage. Each test starts the app through
 * Jobs, opens a new synth with Jobs.openNewSynth and keeps the controller in the field so exitApp
 * can shut it down. Knob turns reach the engine asynchronously, so each effect is waited for with
 * runUntil rather than asserted at once.
 */
package com.sellavo.seqvence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;

import app.context.AudioEngine;
import app.license.LicenseState;

import co.seqvence.seqvence2.free.R;

import com.sellavo.seqvence.audioprocess.EffectState;
import com.sellavo.seqvence.audioprocess.NativeApi;
import com.sellavo.seqvence.editors.activities.ActivityNewApp;
import com.sellavo.seqvence.editors.activities.ActivitySynthProperties1;
import com.sellavo.seqvence.editors.view.KnobView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.time.Duration;

/** A synth track's sound screen, opened from its group on the Scene page. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SynthJobsTest {

    /**
     * Set by each test so exitApp closes the app that test started; JUnit builds a new instance
     * per test, so it never carries over.
     */
    private ActivityController<Activity> controller;

    @After
    public void exitApp() {
        Jobs.exit(controller);
    }

    @Test
    public void knobsSetTheSynthsParametersAndSaveWritesItsStateAsAPreset() throws Exception {
        controller = Jobs.start();
        ActivitySynthProperties1 synth = Jobs.openNewSynth(controller.get(), 1);
        ViewPager pages = (ViewPager) synth.findViewById(R.id.container);
        // The basic editor has just these two pages; the pro test below expects five after the
        // switch.
        assertEquals("Basic Fx", pages.getAdapter().getPageTitle(0) + " " + pages.getAdapter().getPageTitle(1));

        float cutoff = Jobs.turn((KnobView) synth.findViewById(R.id.knobVcfFreq), 30);
        // The size check keeps get(6) from throwing while the list is still short, and the value
        // must equal exactly what turn returned.
        Jobs.runUntil("cutoff set", () -> Jobs.params(4).size() > 6 && Jobs.params(4).get(6) == cutoff);
        Jobs.turn((KnobView) synth.findViewById(R.id.knobOscShape), 30);
        // Only the growth of the list past 25 entries is checked here, not a value.
        Jobs.runUntil("oscillator shapes set", () -> Jobs.params(4).size() > 25);

        pages.setCurrentItem(1);
        // Idling lets the pager settle on page 1 before its send knob is looked up.
        MainScreen.idle(Duration.ofMillis(300));
        float send = Jobs.turn((KnobView) synth.findViewById(R.id.knobSend2), 30);
        Jobs.runUntil("strip send set", () -> Jobs.params(1100 + 48 * 100).get(3) == send);

        // Save offers the next free numbered name and writes the synth's state there.
        assertEquals("SynthPreset01", Jobs.save(synth, null));
        File dir = new File(Environment.getExternalStorageDirectory(), "seqvence/user_preset_synth");
        EffectState engine = new EffectState();
        NativeApi.readEffectState(4, engine);
        // The file must hold the engine's own float state, read directly through NativeApi, and
        // not just the params list.
        assertEquals(engine.floatValues, Jobs.preset(new File(dir, "SynthPreset01.json")));
        // SynthPreset01.json now exists, so the next offer moves on to 02.
        assertEquals("SynthPreset02", Jobs.save(synth, null));
        assertTrue(new File(dir, "SynthPreset02.json").isFile());
    }

    @Test
    public void theAdvancedEditorAndUserPresetsAreForProUsersOnly() throws Exception {
        controller = Jobs.start();
        ActivitySynthProperties1 synth = Jobs.openNewSynth(controller.get(), 1);
        KnobView cutoff = (KnobView) synth.findViewById(R.id.knobVcfFreq);
        float value = Jobs.turn(cutoff, 30);
        Jobs.runUntil("cutoff set", () -> Jobs.params(4).size() > 6 && Jobs.params(4).get(6) == value);
        Jobs.save(synth, "Pad");
        File pad = new File(Environment.getExternalStorageDirectory(), "seqvence/user_preset_synth/Pad.json");
        assertEquals(Jobs.params(4), Jobs.preset(pad));

        // A free user: the switch opens the upgrade screen and the browser offers no user presets.
        shadowOf(synth).clickMenuItem(R.id.action_switch_synth_ui);
        MainScreen.nextStarted(synth, ActivityNewApp.class);
        // The basic screen stays open behind the upgrade screen.
        assertFalse(synth.isFinishing());
        TabLayout offered = Jobs.presetBrowser(synth);
        assertNotEquals("User", offered.getTabAt(offered.getTabCount() - 1).getText().toString());

        // A pro user: the user presets load into the synth ...
        ((LicenseState) AudioEngine.getInstance().mixerBoard).setPro(true);
        // Turning the cutoff away from the saved value makes the later load observable: without it
        // params would already equal Pad and the wait below would pass at once.
        float lower = Jobs.turn(cutoff, -60);
        Jobs.runUntil("cutoff changed", () -> Jobs.params(4).get(6) == lower);
        TabLayout tabs = Jobs.presetBrowser(synth);
        TabLayout.Tab user = tabs.getTabAt(tabs.getTabCount() - 1);
        assertEquals("User", user.getText().toString());
        user.select();
        Jobs.pickRow((RecyclerView) tabs.getRootView().findViewById(R.id.recyclerPresets), "Pad");
        Jobs.runUntil("preset loaded", () -> Jobs.params(4).equals(Jobs.preset(pad)));

        // ... and the switch reopens the screen with the five advanced pages.
        shadowOf(synth).clickMenuItem(R.id.action_switch_synth_ui);
        // Unlike the free case, the switch now closes the basic screen and starts the advanced
        // one.
        assertTrue(synth.isFinishing());
        Intent again = MainScreen.nextStarted(synth, ActivitySynthProperties1.class);
        ActivitySynthProperties1 advanced = Jobs.open(ActivitySynthProperties1.class, again);
        ViewPager pages = (ViewPager) advanced.findViewById(R.id.container);
        assertEquals(5, pages.getAdapter().getCount());
        assertEquals("Fx", pages.getAdapter().getPageTitle(4));
        // The advanced screen is opened for the same id 4 that params reads.
        assertEquals(4, advanced.getIntent().getIntExtra("dest_id", -1));
    }
}
