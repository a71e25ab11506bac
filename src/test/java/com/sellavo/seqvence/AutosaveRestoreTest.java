package com.sellavo.seqvence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import app.context.AudioEngine;

import co.seqvence.seqvence2.free.R;

import com.sellavo.seqvence.editors.activities.ActivityStepSequencer;
import com.sellavo.seqvence.editors.fragment_combinator.CombinatorGroupView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;

/** An edit is autosaved when the main screen pauses and is back on the next start. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp-port-mdpi")
public class AutosaveRestoreTest {

    private ActivityController<Activity> controller;

    @After
    public void exitApp() {
        if (controller != null) {
            MainScreen.finish(controller);
        }
    }

    @Test
    public void anEditIsAutosavedOnPauseAndRestoredOnTheNextStart() throws Exception {
        controller = MainScreen.start();
        Activity main = controller.get();
        File autosave = new File(main.getFilesDir(), "user_draft_projects/.autosave");
        int oneBar = AudioEngine.getInstance().config.getGrid().ticksPerBar;
        assertEquals(oneBar, drumClipLength());

        // The user double-taps the tutorial's drum clip on the Scene page, which opens the step
        // sequencer, and picks a pattern length of 2 bars from its menu.
        CombinatorGroupView drums = MainScreen.sceneGroups(main, new ArrayList<>()).get(0);
        MainScreen.tapCell(drums, 0);
        MainScreen.tapCell(drums, 0);
        controller.pause();
        Intent editorIntent = MainScreen.nextStarted(main, ActivityStepSequencer.class);
        ActivityController<ActivityStepSequencer> editor =
                Robolectric.buildActivity(ActivityStepSequencer.class, editorIntent).setup();
        assertTrue(shadowOf(editor.get()).clickMenuItem(R.id.action_pattern_len2));
        assertEquals(2 * oneBar, drumClipLength());

        // Back on the main screen, the user switches away: onPause writes the autosave.
        editor.get().finish();
        editor.pause();
        controller.resume();
        editor.stop().destroy();
        autosave.delete();
        controller.pause();
        assertTrue(new File(autosave, "SeqvenceModel.json").isFile());
        String project = AudioEngine.getInstance().dataPath;

        // The app is closed (the engine stops) and started again: the autosave is restored.
        controller.resume();
        MainScreen.finish(controller);
        assertNull(AudioEngine.getInstance());
        controller = MainScreen.start();
        assertEquals(2 * oneBar, drumClipLength());
        assertEquals(project, AudioEngine.getInstance().dataPath);
    }

    @Test
    public void aRestartShowsTheProjectLastSavedWithNothingUnsaved() throws Exception {
        Screens.newProcess();
        controller = MainScreen.start();
        Screens.saveAs(controller.get(), "Harbor Lights");
        String project = AudioEngine.getInstance().dataPath;
        Screens.lengthenDrumClip(controller);
        Screens.pickDrawerItem(controller.get(), R.id.action_nav_projects_save);

        MainScreen.finish(controller);
        controller = MainScreen.start();
        assertEquals(project, AudioEngine.getInstance().dataPath);
        assertEquals(2 * Screens.ticksPerBar(), drumClipLength());
        Screens.pickDrawerItem(controller.get(), R.id.action_nav_projects_new);
        assertEquals("nothing asked", 0, Screens.clipCount());
    }

    /** The length in ticks of the tutorial's drum clip (channel 201, slot 0). */
    private static int drumClipLength() {
        return AudioEngine.getInstance().config.getChannel(201).getSlot(0).events.getLength();
    }

    @Test
    public void aClipRemovedOnTheScenePageLeavesTheNextAutosave() throws Exception {
        controller = MainScreen.start();
        File seq = new File(controller.get().getFilesDir(), "user_draft_projects/.autosave/seq");
        controller.pause();
        assertTrue(new File(seq, "D_1.mid").isFile());

        // The user removes the tutorial's second drum clip and switches away again.
        controller.resume();
        CombinatorGroupView drums = MainScreen.sceneGroups(controller.get(), new ArrayList<>()).get(0);
        Jobs.longPressCell(drums, 1);
        Jobs.pickAction(controller.get(), R.id.action_remove);
        controller.pause();
        assertFalse(new File(seq, "D_1.mid").exists());
        assertTrue(new File(seq, "D_0.mid").isFile());
        controller.resume();
    }

}
