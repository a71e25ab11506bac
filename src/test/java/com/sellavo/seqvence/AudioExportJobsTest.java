/*
 * Robolectric tests of the export and share screens driven as a user would: the drawer opens the
 * scene or song export, the pattern export screen is started directly, and Share audio picks a
 * file from the exported folder. exportWav selects WAV, taps Export, waits for the render engine
 * to report its output path and returns the file, whose size and per-bar peaks the tests check
 * against BAR frames of 16-bit stereo after a 44-byte header. Files go to a Seqvence folder under
 * the public Music directory. The main activity controller is shared so exitApp can finish it
 * after each test.
 */
package com.sellavo.seqvence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import app.context.AudioEngine;
import app.editor.base.EditorTouch;

import co.seqvence.seqvence2.free.R;

import com.sellavo.seqvence.editors.activities.ActivityExportComb;
import com.sellavo.seqvence.editors.activities.ActivityExportPattern;
import com.sellavo.seqvence.editors.activities.ActivityListFiles;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.nio.file.Files;
import java.time.Duration;

/** Export the scene or song (drawer "Export audio") or the drum pattern as audio, and share an exported file ("Share audio"). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AudioExportJobsTest {

    /**
     * Stays null when a test fails before starting the main screen, which is why exitApp checks
     * it.
     */
    private ActivityController<Activity> controller;

    @Before
    public void newProcess() throws Exception {
        Screens.newProcess();
    }

    @After
    public void exitApp() {
        if (controller != null) {
            MainScreen.finish(controller);
        }
    }

    @Test
    public void exportRendersTheSceneToAWavInMusicAndSharesIt() throws Exception {
        controller = MainScreen.start();
        Screens.awaitEngineTracks();
        ActivityController<ActivityExportComb> export = openExport("Scene");
        assertEquals("Export Scene", export.get().getTitle().toString());
        assertEquals(View.GONE, export.get().findViewById(R.id.overlayRequestPermissions).getVisibility());
        assertEquals("Project-01", text(export, R.id.editFileName));
        assertEquals("1", text(export, R.id.editStart));
        // Share stays disabled until an export has finished on this screen.
        assertFalse(export.get().findViewById(R.id.btnShare).isEnabled());

        // With the stop bar cleared, Export only says so and writes nothing.
        ((EditText) export.get().findViewById(R.id.editStop)).setText("");
        // performClick returns true only if a click listener ran; with an empty stop bar the only
        // effect is the toast, and the render engine reports no output path.
        assertTrue(export.get().findViewById(R.id.btnExport).performClick());
        // Gives the main looper time to show the toast before it is read.
        MainScreen.idle(Duration.ofMillis(100));
        assertEquals("Invalid start or stop bar.", ShadowToast.getTextOfLatestToast());
        assertNull(AudioEngine.getInstance().renderEngine.getOutputPath());

        ((EditText) export.get().findViewById(R.id.editStop)).setText("2");
        // Stop bar 2 with start bar 1 gives bars 1 and 2.
        byte[] bytes = exportWav(export.get());

        File wav = new File(musicDir(), "Project-01.wav");
        assertEquals(wav.getPath(), AudioEngine.getInstance().renderEngine.getOutputPath());
        assertEquals("Finished", text(export, R.id.textMessage));
        assertEquals("File exported to Music/Seqvence", ShadowToast.getTextOfLatestToast());
        // 44 header bytes plus 2 bars × 88200 frames × 4 bytes per frame (2 channels × 2 bytes) =
        // 705644 bytes.
        assertEquals("two bars at 120 bpm, 16-bit stereo", 44 + 2 * BAR * 4, bytes.length);
        assertTrue("the drums sound", peak(bytes, 0, 2 * BAR) > 3000);

        View share = export.get().findViewById(R.id.btnShare);
        assertTrue(share.isEnabled());
        share.performClick();
        Screens.assertSent(export.get(), wav, "audio/*");
        Screens.close(controller, export);
    }

    @Test
    public void exportFromAStartBarHoldsTheBarsFromThereToTheStopBar() throws Exception {
        // The drum clip made two bars long in the step sequencer, with one kick at the start of bar 2.
        DrumEditor drums = DrumEditor.open(false);
        controller = drums.main;
        assertTrue(shadowOf(drums.editor.get()).clickMenuItem(R.id.action_pattern_len2));
        EditorTouch.tap(drums.steps, 0, 8);
        Screens.close(controller, drums.editor);

        ActivityController<ActivityExportComb> export = openExport("Scene");
        ((EditText) export.get().findViewById(R.id.editStart)).setText("2");
        ((EditText) export.get().findViewById(R.id.editStop)).setText("3");
        // Start 2 and stop 3 export bars 2 and 3, the same two-bar length as the first test.
        byte[] bytes = exportWav(export.get());
        assertEquals("bars 2 and 3", 44 + 2 * BAR * 4, bytes.length);
        // The kick's onset lies within the first 512 frames of the file.
        assertTrue("bar 2's kick at the start", peak(bytes, 0, 512) > 3000);
        // From half a bar on to the end everything is zero: the rest of bar 2 holds no note and
        // bar 3 lies past the two-bar scene.
        assertEquals("bar 2 has no other note, bar 3 is past the scene", 0, peak(bytes, BAR / 2, 2 * BAR));
        Screens.close(controller, export);
    }

    @Test
    public void patternExportWritesTheDrumPatternRepeatedWithSoundInEachRepeat() throws Exception {
        controller = MainScreen.start();
        Screens.awaitEngineTracks();
        ActivityController<ActivityExportPattern> export = Screens.open(controller, ActivityExportPattern.class,
                new Intent(controller.get(), ActivityExportPattern.class));
        ((Spinner) export.get().findViewById(R.id.spinnerRepeat)).setSelection(2);
        byte[] bytes = exportWav(export.get());
        // Spinner position 2 gives four repeats, as this size check shows: 44 + 4 × 88200 × 4
        // bytes.
        assertEquals("the one-bar pattern 4 times", 44 + 4 * BAR * 4, bytes.length);
        for (int i = 0; i < 4; i++) {
            // Each repeat is checked over its own bar so that one loud bar cannot satisfy all four
            // checks.
            assertTrue("repeat " + (i + 1) + " sounds", peak(bytes, i * BAR, (i + 1) * BAR) > 3000);
        }
        // After a pattern export the clock must be back in mode 21, the mode asserted for the
        // Scene page.
        assertEquals("the Scene page's mode again", 21, AudioEngine.getInstance().clock.getMode());
        Screens.close(controller, export);
    }

    @Test
    public void patternExportOfANewProjectWritesItsFile() throws Exception {
        controller = MainScreen.start();
        Screens.awaitEngineTracks();
        // Drawer "New project" gives an empty project, whose pattern exports as one silent bar.
        Screens.pickDrawerItem(controller.get(), R.id.action_nav_projects_new);
        ActivityController<ActivityExportPattern> export = Screens.open(controller, ActivityExportPattern.class,
                new Intent(controller.get(), ActivityExportPattern.class));
        byte[] bytes = exportWav(export.get());
        // The file is named after the new project and keeps the Project-01 name.
        assertEquals(new File(musicDir(), "Project-01.wav").getPath(), AudioEngine.getInstance().renderEngine.getOutputPath());
        assertEquals("one bar", 44 + BAR * 4, bytes.length);
        // Every sample of the one bar is zero, as the new project has no notes.
        assertEquals(0, peak(bytes, 0, BAR));
        Screens.close(controller, export);
    }

    @Test
    public void theExportScreenNamesTheSongInSongModeAndKeepsEarlierExports() throws Exception {
        controller = MainScreen.start();
        File earlier = new File(musicDir(), "Project-01.ogg");
        // An earlier export of the same base name, with a different extension, is already in the
        // folder.
        Files.write(earlier.toPath(), new byte[]{1});
        controller.get().invalidateOptionsMenu();
        // The options menu is rebuilt and the looper run so that the toggle item exists before it
        // is selected.
        MainScreen.idle(Duration.ZERO);
        controller.get().onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL,
                shadowOf(controller.get()).getOptionsMenu().findItem(R.id.action_toggle_project_mode));
        // Mode 22 follows the toggle, and the export screen then asks for the song.
        assertEquals(22, AudioEngine.getInstance().clock.getMode());

        ActivityController<ActivityExportComb> export = openExport("Song");
        assertEquals("Export Song", export.get().getTitle().toString());
        // The suffix _1 keeps the existing Project-01 file from being reused as the default name.
        assertEquals("Project-01_1", text(export, R.id.editFileName));
        Screens.close(controller, export);
    }

    @Test
    public void exportWithoutStorageAccessAsksForItAndCoversTheScreenUntilGranted() throws Exception {
        controller = MainScreen.start();
        // Both storage permissions are denied before the export screen opens, so it must ask for
        // them.
        shadowOf(controller.get().getApplication()).denyPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        ActivityController<ActivityExportComb> export = openExport("Scene");
        View overlay = export.get().findViewById(R.id.overlayRequestPermissions);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        ShadowActivity.PermissionsRequest request = shadowOf(export.get()).getLastRequestedPermission();
        assertEquals(3456, request.requestCode);
        // A denied answer must leave the overlay covering the screen.
        export.get().onRequestPermissionsResult(3456, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals(View.VISIBLE, overlay.getVisibility());

        MainScreen.grantRequestedPermissions(export.get());
        // Only after the grant does the overlay go away.
        assertEquals(View.GONE, overlay.getVisibility());
        Screens.close(controller, export);
    }

    @Test
    public void shareAudioSendsTheFilePickedFromTheExportedFiles() throws Exception {
        controller = MainScreen.start();
        File wav = new File(musicDir(), "Beat.wav");
        // A 44-byte file of zeros is enough for the file list to show it.
        Files.write(wav.toPath(), new byte[44]);

        Screens.pickDrawerItem(controller.get(), R.id.action_nav_share_audio);
        // Waits for the file list screen started for a result with request code 18.
        Screens.ForResult<ActivityListFiles> files = new Screens.ForResult<>(controller, ActivityListFiles.class, 18);
        assertEquals(musicDir().getPath(), files.started.intent.getStringExtra("path"));
        // The file list fills in the background, so the test waits before counting its rows.
        MainScreen.awaitBackgroundTasks();
        ListView list = (ListView) files.screen.get().findViewById(R.id.listView);
        assertEquals(1, list.getCount());
        assertEquals("Beat.wav", ((TextView) list.getChildAt(0)).getText().toString());
        list.performItemClick(list.getChildAt(0), 0, 0);
        // Returns the picked file's result to the main screen, which then sends it.
        files.returnTo(controller);

        Screens.assertSent(controller.get(), wav, "audio/*");
    }

    // ---- helpers

    /** Frames of one bar at the tutorial's 120 bpm in 4/4. */
    private static final int BAR = 2 * 44100;

    /** Picks Wav, taps Export, waits until the file is written and returns its bytes. */
    private static byte[] exportWav(Activity screen) throws Exception {
        ((Spinner) screen.findViewById(R.id.spinnerFormat)).setSelection(1);
        assertTrue(screen.findViewById(R.id.btnExport).performClick());
        // The output path is only set once the render has finished, so it marks the file as
        // complete.
        Jobs.runUntil("export finished", () -> AudioEngine.getInstance().renderEngine.getOutputPath() != null);
        // Lets the main looper run the messages posted at the end of the export, such as the
        // status text and toast.
        MainScreen.idle(Duration.ofMillis(100));
        return Files.readAllBytes(new File(AudioEngine.getInstance().renderEngine.getOutputPath()).toPath());
    }

    private static File musicDir() {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "Seqvence");
        // Created here so that tests can place files in it before the app writes there.
        dir.mkdirs();
        return dir;
    }

    private ActivityController<ActivityExportComb> openExport(String what) {
        Screens.pickDrawerItem(controller.get(), R.id.action_nav_export_audio);
        ActivityController<ActivityExportComb> export = Screens.openStarted(controller, ActivityExportComb.class);
        // The drawer item starts the export screen with whatToExport set to Scene or Song
        // depending on the project mode.
        assertEquals(what, export.getIntent().getStringExtra("whatToExport"));
        return export;
    }

    private static String text(ActivityController<? extends Activity> screen, int id) {
        return ((TextView) screen.get().findViewById(id)).getText().toString();
    }

    /** The loudest sample of frames from..to of a 16-bit stereo WAV. */
    private static int peak(byte[] wav, int from, int to) {
        // Starts after the 44-byte header; samples are interleaved left and right, so frame n
        // begins at sample 2n, and frames 0 to 512 cover samples 0 to 1023.
        ShortBuffer samples = ByteBuffer.wrap(wav, 44, wav.length - 44).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
        int peak = 0;
        for (int i = 2 * from; i < 2 * to; i++) {
            // Widening to int makes Math.abs of −32768 give 32768, so full-scale negative samples
            // count as loud.
            peak = Math.max(peak, Math.abs(samples.get(i)));
        }
        return peak;
    }
}
