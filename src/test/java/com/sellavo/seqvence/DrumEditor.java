package com.sellavo.seqvence;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import app.config.Clip;
import app.config.NameEvent;
import app.context.AudioEngine;
import app.editor.base.DrumSeqFragment;
import app.event.EventBase;
import app.event.NoteEvent;
import app.license.LicenseState;

import co.seqvence.seqvence2.free.R;

import com.sellavo.seqvence.audioprocess.ParamState;
import com.sellavo.seqvence.editors.activities.ActivityStepSequencer;
import com.sellavo.seqvence.editors.fragment_combinator.CombinatorGroupView;

import org.junit.Assert;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The app started on the tutorial with its drum clip open in the step sequencer, as a user opens it. */
final class DrumEditor {

    ActivityController<Activity> main;
    ActivityController<ActivityStepSequencer> editor;
    DrumSeqFragment steps;
    Intent intent;

    /** Starts the app, sets the purchase state and double-taps the drum clip on the Scene page. */
    static DrumEditor open(boolean pro) throws Exception {
        DrumEditor screen = new DrumEditor();
        screen.main = MainScreen.start();
        Jobs.runUntil("the engine reports the drum kit",
                () -> AudioEngine.getInstance().config.getEvents().findTrackById(0) != null);
        setPro(pro);
        CombinatorGroupView drums = MainScreen.sceneGroups(screen.main.get(), new ArrayList<>()).get(0);
        MainScreen.tapCell(drums, 0);
        MainScreen.tapCell(drums, 0);
        screen.intent = MainScreen.nextStarted(screen.main.get(), ActivityStepSequencer.class);
        screen.main.pause();
        screen.show();
        return screen;
    }

    /** Closes the editor and opens it again with the same intent, under the given licence. */
    void reopen(boolean pro) {
        closeEditor();
        setPro(pro);
        show();
    }

    /** Closes the editor, lets the user act on the Scene page, and opens the editor again. */
    void leaveForScenePage(Runnable onScenePage) {
        closeEditor();
        main.resume();
        onScenePage.run();
        main.pause();
        show();
    }

    void close() {
        if (editor != null) {
            closeEditor();
        }
        if (main != null) {
            MainScreen.finish(main);
        }
    }

    /** Picks "Clear pattern" and answers its confirm dialog with the given button. */
    void clearPattern(int button) {
        Assert.assertTrue(shadowOf(editor.get()).clickMenuItem(R.id.action_pattern_clear));
        MainScreen.idle(Duration.ZERO);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        Assert.assertEquals("All notes in this pattern will be deleted.", shadowOf(dialog).getMessage().toString());
        dialog.getButton(button).performClick();
        MainScreen.idle(Duration.ZERO);
    }

    static void setPro(boolean pro) {
        ((LicenseState) AudioEngine.getInstance().mixerBoard).setPro(pro);
    }

    /** The tutorial's drum clip, which the editor shows. */
    static Clip clip() {
        return AudioEngine.getInstance().config.getChannel(201).getSlot(0);
    }

    /** The clip's note-ons as "ppq:note:velocity". */
    static List<String> notes() {
        List<String> notes = new ArrayList<>();
        for (EventBase e : clip().events.getEvents()) {
            NoteEvent note = (NoteEvent) e;
            if (note.param == 144) {
                notes.add(note.ppq + ":" + note.track + ":" + note.velocity);
            }
        }
        return notes;
    }

    /** Waits until the engine reports the given sample in pad `pad` of the tutorial's drum kit. */
    static void awaitPad(int pad, String sample) throws InterruptedException {
        Jobs.runUntil("pad " + pad + " plays " + sample, () -> {
            NameEvent kit = (NameEvent) AudioEngine.getInstance().config.getEvents().findTrackById(0);
            for (ParamState note : kit.payload.notes) {
                if (note.settings.position == pad) {
                    return sample.equals(note.settings.label);
                }
            }
            return false;
        });
    }

    private void show() {
        editor = Robolectric.buildActivity(ActivityStepSequencer.class, intent).setup();
        MainScreen.idle(Duration.ofMillis(100));
        steps = (DrumSeqFragment) editor.get().getFragmentManager().findFragmentByTag("fragmentStepSequencer");
    }

    private void closeEditor() {
        editor.get().finish();
        editor.pause().stop().destroy();
    }
}
