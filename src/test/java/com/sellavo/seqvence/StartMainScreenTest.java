/*
 * Robolectric test that starts the app through Jobs.start and checks the first screen in one pass.
 * It reads the tutorial project's model JSON from the assets, builds each track's name and clip
 * count from it, and compares that list with the patterns the AudioEngine singleton holds. It then
 * checks the pager's pages, compares the Scene page's group titles with the same track names, and
 * checks the toolbar, drawer, play button, permission request and that no dialog appeared. The
 * model and trackName helpers are package-visible statics that read any project folder in the
 * assets the same way.
 */
package com.sellavo.seqvence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import app.config.Event;
import app.config.Pattern;
import app.context.AudioEngine;
import app.library.SampleLibrary;

import co.seqvence.seqvence2.free.R;

import com.sellavo.seqvence.editors.fragment_combinator.CombinatorGroupView;
import com.sellavo.seqvence.editors.fragment_combinator.FragmentCombinator;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** The start entry: the launcher activity starts on a first run and shows the tutorial project. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp-port-mdpi")
public class StartMainScreenTest {

    private ActivityController<Activity> controller;

    /**
     * Runs after the test whether it passed or failed, so a started main screen is always handed
     * to MainScreen.finish.
     */
    @After
    public void exitApp() {
        if (controller != null) {
            MainScreen.finish(controller);
        }
    }

    @Test
    public void startsTheLauncherActivityAndFindsTheTutorialsTracksOnTheScenePage() throws Exception {
        controller = Jobs.start();
        Activity activity = controller.get();
        // The 480 by 800 size matches the w480dp-h800dp mdpi qualifiers of the class, where one dp
        // is one pixel.
        MainScreen.screenshot(activity, "main", 480, 800);

        // The engine runs, the sample library is set up, and the engine holds the tutorial's
        // tracks with their clips, whose notes were read from the project's MIDI files.
        AudioEngine engine = AudioEngine.getInstance();
        assertTrue(engine.running);
        assertTrue(SampleLibrary.getInstance().getEntries("bd").size() > 0);
        // Folder path relative to the assets root; model appends the SeqvenceModel.json file name
        // to it.
        JSONObject tutorial = model(activity, "files7cffee04b571/Presets/v2/Projects/Tutorial01");
        List<String> tracks = new ArrayList<>();
        List<String> expected = new ArrayList<>();
        JSONArray tutorialTracks = tutorial.getJSONArray("tracks");
        for (int i = 0; i < tutorialTracks.length(); i++) {
            JSONObject track = tutorialTracks.getJSONObject(i);
            // The name comes from the model's engineNames entry with the same moduleId, and the
            // expected line pairs it with the track's pattern count, e.g. a track with three
            // patterns gives "<name>: 3 clips".
            tracks.add(trackName(tutorial, track.getInt("moduleId")));
            expected.add(tracks.get(i) + ": " + track.getJSONArray("patterns").length() + " clips");
        }
        // Without this, an empty model and an empty engine would give two equal empty lists and
        // the comparison below would pass.
        assertTrue(tracks.size() > 0);
        List<String> engineState = new ArrayList<>();
        // One line per engine pattern in the engine's own order, so the equality check also
        // requires the patterns to be ordered like the model's tracks.
        for (Pattern pattern : engine.config.getController().getPatterns()) {
            engineState.add(engine.config.getEvents().getModuleName(pattern.id) + ": "
                    + pattern.clips.size() + " clips");
            for (Event clip : pattern.clips) {
                // Each clip points at a channel (clip.type) and slot (clip.value); a non-empty
                // event list there shows that its notes were loaded.
                assertTrue(engine.config.getChannel(clip.type).getSlot(clip.value).events.getEvents().size() > 0);
            }
        }
        assertEquals(expected, engineState);

        // The pager has built its three pages and turned to the Scene page, whose
        // FragmentCombinator shows one group per track, titled with the track's name.
        ViewPager pager = (ViewPager) activity.findViewById(R.id.container);
        // The adapter reports three pages and the pager has actually built three child views.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(3, pager.getChildCount());
        assertEquals("XY Scene Song", pager.getAdapter().getPageTitle(0) + " "
                + pager.getAdapter().getPageTitle(1) + " " + pager.getAdapter().getPageTitle(2));
        // Index 1 is the middle page, which the title check above shows is "Scene".
        assertEquals(1, pager.getCurrentItem());
        Fragment scene = ((FragmentActivity) activity).getSupportFragmentManager()
                .findFragmentByTag("fragmentCombinator");
        assertTrue(scene instanceof FragmentCombinator && scene.isResumed());
        List<String> titles = new ArrayList<>();
        for (CombinatorGroupView group : MainScreen.sceneGroups(activity, new ArrayList<>())) {
            titles.add(((TextView) group.findViewById(R.id.textTitle)).getText().toString());
        }
        // Group titles are collected in view order, so they must match the model's track order,
        // not just its set of names.
        assertEquals(tracks, titles);

        // Toolbar, drawer menu and play button; the start-up video has played and its view is
        // gone, storage access was asked for and granted, and no error was shown.
        assertNotNull(activity.findViewById(R.id.toolbar));
        NavigationView nav = (NavigationView) activity.findViewById(R.id.nav_view);
        assertNotNull(nav.getMenu().findItem(R.id.action_nav_projects_open));
        assertNotNull(nav.getMenu().findItem(R.id.action_project_settings));
        View play = activity.findViewById(R.id.fab);
        assertEquals(View.VISIBLE, play.getVisibility());
        assertTrue(play.hasOnClickListeners());
        assertNull(activity.findViewById(R.id.videoViewHolder));
        // 123 is the request code the activity passed with its last permission request.
        assertEquals(123, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(PackageManager.PERMISSION_GRANTED,
                activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE));
        // Null means no dialog was created at all during start-up, not merely that none is still
        // showing.
        assertNull(ShadowDialog.getLatestDialog());
    }

    /** A project's model file. */
    static JSONObject model(Activity activity, String project) throws Exception {
        // try-with-resources closes the asset stream; the whole file is read and decoded as UTF-8
        // before parsing.
        try (InputStream in = activity.getAssets().open(project + "/SeqvenceModel.json")) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** The name a model file gives a track. */
    static String trackName(JSONObject model, int moduleId) throws Exception {
        // Linear scan; the first entry with a matching moduleId wins and its "current" field is
        // the name.
        JSONArray names = model.getJSONArray("engineNames");
        for (int i = 0; i < names.length(); i++) {
            if (names.getJSONObject(i).getInt("moduleId") == moduleId) {
                return names.getJSONObject(i).getString("current");
            }
        }
        // No match gives null, which then appears as the text "null" in the expected line built by
        // the test.
        return null;
    }
}
