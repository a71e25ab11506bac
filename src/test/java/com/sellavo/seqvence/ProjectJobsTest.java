/*
 * Drives the main screen under Robolectric through the drawer's project jobs, then checks the
 * engine singleton's dataPath, tempo and ready flag, the files under external storage, and the
 * toasts and dialogs shown. Before each test Screens.newProcess runs, and after it the main screen
 * is finished. Tests that need saved projects build them with userProject, which copies the
 * tutorial's asset files into the user projects folder and changes the tempo in the model. Helpers
 * at the end list a folder's files as relative paths, open the project browser and feed document
 * picker results back into the activity.
 */
package com.sellavo.seqvence;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListView;

import app.context.AudioEngine;
import app.event.EventBase;
import app.event.TempoEvent;
import app.sequence.io.MidiConverter;
import app.sequence.io.SequenceLoader;

import co.seqvence.seqvence2.free.R;

import com.sellavo.seqvence.audioprocess.ByteBlob;
import com.sellavo.seqvence.audioprocess.NativeApi;
import com.sellavo.seqvence.editors.activities.ActivityBrowserProjects;
import com.sellavo.seqvence.editors.browser.FileUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/** The project jobs of the drawer: new, open, save / save as, import and share. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProjectJobsTest {

    /**
     * These are the relative paths a complete project folder holds, with '/' between folder and
     * file, which is the form filesIn returns. Wrapping them in a TreeSet makes the comparisons
     * ignore order.
     */
    private static final String[] PROJECT_FILES = {"SeqvenceModel.json", "engine.dat", "seq/D_0.mid", "seq/D_1.mid", "seq/X_0.mid"};
    /**
     * This is the text of the confirmation dialog; Screens.dialog uses it to find the dialog to
     * press.
     */
    private static final String UNSAVED = "Current project has unsaved changes.";

    /**
     * This stays null if a test fails before the main screen starts, which is why exitApp checks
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
    public void newProjectReplacesTheUnchangedTutorialWithAnEmptyOne() throws Exception {
        controller = MainScreen.start();
        // The tutorial project starts with three clips; after New there must be none.
        assertEquals(3, Screens.clipCount());
        // A Project-01 folder already exists, so the new project must take the next free name,
        // Project-02.
        new File(userProjects(), "Project-01").mkdirs();

        Screens.pickDrawerItem(controller.get(), R.id.action_nav_projects_new);

        // The tutorial has not been edited, so New replaces it without showing a confirmation
        // dialog.
        assertNull("nothing unsaved, nothing asked", ShadowDialog.getLatestDialog());
        assertEquals(0, Screens.clipCount());
        assertEquals(0, MainScreen.sceneGroups(controller.get(), new java.util.ArrayList<>()).get(0)
                .drawData.pattern.clips.size());
        assertEquals(new File(userProjects(), "Project-02").getPath(), engine().dataPath);
    }

    @Test
    public void openLoadsAUserProjectPickedInTheProjectBrowser() throws Exception {
        controller = MainScreen.start();
        File beat = userProject("Beat", 95);

        Screens.openUserProject(controller, "Beat");

        assertEquals(beat.getPath(), engine().dataPath);
        assertEquals(95.0, engine().config.getTempo(), 0);
        assertEquals(3, Screens.clipCount());
        // The tests read ready as the unsaved-changes flag: loading or saving a project clears it,
        // and lengthening a clip sets it.
        assertFalse(engine().ready);
        assertEquals("Beat loaded.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theProjectBrowserRenamesAndDeletesUserProjects() throws Exception {
        controller = MainScreen.start();
        userProject("Beat", 95);
        File groove = userProject("Groove", 100);
        Screens.ForResult<ActivityBrowserProjects> browser = browse();
        ListView list = (ListView) browser.screen.get().findViewById(R.id.listBrowser);
        // The browser opens at its root with two category rows. Inside User projects, a "[..]" row
        // comes first and the project names follow in sorted order.
        assertEquals(List.of("Factory projects", "User projects"), Screens.rows(list));
        Screens.clickRow(list, "User projects");
        assertEquals(List.of("[..]", "Beat", "Groove"), Screens.rows(list));

        // Delete on the "[..]" row, which is no project, does nothing.
        contextMenu(list, "[..]", 1);
        assertEquals(List.of("[..]", "Beat", "Groove"), Screens.rows(list));

        // In the context menu, item 0 opens the rename dialog and item 1 asks before deleting.
        contextMenu(list, "Beat", 0);
        Dialog rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.editKitName)).setText("Song");
        Screens.press(rename, DialogInterface.BUTTON_POSITIVE);
        // The list stays sorted after the rename, so Song now comes after Groove. The renamed
        // folder still holds every project file.
        assertEquals(List.of("[..]", "Groove", "Song"), Screens.rows(list));
        assertEquals(new TreeSet<>(List.of(PROJECT_FILES)), filesIn(new File(userProjects(), "Song")));

        contextMenu(list, "Groove", 1);
        Screens.press(Screens.dialog("Groove will be deleted."), DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of("[..]", "Song"), Screens.rows(list));
        assertFalse(groove.exists());
        Screens.close(controller, browser.screen);
    }

    @Test
    public void unsavedChangesAreConfirmedBeforeANewOrOpenedProjectReplacesThem() throws Exception {
        controller = MainScreen.start();
        File beat = userProject("Beat", 95);
        // The drum clip becomes two bars long, which leaves the project with unsaved changes.
        Screens.lengthenDrumClip(controller);

        Screens.pickDrawerItem(controller.get(), R.id.action_nav_projects_new);
        // Neutral cancels New, so the two-bar clip and the unsaved state remain.
        Screens.press(Screens.dialog(UNSAVED), DialogInterface.BUTTON_NEUTRAL);
        assertEquals(2 * Screens.ticksPerBar(), Screens.drumClipLength());
        assertTrue(engine().ready);

        // Opening a project pauses the main screen, which autosaves: the changes stay unsaved.
        Screens.openUserProject(controller, "Beat");
        // Until the dialog is answered, Beat has not replaced the current project, so the tempo is
        // still the tutorial's 120.
        assertEquals(120.0, engine().config.getTempo(), 0);
        // Positive discards the changes: Beat's path and tempo 95 take over and the drum clip is
        // one bar again.
        Screens.press(Screens.dialog(UNSAVED), DialogInterface.BUTTON_POSITIVE);
        assertEquals(beat.getPath(), engine().dataPath);
        assertEquals(95.0, engine().config.getTempo(), 0);
        assertEquals(Screens.ticksPerBar(), Screens.drumClipLength());
    }

    @Test
    public void saveAsksANameThenWritesTheProjectFolderAndSavesInPlaceNextTime() throws Exception {
        controller = MainScreen.start();
        Screens.awaitEngineTracks();
        Screens.lengthenDrumClip(controller);

        Screens.pickDrawerItem(controller.get(), R.id.action_nav_projects_save);
        AlertDialog nameDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText name = (EditText) nameDialog.findViewById(R.id.editKitName);
        // No user project exists yet, so the name dialog suggests the first default name,
        // Project-01.
        assertEquals("Project-01", name.getText().toString());
        name.setText("My Song");
        Screens.press(nameDialog, DialogInterface.BUTTON_POSITIVE);

        File saved = new File(userProjects(), "My Song");
        assertEquals(saved.getPath(), engine().dataPath);
        assertFalse(engine().ready);
        assertEquals("Saved to User projects.", ShadowToast.getTextOfLatestToast());
        assertEquals(new TreeSet<>(List.of(PROJECT_FILES)), filesIn(saved));
        // The saved clip file, loaded back, keeps the two-bar length given by lengthenDrumClip.
        assertEquals(2 * Screens.ticksPerBar(),
                SequenceLoader.loadSequence(controller.get(), saved + "/seq/D_0.mid").getLength());
        // The engine state read now through NativeApi must match engine.dat byte for byte.
        ByteBlob state = new ByteBlob();
        NativeApi.copyEngineState(state);
        assertArrayEquals(state.bytes, Files.readAllBytes(new File(saved, "engine.dat").toPath()));

        // The project has a folder now: Save writes there without asking.
        new File(saved, "seq/D_0.mid").delete();
        ShadowToast.reset();
        Screens.pickDrawerItem(controller.get(), R.id.action_nav_projects_save);
        assertTrue(new File(saved, "seq/D_0.mid").isFile());
        assertEquals("Saved to User projects.", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aSaveThatCannotBeWrittenSaysSoAndTheChangesStayUnsaved() throws Exception {
        controller = MainScreen.start();
        Screens.lengthenDrumClip(controller);
        // A file where the user projects folder should be leaves no place to write the project.
        FileUtils.deleteRecursively(userProjects());
        Files.write(userProjects().toPath(), new byte[0]);

        Screens.saveAs(controller.get(), "My Song");
        assertEquals("Project could not be saved.", ShadowToast.getTextOfLatestToast());
        // The failed save leaves ready true, so the changes still count as unsaved.
        assertTrue(engine().ready);
        // A clip file fails the same way.
        assertFalse(MidiConverter.exportMidi(engine().config.getChannel(201).getSlot(0).events, userProjects().getParentFile()));
    }

    @Test
    public void aBackupThatCannotCopyAFileSaysSoAndSharesNothing() throws Exception {
        controller = MainScreen.start();
        File sdcard = Environment.getExternalStorageDirectory();
        // This gives the backup a file in the seqvence folder that it has to copy.
        Files.writeString(new File(sdcard, "seqvence/notes.txt").toPath(), "keep");
        // A folder stands where the backup's copy of that file goes.
        assertTrue(new File(sdcard, "SeqvenceBackup/notes.txt/old").mkdirs());

        // The test_backup item is run straight through the drawer menu. performIdentifierAction
        // returns true only if the item was found and handled.
        assertTrue(Screens.drawer(controller.get()).performIdentifierAction(R.id.test_backup, 0));
        assertEquals("Backup could not be written.", ShadowToast.getTextOfLatestToast());
        // No zip is left at the storage root, so there is nothing to share.
        assertFalse(new File(sdcard, "SeqvenceBackup.zip").exists());
    }

    @Test
    public void theTutorialsArrangementClipSavedWithTheProjectIsBackWhenItIsOpened() throws Exception {
        controller = MainScreen.start();
        // The tutorial's arrangement clip (channel 203) places its second pattern in bar 2.
        Screens.saveAs(controller.get(), "With sequence");
        Screens.pickDrawerItem(controller.get(), R.id.action_nav_projects_new);
        // After New, slot 0 of channel 203 is empty, so a clip there after reopening must have
        // come from the saved project.
        assertNull(engine().config.getChannel(203).getSlot(0));

        Screens.openUserProject(controller, "With sequence");
        assertEquals(3, Screens.clipCount());
        List<EventBase> steps = engine().config.getChannel(203).getSlot(0).events.getEvents();
        assertEquals(2, steps.size());
        assertEquals(Screens.ticksPerBar(), steps.get(1).ppq);
        // The second event's start and end values must come back unchanged after saving and
        // reopening.
        assertEquals(List.of(201, 1), List.of(((TempoEvent) steps.get(1)).startValue, ((TempoEvent) steps.get(1)).endValue));
    }

    @Test
    public void saveAsReplacesAnotherProjectOnlyWhenConfirmedAndNeverWithoutAName() throws Exception {
        controller = MainScreen.start();
        File other = userProject("Beat", 95);
        // This copy of D_0.mid has a name outside PROJECT_FILES and shows whether Beat's folder
        // gets cleared. Cancelled or refused saves must keep it, and a confirmed overwrite must
        // remove it.
        File stale = new File(other, "seq/K_3.mid");
        Files.copy(new File(other, "seq/D_0.mid").toPath(), stale.toPath());

        // Both an empty name and ".." are refused: the dialog closes, Beat stays the only user
        // project and the marker file remains.
        Screens.saveAs(controller.get(), "");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        Screens.saveAs(controller.get(), "..");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(List.of("Beat"), List.of(userProjects().list()));
        assertTrue(stale.exists());

        Screens.saveAs(controller.get(), "Beat");
        // Neutral on the name clash leaves Beat untouched, and the project keeps its default
        // Project-01 path.
        Screens.press(Screens.dialog("Project with this name already exists."), DialogInterface.BUTTON_NEUTRAL);
        assertTrue(stale.exists());
        assertEquals(new File(userProjects(), "Project-01").getPath(), engine().dataPath);

        Screens.saveAs(controller.get(), "Beat");
        // Positive replaces Beat's folder. Only the project files remain, and the model's tempo is
        // the current project's 120, not Beat's 95.
        Screens.press(Screens.dialog("Project with this name already exists."), DialogInterface.BUTTON_POSITIVE);
        assertFalse("old clip files go", stale.exists());
        assertEquals(new TreeSet<>(List.of(PROJECT_FILES)), filesIn(other));
        assertEquals(120.0, model(other).getDouble("tempo"), 0);
        assertEquals(other.getPath(), engine().dataPath);
    }

    @Test
    public void importUnpacksAPickedZipIntoUserProjectsAndLoadsIt() throws Exception {
        controller = MainScreen.start();
        // The zip holds Beat's project files at its root. Because building them also creates a
        // Beat folder, the import must pick the free name Beat-01.
        File zip = download("Beat.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            File beat = userProject("Beat", 95);
            for (String file : PROJECT_FILES) {
                out.putNextEntry(new ZipEntry(file));
                out.write(Files.readAllBytes(new File(beat, file).toPath()));
            }
        }

        pickDocument(Uri.fromFile(zip));

        File imported = new File(userProjects(), "Beat-01");
        assertEquals(new TreeSet<>(List.of(PROJECT_FILES)), filesIn(imported));
        assertEquals(imported.getPath(), engine().dataPath);
        assertEquals(95.0, engine().config.getTempo(), 0);
        assertEquals("Beat-01 loaded.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void importOfAFileThatIsNoZipShowsAnErrorAndKeepsTheProject() throws Exception {
        controller = MainScreen.start();
        // The current path is recorded so the test can show that a failed import keeps it.
        String project = engine().dataPath;
        File notZip = download("notes.zip");
        Files.write(notZip.toPath(), "no archive".getBytes(StandardCharsets.UTF_8));

        pickDocument(Uri.fromFile(notZip));

        // The result of this call is not used; it only requires that the load-failed message was
        // shown.
        Screens.dialog(controller.get().getString(R.string.msg_project_load_unsuccessful));
        assertEquals(project, engine().dataPath);
        assertEquals(3, Screens.clipCount());
    }

    @Test
    public void shareSendsACopyOfTheCurrentProjectAsAZipAndItStaysUnsaved() throws Exception {
        controller = MainScreen.start();
        String project = engine().dataPath;
        Screens.lengthenDrumClip(controller);

        Screens.pickDrawerItem(controller.get(), R.id.action_nav_projects_share);
        MainScreen.awaitBackgroundTasks();

        // The share zip is named after the current project and goes to a temporary folder, not to
        // the user projects folder.
        File zip = new File(Environment.getExternalStorageDirectory(), "seqvence/user_projects_temp/Project-01.zip");
        Screens.assertSent(controller.get(), zip, "application/zip");
        TreeSet<String> entries = new TreeSet<>();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                entries.add(entry.getName());
            }
        }
        assertEquals(new TreeSet<>(List.of(PROJECT_FILES)), entries);
        assertEquals(project, engine().dataPath);
        assertTrue("the copy is no save of the project", engine().ready);
    }

    // ---- helpers

    private static AudioEngine engine() {
        return AudioEngine.getInstance();
    }

    private static File userProjects() {
        // User projects live in this folder on external storage; one test replaces it with a plain
        // file.
        return new File(Environment.getExternalStorageDirectory(), "seqvence/user_preset_projects");
    }

    /**
     * This creates the public Downloads folder if it is missing, and returns a path inside it
     * without creating the file.
     */
    private static File download(String name) {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        dir.mkdirs();
        return new File(dir, name);
    }

    /**
     * Reads the project's model file as UTF-8 so its fields, such as tempo, can be checked.
     */
    private static JSONObject model(File project) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(
                new File(project, "SeqvenceModel.json").toPath()), StandardCharsets.UTF_8));
    }

    /** A project the user saved earlier: the tutorial's files, with another tempo. */
    private File userProject(String name, int tempo) throws Exception {
        // The tutorial is read from the app's assets through controller, so the main screen must
        // be started first. Only the JSON model is parsed to set the tempo; every other file is
        // copied byte for byte.
        File dir = new File(userProjects(), name);
        for (String file : PROJECT_FILES) {
            File to = new File(dir, file);
            to.getParentFile().mkdirs();
            try (InputStream in = controller.get().getAssets().open(
                    "files7cffee04b571/Presets/v2/Projects/Tutorial01/" + file)) {
                byte[] bytes = in.readAllBytes();
                Files.write(to.toPath(), !file.endsWith(".json") ? bytes : new JSONObject(
                        new String(bytes, StandardCharsets.UTF_8)).put("tempo", tempo).toString().getBytes());
            }
        }
        return dir;
    }

    private static TreeSet<String> filesIn(File dir) {
        TreeSet<String> names = new TreeSet<>();
        // A missing path or a plain file gives an empty set. Files in subfolders are named with
        // their folder prefix, for example seq/D_0.mid.
        for (File file : dir.isDirectory() ? dir.listFiles() : new File[0]) {
            if (file.isDirectory()) {
                for (String inner : filesIn(file)) {
                    names.add(file.getName() + "/" + inner);
                }
            } else {
                names.add(file.getName());
            }
        }
        return names;
    }

    private Screens.ForResult<ActivityBrowserProjects> browse() {
        Screens.pickDrawerItem(controller.get(), R.id.action_nav_projects_open);
        return new Screens.ForResult<>(controller, ActivityBrowserProjects.class, 16);
    }

    /** A long press on a row of the project list, then an item of its context menu. */
    private static void contextMenu(ListView list, String row, int item) {
        // The row's index in Screens.rows is used as the child index, which works only while every
        // row is laid out without scrolling.
        assertTrue(list.getChildAt(Screens.rows(list).indexOf(row)).performLongClick());
        MainScreen.idle(Duration.ZERO);
        // The long press shows the context menu as an AlertDialog list, and the item is picked by
        // its position in that list.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
        MainScreen.idle(Duration.ofMillis(100));
    }

    /** Drawer "Import", then the file the user picks in the system's document picker. */
    private void pickDocument(Uri uri) throws Exception {
        Screens.pickDrawerItem(controller.get(), R.id.action_nav_projects_import);
        // Import must start ACTION_OPEN_DOCUMENT for zip files with request code 17.
        ShadowActivity.IntentForResult picker = shadowOf(controller.get()).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        assertEquals("application/zip", picker.intent.getType());
        assertEquals(17, picker.requestCode);
        // The main screen is paused while the result arrives and resumed afterwards, as happens
        // when a real picker returns. Waiting for background tasks lets the unpacking and loading
        // finish before the caller asserts.
        controller.pause();
        shadowOf(controller.get()).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(uri));
        controller.resume();
        MainScreen.awaitBackgroundTasks();
    }
}
