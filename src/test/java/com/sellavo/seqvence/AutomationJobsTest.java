/*
 * Drives a synth knob's automation through the app's screens under Robolectric: the knob's action
 * mode starts the pattern list, its Add menu and clip picker attach an automation clip to a synth
 * clip, and the list opens the editor. The tests check state through the engine's config:
 * automation refs are found on the synth's clips with findParam, and automation clips are found on
 * channel 207 by the ref's pattern id. The helpers automate, add and synthClip are shared by the
 * tests. Each test stores its main-screen controller in a field, so the @After method can shut the
 * app down even when an assertion fails.
 */
package com.sellavo.seqvence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;

import app.config.AppConfig;
import app.config.AutomationRef;
import app.config.Clip;
import app.config.Event;
import app.context.AudioEngine;
import app.event.EventBase;
import app.event.FloatEvent;
import app.license.LicenseState;

import co.seqvence.seqvence2.free.R;

import com.sellavo.seqvence.editors.activities.ActivityAutomationClips;
import com.sellavo.seqvence.editors.activities.ActivityAutomationEditor;
import com.sellavo.seqvence.editors.activities.ActivityAutomationPatterns;
import com.sellavo.seqvence.editors.activities.ActivityNewApp;
import com.sellavo.seqvence.editors.activities.ActivitySynthProperties1;
import com.sellavo.seqvence.editors.fragment_combinator.CombinatorGroupView;
import com.sellavo.seqvence.editors.fragment_automation.ViewAutomationEditor;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Automating a synth knob, from the knob's action mode to the automation editor. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AutomationJobsTest {

    /**
     * Set by each test from Jobs.start(); read by exitApp after the test, pass or fail.
     */
    private ActivityController<Activity> controller;

    @After
    public void exitApp() {
        // Runs after every test, so the next test starts with a fresh app.
        Jobs.exit(controller);
    }

    @Test
    public void automationDrawnForAKnobPlaysIntoTheSynthAndCanBeErasedAndCleared() throws Exception {
        controller = Jobs.start();
        // Later steps find this synth's clips through pattern id 4, the same value the knob's
        // intent carries as dest_id.
        ActivitySynthProperties1 synth = Jobs.openNewSynth(controller.get(), 1);
        Jobs.longPress(synth.findViewById(R.id.knobVcfFreq));
        Jobs.pickAction(synth, R.id.action_automation);
        Intent intent = MainScreen.nextStarted(synth, ActivityAutomationPatterns.class);
        // These ids are the pair the test later passes to findParam(4, 6) to find the knob's
        // automation.
        assertEquals(4, intent.getIntExtra("dest_id", -1));
        assertEquals(6, intent.getIntExtra("param_id", -1));
        assertEquals("Filter Frequency", intent.getStringExtra("param_name"));
        ActivityAutomationPatterns patterns = Jobs.open(ActivityAutomationPatterns.class, intent);

        // Add: the picker lists the synth's clip; the pick gives it an automation clip.
        add(patterns, "Pattern 1");
        // The picked clip now carries a ref for destination 4, parameter 6, and the ref's
        // patternId names its automation clip.
        AutomationRef ref = synthClip(0).findParam(4, 6);
        assertNotNull(ref);
        // The automation clip is a slot of channel 207, keyed by the ref's pattern id; the editor
        // intent below uses the same channel as set_id.
        Clip automation = AudioEngine.getInstance().config.getChannel(207).getSlot(ref.patternId);
        assertNotNull(automation);

        // Tap the listed clip: the editor opens on that automation clip.
        ListView list = (ListView) patterns.findViewById(R.id.listView);
        assertEquals(1, list.getCount());
        // Clicks the only row, at position 0, which should start the editor for that row's
        // automation clip.
        assertTrue(list.performItemClick(list.getChildAt(0), 0, 0));
        Intent editorIntent = MainScreen.nextStarted(patterns, ActivityAutomationEditor.class);
        assertEquals(207, editorIntent.getIntExtra("set_id", -1));
        assertEquals(ref.patternId, editorIntent.getIntExtra("pattern_id", -1));
        ActivityAutomationEditor editor = Jobs.open(ActivityAutomationEditor.class, editorIntent);

        // Draw a line at a quarter of the range down the whole clip.
        ViewAutomationEditor view = (ViewAutomationEditor) editor.findViewById(R.id.viewAutomationEditor);
        // The time ruler takes up the left edge of the view, so the drawable width is the view
        // width minus the ruler.
        float ruler = editor.getResources().getDimensionPixelSize(R.dimen.time_ruler_width);
        // A quarter of the way across the drawable area: with a width of 480 and a ruler of 40, x
        // = 40 + 0.25 × 440 = 150. The value 0.25 checked below comes from this position.
        float x = ruler + 0.25f * (view.getWidth() - ruler);
        // A vertical drag from top to bottom covers the clip's whole length in time at one value.
        Jobs.drag(view, x, 0, x, view.getHeight() - 1);
        int length = automation.events.getLength();
        AppConfig grid = AudioEngine.getInstance().config.getGrid();
        // The editor writes one event per half subdivision. For example, 96 ticks per beat and a
        // subdivision of 4 give a step of 12, so a length of 384 ticks gives 32 events.
        int step = grid.ticksPerBeat / grid.subdivision / 2;
        assertEquals(length / step, automation.events.getEvents().size());
        for (EventBase event : automation.events.getEvents()) {
            assertEquals(0.25f, ((FloatEvent) event).floatValue, 0.01f);
        }

        // Played, the clip sets the synth's cutoff.
        assertTrue(synth.findViewById(R.id.fab).performClick());
        // Playback runs asynchronously, so this polls until parameter 6 of destination 4 reaches
        // the drawn value within 0.01.
        Jobs.runUntil("automation played",
                () -> Jobs.params(4).size() > 6 && Math.abs(Jobs.params(4).get(6) - 0.25f) < 0.01f);
        // A second click on the same button stops playback before the editing continues.
        assertTrue(synth.findViewById(R.id.fab).performClick());

        // Erase the first half, then clear the rest.
        shadowOf(editor).clickMenuItem(R.id.action_automation_erase);
        // In erase mode, a drag over the top half removes the events in the first half of the
        // clip, which leaves half of the original count.
        Jobs.drag(view, x, 0, x, view.getHeight() / 2f - 1);
        assertEquals(length / step / 2, automation.events.getEvents().size());
        // Clear empties the event list even though no drag is made.
        shadowOf(editor).clickMenuItem(R.id.action_automation_clear);
        assertEquals(0, automation.events.getEvents().size());
    }

    @Test
    public void aFreeProjectHoldsOneAutomationAndItsDeleteButtonRemovesIt() throws Exception {
        controller = Jobs.start();
        // The synth's second clip, synthClip(1), is what the "Pattern 2" pick below is attached
        // to.
        ActivitySynthProperties1 synth = Jobs.openNewSynth(controller.get(), 2);
        ActivityAutomationPatterns patterns = automate(synth, R.id.knobVcfFreq);
        add(patterns, "Pattern 2");
        Event second = synthClip(1);
        AutomationRef ref = second.findParam(4, 6);
        assertNotNull(ref);

        // A second automation anywhere opens the upgrade screen instead of the picker.
        Dialog picker = ShadowDialog.getLatestDialog();
        shadowOf(patterns).clickMenuItem(R.id.action_add);
        MainScreen.idle(Duration.ofMillis(100));
        // The same dialog is still the latest, which shows that the menu opened no new picker.
        assertSame(picker, ShadowDialog.getLatestDialog());
        MainScreen.nextStarted(patterns, ActivityNewApp.class);
        // The blocked add left the first clip without any automation.
        assertTrue(synthClip(0).params.isEmpty());

        // The row's delete button removes the automation and its automation clip.
        ListView list = (ListView) patterns.findViewById(R.id.listView);
        assertEquals(1, list.getCount());
        // The button inside the row view deletes that row's automation.
        assertTrue(list.getChildAt(0).findViewById(R.id.btnDelete).performClick());
        MainScreen.idle(Duration.ofMillis(100));
        assertNull(second.findParam(4, 6));
        // The automation clip slot on channel 207 is freed too, not just the ref on the synth
        // clip.
        assertNull(AudioEngine.getInstance().config.getChannel(207).getSlot(ref.patternId));
        assertEquals(0, list.getCount());

        // The editor opened for the removed automation clip closes itself.
        Intent editor = new Intent(patterns, ActivityAutomationEditor.class).putExtra("set_id", 207)
                .putExtra("pattern_id", ref.patternId).putExtra("param_id", 6).putExtra("dest_id", 4);
        // The intent names the deleted clip's ids, so the editor finds no clip and finishes during
        // creation.
        assertTrue(Jobs.open(ActivityAutomationEditor.class, editor).isFinishing());
    }

    @Test
    public void withSeveralAutomationsEachDeleteButtonRemovesItsOwnRow() throws Exception {
        controller = Jobs.start();
        Activity main = controller.get();
        ((LicenseState) AudioEngine.getInstance().mixerBoard).setPro(true);
        ActivitySynthProperties1 synth = Jobs.openNewSynth(main, 2);

        // The cutoff on both clips: deleting the second row keeps the first clip's.
        ActivityAutomationPatterns patterns = automate(synth, R.id.knobVcfFreq);
        add(patterns, "Pattern 1");
        add(patterns, "Pattern 2");
        ListView list = (ListView) patterns.findViewById(R.id.listView);
        assertEquals(2, list.getCount());
        // Row 1 is the automation added second, which is on synthClip(1); only that one must go.
        assertTrue(list.getChildAt(1).findViewById(R.id.btnDelete).performClick());
        MainScreen.idle(Duration.ofMillis(100));
        assertNotNull(synthClip(0).findParam(4, 6));
        assertNull(synthClip(1).findParam(4, 6));

        // Cutoff and resonance on the first clip, listed from its Scene cell: deleting the second
        // row keeps the cutoff.
        add(automate(synth, R.id.knobVcfReso), "Pattern 1");
        List<CombinatorGroupView> groups = MainScreen.sceneGroups(main, new ArrayList<>());
        // The last scene group is taken to be the synth's group; cell 0 is its first clip, which
        // holds both automations.
        Jobs.longPressCell(groups.get(groups.size() - 1), 0);
        // This action starts the clip's own automation list, which shows every automated parameter
        // of that clip.
        Jobs.pickAction(main, R.id.action_open_automation);
        ActivityAutomationClips clips =
                Jobs.open(ActivityAutomationClips.class, MainScreen.nextStarted(main, ActivityAutomationClips.class));
        ListView rows = (ListView) clips.findViewById(R.id.listView);
        assertEquals(2, rows.getCount());
        // Deletes the resonance row, which was added second; the asserts check that the cutoff ref
        // (4, 6) stays and that (4, 7) is gone.
        assertTrue(rows.getChildAt(1).findViewById(R.id.btnDelete).performClick());
        MainScreen.idle(Duration.ofMillis(100));
        assertNotNull(synthClip(0).findParam(4, 6));
        assertNull(synthClip(0).findParam(4, 7));
        assertEquals(1, rows.getCount());
    }

    /** Long-press on a knob of the synth screen, then "Automation" in its action mode. */
    private static ActivityAutomationPatterns automate(ActivitySynthProperties1 synth, int knob) {
        // The same long-press and action-mode path as the first test's opening steps.
        Jobs.longPress(synth.findViewById(knob));
        Jobs.pickAction(synth, R.id.action_automation);
        // Builds and shows the patterns activity from the intent the synth screen started.
        return Jobs.open(ActivityAutomationPatterns.class,
                MainScreen.nextStarted(synth, ActivityAutomationPatterns.class));
    }

    /** "Add" in the menu, then the named clip in the picker. */
    private static void add(Activity patterns, String clip) {
        shadowOf(patterns).clickMenuItem(R.id.action_add);
        // Lets the main looper show the picker dialog before it is read.
        MainScreen.idle(Duration.ofMillis(100));
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        ListView items = picker.getListView();
        // Matches rows by their toString text; the first exact match is clicked.
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (clip.equals(items.getAdapter().getItem(i).toString())) {
                shadowOf(picker).clickOnItem(i);
                // Lets the pick be handled before the caller inspects the config.
                MainScreen.idle(Duration.ofMillis(100));
                return;
            }
        }
        // Fails the test when no picker row has that name, rather than returning silently.
        throw new AssertionError("no " + clip);
    }

    private static Event synthClip(int index) {
        // Index into the clips of controller pattern 4, the synth named by dest_id 4; index 0 is
        // "Pattern 1".
        return AudioEngine.getInstance().config.getController().findPatternById(4).clips.get(index);
    }
}
