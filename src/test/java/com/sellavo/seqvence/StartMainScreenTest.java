package com.sellavo.seqvence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.context.AudioEngine;
import app.config.Pattern;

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

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp-port-mdpi")
public class StartMainScreenTest {

    private ActivityController<Activity> controller;

    @After
    public void exitApp() {
        if (controller != null) {
            MainScreen.finish(controller);
        }
    }

    @Test
    public void startsTheLauncherActivityAndFindsTheTutorialsTracksOnTheScenePage() throws Exception {
        controller = MainScreen.start();
        Activity activity = controller.get();
        MainScreen.screenshot(activity, "main", 480, 800);

        List<String> tutorialTracks = trackNames(activity, "files7cffee04b571/Presets/v2/Projects/Tutorial01");
        assertTrue(tutorialTracks.size() > 0);

        // The engine holds the tutorial's tracks.
        AudioEngine engine = AudioEngine.getInstance();
        assertNotNull(engine);
        List<Pattern> patterns = engine.config.getController().getPatterns();
        assertEquals(tutorialTracks.size(), patterns.size());
        for (int i = 0; i < patterns.size(); i++) {
            assertEquals(tutorialTracks.get(i), engine.config.getEvents().getModuleName(patterns.get(i).id));
        }

        // The pager shows its three pages and has turned to the Scene page.
        ViewPager pager = (ViewPager) activity.findViewById(R.id.container);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals("XY", pager.getAdapter().getPageTitle(0));
        assertEquals("Scene", pager.getAdapter().getPageTitle(1));
        assertEquals("Song", pager.getAdapter().getPageTitle(2));
        assertEquals(1, pager.getCurrentItem());

        // The Scene page's FragmentCombinator shows one group per track, titled with its name.
        Fragment scene = ((FragmentActivity) activity).getSupportFragmentManager()
                .findFragmentByTag("fragmentCombinator");
        assertTrue(scene instanceof FragmentCombinator);
        assertTrue(scene.isResumed());
        List<String> titles = new ArrayList<>();
        collectGroupTitles(scene.getView(), titles);
        assertEquals(tutorialTracks, titles);

        // Toolbar, drawer menu and play button.
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        assertNotNull(toolbar);
        NavigationView nav = (NavigationView) activity.findViewById(R.id.nav_view);
        assertNotNull(nav.getMenu().findItem(R.id.action_nav_projects_open));
        assertNotNull(nav.getMenu().findItem(R.id.action_project_settings));
        View play = activity.findViewById(R.id.fab);
        assertEquals(View.VISIBLE, play.getVisibility());
        assertTrue(play.hasOnClickListeners());
    }

    /** The track names a project file lists, in track order. */
    static List<String> trackNames(Activity activity, String project) throws Exception {
        JSONObject model;
        try (InputStream in = activity.getAssets().open(project + "/SeqvenceModel.json")) {
            model = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        JSONArray names = model.getJSONArray("engineNames");
        JSONArray tracks = model.getJSONArray("tracks");
        List<String> result = new ArrayList<>();
        for (int i = 0; i < tracks.length(); i++) {
            int id = tracks.getJSONObject(i).getInt("moduleId");
            for (int j = 0; j < names.length(); j++) {
                if (names.getJSONObject(j).getInt("moduleId") == id) {
                    result.add(names.getJSONObject(j).getString("current"));
                }
            }
        }
        return result;
    }

    static void collectGroupTitles(View view, List<String> titles) {
        if (view instanceof CombinatorGroupView) {
            titles.add(((TextView) view.findViewById(R.id.textTitle)).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectGroupTitles(((ViewGroup) view).getChildAt(i), titles);
            }
        }
    }
}
