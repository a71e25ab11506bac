package com.sellavo.seqvence;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.ActionBarContextView;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import app.config.AutomationRef;
import app.config.Clip;
import app.config.Event;
import app.config.EventList;
import app.config.NameEvent;
import app.config.Pattern;
import app.config.Section;
import app.config.Sequence;
import app.config.Sequencer;
import app.context.AudioEngine;
import app.event.EventBase;
import app.event.TempoEvent;
import app.license.LicenseState;

import co.seqvence.seqvence2.free.R;

import com.sellavo.seqvence.audioprocess.MixerState;
import com.sellavo.seqvence.audioprocess.NativeApi;
import com.sellavo.seqvence.audioprocess.ParamState;
import com.sellavo.seqvence.audioprocess.ShadowCapturingAudioTrack;
import com.sellavo.seqvence.editors.activities.ActivityAutomationClips;
import com.sellavo.seqvence.editors.activities.ActivityAutomationEditor;
import com.sellavo.seqvence.editors.activities.ActivityNewApp;
import com.sellavo.seqvence.editors.activities.ActivityStepSequencer;
import com.sellavo.seqvence.editors.activities.ActivitySynthProperties1;
import com.sellavo.seqvence.editors.fragment_combinator.CombinatorGroupView;
import com.sellavo.seqvence.editors.fragment_combinator.FragmentCombinator;
import com.sellavo.seqvence.editors.view.KnobView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The Scene page jobs: play/stop, clip launching, tracks, clip editing, scenes. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SceneJobsTest {

    private ActivityController<Activity> controller;

    @After
    public void exitApp() {
        if (controller != null) {
            MainScreen.finish(controller);
        }
    }

    @Test
    public void playButtonStartsAndStopsTheProjectsSound() throws Exception {
        controller = MainScreen.start();
        FloatingActionButton play = (FloatingActionButton) controller.get().findViewById(R.id.fab);
        ShadowCapturingAudioTrack.reset();
        runUntil("blocks written", () -> ShadowCapturingAudioTrack.written() > 44100);
        assertEquals("silent before play", 0, ShadowCapturingAudioTrack.peak());

        play.performClick();
        assertEquals(1, engine().processor.getState());
        assertEquals(R.drawable.ic_stop_white_24dp, shadowOf(play.getDrawable()).getCreatedFromResId());
        runUntil("the drums sound", () -> ShadowCapturingAudioTrack.peak() > 3000);

        play.performClick();
        assertEquals(0, engine().processor.getState());
        assertEquals(R.drawable.ic_play_arrow_white_24dp, shadowOf(play.getDrawable()).getCreatedFromResId());
        runUntil("release", () -> ShadowCapturingAudioTrack.written() > 4 * 44100);
        ShadowCapturingAudioTrack.reset();
        runUntil("blocks written", () -> ShadowCapturingAudioTrack.written() > 44100);
        assertEquals("silent after stop", 0, ShadowCapturingAudioTrack.peak());
    }

    @Test
    public void tappingCellsAddsAndLaunchesClipsAndStopsTheTrack() throws Exception {
        controller = MainScreen.start();
        CombinatorGroupView drums = groups().get(0);
        Pattern track = drums.drawData.pattern;
        assertEquals(0, track.getValue());

        // "+" after the tutorial's three clips makes a new one-bar drum clip (a Pro track holds
        // more than two).
        ((LicenseState) engine().mixerBoard).setPro(true);
        tap(drums, 3);
        assertEquals(4, track.clips.size());
        Event added = track.clips.get(3);
        assertEquals(201, added.type);
        assertEquals(config().getGrid().ticksPerBar,
                config().getChannel(201).getSlot(added.value).events.getLength());

        // While stopped a tap switches at once: the scene now plays the new clip.
        tap(drums, 3);
        assertEquals(3, track.getValue());
        assertEquals(List.of(201 * 100 + added.value), launched(0));

        // Tapping the playing cell stops the track.
        tap(drums, 3);
        assertEquals(-1, track.getValue());
        assertEquals(List.of(), launched(0));

        // While playing a tap waits for the next bar, then the clip plays.
        int[] switchedAt = {-1};
        engine().processor.addListener((sender, type, tick) -> {
            if ((type & 0x10) != 0 && switchedAt[0] == -1 && track.getValue() == 0) {
                switchedAt[0] = (Integer) tick;
            }
        });
        controller.get().findViewById(R.id.fab).performClick();
        tap(drums, 0);
        runUntil("switch", () -> track.getValue() == 0);
        assertEquals("switched at a bar start", 0, switchedAt[0] % config().getGrid().ticksPerBar);
        assertEquals(List.of(201 * 100 + track.clips.get(0).value), launched(0));
        ShadowCapturingAudioTrack.reset();
        runUntil("the drums sound", () -> ShadowCapturingAudioTrack.peak() > 3000);
    }

    @Test
    public void sceneMenuShowsVolumeKnobsThatSetTheTrackLevelAndTogglesSongMode() throws Exception {
        controller = MainScreen.start();
        addTrack(0);
        assertEquals(3, engineType(4));
        KnobView knob = (KnobView) groups().get(0).findViewById(R.id.knobVolume);
        KnobView synthKnob = (KnobView) groups().get(1).findViewById(R.id.knobVolume);
        assertEquals(View.GONE, knob.getVisibility());

        // The knobs show the drum track's and the synth strip's levels and set them.
        pickOption(R.id.action_volume_toggle);
        MainScreen.idle(Duration.ofMillis(100));
        assertEquals(View.VISIBLE, knob.getVisibility());
        assertEquals(trackLevel(0), knob.getValue(), 1e-6);
        assertEquals(trackLevel(4), synthKnob.getValue(), 1e-6);
        drag(knob, 0, knob.getHeight() / 2f);
        drag(synthKnob, 0, synthKnob.getHeight());
        assertTrue(knob.getValue() < 0.7);
        assertTrue(synthKnob.getValue() < knob.getValue());
        runUntil("levels set", () -> Math.abs(trackLevel(0) - knob.getValue()) < 1e-6
                && Math.abs(trackLevel(4) - synthKnob.getValue()) < 1e-6);

        assertEquals(21, engine().clock.getMode());
        pickOption(R.id.action_toggle_project_mode);
        assertEquals(22, engine().clock.getMode());
        assertEquals(controller.get().getString(R.string.song_mode),
                optionsMenu().findItem(R.id.action_toggle_project_mode).getTitle().toString());
        pickOption(R.id.action_toggle_project_mode);
        assertEquals(21, engine().clock.getMode());
    }

    @Test
    public void songModeLeavesTheArrangementClipOfALaterSceneWhereItIs() throws Exception {
        controller = MainScreen.start();
        int bar = config().getGrid().ticksPerBar;

        // Scene 2, added with the scenes panel's "+" row, plays the tutorial's arrangement clip.
        pickOption(R.id.action_toggle_scenes);
        RecyclerView rows = (RecyclerView) controller.get().findViewById(R.id.recyclerScenes);
        layOut(rows);
        rows.getChildAt(1).performClick();
        layOut(rows);
        rows.getChildAt(1).performClick();
        tap(groups().get(0), 2);

        // Song mode on and off: the clip's placements keep their ticks, and scene 2 plays them there.
        pickOption(R.id.action_toggle_project_mode);
        pickOption(R.id.action_toggle_project_mode);
        assertEquals(List.of(0, bar), ticks(config().getChannel(203).getSlot(0).events.getEvents()));
        assertEquals(List.of(0, bar), ticks(config().getTrack(301).events.getEvents()));
    }

    @Test
    public void addRenameOpenAndRemoveTracks() throws Exception {
        controller = MainScreen.start();
        Activity main = controller.get();

        // Add a synth, then a drum track, through "Add track" and the type picker.
        addTrack(0);
        addTrack(1);
        assertEquals(List.of(0, 4, 1), trackIds());
        assertEquals(3, engineType(4));
        assertEquals(5, engineType(1));
        assertEquals(202, groups().get(1).drawData.pattern.clips.get(0).type);
        assertEquals(201, groups().get(2).drawData.pattern.clips.get(0).type);

        // Rename the synth from its long-press menu.
        CombinatorGroupView synth = groups().get(1);
        longPressTitle(synth);
        pickAction(R.id.action_rename_track);
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.editKitName)).setText("Lead");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MainScreen.idle(Duration.ZERO);
        assertEquals("Lead", config().getEvents().getModuleName(4));
        assertEquals("Lead", title(groups().get(1)));

        // A tap on a title opens the track's editor: the step sequencer for drums, the synth
        // screen for a synth.
        groups().get(2).findViewById(R.id.textTitle).performClick();
        Intent steps = MainScreen.nextStarted(main, ActivityStepSequencer.class);
        assertEquals(201, steps.getIntExtra("set_id", -1));
        assertEquals(groups().get(2).drawData.pattern.clips.get(0).value, steps.getIntExtra("pattern_id", -1));
        assertEquals(1, steps.getIntExtra("dest_id", -1));
        groups().get(1).findViewById(R.id.textTitle).performClick();
        Intent synthScreen = MainScreen.nextStarted(main, ActivitySynthProperties1.class);
        assertEquals(4, synthScreen.getIntExtra("dest_id", -1));
        assertEquals(48, synthScreen.getIntExtra("strip_index", -1));

        // Remove the synth: its group, clip and engine track go.
        int clip = groups().get(1).drawData.pattern.clips.get(0).value;
        longPressTitle(groups().get(1));
        pickAction(R.id.action_remove);
        assertEquals(List.of(0, 1), trackIds());
        assertNull(config().getChannel(202).getSlot(clip));
        runUntil("engine track removed", () -> config().getEvents().findTrackById(4) == null);
    }

    @Test
    public void freeVersionKeepsFourTracksAndTwoClipsPerTrackAndOffersTheUpgrade() throws Exception {
        controller = MainScreen.start();
        Activity main = controller.get();
        assertFalse(engine().mixerBoard.isPro());

        // Three more tracks fit; a fifth opens the upgrade screen instead.
        addTrack(0);
        addTrack(1);
        addTrack(0);
        assertEquals(List.of(0, 4, 1, 5), trackIds());
        addTrack(1);
        assertEquals(List.of(0, 4, 1, 5), trackIds());
        assertEquals(4, config().getController().getPatternCount());
        MainScreen.nextStarted(main, ActivityNewApp.class);

        // On the new drum track a second clip fits; a third opens the upgrade screen instead.
        CombinatorGroupView drums = groups().get(2);
        tap(drums, 1);
        tap(drums, 2);
        assertEquals(2, drums.drawData.pattern.clips.size());
        MainScreen.nextStarted(main, ActivityNewApp.class);

        // The first track cannot be removed.
        longPressTitle(groups().get(0));
        pickAction(R.id.action_remove);
        assertEquals(List.of(0, 4, 1, 5), trackIds());
    }

    @Test
    public void proVersionShowsMoreTracksButKeepsDrumTracksToFour() throws Exception {
        controller = MainScreen.start();
        ((LicenseState) engine().mixerBoard).setPro(true);
        for (int choice : new int[]{1, 1, 1, 0}) {
            addTrack(choice);
        }
        assertEquals(List.of(0, 1, 2, 3, 4), trackIds());

        // A fifth drum track is refused with a message; nothing is added.
        addTrack(1);
        Dialog alert = ShadowDialog.getLatestDialog();
        assertEquals(controller.get().getString(R.string.msg_num_drums_limited_to4),
                ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        assertEquals(5, config().getController().getPatternCount());

        // Pro tracks hold more than two clips; the tutorial's drum track has three, and with four
        // (five cells with "+") the group takes a second row, and drops it again below four.
        Pattern drums = groups().get(0).drawData.pattern;
        assertEquals(1, groups().get(0).drawData.rows);
        tap(groups().get(0), 3);
        assertEquals(2, groups().get(0).drawData.rows);
        tap(groups().get(0), 4);
        assertEquals(5, drums.clips.size());
        for (int cell = 4; cell >= 3; cell--) {
            longPress(groups().get(0), cell);
            pickAction(R.id.action_remove);
        }
        assertEquals(3, drums.clips.size());
        assertEquals(1, groups().get(0).drawData.rows);
    }

    @Test
    public void cellMenuCopiesPastesRepeatsRemovesAndOpensClips() throws Exception {
        controller = MainScreen.start();
        Activity main = controller.get();
        CombinatorGroupView drums = groups().get(0);
        Pattern track = drums.drawData.pattern;
        int bar = config().getGrid().ticksPerBar;
        Clip tutorial = config().getChannel(201).getSlot(track.clips.get(0).value);
        assertTrue(tutorial.events.getEvents().size() > 0);

        // Copy the tutorial's first clip and paste it into its second.
        longPress(drums, 0);
        assertFalse(actionMenu().findItem(R.id.action_open_automation).isVisible());
        pickAction(R.id.action_copy);
        Clip copy = config().getChannel(201).getSlot(track.clips.get(1).value);
        assertFalse(Arrays.equals(tutorial.events.toBytes(), copy.events.toBytes()));
        longPress(drums, 1);
        pickAction(R.id.action_paste);
        assertArrayEquals(tutorial.events.toBytes(), copy.events.toBytes());

        // Repeat x2: all three counts fit a one-bar clip, and afterwards only those that fit two bars.
        longPress(drums, 1);
        assertEquals(List.of(true, true, true), repeatItemsShown());
        pickAction(R.id.action_repeat2);
        assertEquals(2 * bar, copy.events.getLength());
        assertEquals(2 * tutorial.events.getEvents().size(), copy.events.getEvents().size());
        longPress(drums, 1);
        assertEquals(List.of(true, true, false), repeatItemsShown());
        drums.performClick();

        // A double tap opens the clip in the editor for its type.
        tap(drums, 0);
        MainScreen.tapCell(drums, 1);
        MainScreen.tapCell(drums, 1);
        Intent editor = MainScreen.nextStarted(main, ActivityStepSequencer.class);
        assertEquals(201, editor.getIntExtra("set_id", -1));
        assertEquals(copy.getIndex(), editor.getIntExtra("pattern_id", -1));
        assertEquals(0, editor.getIntExtra("dest_id", -1));
        assertEquals(1, editor.getIntExtra("patternIndex", -1));

        // Remove the copy: the cell and its clip go.
        MainScreen.idle(Duration.ofMillis(500));
        longPress(drums, 1);
        pickAction(R.id.action_remove);
        assertEquals(2, track.clips.size());
        assertNull(config().getChannel(201).getSlot(copy.getIndex()));
    }

    @Test
    public void automationOfAClipOpensFromItsCellThroughTheAutomationList() throws Exception {
        controller = MainScreen.start();
        Activity main = controller.get();
        CombinatorGroupView drums = groups().get(0);
        Event cell = drums.drawData.pattern.clips.get(0);
        int bar = config().getGrid().ticksPerBar;

        // Without automation the cell menu offers none.
        longPress(drums, 0);
        assertFalse(actionMenu().findItem(R.id.action_open_automation).isVisible());
        drums.performClick();

        // The clip has an automation (as the knob's automation screen makes it).
        Clip curve = config().getChannel(207).createInFreeSlot(bar / 2);
        cell.params.add(new AutomationRef(207, curve.getIndex(), 0, 3, "Drums 1", "Level"));
        longPress(drums, 0);
        assertTrue(actionMenu().findItem(R.id.action_open_automation).isVisible());
        pickAction(R.id.action_open_automation);
        Intent list = MainScreen.nextStarted(main, ActivityAutomationClips.class);
        assertEquals(0, list.getIntExtra("trackIndex", -1));
        assertEquals(0, list.getIntExtra("patternIndex", -1));

        // The user picks it in the list; the editor opens on that automation clip.
        ActivityController<ActivityAutomationClips> clips =
                Robolectric.buildActivity(ActivityAutomationClips.class, list).setup();
        ListView rows = (ListView) clips.get().findViewById(R.id.listView);
        assertEquals(1, rows.getCount());
        shadowOf(rows).performItemClick(0);
        assertTrue(clips.get().isFinishing());
        shadowOf(main).receiveResult(list, shadowOf(clips.get()).getResultCode(),
                shadowOf(clips.get()).getResultIntent());
        clips.pause().stop().destroy();
        Intent editor = MainScreen.nextStarted(main, ActivityAutomationEditor.class);
        assertEquals(207, editor.getIntExtra("set_id", -1));
        assertEquals(curve.getIndex(), editor.getIntExtra("pattern_id", -1));
        assertEquals(3, editor.getIntExtra("param_id", -1));
        assertEquals(0, editor.getIntExtra("dest_id", -1));
        assertEquals(bar, curve.events.getLength());
    }

    @Test
    public void pasteNeedsTheSameClipKindAndRemovingACellKeepsThePlayingClip() throws Exception {
        controller = MainScreen.start();
        addTrack(0);
        CombinatorGroupView drums = groups().get(0);
        CombinatorGroupView synth = groups().get(1);
        Clip melody = config().getChannel(202).getSlot(synth.drawData.pattern.clips.get(0).value);
        byte[] before = melody.events.toBytes();

        // A drum clip pasted into a synth cell is refused with a message.
        longPress(drums, 0);
        pickAction(R.id.action_copy);
        longPress(synth, 0);
        pickAction(R.id.action_paste);
        MainScreen.idle(Duration.ofMillis(100));
        assertEquals("Only melodic pattern can be pasted here.", snackbarText());
        assertArrayEquals(before, melody.events.toBytes());

        // Removing a cell before the playing one keeps that clip playing; removing the playing
        // one stops the track.
        Pattern track = drums.drawData.pattern;
        Event second = track.clips.get(1);
        tap(drums, 1);
        assertEquals(1, track.getValue());
        longPress(drums, 0);
        pickAction(R.id.action_remove);
        assertEquals(second, track.clips.get(0));
        assertEquals(0, track.getValue());
        assertEquals(List.of(201 * 100 + second.value), launched(0));
        longPress(drums, 0);
        pickAction(R.id.action_remove);
        assertEquals(-1, track.getValue());
        assertEquals(List.of(), launched(0));
    }

    @Test
    public void scenesPanelAddsSelectsRemovesAndReordersScenesAndSongModeFollowsThePlayingBar() throws Exception {
        controller = MainScreen.start();
        Sequencer song = config().getController();
        CombinatorGroupView drums = groups().get(0);
        Pattern track = drums.drawData.pattern;

        // The scenes panel opens from the menu and lists the scene and a last "+" row, which adds
        // a scene each time.
        View panel = controller.get().findViewById(R.id.panelScenes);
        assertEquals(View.GONE, panel.getVisibility());
        pickOption(R.id.action_toggle_scenes);
        assertEquals(View.VISIBLE, panel.getVisibility());
        RecyclerView rows = (RecyclerView) panel.findViewById(R.id.recyclerScenes);
        layOut(rows);
        assertEquals(2, rows.getChildCount());
        for (int row = 1; row <= 2; row++) {
            rows.getChildAt(row).performClick();
            layOut(rows);
        }
        assertEquals(List.of(1, 2, 3), sceneIds(song));
        assertEquals(4, rows.getChildCount());

        // Each scene holds its own clips: scene 2 gets the second clip, the new scene 3 none.
        rows.getChildAt(1).performClick();
        assertEquals(2, song.getCurrentSectionId());
        assertEquals("SCENE: 2", ((TextView) controller.get().findViewById(R.id.textCurrScene)).getText());
        tap(drums, 1);
        assertEquals(List.of(201 * 100 + track.clips.get(1).value), launched(0));
        rows.getChildAt(2).performClick();
        assertEquals(List.of(), launched(0));
        layOut(rows);
        rows.getChildAt(0).performClick();
        assertEquals(1, song.getCurrentSectionId());
        assertEquals(0, track.getValue());
        assertEquals(List.of(201 * 100 + track.clips.get(0).value), launched(0));

        // A swipe removes a scene.
        View third = rows.getChildAt(2);
        moveFinger(rows, third.getWidth() / 4f, third.getTop() + third.getHeight() / 2f, third.getWidth(), 0, 0);
        assertEquals(List.of(1, 2), sceneIds(song));

        // The Song page lists the same scenes; dragging the first below the second reorders them.
        ViewPager pager = (ViewPager) controller.get().findViewById(R.id.container);
        pager.setCurrentItem(2);
        MainScreen.idle(Duration.ofMillis(500));
        RecyclerView songRows = (RecyclerView) ((FragmentActivity) controller.get()).getSupportFragmentManager()
                .findFragmentByTag("fragmentScenes").getView().findViewById(R.id.recyclerScenes);
        layOut(songRows);
        assertEquals(3, songRows.getChildCount());
        dragRow(songRows, 0, 1);
        assertEquals(List.of(2, 1), sceneIds(song));

        // In song mode, playing moves the current scene along with the bar.
        pager.setCurrentItem(1);
        MainScreen.idle(Duration.ofMillis(500));
        pickOption(R.id.action_toggle_project_mode);
        controller.get().findViewById(R.id.fab).performClick();
        TextView label = (TextView) controller.get().findViewById(R.id.textCurrScene);
        framesUntil("scene 2 plays first", () -> song.getCurrentSectionId() == 2);
        assertEquals("SCENE: 2", label.getText());
        framesUntil("then scene 1", () -> song.getCurrentSectionId() == 1);
        assertEquals("SCENE: 1", label.getText());
        framesUntil("then scene 2 again", () -> song.getCurrentSectionId() == 2);
    }

    @Test
    public void aKitPickedForADrumTrackIsLoadedIntoTheEngineAndNamesTheTrack() throws Exception {
        controller = MainScreen.start();
        File kit = new File(controller.get().getFilesDir(), "Snare Kit.sfz");
        Files.write(kit.toPath(), ("<group> mode=0\n"
                + "<region> sample=files7cffee04b571/Samples2/Bank01/Basic/sd01.wav key=36 pad=0\n")
                .getBytes(StandardCharsets.UTF_8));

        // The kit is handed over as the preset browser hands over its pick.
        assertEquals(5, engineType(0));
        longPressTitle(groups().get(0));
        scene().onPresetLoad(kit.getPath());
        runUntil("kit loaded", () -> samples(0).equals(
                List.of("files7cffee04b571/Samples2/Bank01/Basic/sd01.wav")));
        assertEquals("Drums 1 - Snare Kit", config().getEvents().getModuleName(0));
        assertEquals("Drums 1 - Snare Kit", title(groups().get(0)));
    }

    @Test
    public void aSequenceFileLoadedIntoADrumCellMakesItASequenceClipHoldingTheFile() throws Exception {
        controller = MainScreen.start();
        CombinatorGroupView drums = groups().get(0);
        int drumClip = drums.drawData.pattern.clips.get(0).value;

        // A note-sequence file: its first event launches a clip (type 32).
        EventList sequence = new EventList();
        sequence.addEvent(new TempoEvent());
        sequence.setLength(config().getGrid().ticksPerBar);
        File file = new File(controller.get().getFilesDir(), "Sequence.mid");
        Files.write(file.toPath(), sequence.toBytes());

        // The file is handed over for the long-pressed cell as the browser hands over its pick.
        longPress(drums, 0);
        scene().onPresetLoad(file.getPath());
        Event cell = drums.drawData.pattern.clips.get(0);
        assertEquals(203, cell.type);
        assertNull(config().getChannel(201).getSlot(drumClip));
        assertArrayEquals(sequence.toBytes(), config().getChannel(203).getSlot(cell.value).events.toBytes());
    }

    // ---- helpers

    private FragmentCombinator scene() {
        return (FragmentCombinator) ((FragmentActivity) controller.get())
                .getSupportFragmentManager().findFragmentByTag("fragmentCombinator");
    }

    private static AudioEngine engine() {
        return AudioEngine.getInstance();
    }

    private static Sequence config() {
        return AudioEngine.getInstance().config;
    }

    private List<CombinatorGroupView> groups() {
        return MainScreen.sceneGroups(controller.get(), new ArrayList<>());
    }

    /** The clips (type * 100 + slot) the scene's playback track 301 starts on a track, in order. */
    private static List<Integer> launched(int track) {
        List<Integer> clips = new ArrayList<>();
        for (EventBase event : config().getTrack(301).events.getEvents()) {
            if (event instanceof TempoEvent && ((TempoEvent) event).track == track) {
                clips.add(((TempoEvent) event).startValue * 100 + ((TempoEvent) event).endValue);
            }
        }
        return clips;
    }

    private static List<Integer> ticks(List<EventBase> events) {
        List<Integer> ticks = new ArrayList<>();
        for (EventBase event : events) {
            ticks.add(event.ppq);
        }
        return ticks;
    }

    private static List<Integer> sceneIds(Sequencer song) {
        List<Integer> ids = new ArrayList<>();
        for (Section section : song.getSections()) {
            ids.add(section.id);
        }
        return ids;
    }

    private static void layOut(View view) {
        MainScreen.idle(Duration.ofMillis(100));
        view.measure(View.MeasureSpec.makeMeasureSpec(view.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(view.getHeight(), View.MeasureSpec.EXACTLY));
        view.layout(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
    }

    /** Long-presses a row of a list and drags it onto another row. */
    private static void dragRow(RecyclerView list, int from, int to) {
        View row = list.getChildAt(from);
        float y = row.getTop() + row.getHeight() / 2f;
        float target = list.getChildAt(to).getTop() + list.getChildAt(to).getHeight() * 0.9f;
        moveFinger(list, row.getWidth() / 2f, y, 0, target - y, 800);
    }

    /** A finger put down at x, y, held for the given time, then moved by dx, dy and lifted. */
    private static void moveFinger(View view, float x, float y, float dx, float dy, long holdMillis) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        MainScreen.idle(Duration.ofMillis(holdMillis));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    x + dx * i / 10, y + dy * i / 10, 0));
            MainScreen.idle(Duration.ofMillis(20));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        MainScreen.idle(Duration.ofMillis(500));
    }

    private String snackbarText() {
        View text = controller.get().getWindow().getDecorView()
                .findViewById(android.support.design.R.id.snackbar_text);
        assertNotNull("snackbar shown", text);
        return ((TextView) text).getText().toString();
    }

    private List<Boolean> repeatItemsShown() {
        Menu menu = actionMenu();
        List<Boolean> shown = new ArrayList<>();
        for (int id : new int[]{R.id.action_repeat2, R.id.action_repeat4, R.id.action_repeat8}) {
            shown.add(menu.findItem(id).isVisible());
        }
        return shown;
    }

    private List<Integer> trackIds() {
        List<Integer> ids = new ArrayList<>();
        for (CombinatorGroupView group : groups()) {
            ids.add(group.drawData.pattern.id);
        }
        return ids;
    }

    private static String title(CombinatorGroupView group) {
        return ((TextView) group.findViewById(R.id.textTitle)).getText().toString();
    }

    /** The engine's generator type of a track, once the engine reports the track. */
    private static int engineType(int id) throws InterruptedException {
        runUntil("engine track " + id, () -> config().getEvents().findTrackById(id) != null);
        return config().getEvents().findTrackById(id).getType();
    }

    /** "Add track", then the row of the track type picker, once the engine has reported the tracks. */
    private void addTrack(int choice) throws InterruptedException {
        for (Pattern track : config().getController().getPatterns()) {
            engineType(track.id);
        }
        controller.get().findViewById(R.id.btnAddNew).performClick();
        MainScreen.idle(Duration.ZERO);
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(choice);
        MainScreen.idle(Duration.ZERO);
    }

    private static void longPressTitle(CombinatorGroupView group) {
        group.findViewById(R.id.textTitle).performLongClick();
        MainScreen.idle(Duration.ZERO);
    }

    /** The menu of the action mode bar a long-press opened. */
    private Menu actionMenu() {
        View bar = find((ViewGroup) controller.get().getWindow().getDecorView(), ActionBarContextView.class);
        assertEquals("action mode shown", View.VISIBLE, bar.getVisibility());
        return find((ViewGroup) bar, ActionMenuView.class).getMenu();
    }

    /** Picks an item of the action mode bar, as a tap on it does. */
    private void pickAction(int id) {
        assertTrue(actionMenu().performIdentifierAction(id, 0));
        MainScreen.idle(Duration.ZERO);
    }

    /** The sample files of a track's sampler module, as the engine reports them. */
    private static List<String> samples(int trackId) {
        List<String> labels = new ArrayList<>();
        NameEvent track = (NameEvent) config().getEvents().findTrackById(trackId);
        for (ParamState note : track.payload.notes) {
            labels.add(note.settings.label);
        }
        return labels;
    }

    private static <T extends View> T find(ViewGroup root, Class<T> type) {
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            if (type.isInstance(child)) {
                return type.cast(child);
            }
            T found = child instanceof ViewGroup ? find((ViewGroup) child, type) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private Menu optionsMenu() {
        controller.get().invalidateOptionsMenu();
        MainScreen.idle(Duration.ZERO);
        Menu menu = shadowOf(controller.get()).getOptionsMenu();
        controller.get().onPrepareOptionsMenu(menu);
        return menu;
    }

    /** Picks an item of the toolbar's options menu, as a tap on it does. */
    private void pickOption(int id) {
        MenuItem item = optionsMenu().findItem(id);
        controller.get().onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
        MainScreen.idle(Duration.ZERO);
    }

    /** The engine's level of a drum track (0-3) or of a synth track's mixer strip. */
    private static float trackLevel(int track) {
        MixerState mixer = new MixerState();
        NativeApi.readMixerState(mixer);
        return track < 4 ? mixer.levels.get(track) : mixer.channelAt(track, -1).getLevel(0);
    }

    /** Drags a finger from the middle of a view by dx, dy pixels. */
    private static void drag(View view, float dx, float dy) {
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        MainScreen.idle(Duration.ZERO);
    }

    /** A single tap on a cell, reported once the double-tap time has passed. */
    private static void tap(CombinatorGroupView group, int cell) {
        Jobs.touchCell(group, cell, 30);
    }

    private static void longPress(CombinatorGroupView group, int cell) {
        Jobs.touchCell(group, cell, 800);
    }

    /**
     * runUntil, with a display frame for the played-notes animator on each step: Robolectric ends
     * infinite animators after their second cycle, so the app's own one stops after two seconds.
     */
    private static void framesUntil(String what, BooleanSupplier done) throws InterruptedException {
        runUntil(what, () -> {
            engine().transportAnimator.onAnimationUpdate(null);
            return done.getAsBoolean();
        });
    }

    /** Lets the engine's threads run in real time while the main looper takes what they post. */
    static void runUntil(String what, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean()) {
            assertTrue(what, System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }
}
