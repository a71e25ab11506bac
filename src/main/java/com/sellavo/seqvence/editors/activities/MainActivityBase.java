/*
 * Runs the main screen: a three-page pager, a navigation drawer and a play button, on top of a
 * single shared audio engine that it starts on a fresh launch and stops only when the activity
 * finishes. The drawer and the activity results drive project work: new, open, import, save,
 * save-as, share and backup. A project is a folder of per-channel MIDI clips under seq, a model
 * JSON file and an engine.dat blob, and loadProjectFiles and saveProjectFiles are the two sides of
 * that layout. The engine's ready flag works as an unsaved-changes marker that gates the
 * confirmation dialogs. Dialog answers return through onTextConfirmed and onPositive, keyed by the
 * "what" bundle entry, and a reload asked for while paused is held back until onResume.
 */
package com.sellavo.seqvence.editors.activities;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.OpenableColumns;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.SparseArray;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import co.seqvence.seqvence2.free.R;

import com.sellavo.seqvence.audioprocess.NativeApi;
import com.sellavo.seqvence.app.SeqvenceFiles;
import com.sellavo.seqvence.editors.browser.FileUtils;
import com.sellavo.seqvence.editors.fragment_combinator.CombinatorHolderFragment;
import com.sellavo.seqvence.editors.fragment_xy_controller.XYControllerFragment;

import app.base.Listener;
import app.base.Notifier;
import app.config.AppConfig;
import com.sellavo.seqvence.audioprocess.ByteBlob;
import app.util.Preconditions;
import app.config.AutomationRef;
import app.config.Channel;
import app.config.Clip;
import app.config.Event;
import app.config.EventList;
import app.config.ParamInfo;
import app.config.Pattern;
import app.config.Section;
import app.config.Sequence;
import app.context.AudioEngine;
import app.editor.base.SequencerActionHelper;
import app.ui.dialog.ConfirmDialogFragment;
import app.ui.dialog.DialogMarker;
import app.ui.dialog.TextInputDialogFragment;
import app.sequence.io.MidiConverter;
import app.sequence.io.SequenceLoader;
import app.menu.MenuFragment;
import app.scenes.ScenesHolderFragment;
import app.sequencer.ui.DrumPattern;
import app.sequencer.ui.SeqMath;
import app.sequencer.ui.SequencerState;
import app.sequencer.ui.UiStateController;
import app.event.SampleEvent;
import app.library.LibraryStatus;
import app.library.SampleLibrary;
import app.library.SampleLibraryLoader;
import app.util.EventUtils;
import music.theory.IntPair;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses supply onProjectReset, showQuickStartTutorials, refreshTab and refreshNavigation. The
 * activity itself is the drawer listener, the engine event listener (onEvent) and the target of
 * the text-input and confirm dialogs, so every answer to those dialogs comes back to the methods
 * below.
 */
public abstract class MainActivityBase extends AudioActivityBase
        implements NavigationView.OnNavigationItemSelectedListener,
        Listener, DialogMarker, TextInputDialogFragment.TextInputListener, ConfirmDialogFragment.ConfirmListener {

    /**
     * Play button; its icon follows the transport through SequencerActionHelper.updatePlayButton,
     * called from onEvent and reloadMainFragment.
     */
    private FloatingActionButton fab;
    /**
     * Keeps the Scene and Song fragments it created, so reloadMainFragment can refresh them after
     * a project change.
     */
    private SectionsPagerAdapter sectionsAdapter;
    ViewPager viewPager;
    private NavigationView navView;
    /**
     * Created in onCreate after the first posts would be needed, and used by onStart and onResume.
     * Everything posted here is dropped in onDestroy.
     */
    protected Handler handler;

    /**
     * True from onPause to onResume; reloadOrDefer reads it to decide whether the fragments may be
     * rebuilt now.
     */
    private boolean paused = false;
    /**
     * Set by reloadOrDefer while paused and consumed once in onResume, so several deferred reloads
     * collapse into one.
     */
    private boolean reloadPending = false;

    /**
     * Draft folder inside the app's private files directory; saveAutosave writes the whole project
     * here on every pause.
     */
    protected String autosavePath;
    /**
     * Folder for user projects. Saves, imports and newly generated project names all resolve
     * inside it.
     */
    private String presetProjectsPath;


    /**
     * Template project that createNewProject and the confirmCreateNew answer pass to
     * createProject.
     */
    protected static final String emptyProjectPath = "files7cffee04b571/Presets/v2/Projects"
            + File.separator + "Empty Project";

    /**
     * Second bundled project path, built the same way as the empty template.
     */
    protected static final String tutorialProjectPath = "files7cffee04b571/Presets/v2/Projects"
            + File.separator + "Tutorial01";

    // project loading flag
    protected boolean sessionNeedsLoad = false;

    Runnable deferredRunnable = new InitViewsRunnable(this);

    /**
     * On a fresh process this starts the engine, the sample library setup and the startup video.
     * On a recreation, such as a rotation, the engine instance already exists, so only the views,
     * listeners and delayed runnables are set up again.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be in place before super.onCreate and setContentView inflate any view,
        // or the layout would be built with the manifest theme.
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar appBar = getSupportActionBar();
        appBar.setDisplayHomeAsUpEnabled(false);

        final DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        // The toggle listens to the drawer. syncState aligns the toolbar icon with whether the
        // drawer is currently open or closed.
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        navView = (NavigationView) findViewById(R.id.nav_view);
        navView.setNavigationItemSelectedListener(this);

        // A null tint list makes the drawer show menu icons in their own colours instead of
        // tinting them all alike.
        navView.setItemIconTintList(null);

        // Keeps the display on while this window is visible, so the screen does not sleep during
        // playback.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Create the adapter that will return a fragment for each of the three pages
        sectionsAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        viewPager = (ViewPager) findViewById(R.id.container);
        viewPager.setAdapter(sectionsAdapter);

        fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new ActionClickListener(this));

        // Path of the private drafts folder. Only the hidden .autosave child is used here.
        final String parentDraftDir = getFilesDir() + File.separator
                + "user_draft_projects";
        autosavePath = parentDraftDir + File.separator + ".autosave";

        presetProjectsPath = SeqvenceFiles.getRootDir(this).getAbsolutePath() + File.separator
                + "user_preset_projects";

        // A null engine means the process is fresh. Only then is the library setup run and the
        // startup video considered, so a rotation does not repeat them.
        sessionNeedsLoad = false;
        if (AudioEngine.getInstance() == null) {
            AudioEngine.start(getApplicationContext());
            sessionNeedsLoad = true;
        }

        // boot retained fragment
        MenuFragment retainedFragment = (MenuFragment) getSupportFragmentManager()
                .findFragmentByTag("tagFragmentRetained");
        // A fragment found under this tag has survived recreation, so a new one is added only on
        // the first create. Its engine reference is refreshed below in both cases.
        if (retainedFragment == null) {
            retainedFragment = new MenuFragment();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(retainedFragment, "tagFragmentRetained");
            transaction.commit();
        }
        // Assigned after the engine may have been started above, so the fragment never receives a
        // null engine on a fresh launch.
        retainedFragment.app = AudioEngine.getInstance();

        AudioEngine.getInstance().tickDispatcher.start(500, 50);

        // The library task runs only with a freshly started engine; its onPostExecute sets the
        // engine's running flag.
        if (sessionNeedsLoad) {
            new LibrarySetupTask().execute(this);
        }

        // set listeners
        AudioEngine.getInstance().processor.addListener(this);
        // Both registrations are undone in onDestroy, so each activity instance is registered
        // exactly once on the processor and on the config.
        AudioEngine.getInstance().config.addListener(this);

        handler = new Handler();
        // Always computed after the engine may have been started, so sessionIsNull is false
        // whenever start produced an instance. It is only logged.
        boolean firstLoad = (savedInstanceState == null);
        boolean sessionIsNull = (AudioEngine.getInstance() == null);

        Log.d("ActivityMainBase", "onCreate: savedStateNull= " + firstLoad
                + " sessionWasNull= " + sessionNeedsLoad
                + " sessionIsNull= " + sessionIsNull);

        // The startup video is posted only when there is no saved state and the engine was just
        // created.
        if (firstLoad && sessionNeedsLoad) {
            postStartupLoad();
        }

        // Three staggered one-shot runnables: page selection at 1000 ms, delayed start at 2000 ms
        // and the button at 4500 ms. Any still pending when the activity is destroyed are removed
        // there.
        handler.postDelayed(new SetPagerPageRunnable(this), 1000);
        handler.postDelayed(new ShowFabRunnable(this), 4500);
        handler.postDelayed(new DelayedStartRunnable(this), 2000);
    }

    /**
     * Listeners are removed on every destroy, but the engine stops only when the activity is
     * finishing, so a configuration change keeps playback and the loaded project alive.
     */
    @Override
    protected void onDestroy(){
        super.onDestroy();
        if (handler != null) {
            // A null token removes every pending runnable and message, so none of the delayed
            // tasks run against a destroyed activity.
            handler.removeCallbacksAndMessages(null);
        }

        // Guarded because the engine may already be gone when the activity is destroyed.
        if (AudioEngine.getInstance() != null && AudioEngine.getInstance().processor != null)
            AudioEngine.getInstance().processor.removeListener(this);

        if (AudioEngine.getInstance() != null && AudioEngine.getInstance().config != null)
            AudioEngine.getInstance().config.removeListener(this);

        if (isFinishing() && AudioEngine.getInstance() != null) {
            AudioEngine.stop(getApplicationContext());
        }
    }

    @Override
    protected void onPause(){
        super.onPause();
        paused = true;
        // A finishing activity releases the retained fragment's engine reference. Every pause
        // then autosaves with overwrite, which replaces the old .autosave directory.
        if(isFinishing()){
            // release retained fragment
            MenuFragment retainedFragment = (MenuFragment) getSupportFragmentManager()
                    .findFragmentByTag("tagFragmentRetained");
            // Clearing app before removing the fragment drops its link to the engine even if the
            // transaction is applied later.
            if (retainedFragment != null) {
                retainedFragment.app = null;
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.remove(retainedFragment);
                transaction.commit();
            }
        }
        // Runs on every pause, finishing or not. It reads the engine through
        // AudioEngine.getInstance(), not through the retained fragment released just above.
        saveAutosave(true);
        onPauseHook();
        Log.d("ActivityMainBase", "onPause:");
    }

    /**
     * Request code 123 is the one used by requestStoragePermissions. Only the first result is
     * examined, which is the read permission in that request.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions,
            int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // An empty grantResults array, which happens when the request is interrupted, is treated
        // the same as a denial.
        if (requestCode == 123
                && (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)) {
            // The dialog's single button is the only way out, and it ends the app rather than
            // continuing without storage access.
            AlertDialog alertDialog = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle).create();
            alertDialog.setTitle(R.string.app_name);
            alertDialog.setMessage(getString(R.string.msg_permission_not_granted));
            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.btn_close),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Above Lollipop every activity in the task is finished; on Lollipop
                            // and below only this one. In both cases System.exit then ends the
                            // process.
                            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                                finishAffinity();
                            } else {
                                finish();
                            }
                            System.exit(0);
                        }
                    });
            alertDialog.show();
        }
    }

    /**
     * onActivityResult runs before onResume, so a reload it requests is still deferred and applied
     * here, once the fragments can be changed.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // reload project (delayed)
        paused = false;
        // Cleared only after the reload, so the reload sees paused already false.
        if (reloadPending) {
            reloadMainFragment();
            reloadPending = false;
        }

        Log.d("ActivityMainBase", "onResume: ");
        onResumeHook();

        // Posted on every resume, so the button is shown again 5000 ms after returning to the
        // screen.
        handler.postDelayed(new FabShowRunnable(this), 5000);

    }

    /**
     * The bundle is emptied and super is not called, so no view or fragment state is handed to the
     * system to restore.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.clear();
    }

    /**
     * Posted on each start, so the runnable runs 4000 ms after every return to the foreground, not
     * just the first.
     */
    @Override
    protected void onStart() {
        super.onStart();
        handler.postDelayed(new ActionRunnable(this), 4000);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Back first closes an open drawer. Otherwise it asks before leaving, and nothing else happens
     * when the user answers No.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Exit app?");
            builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // MainActivityBase.super calls the inherited back handling directly and skips
                    // this override, which would otherwise just show the dialog again.
                    MainActivityBase.super.onBackPressed();
                }
            });
            builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
        }
    }

    /**
     * FragmentPagerAdapter calls getItem only when it needs a new fragment for a position, so
     * sceneFragment and songFragment stay null until pages 1 and 2 are first built.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public CombinatorHolderFragment sceneFragment;
        public ScenesHolderFragment songFragment;

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {

            // Position 0 is the XY page, 1 the Scene page, and any other position, in practice 2,
            // the Song page.
            if(position==0){
                return new XYControllerFragment();
            }  else if(position==1){
                sceneFragment = new CombinatorHolderFragment();
                return sceneFragment;
            } else {
                songFragment = new ScenesHolderFragment();
                return songFragment;
            }
        }

        /**
         * Must agree with the title array in getPageTitle and the three branches of getItem.
         */
        @Override
        public int getCount() {
            // Show 3 total pages.
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Indexed directly by position, so position has to lie in 0..2, which getCount
            // guarantees to the pager.
            return (new String[]{"XY", "Scene", "Song"})[position];
        }
    }

    /**
     * Index of the visible pager page: 0 XY, 1 Scene, 2 Song.
     */
    public int getCurrentPage(){
        return viewPager.getCurrentItem();
    }

    // replace current main UI fragment
    private void reloadMainFragment(){
        // Rebuilds the Scene and Song contents for the new project, switches to the Scene page and
        // syncs the play button. It changes fragments, so it is called only through reloadOrDefer
        // or from onResume.
        Log.d("ActivityMainBase", "reloadMainFragment: ");
        // Each page is refreshed only if the adapter has already created it; pages not built yet
        // will show the new data when they are created.
        if(sectionsAdapter.sceneFragment != null) {
            sectionsAdapter.sceneFragment.attachCombinatorFragment();
        }
        if (sectionsAdapter.songFragment != null) {
            sectionsAdapter.songFragment.showScenesFragment();
        }
        // set page
        viewPager.setCurrentItem(1);

        // Needed because loading stops playback, and the button must show the stopped state.
        SequencerActionHelper.updatePlayButton(fab, this, AudioEngine.getInstance().processor);
    }

    /**
     * The "what" value saveAskName is what onTextConfirmed checks to treat the entered text as a
     * project name. projectName is shown as the initial text.
     */
    public void showSaveAsDialog(String projectName){
        Bundle dialogBundle = new Bundle();
        dialogBundle.putString("what", "saveAskName");

        // The dialog is shown through the framework fragment manager, not the support one used for
        // the pager and the retained fragment.
        TextInputDialogFragment.newInstance(
                "Enter project name",
                "parentActivity",
                projectName, dialogBundle)
                .show(getFragmentManager(), "dialogEnterName");
    }

    //-----------------------------------------------

    final void requestStoragePermissions(){
        // Both permissions are checked and requested together; the request goes out if either one
        // is missing.
        boolean pRead = (ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
        boolean pWrite = (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);

        if(!pRead || !pWrite){
            // The result comes back to onRequestPermissionsResult with the same code, 123.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    123);
        }
    }

    /**
     * The panel is shown while the QUICK_WATCH_REMOVED preference is false, which is its default.
     */
    final void showQuickStart(){

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        boolean removed =  prefs.getBoolean("QUICK_WATCH_REMOVED", false);

        View quickStartHolder = findViewById(R.id.quickStartHolder);
        // Each view is null-checked, so a layout without the quick-start panel or its buttons is
        // simply skipped.
        if(!removed && quickStartHolder!=null) {
            quickStartHolder.setVisibility(View.VISIBLE);

            Button tutorialsBtn = (Button) findViewById(R.id.btnWatchQuickStart);
            if (tutorialsBtn != null) {
                tutorialsBtn.setOnClickListener(new TutorialsClickListener(this));
            }
            Button closeBtn = (Button) findViewById(R.id.btnCloseQuickStart);
            if (closeBtn != null) {
                closeBtn.setOnClickListener(new HideQuickWatchClickListener(this, quickStartHolder));
            }
        }
    }

    //-------------------------------------------------------------

    final void hideVideoView(){
        // The holder is hidden and then detached from its parent, so it takes no layout space and
        // no longer keeps the video view in the hierarchy.
        FrameLayout videoHolder = (FrameLayout)findViewById(R.id.videoViewHolder);
        if(videoHolder!=null){
            videoHolder.setVisibility(View.GONE);
            // from rootView remove container with videoview
            ViewGroup rootView = (ViewGroup) videoHolder.getParent();
            if(rootView!=null){
                rootView.removeView(videoHolder);
            }
        }
    }

    //-------------------------------------------------------------

    private void startNewAppActivity() {
        // write current time to prefs
        long currentTime = System.currentTimeMillis();
        // Uses the same key as openNewAppIfDue, so opening the screen from the menu also restarts
        // the three-day wait.
        SharedPreferences.Editor prefsEditor = getPreferences(MODE_PRIVATE).edit();
        prefsEditor.putLong("newAppLastTime2", currentTime).commit();

        Intent intent = new Intent(this, ActivityNewApp.class);
        this.startActivity(intent);
    }

    /**
     * With no stored time the default 0 makes the difference huge, so the first call always opens
     * the screen.
     */
    final void openNewAppIfDue(){
        long currentTime = System.currentTimeMillis();
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        // 259200000 ms is 3 × 24 × 60 × 60 × 1000, three days. A check made 2 days after the
        // stored time does nothing; one made 3 days and 1 ms after it opens the screen.
        long windowLastTime = prefs.getLong("newAppLastTime2", 0);

        // at most once every three days
        if( (currentTime-windowLastTime) > 259200000L ) {
            // record past time in prefs
            prefs.edit().putLong("newAppLastTime2", currentTime).commit();
            // The new time is committed before the activity starts, so a quick second call does
            // not open it twice.
            Intent intent = new Intent(this, ActivityNewApp.class);
            this.startActivity(intent);
        }
    }

    //---------------------------------------------------

    protected void reloadOrDefer(){
        // A reload while paused only sets a flag; onResume performs it once. Both branches end
        // with reloadMainFragment running while the activity is resumed.
        if (paused) {
            reloadPending = true;
        } else {
            reloadMainFragment();
        }
    }

    //-------------------------------------------------------

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        // The request codes match their launch points: 15 project settings, 16 the project
        // browser, 17 the zip picker from importProject, 18 the audio file list from shareAudio.
        // Cancelled results change nothing.
        super.onActivityResult(requestCode, resultCode, resultIntent);

        switch (requestCode){
            case 16:
                if(resultCode == RESULT_OK) {
                    String projectPath=resultIntent.getExtras().getString("result");
                    boolean rewarded=resultIntent.getExtras().getBoolean("rewarded", true);
                    // Bundled and user paths, with or without a leading slash, take the same route
                    // through loadProjectWithConfirm.
                    if(projectPath.startsWith("files7cffee04b571/Presets/v2/Projects")
                            || projectPath.startsWith("/files7cffee04b571/Presets/v2/Projects")) {
                        loadProjectWithConfirm(projectPath);
                    } else {
                        loadProjectWithConfirm(projectPath);
                    }
                }
                break;

            case 15:
                if(resultCode == RESULT_OK) {
                    // Playback is stopped before the grid changes; state 0 is the value the code
                    // treats as already stopped.
                    if (AudioEngine.getInstance().processor.getState() != 0) {
                        SequencerActionHelper.stopPlayback(AudioEngine.getInstance().processor, true);
                    }
                    // Each missing extra falls back to 4, so an empty result gives a 4/4 grid with
                    // subdivision 4.
                    int num = resultIntent.getExtras().getInt("num", 4);
                    int denom = resultIntent.getExtras().getInt("denom", 4);
                    int subdiv = resultIntent.getExtras().getInt("subdiv", 4);

                    double tempo = AudioEngine.getInstance().config.getTempo();

                    // numerator, denominator, subdivision
                    AudioEngine.getInstance().config.initialize(num, denom, subdiv);
                    // Listeners are told of the new grid on the config (5) and on the clock (3)
                    // before the fragments are reloaded.
                    AudioEngine.getInstance().config.notifyListeners(5, null, null);
                    AudioEngine.getInstance().clock.notifyListeners(3, null, null);

                    Log.d("ActivityMainBase", "onActivityResult: transport stop");
                    // Deferred in practice, because this callback arrives while paused is still
                    // true.
                    reloadOrDefer();
                }
                break;

            case 17:
                if(resultCode == RESULT_OK) {
                    importProjectFromUri(resultIntent.getData());
                }
                break;

            case 18:
                if(resultCode == RESULT_OK){
                    // The file list is expected to return an absolute path; nothing is shared when
                    // none is given.
                    String path = resultIntent.getExtras().getString("path", null);
                    if (path != null) {
                        File fileAudio = new File(path);
                        // The authority must match the FileProvider declared in the manifest, and
                        // the file must lie under one of its configured paths.
                        Uri uri = FileProvider.getUriForFile(this, "com.sellavo.seqvence", fileAudio);
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_SEND);
                        intent.putExtra(Intent.EXTRA_SUBJECT,fileAudio.getName());
                        intent.putExtra(Intent.EXTRA_STREAM, uri);
                        // Grants the receiving app temporary read access to the content URI,
                        // without which it could not open the file.
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        intent.setType("audio/*");
                        startActivity(Intent.createChooser(intent, "Share " + fileAudio.getName()));
                    }
                }
                break;
        }
    }

    /**
     * Playback is stopped before leaving the screen. The picker offers only openable documents of
     * zip type, and its result comes back as request 17.
     */
    private void importProject(){
        SequencerActionHelper.stopPlayback(AudioEngine.getInstance().processor, true);
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("application/zip");

        startActivityForResult(intent, 17);
    }

    //----- project management ----------------------------

    protected void importProjectFromUri(Uri sourceUri){
        // copy input file to app temp folder, then unpack it into the user projects

        String baseName = new File(getDisplayName(sourceUri)).getName();
        // The display name goes through File.getName, which drops any directory part, and
        // nextFreeName then picks an unused folder name from the name without its extension.
        String projectName = FileUtils.nextFreeName(presetProjectsPath, FileUtils.stripExtension(baseName) );
        // Checked on both the file name and the chosen folder name; if either is empty, a dot name
        // or contains a slash, the import stops without copying anything.
        if (!isPlainName(baseName) || !isPlainName(projectName)) {
            return;
        }
        String projectDstPath = presetProjectsPath + File.separator + projectName;
        String projectTempPath = SeqvenceFiles.getRootDir(this) + File.separator + "user_projects_temp";
        String project_temp_zip = projectTempPath + File.separator + baseName;

        // Copying and unpacking run in the task off the main thread; this method returns right
        // after starting it.
        new CopyUriTask(this, projectTempPath, project_temp_zip, projectDstPath).execute(sourceUri);

    }

    private void shareAudio() {

        // Stopped before the file list opens; the chosen file returns as request 18 and is shared
        // from onActivityResult.
        SequencerActionHelper.stopPlayback(AudioEngine.getInstance().processor, true);
        Intent intent = new Intent(this, ActivityListFiles.class);
        intent.putExtra("path", SeqvenceFiles.getMusicDir().getAbsolutePath());
        this.startActivityForResult(intent, 18);
    }

    private void shareUserProjects(){
        // The task is given the temp folder under the root directory, not the user projects folder
        // itself.
        new ZipFolderTask(this)
                .execute(SeqvenceFiles.getRootDir(this) + File.separator
                        + "user_projects_temp");
    }

    /**
     * Same share flow as request 18, but for a zip archive: content URI, read grant, chooser.
     */
    final void shareProjectArchive(String archivePath){
        File archiveFile = new File(archivePath);
        Uri uri = FileProvider.getUriForFile(this, "com.sellavo.seqvence", archiveFile);
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_SUBJECT, archiveFile.getName());
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setType("application/zip");
        startActivity(Intent.createChooser(intent, "Share " + archiveFile.getName()));
    }

    /**
     * The action depends on dataPath. An existing file path is saved in place. A file path whose
     * folder is gone asks for a name. A bundled asset path, which cannot be written, asks for a
     * name and offers the next free Project name. Anything else fails the check.
     */
    private void saveProject(){
        String projectPath = AudioEngine.getInstance().dataPath;
        // dataPath is set by createProject, loadProject and saveToUserProjects, and this
        // precondition relies on one of them having run.
        Preconditions.check(projectPath!=null);
        String projectName = FileUtils.getBaseName(projectPath);

        if(FileUtils.isFilePath(projectPath)){
            // check if it exist (should)
            if(!FileUtils.fileExists(projectPath)){
                showSaveAsDialog(projectName);
            } else {
                saveToUserProjects(projectPath);
            }
        } else if(FileUtils.isAssetPath(projectPath)){
            String nextName = FileUtils.nextFreeName(presetProjectsPath, "Project");
            // save as
            showSaveAsDialog(nextName);
        } else {
            Preconditions.check(false);
        }

    }

    /**
     * saveProjectFiles is called with overwrite true, so an existing folder at projectPath is
     * deleted before the files are written.
     */
    private void saveToUserProjects(String projectPath){
        // Set before writing, so the project stays pointed at this folder even if the save then
        // fails.
        AudioEngine.getInstance().dataPath = projectPath;
        // Cleared before writing. The confirmation before new and load checks this flag: after a
        // save of the project no unsaved-changes prompt appears until something sets it true
        // again. The autosave draft and a shared copy leave it as it is.
        AudioEngine.getInstance().ready = false;
        // On failure the flag is set back, so the unsaved-changes prompt still protects the
        // project.
        if (!saveProjectFiles(projectPath, null,true)) {
            AudioEngine.getInstance().ready = true;
            Toast.makeText(this, "Project could not be saved.", Toast.LENGTH_SHORT).show();
            return;
        }
        Toast.makeText(this, "Saved to User projects.", Toast.LENGTH_SHORT).show();
    }

    protected abstract void onProjectReset();

    private void onPauseHook(){
    }

    private void onResumeHook(){
    }

    /**
     * Every branch falls through to close the drawer, and true is returned so the item counts as
     * handled. Items that need a result use request codes 15 and 16, handled in onActivityResult.
     */
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {

        // Handle navigation view item clicks here.

        if (item.getItemId() == R.id.action_project_settings) {
            Intent intent = new Intent(this, ActivityProjectSettings2.class);
            this.startActivityForResult(intent, 15);

        } else if (item.getItemId() == R.id.action_nav_export_audio) {

            // Clock mode 22 exports the Song; any other mode exports the Scene.
            String whatToExport = "Scene";
            if(AudioEngine.getInstance().clock.getMode() == 22){
                whatToExport = "Song";
            }

            Intent intent = new Intent(this, ActivityExportComb.class);
            // put arguments
            intent.putExtra("whatToExport", whatToExport);
            this.startActivity(intent);

        } else if (item.getItemId() == R.id.action_nav_share_audio) {

            shareAudio();

        } else if (item.getItemId() == R.id.action_nav_projects_new) {

            createNewProject();

        } else if (item.getItemId() == R.id.action_nav_projects_open) {

            Intent intent = new Intent(this, ActivityBrowserProjects.class);
            this.startActivityForResult(intent, 16);

        } else if (item.getItemId() == R.id.action_nav_projects_import) {

            importProject();

        } else if (item.getItemId() == R.id.action_nav_projects_save) {

            saveProject();

        } else if (item.getItemId() == R.id.action_nav_projects_save_as) {

            // An empty initial name is offered; onTextConfirmed rejects an empty answer, so the
            // user must type one.
            showSaveAsDialog("");

        } else if (item.getItemId() == R.id.action_nav_projects_share) {
            // zip User projects folder and send it to another app
            SequencerActionHelper.stopPlayback(AudioEngine.getInstance().processor, true);

            // Playback is stopped first so the engine is not running while the files are archived.
            shareUserProjects();

        } else if (item.getItemId() == R.id.action_youtube_tutorials_free
                || item.getItemId() == R.id.action_youtube_tutorials_pro){

            // open tutorial list
            startActivity(new Intent("android.intent.action.VIEW",
                    Uri.parse("https://videos.example/tutorials")));

        } else if (item.getItemId() == R.id.action_quick_start_tutorials_free
                || item.getItemId() == R.id.action_quick_start_tutorials_pro){

            showQuickStartTutorials();

        } else if (item.getItemId() == R.id.action_new_sequence_app){

            startNewAppActivity();

        } else if (item.getItemId() == R.id.test_backup) {
            // test copy tree
            String src = SeqvenceFiles.getRootDir(this).getAbsolutePath();
            // The backup goes to a fixed folder at the root of external storage, which needs the
            // storage permission.
            String dstPath = Environment.getExternalStorageDirectory().getAbsolutePath()
                    + "/SeqvenceBackup";

            File dst = new File(dstPath);
            // mkdirs is a no-op when the folder exists; the permission bits are then set on it
            // either way.
            dst.mkdirs();
            dst.setExecutable(true);
            dst.setReadable(true);
            dst.setWritable(true);

            // The archive is exported only when the whole tree was copied; otherwise a toast
            // reports the failure.
            if (BackupUtils.copyTree(src, dst.getAbsolutePath())) {
                BackupUtils.exportArchive(this, dstPath);
            } else {
                Toast.makeText(this, "Backup could not be written.", Toast.LENGTH_SHORT).show();
            }
        }


        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);

        return true;
    }

    // --------- show dialog handling ----------------

    protected abstract void showQuickStartTutorials();

    /**
     * While the ready flag is true the user must confirm through the dialog, whose answer is
     * handled in onPositive under confirmCreateNew. Otherwise the template is loaded at once.
     */
    private void createNewProject(){
        if (AudioEngine.getInstance().ready) {
            // ask for confirmation, continued in onPositive

            Bundle args = new Bundle();
            args.putString("what", "confirmCreateNew");
            ConfirmDialogFragment.newInstance(
                    null,
                    "parentActivity",
                    "Current project has unsaved changes.",
                    "Continue",
                    "Cancel",
                    args)
                    .show(getFragmentManager(), "dialogConfirm");

        } else {
            // The reload follows the data change in both paths, so the pages show the new project.
            createProject(emptyProjectPath);
            reloadOrDefer();
        }
    }


    /**
     * Same confirmation gate as createNewProject. The path travels in the dialog bundle under
     * compositePath so that onPositive can load it later.
     */
    protected void loadProjectWithConfirm(String projectCompositePath){

        if (AudioEngine.getInstance().ready) {

            Bundle args = new Bundle();
            args.putString("what", "confirmLoad");
            args.putString("compositePath", projectCompositePath);

            ConfirmDialogFragment.newInstance(
                    null,
                    "parentActivity",
                    "Current project has unsaved changes.",
                    "Continue",
                    "Cancel",
                    args)
                    .show(getFragmentManager(), "dialogConfirm");

        } else {
            loadProject(projectCompositePath);
            reloadOrDefer();
        }
    }

    /**
     * A null or empty path shows an error and loads nothing; any other value goes through the
     * unsaved-changes check.
     */
    protected void loadProjectOrShowError(String compositePath){

        if(compositePath==null || compositePath.equals("")){
            // show error message
            AlertDialog alertDialog = new AlertDialog.Builder(this).create();
            alertDialog.setTitle(R.string.app_name);
            alertDialog.setMessage(getString(R.string.msg_project_load_unsuccessful));
            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.btn_close),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            alertDialog.show();
        } else {
            loadProjectWithConfirm(compositePath);
        }
    }

    //-------------------------------------------------------

    private void postStartupLoad(){
        // Posted instead of run directly, so the video starts after onCreate has returned and the
        // layout exists.
        handler.post(new ShowVideoRunnable(this));
    }

    //---------------

    protected void createProject(String projectPath) {

        // The engine is reset before loading: playback stopped, config back to defaults, audio
        // output cleared, so nothing from the old project mixes with the template.
        SequencerActionHelper.stopPlayback(AudioEngine.getInstance().processor, false);
        AudioEngine.getInstance().config.setDefaults();
        AudioEngine.getInstance().audioOutput.clear();

        // if loading succeeded, apply data
        if(loadProjectFiles(projectPath, null)) {
            // The template path is never stored as dataPath. A fresh unused name in the user
            // projects folder is, so a later save does not target the bundled template.
            String newProjectName = FileUtils.nextFreeName(presetProjectsPath, "Project");
            AudioEngine.getInstance().dataPath = presetProjectsPath + File.separator + newProjectName;
            // The second stop comes after the clock notification so the UI picks up the stopped
            // transport for the new data.
            AudioEngine.getInstance().clock.notifyListeners(3, null, null);
            // notify UI about change
            SequencerActionHelper.stopPlayback(AudioEngine.getInstance().processor, false);

            AudioEngine.getInstance().config.getController().updatePlayback(702);
        } else {
            // A template that fails to load stops here through the precondition.
            Preconditions.check(false);
        }

    }

    /**
     * Same reset and load sequence as createProject, but dataPath keeps the given path, so a later
     * save goes back to where the project came from.
     */
    private void loadProject(String projectPath){

        SequencerActionHelper.stopPlayback(AudioEngine.getInstance().processor, false);
        AudioEngine.getInstance().config.setDefaults();
        AudioEngine.getInstance().audioOutput.clear();

        // if loading succeeded, apply data
        if(loadProjectFiles(projectPath, null)) {

            AudioEngine.getInstance().dataPath = projectPath;
            AudioEngine.getInstance().clock.notifyListeners(3, null, null);
            // notify UI about change
            SequencerActionHelper.stopPlayback(AudioEngine.getInstance().processor, false);

            AudioEngine.getInstance().config.getController().updatePlayback(702);

            String baseName = FileUtils.getBaseName(projectPath);
            Toast.makeText(this, baseName + " loaded.", Toast.LENGTH_SHORT).show();
        } else {
            Preconditions.check(false);
        }
    }

    //---------------------------------------

    protected static class ExtrasHolder {
        /**
         * Out parameter: loadProjectFiles fills it with the model's extras object when a holder is
         * passed; both callers shown here pass null.
         */
        JSONObject extras = null;
    }

    /**
     * Reads seq clips, the model JSON and engine.dat from projectPath, applying each to the engine
     * as it goes. A missing seq folder or model file is not an error, but a missing engine.dat,
     * bad JSON or bad encoding is. Whatever was applied before a failure stays applied. Returns
     * true only when nothing failed.
     */
    protected boolean loadProjectFiles(String projectPath, ExtrasHolder holder){

        // Collected across all three parts instead of returning early, so engine.dat is still
        // tried after a model error.
        boolean error = false;

        // load sequence files
        Sequence sequence = AudioEngine.getInstance().config;
        int slotId = 0;
        String type;

        String seqParentPath = projectPath + "/seq";
        String items[] =  FileUtils.listEntries(seqParentPath, getAssets());

        if(items!=null) {
            for (String item : items) {
                // Clip files are named type letter, underscore, slot, extension. For D_3.mid the
                // type is D and the slot is 3: the digits between the first underscore and the
                // first dot.
                type = item.substring(0, 1);
                slotId = Integer.valueOf(item.substring(item.indexOf("_")+1, item.indexOf(".")));
                EventList eventList = null;

                // X clips are parsed with the alternative loader; all other types share the
                // standard MIDI loader.
                if(type.equals("X")){
                    eventList = SequenceLoader.loadSequenceAlt(this, seqParentPath + File.separator + item);
                } else {
                    eventList = SequenceLoader.loadSequence(this, seqParentPath + "/" + item);
                }

                // A clip that loads as null is skipped without marking an error.
                if(eventList!=null) {
                    // Letters map to channels: D 201, K 202, X 203, P 207. An unknown letter fails
                    // the precondition.
                    if (type.equals("D")) {
                        sequence.getChannel(201).createSlotWith(eventList, slotId);
                    } else if (type.equals("K")) {
                        sequence.getChannel(202).createSlotWith(eventList, slotId);
                    } else if (type.equals("X")) {
                        sequence.getChannel(203).createSlotWith(eventList, slotId);
                    } else if (type.equals("P")) {
                        sequence.getChannel(207).createSlotWith(eventList, slotId);
                    } else {
                        Preconditions.check(false);
                    }
                }
            }
        }

        // load model file

        byte[] modelBytes = FileUtils.readBytes(projectPath + "/SeqvenceModel.json", getAssets());
        // No model file leaves tempo, grid, scenes and song at the defaults set by the caller.
        if(modelBytes != null){
            try {
                String modelString = new String(modelBytes, "UTF-8");
                JSONObject jsonObject = new JSONObject(modelString);
                int version = jsonObject.getInt("version");

                // Files older than version 2 get the pitch shift on channel 202 applied to the
                // clips already loaded above. Current saves write version 4, so they skip it.
                if(version<2){
                    // older projects: shift the bass channel by an octave
                    SeqMath.shiftParam(sequence.getChannel(202), 12);
                }

                double tempo = jsonObject.getDouble("tempo");
                // A file without project_mode gets 21, the other mode besides the 22 that exports
                // the Song.
                int projectMode = jsonObject.optInt("project_mode", 21);
                AudioEngine.getInstance().clock.setMode(projectMode);

                int numerator = jsonObject.getInt("numerator");
                int denominator = jsonObject.getInt("denominator");
                int subdivision = jsonObject.getInt("subdivision");
                // Scale key and type default to 0 when absent, so files without them still load.
                int scaleKey = jsonObject.optInt("scaleKey", 0);
                int scaleType = jsonObject.optInt("scaleType", 0);

                // Tempo, grid and scale are set before createDefaultNotes, in this order.
                sequence.setTempo(tempo);
                sequence.setGrid(numerator, denominator, subdivision);
                sequence.setSelection(new IntPair(scaleKey, scaleType));

                sequence.createDefaultNotes();

                // scenes
                int currSceneId = jsonObject.getInt("currSceneId");
                // The current scene id is set before the scene list replaces the old one.
                sequence.getController().setCurrentSectionId(currSceneId);
                JSONArray jsonScenes = jsonObject.getJSONArray("scenes");
                List<Section> scenes = new ArrayList<>();
                for (int i = 0; i < jsonScenes.length(); i++) {
                    JSONObject jsonScene = jsonScenes.getJSONObject(i);
                    int id = jsonScene.getInt("id");
                    String name = jsonScene.getString("name");
                    Section section = new Section(id, name);
                    // Each scene's mapping is a list of key/val pairs copied into slotValues;
                    // saveProjectFiles writes them back from the same map.
                    JSONArray jsonValues = jsonScene.getJSONArray("mapping");
                    for (int j = 0; j < jsonValues.length(); ++j) {
                        JSONObject jsonVal = jsonValues.getJSONObject(j);
                        int k = jsonVal.getInt("key");
                        int v = jsonVal.getInt("val");
                        section.slotValues.put(k, v);
                    }
                    scenes.add(section);
                }
                sequence.getController().setSections(scenes);

                // song
                JSONArray jsonModules = jsonObject.getJSONArray("tracks");
                // Tracks are rebuilt from scratch and replace the controller's pattern list as a
                // whole, once all of them have been read.
                List<Pattern> modules = new ArrayList<>();
                for (int i = 0; i < jsonModules.length(); i++) {
                    JSONObject jsonPat = jsonModules.getJSONObject(i);
                    int id = jsonPat.getInt("moduleId");
                    Pattern track = new Pattern(id, sequence.getController());
                    JSONArray jsonEvents = jsonPat.getJSONArray("patterns");
                    for (int j = 0; j < jsonEvents.length(); ++j) {
                        JSONObject jsonEvent = jsonEvents.getJSONObject(j);
                        // setId and patternId become the two Event constructor arguments;
                        // saveProjectFiles writes them from event.type and event.value.
                        int patternSetId = jsonEvent.getInt("setId");
                        int value = jsonEvent.getInt("patternId");
                        Event event = new Event(patternSetId, value);

                        // Automation is optional, so song events saved without it load with an
                        // empty parameter list.
                        JSONArray jsonParams = jsonEvent.optJSONArray("automation");
                        if(jsonParams!=null){
                            for (int k = 0; k < jsonParams.length(); ++k){
                                JSONObject jsonParamRef = jsonParams.getJSONObject(k);
                                int setId = jsonParamRef.getInt("setId");
                                int patId = jsonParamRef.getInt("patId");
                                int destId = jsonParamRef.getInt("destId");
                                int paramId = jsonParamRef.getInt("paramId");

                                // Display names default to empty strings when absent.
                                String destName = jsonParamRef.optString("destName", "");
                                String paramName = jsonParamRef.optString("paramName", "");


                                AutomationRef ref = new AutomationRef(setId, patId, destId, paramId, destName, paramName);
                                event.params.add(ref);
                            }
                        }

                        track.clips.add(event);
                    }
                    modules.add(track);
                }
                sequence.getController().setPatterns(modules);

                // Events are reset even when the file has no counters, so the previous project's
                // step counts never carry over.
                sequence.getEvents().reset();
                JSONArray jsonCounters = jsonObject.optJSONArray("engineCounters");
                if(jsonCounters!=null){
                    // The counter array takes the file's length as it is; no count is checked
                    // here.
                    int[] counters = new int[jsonCounters.length()];
                    for(int i=0; i<jsonCounters.length(); ++i){
                        counters[i] = jsonCounters.getInt(i);
                    }
                    sequence.getEvents().setStepCounts(counters);
                }

                JSONArray jsonNames = jsonObject.optJSONArray("engineNames");
                if(jsonNames!=null){
                    // getModules returns the live map; each record is put into it directly after
                    // the reset above.
                    SparseArray<ParamInfo> names = sequence.getEvents().getModules();
                    for(int i=0; i<jsonNames.length(); ++i){
                        JSONObject nameRecord = jsonNames.getJSONObject(i);
                        int moduleId = nameRecord.getInt("moduleId");
                        String trackName = nameRecord.optString("trackName");
                        // Older records with only trackName give that value to both base and
                        // current. {"moduleId":3,"trackName":"Bass"} becomes name Bass,
                        // currentName Bass, defined false, colour 0 and variant 0.
                        String baseName = nameRecord.optString("base", trackName);
                        boolean defined = nameRecord.optBoolean("defined", false);
                        String currentName = nameRecord.optString("current", trackName);
                        int colorIndex = nameRecord.optInt("colorIndex", 0);
                        int colorVariant = nameRecord.optInt("colorVariant", 0);

                        // The JSON keys map onto ParamInfo fields as base→name and
                        // current→currentName; the others keep their names. saveProjectFiles uses
                        // the same mapping, so both sides must change together.
                        ParamInfo paramInfo = new ParamInfo(baseName, defined, currentName, colorIndex, colorVariant);
                        names.put(moduleId, paramInfo);
                    }
                }

                // set up sequencer UI state

                SequencerState state = AudioEngine.getInstance().uiState;
                // The UI state is reset even when the file has no uiState, so XY and drum lane
                // settings never carry over from the previous project.
                state.reset();

                JSONObject uiState = jsonObject.optJSONObject("uiState");
                if(uiState!=null){
                    // load XY controller states
                    state.cursor.index = uiState.optInt("combScenesVisibility", 0);
                    // Inside uiState the xyStates array is required; without it a JSONException
                    // marks the load as failed.
                    JSONArray xyStates = uiState.getJSONArray("xyStates");
                    for(int i=0; i<xyStates.length(); i++){
                        JSONObject xyState = xyStates.getJSONObject(i);
                        UiStateController xyController = new UiStateController();

                        // Pair 0 is the X axis and pair 1 the Y axis, each a destination and
                        // parameter id.
                        xyController.pairs[0].destId = xyState.getInt("destIdX");
                        xyController.pairs[0].paramId = xyState.getInt("paramIdX");
                        xyController.pairs[1].destId = xyState.getInt("destIdY");
                        xyController.pairs[1].paramId = xyState.getInt("paramIdY");
                        state.tracks.add(xyController);
                        Log.d("ActivityMainBase", "loadProject: " + xyController.toString());
                    }

                    // load drum sequencer data
                    JSONArray drumSeqStates = uiState.optJSONArray("drumSeqState");
                    if(drumSeqStates!=null){
                        for(int i=0; i<drumSeqStates.length(); i++){
                            JSONObject drumSeqState = drumSeqStates.getJSONObject(i);
                            int destId = drumSeqState.getInt("destId");
                            // Sounds are matched to the pattern's default sounds by position.
                            // Entries past its size are ignored, and missing ones keep their
                            // defaults.
                            JSONArray patState = drumSeqState.getJSONArray("patState"); // sounds
                            DrumPattern drumPattern = new DrumPattern();
                            for(int j=0; j<patState.length(); j++){
                                JSONObject drumSound = patState.getJSONObject(j);
                                String category = drumSound.getString("category");
                                int currIndex = drumSound.getInt("currIndex");
                                if(j >= 0 && j < drumPattern.sounds.size()){
                                    drumPattern.sounds.get(j).sample = category;
                                    drumPattern.sounds.get(j).voice = currIndex;
                                }
                            }
                            // A lane with a destId seen earlier in the array replaces the earlier
                            // one.
                            state.registry.patterns.put(destId,drumPattern);
                        }
                    }
                }

                // optional extras JSON object
                if(holder != null){
                    holder.extras = jsonObject.optJSONObject("extras");
                }

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                // The flag is set, but values applied before the exception stay in place.
                error = true;
            } catch (JSONException e) {
                e.printStackTrace();
                error = true;
            }
        }

        // load engine
        byte[] engineBytes = FileUtils.readBytes(projectPath + "/engine.dat", getAssets());
        // The engine state is not applied directly. It is queued on the audio output as a raw-data
        // event on slot 250 that carries the file's bytes.
        if (engineBytes != null) {
            SampleEvent event = new SampleEvent();
            event.slot = 250;
            event.flags = 1;
            event.hasRawData = true;
            event.rawData = engineBytes; // data in a byte-blob

            AudioEngine.getInstance().audioOutput.scheduleEvent(event);
        } else {
            // engine.dat is the one part whose absence counts as a failure.
            error = true;
        }

        // The unsaved-changes flag is cleared only after a load with no errors.
        if(!error){
            AudioEngine.getInstance().ready = false;
        }

        return !error;
    }

    /**
     * Writes the full project to the draft folder, adding the current project path to the extras.
     * saveProjectFiles' result is not checked, so a partial draft does not interrupt the pause.
     */
    private void saveAutosave(boolean overwrite){

        // Skipped only when no engine exists, so the draft always holds the state being left.
        if(AudioEngine.getInstance() == null){
            return;
        }

        // put throws JSONException only for values JSON cannot hold, which sends the whole
        // autosave to the catch below.
        JSONObject jsonExtras = new JSONObject();
        try {
            jsonExtras.put("projectCurrPath", AudioEngine.getInstance().dataPath);
            long startTime = System.currentTimeMillis();
            saveProjectFiles(autosavePath, jsonExtras, overwrite);
            long executionTime = System.currentTimeMillis() - startTime;
        } catch (JSONException e) {
            // autosave is skipped on failure
        }
    }

    // -----------------------------------------------------------------------------------------

    @Override
    public void onEvent(Notifier notifier, int actionId, Object object) {

        // The notifier identity decides the meaning of actionId. For the processor it is a bit
        // mask: 3, binary 11, has the 2 bit and updates the button, while 1 does not. For the
        // config it is compared as a plain value.
        if(AudioEngine.getInstance().processor == notifier){
            // transport updated
            if ((actionId & 2) !=0){
                SequencerActionHelper.updatePlayButton(fab, this, AudioEngine.getInstance().processor);
            }
        } else if(AudioEngine.getInstance().config == notifier) {
             if (actionId == 101) {
                // Action 101 from the config refreshes the tab tagged NumScenes through the
                // subclass.
                refreshTab("NumScenes");
            }
        }
    }

    public abstract void refreshTab(String tag);

    public abstract void refreshNavigation();

    /**
     * Writes clips, the model JSON and engine.dat under projectPath. Every part is attempted even
     * after an earlier one fails, and the result is true only if all succeeded.
     */
    boolean saveProjectFiles(String projectPath, JSONObject jsonExtras, boolean overwrite){
        File targetProjectDir = new File(projectPath);
        boolean saved = true;
        // With overwrite false, files already in the folder that this save does not rewrite, such
        // as clips of removed slots, stay and are read back by loadProjectFiles.
        if(targetProjectDir.exists() && overwrite) {
            FileUtils.deleteRecursively(targetProjectDir);
        }

        // write the clips of the 7 channels into the 'seq' folder
        new File(projectPath).mkdirs();
        Sequence sequence = AudioEngine.getInstance().config;

        int startIndex = 201;
        SparseArray<Clip> slotsMap;
        Channel channel;
        // Channels 201 through 207 inclusive, seven in total. Each clip is named from the channel
        // label and slot: a channel labelled D with slot 3 writes seq/D_3.mid, which the loader
        // parses back as type D, slot 3.
        for(int i = startIndex; i <= 207; ++i){
            channel = sequence.getChannel(i);
            slotsMap = channel.getSlotMap();
            String channelName = channel.getLabel();
            for(int j = 0; j<slotsMap.size(); ++j){
                int slot = slotsMap.keyAt(j);
                Clip clip = slotsMap.valueAt(j);
                String midiName = projectPath + "/seq/" + channelName + "_" + String.valueOf(slot) + ".mid";
                File midiFile = new File(midiName);
                // Creating the parent per file also covers the seq folder after the deletion
                // above.
                if(!midiFile.getParentFile().exists()){
                    midiFile.getParentFile().mkdirs();
                }
                // &= keeps false once an export fails while the remaining clips are still written.
                saved &= MidiConverter.exportMidi(clip.events, midiFile);
            }
        }

        // now write json
        try {
            JSONObject jsonObject = new JSONObject();

            // Version 4 is above the loader's version-2 cutoff, so the pitch shift is never
            // applied again to these files.
            jsonObject.put("version", 4);
            jsonObject.put("tempo", sequence.getTempo());
            jsonObject.put("project_mode", AudioEngine.getInstance().clock.getMode());

            AppConfig grid = sequence.getGrid();
            jsonObject.put("numerator", grid.numerator);
            jsonObject.put("denominator", grid.denominator);
            jsonObject.put("subdivision", grid.subdivision);
            // The scale selection pair is stored as scaleKey (first) and scaleType (second) and
            // read back into an IntPair in the same order.
            jsonObject.put("scaleKey", sequence.getSelection().first);
            jsonObject.put("scaleType", sequence.getSelection().second);

            // comb
            jsonObject.put("currSceneId", sequence.getController().getCurrentSectionId());
            JSONArray jsonScenes = new JSONArray();
            for (Section section : sequence.getController().getSections()) {
                JSONObject jsonScene = new JSONObject();
                jsonScene.put("id", section.id);
                jsonScene.put("name", section.name);
                JSONArray jsonValues = new JSONArray();
                // Scene mappings are written in SparseArray key order as key/val objects, the
                // shape the loader reads back.
                for (int j = 0; j < section.slotValues.size(); ++j) {
                    JSONObject jsonVal = new JSONObject();
                    jsonVal.put("key", section.slotValues.keyAt(j));
                    jsonVal.put("val", section.slotValues.valueAt(j));
                    jsonValues.put(jsonVal);
                }
                jsonScene.put("mapping", jsonValues);
                jsonScenes.put(jsonScene);
            }
            jsonObject.put("scenes", jsonScenes);

            // song
            JSONArray jsonModules = new JSONArray();
            for (Pattern track : sequence.getController().getPatterns()) {
                JSONObject jsonPat = new JSONObject();

                jsonPat.put("moduleId", track.id);
                JSONArray jsonEvents = new JSONArray();
                for (Event event : track.clips) {
                    JSONObject jsonEvent = new JSONObject();
                    jsonEvent.put("setId", event.type);
                    jsonEvent.put("patternId", event.value);

                    // The automation array is always written, even when empty, so these files
                    // always carry the key the loader reads as optional.
                    JSONArray jsonParams = new JSONArray();
                    for(AutomationRef paramRef : event.params){
                        JSONObject jsonParamRef = new JSONObject();
                        jsonParamRef.put("setId", paramRef.setId);
                        // The pattern id is stored under patId, the second AutomationRef
                        // constructor argument used by the loader.
                        jsonParamRef.put("patId", paramRef.patternId);
                        jsonParamRef.put("destId", paramRef.destId);
                        jsonParamRef.put("paramId", paramRef.paramId);
                        jsonParamRef.put("destName", paramRef.destName);
                        jsonParamRef.put("paramName", paramRef.paramName);
                        jsonParams.put(jsonParamRef);
                    }
                    jsonEvent.put("automation", jsonParams);

                    jsonEvents.put(jsonEvent);
                }
                jsonPat.put("patterns", jsonEvents);

                jsonModules.put(jsonPat);
            }
            jsonObject.put("tracks", jsonModules);

            JSONArray jsonCounters = new JSONArray();
            // Counters are written in array order, so index i of engineCounters is index i of the
            // step counts restored by the loader.
            for(int i=0; i<sequence.getEvents().getStepCounts().length; ++i){
                jsonCounters.put(sequence.getEvents().getStepCounts()[i]);
            }
            jsonObject.put("engineCounters", jsonCounters);


            JSONArray jsonNames = new JSONArray();
            SparseArray<ParamInfo> names = sequence.getEvents().getModules();
            for(int i=0; i<names.size(); ++i){
                int moduleId = names.keyAt(i);
                ParamInfo info = names.valueAt(i);
                JSONObject jsonName = new JSONObject();
                jsonName.put("moduleId", moduleId);
                jsonName.put("base", info.name);
                jsonName.put("defined", info.defined);
                jsonName.put("current", info.currentName);
                jsonName.put("colorIndex", info.colorIndex);
                jsonName.put("colorVariant", info.colorVariant);
                jsonNames.put(jsonName);
            }
            jsonObject.put("engineNames", jsonNames);

            // sequencer UI state
            JSONObject uiState = new JSONObject();

            // collect and save comb visibility settings
            SequencerState state = AudioEngine.getInstance().uiState;
            uiState.put("combScenesVisibility", state.cursor.index);

            // collect xy controller states
            JSONArray xyStates = new JSONArray();
            // Each controller is written as four ids, X pair then Y pair, matching the
            // destIdX/paramIdX/destIdY/paramIdY keys the loader requires.
            for(UiStateController track : state.tracks){
                JSONObject xy = new JSONObject();
                xy.put("destIdX", track.pairs[0].destId);
                xy.put("paramIdX", track.pairs[0].paramId);
                xy.put("destIdY", track.pairs[1].destId);
                xy.put("paramIdY", track.pairs[1].paramId);
                xyStates.put(xy);
            }
            uiState.put("xyStates", xyStates);

            // collect sampler lane data
            JSONArray jsonSamplerRecords = new JSONArray();

            // One record per drum lane, keyed by destId. Sounds are written in list order because
            // the loader restores them by position.
            for(Map.Entry<Integer, DrumPattern> record : state.registry.patterns.entrySet()){
                int destId = record.getKey();
                DrumPattern patState = record.getValue();
                // create json objects for each sound
                JSONObject drumLaneData = new JSONObject();
                JSONArray sounds = new JSONArray();

                for(DrumPattern.DrumSound sound : patState.sounds){
                    JSONObject soundData = new JSONObject();
                    soundData.put("category", sound.sample);
                    soundData.put("currIndex", sound.voice);
                    sounds.put(soundData);
                }
                drumLaneData.put("destId", destId);
                drumLaneData.put("patState", sounds);
                jsonSamplerRecords.put(drumLaneData);
            }
            uiState.put("drumSeqState", jsonSamplerRecords);

            // put whole group to jsonObject
            jsonObject.put("uiState", uiState);

            // extension point (optional)
            if(jsonExtras!=null){
                // Only callers that pass extras get the key; autosave passes the project path
                // there.
                jsonObject.put("extras", jsonExtras);
            }

            // write to file
            File jsonFile = new File(projectPath + "/SeqvenceModel.json");
            if(!jsonFile.getParentFile().exists()){
                jsonFile.getParentFile().mkdirs();
            }
            // The JSON is written in one call, and the finally block closes the writer even when
            // the write throws. The IOException then reaches the catch below.
            BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(jsonFile));
            try {
                bufferedWriter.write(jsonObject.toString());
            } finally {
                bufferedWriter.close();
            }

        } catch (JSONException e) {
            // JSON and I/O failures are logged and make the result false. engine.dat is still
            // written afterwards.
            e.printStackTrace();
            saved = false;
        } catch (IOException e) {
            e.printStackTrace();
            saved = false;
        }

        // engine state
        ByteBlob blob = new ByteBlob();
        // The native side fills the blob with the serialized engine state, which is written as-is
        // and read back by loadProjectFiles as raw event data.
        NativeApi.copyEngineState(blob); // serialize engine
        saved &= FileUtils.writeBytes(projectPath + "/engine.dat", blob.bytes);
        return saved;
    }

    /**
     * Only the saveAskName request is handled. A taken name goes to an overwrite confirmation that
     * carries the name; a free name is saved at once.
     */
    @Override
    public void onTextConfirmed(String text, Bundle data) {
        Bundle param =  data;

        // An empty name, "." or ".." would resolve to the user projects folder or the one above
        // it, which the overwrite below would delete with every project in it, and a separator
        // would leave the folder: nothing is saved then.
        if(param.getString("what").equals("saveAskName") && isPlainName(text)) {
            String projectDirPath = presetProjectsPath + File.separator + text;

            File projectFile = new File(projectDirPath);
            // An existing folder is never overwritten without asking; onPositive handles the
            // answer under confirmOverwriteItem.
            if (projectFile.exists()) {
                // show overwrite warning
                Bundle args = new Bundle();
                args.putString("what", "confirmOverwriteItem");
                args.putString("name", text);
                ConfirmDialogFragment.newInstance(
                        null,
                        "parentActivity",
                        "Project with this name already exists.",
                        "Overwrite", "Cancel",
                        args)
                        .show(getFragmentManager(), "dialogConfirm");

            } else {
                // full path
                saveToUserProjects(projectDirPath);
                // Config listeners get action 6 after the save; the same is done after a confirmed
                // overwrite.
                AudioEngine.getInstance().config.notifyListeners(6, null, null);
            }

        }
    }

    @Override
    public void onNeutral(Bundle data) {
    }

    /**
     * Runs only for confirmed dialogs, dispatching on the "what" value set when each dialog was
     * created. Cancelling leaves the project as it is.
     */
    @Override
    public void onPositive(Bundle data) {
        Bundle param = data;
        if(param.getString("what").equals("confirmCreateNew")) {
            createProject(emptyProjectPath);
            reloadOrDefer();
        } else if(param.getString("what").equals("confirmOverwriteItem")){
            String what = param.getString("name");
            // Saving with overwrite deletes the existing folder of that name first, so nothing of
            // the old project remains.
            saveToUserProjects(presetProjectsPath + File.separator + what);
            AudioEngine.getInstance().config.notifyListeners(6, null, null);
        } else if(param.getString("what").equals("confirmLoad")) {
            String fullPath = param.getString("compositePath");
            loadProject(fullPath);
            reloadOrDefer();
        }
    }

    /**
     * Examples: "My Song" passes; "", ".", ".." and "a/b" fail; null fails. Only a forward slash
     * is treated as a separator.
     */
    private static boolean isPlainName(String name) {
        return name != null && !name.isEmpty() && !name.equals(".") && !name.equals("..")
                && name.indexOf('/') < 0;
    }

    /**
     * Uses the provider's display name for content URIs. Otherwise, or when the query gives none,
     * it takes the last path segment: "/docs/beat.zip" gives "beat.zip".
     */
    public String getDisplayName(Uri uri) {
        String result = null;
        if (uri.getScheme().equals("content")) {
            Cursor cursor = getContentResolver().query(uri, null, null, null, null);
            if (cursor != null) {
                try {
                    // Only the first row is read; an empty cursor leaves result null and triggers
                    // the path fallback.
                    if (cursor.moveToFirst()) {
                        result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                    }
                } finally {
                    // Closed in finally so the cursor is released even if reading the column
                    // throws.
                    cursor.close();
                }
            }
        }
        if (result == null) {
            result = uri.getPath();
            int cut = result.lastIndexOf('/');
            if (cut != -1) {
                result = result.substring(cut + 1);
            }
        }
        return result;
    }

    /**
     * Runs the library setup off the main thread and applies the outcome to the engine on the main
     * thread. As an inner class it holds the activity for the task's duration.
     */
    class LibrarySetupTask extends AsyncTask<Context, Integer, LibraryStatus> {

        @Override
        protected LibraryStatus doInBackground(Context... params) {

            Context context = params[0];
            String assetPath = "files7cffee04b571/Samples2/Bank01";

            String libPath = "sample_lib";
            String dstAbsoluteRoot = context.getFilesDir().getAbsolutePath();

            LibraryStatus libStatus = new LibraryStatus();

            // The loader gets the relative library folder and the asset folder; its status and
            // errors go into libStatus.
            SampleLibraryLoader builder = new SampleLibraryLoader(context, libPath, assetPath, 2);
            libStatus.builderStatus = builder.load(libStatus.errors);

            // init runs after load and opens the folder under getFilesDir named by the same
            // libPath the loader was given.
            libStatus.readerStatus = SampleLibrary.init(context, dstAbsoluteRoot + "/" + libPath, libStatus.errors);
            libStatus.numEntries = SampleLibrary.getInstance().getEntryCount();

            return libStatus;
        }

        @Override
        protected void onPostExecute(LibraryStatus result) {

            // The engine is marked running only when the reader status is 0.
            if (result.readerStatus != 0) {
                AudioEngine.getInstance().running = false;
            } else {
                AudioEngine.getInstance().running = true;
            }

            // The dialog appears for reader status 1 or any recorded error. Another non-zero
            // status stops the engine without a dialog when the error list is empty.
            if (result.readerStatus == 1 || result.errors.size()>0) {

                Log.e("LibrarySetupAsyncTask", "onPostExecute: " + result.toString());
                // Set up the alert builder
                AlertDialog alertDialog = new AlertDialog.Builder(MainActivityBase.this).create();
                alertDialog.setTitle(R.string.app_name);
                alertDialog.setMessage(getResources().getString(R.string.library_problem_msg));
                alertDialog.setButton(
                        AlertDialog.BUTTON_NEUTRAL, "OK",
                        new DismissClickListener(this));
                alertDialog.show();
            }
        }
    }
}
