package com.sellavo.seqvence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import app.config.Clip;
import app.context.AudioEngine;
import app.editor.base.DrumSeqFragment;
import app.editor.base.EditorTouch;
import app.event.EventBase;
import app.event.NoteEvent;

import co.seqvence.seqvence2.free.R;

import com.sellavo.seqvence.editors.activities.ActivityStepSequencer;
import com.sellavo.seqvence.editors.fragment_combinator.CombinatorGroupView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StepSequencerJobsTest {

    private ActivityController<Activity> main;

    @After
    public void exitApp() {
        if (main != null) {
            MainScreen.finish(main);
        }
    }

    @Test
    public void explore() throws Exception {
        main = MainScreen.start();
        CombinatorGroupView drums = MainScreen.sceneGroups(main.get(), new ArrayList<>()).get(0);
        MainScreen.tapCell(drums, 0);
        MainScreen.tapCell(drums, 0);
        Intent intent = MainScreen.nextStarted(main.get(), ActivityStepSequencer.class);
        System.out.println("EXTRAS " + intent.getExtras());
        main.pause();
        ActivityController<ActivityStepSequencer> editor =
                Robolectric.buildActivity(ActivityStepSequencer.class, intent).setup();
        MainScreen.idle(Duration.ofMillis(500));
        DrumSeqFragment f = (DrumSeqFragment) editor.get().getFragmentManager().findFragmentByTag("fragmentStepSequencer");
        Clip clip = AudioEngine.getInstance().config.getChannel(201).getSlot(0);
        for (EventBase e : clip.events.getEvents()) System.out.println("EV " + e.ppq + " " + e.track + " " + ((NoteEvent) e).velocity);
        System.out.println("view " + f.getView().findViewById(R.id.viewSequencer).getWidth() + "x" + f.getView().findViewById(R.id.viewSequencer).getHeight());
        float[] p = EditorTouch.point(f, 0, 0);
        System.out.println("cell00 " + p[0] + "," + p[1]);
        p = EditorTouch.point(f, 1, 1);
        System.out.println("cell11 " + p[0] + "," + p[1]);
        int n = clip.events.getEvents().size();
        EditorTouch.tap(f, 1, 1);
        MainScreen.idle(Duration.ofMillis(500));
        System.out.println("after tap " + clip.events.getEvents().size() + " was " + n);
        for (EventBase e : clip.events.getEvents()) System.out.println("EV " + e.ppq + " " + e.track + " " + ((NoteEvent) e).velocity);
        EditorTouch.drag(f, 0, 0, -1f, 0);
        MainScreen.idle(Duration.ofMillis(500));
        for (EventBase e : clip.events.getEvents()) System.out.println("EV2 " + e.ppq + " " + e.track + " " + ((NoteEvent) e).velocity);
    }
}
