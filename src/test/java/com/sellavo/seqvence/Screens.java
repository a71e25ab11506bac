package com.sellavo.seqvence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.support.design.widget.NavigationView;
import android.support.v4.content.FileProvider;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import app.context.AudioEngine;

import co.seqvence.seqvence2.free.R;

import com.sellavo.seqvence.editors.activities.ActivityBrowserProjects;
import com.sellavo.seqvence.editors.activities.ActivityStepSequencer;
import com.sellavo.seqvence.editors.fragment_combinator.CombinatorGroupView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** What the project, settings, export and learning job tests share: drawer, screens, results, dialogs. */
final class Screens {

    private Screens() {
    }

    /** Public folders inside external storage, as on a device; no FileProvider roots of an earlier test. */
    static void newProcess() throws Exception {
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    static Menu drawer(Activity main) {
        return ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
    }

    /** Taps a drawer item of the main screen, which must be shown to the user. */
    static void pickDrawerItem(Activity main, int id) {
        assertTrue(drawer(main).findItem(id).getTitle() + " shown", drawer(main).findItem(id).isVisible());
        assertTrue(drawer(main).performIdentifierAction(id, 0));
        MainScreen.idle(Duration.ofMillis(100));
    }

    /** Pauses the main screen and builds the screen of that class it started. */
    static <T extends Activity> ActivityController<T> openStarted(ActivityController<Activity> main, Class<T> type) {
        return open(main, type, MainScreen.nextStarted(main.get(), type));
    }

    static <T extends Activity> ActivityController<T> open(ActivityController<Activity> main, Class<T> type, Intent intent) {
        main.pause();
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        MainScreen.idle(Duration.ofMillis(100));
        return screen;
    }

    /** A screen the main screen started for a result. */
    static final class ForResult<T extends Activity> {
        final ShadowActivity.IntentForResult started;
        final ActivityController<T> screen;

        ForResult(ActivityController<Activity> main, Class<T> type, int code) {
            started = shadowOf(main.get()).getNextStartedActivityForResult();
            assertNotNull(type.getSimpleName() + " started", started);
            assertEquals(type.getName(), started.intent.getComponent().getClassName());
            assertEquals(code, started.requestCode);
            screen = open(main, type, started.intent);
        }

        /** Hands the result of the screen, which finished itself, back to the main screen. */
        void returnTo(ActivityController<Activity> main) {
            assertTrue("screen finished", screen.get().isFinishing());
            ShadowActivity finished = shadowOf(screen.get());
            screen.pause();
            shadowOf(main.get()).receiveResult(started.intent, finished.getResultCode(), finished.getResultIntent());
            main.resume();
            screen.stop().destroy();
            MainScreen.idle(Duration.ofMillis(100));
        }
    }

    /** Closes a screen the user leaves and resumes the main screen. */
    static void close(ActivityController<Activity> main, ActivityController<? extends Activity> screen) {
        screen.get().finish();
        screen.pause();
        main.resume();
        screen.stop().destroy();
        MainScreen.idle(Duration.ofMillis(100));
    }

    /** The dialog shown last, with the message it must show. */
    static Dialog dialog(String message) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("dialog " + message, dialog);
        assertTrue(dialog.isShowing());
        assertEquals(message, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        return dialog;
    }

    /** A tap on a dialog button: DialogInterface.BUTTON_POSITIVE, _NEGATIVE or _NEUTRAL. */
    static void press(Dialog dialog, int button) {
        int id = button == DialogInterface.BUTTON_POSITIVE ? android.R.id.button1
                : button == DialogInterface.BUTTON_NEGATIVE ? android.R.id.button2 : android.R.id.button3;
        assertTrue(dialog.findViewById(id).performClick());
        MainScreen.idle(Duration.ofMillis(100));
    }

    /** The activity the given one started last views the URL. */
    static void assertViews(Activity from, String url) {
        Intent view = shadowOf(from).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(url, view.getDataString());
    }

    /** The chooser the activity started last: ACTION_SEND of the file through the FileProvider. */
    static void assertSent(Activity from, File file, String type) {
        Intent chooser = shadowOf(from).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(type, send.getType());
        assertEquals(file.getName(), send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals("content://com.sellavo.seqvence/external/"
                + Environment.getExternalStorageDirectory().toPath().relativize(file.toPath()),
                send.getParcelableExtra(Intent.EXTRA_STREAM).toString());
    }

    /** An edit the app records as unsaved: the drum clip made 2 bars long in the step sequencer. */
    static void lengthenDrumClip(ActivityController<Activity> main) {
        CombinatorGroupView drums = MainScreen.sceneGroups(main.get(), new ArrayList<>()).get(0);
        MainScreen.tapCell(drums, 0);
        MainScreen.tapCell(drums, 0);
        ActivityController<ActivityStepSequencer> editor = openStarted(main, ActivityStepSequencer.class);
        assertTrue(shadowOf(editor.get()).clickMenuItem(R.id.action_pattern_len2));
        close(main, editor);
        assertEquals(2 * ticksPerBar(), drumClipLength());
        assertTrue("unsaved", AudioEngine.getInstance().ready);
    }

    /** Waits until the engine reports the loaded project's tracks. */
    static void awaitEngineTracks() throws InterruptedException {
        Jobs.runUntil("tracks reported", () -> !AudioEngine.getInstance().config.getEvents().getTracks().isEmpty());
    }

    static int ticksPerBar() {
        return AudioEngine.getInstance().config.getGrid().ticksPerBar;
    }

    /** The length in ticks of the drum clip (channel 201, slot 0), -1 when there is none. */
    static int drumClipLength() {
        return AudioEngine.getInstance().config.getChannel(201).getSlot(0) == null ? -1
                : AudioEngine.getInstance().config.getChannel(201).getSlot(0).events.getLength();
    }

    static int clipCount() {
        return AudioEngine.getInstance().config.getController().getPatterns().get(0).clips.size();
    }

    static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.text)).getText().toString());
        }
        return rows;
    }

    static void clickRow(ListView list, String label) {
        int position = rows(list).indexOf(label);
        assertTrue(label + " listed", position >= 0);
        assertTrue(list.performItemClick(list.getChildAt(position), position, position));
        MainScreen.idle(Duration.ofMillis(100));
    }

    /** Drawer "Open project", the user projects folder, the project's row and its Load button. */
    static void openUserProject(ActivityController<Activity> main, String name) {
        pickDrawerItem(main.get(), R.id.action_nav_projects_open);
        ForResult<ActivityBrowserProjects> browser = new ForResult<>(main, ActivityBrowserProjects.class, 16);
        ListView list = (ListView) browser.screen.get().findViewById(R.id.listBrowser);
        clickRow(list, "User projects");
        clickRow(list, name);
        View load = list.getChildAt(rows(list).indexOf(name)).findViewById(R.id.btnLoad);
        assertEquals(View.VISIBLE, load.getVisibility());
        assertTrue(load.performClick());
        browser.returnTo(main);
    }

    /** Drawer "Save as" and a name typed into its dialog. */
    static void saveAs(Activity main, String name) {
        pickDrawerItem(main, R.id.action_nav_projects_save_as);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editKitName)).setText(name);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
    }
}
