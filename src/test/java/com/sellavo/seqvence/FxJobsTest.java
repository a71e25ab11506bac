/*
 * Opens the global reverb and delay screens from the Scene page menu and checks that knob turns
 * reach the engine's parameter block at each screen's dest: 10910 for reverb, 10810 for delay.
 * Saving writes the block as JSON under external storage, and Jobs.preset reads that file back for
 * comparison. The delay test also covers the overwrite dialog. It shows the preset browser
 * offering no tabs to a free user and a last "User" tab to a pro user.
 */
package com.sellavo.seqvence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;

import app.context.AudioEngine;
import app.license.LicenseState;

import co.seqvence.seqvence2.free.R;

import com.sellavo.seqvence.editors.activities.ActivityFxDelay;
import com.sellavo.seqvence.editors.activities.ActivityFxReverb;
import com.sellavo.seqvence.editors.view.KnobView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

/** The global reverb and delay screens, opened from the Scene page menu, and FX presets. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FxJobsTest {

    /**
     * Set by openFx; Jobs.exit closes the FX screen first, then the main screen.
     */
    private ActivityController<Activity> controller;

    @After
    public void exitApp() {
        Jobs.exit(controller);
    }

    @Test
    public void reverbKnobsDriveTheEngineAndSavePresetWritesTheStateAsJson() throws Exception {
        ActivityFxReverb fx = openFx(R.id.action_global_reverb1, ActivityFxReverb.class, 10910);
        KnobView room = (KnobView) fx.findViewById(R.id.knobRoomSize);
        // A turn to the right must send a value above zero.
        float size = Jobs.turn(room, 40);
        assertTrue(size > 0);
        // The size check keeps get(3) from throwing while the engine's block is still shorter than
        // four values.
        Jobs.runUntil("room size set", () -> Jobs.params(10910).size() > 3 && Jobs.params(10910).get(3) == size);

        Jobs.save(fx, "Hall");
        File preset = new File(Environment.getExternalStorageDirectory(), "seqvence/user_preset_reverb/Hall.json");
        // The whole saved list must equal the engine's current block, not only index 3.
        assertEquals(Jobs.params(10910), Jobs.preset(preset));
    }

    @Test
    public void overwritingAPresetAsksFirstAndOnlyProUsersBrowseAndLoadFxPresets() throws Exception {
        ActivityFxDelay fx = openFx(R.id.action_global_delay, ActivityFxDelay.class, 10810);
        KnobView decay = (KnobView) fx.findViewById(R.id.knobDecay);
        float first = Jobs.turn(decay, 30);
        Jobs.runUntil("decay set", () -> Jobs.params(10810).size() > 3 && Jobs.params(10810).get(3) == first);
        Jobs.save(fx, "Echo");
        File preset = new File(Environment.getExternalStorageDirectory(), "seqvence/user_preset_delay/Echo.json");
        // A delta of 0 asks for the exact float.
        assertEquals(first, Jobs.preset(preset).get(3), 0f);

        // Saving under a taken name asks first: Cancel keeps the file, Overwrite replaces it.
        float second = Jobs.turn(decay, 30);
        // Waits until the engine holds the second value before saving under the same name again.
        Jobs.runUntil("decay changed", () -> Jobs.params(10810).get(3) == second);
        Jobs.save(fx, "Echo");
        assertEquals("Preset with this name already exists.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // After the neutral answer, the file's index 3 must still hold the first value.
        Jobs.answer(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(first, Jobs.preset(preset).get(3), 0f);
        Jobs.save(fx, "Echo");
        Jobs.answer(DialogInterface.BUTTON_POSITIVE);
        // After the positive answer, the file holds the second value.
        assertEquals(second, Jobs.preset(preset).get(3), 0f);

        // A free user's preset browser offers nothing.
        assertEquals(0, Jobs.presetBrowser(fx).getTabCount());

        // A pro user finds the preset under "User" and loads it back into the engine.
        ((LicenseState) AudioEngine.getInstance().mixerBoard).setPro(true);
        // Moves the decay away from the saved value before loading, so the final wait depends on
        // the load bringing the file's values back.
        float third = Jobs.turn(decay, -60);
        Jobs.runUntil("decay changed", () -> Jobs.params(10810).get(3) == third);
        TabLayout tabs = Jobs.presetBrowser(fx);
        // The last tab must be the user presets tab.
        TabLayout.Tab user = tabs.getTabAt(tabs.getTabCount() - 1);
        assertEquals("User", user.getText().toString());
        user.select();
        // Jobs.pickRow taps the row, then its load button, which must be visible.
        Jobs.pickRow((RecyclerView) tabs.getRootView().findViewById(R.id.recyclerPresets), "Echo");
        // After loading, the engine's whole block must match the file.
        Jobs.runUntil("preset loaded", () -> Jobs.params(10810).equals(Jobs.preset(preset)));
    }

    /** Picks the FX item of the Scene page menu and opens the screen it starts. */
    private <T extends Activity> T openFx(int item, Class<T> type, int dest) throws Exception {
        controller = Jobs.start();
        Activity main = controller.get();
        shadowOf(main).clickMenuItem(item);
        Intent intent = MainScreen.nextStarted(main, type);
        assertEquals(dest, intent.getIntExtra("dest_id", -1));
        return Jobs.open(type, intent);
    }
}
