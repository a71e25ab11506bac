/*
 * Shows the synth editor for one mixer slot, whose id comes from the intent extra dest_id. A
 * ViewPager shows either five pages or two, depending on the stored UI type and whether the mixer
 * board reports pro. Menu items open a preset browser, switch the UI type, or start a save. Saving
 * follows a fixed chain: showSaveDialog, then onTextConfirmed, then a confirm dialog through
 * onPositive if the file already exists, and finally savePreset. The floating button toggles
 * playback on the shared processor, and the activity listens to that processor from onCreate until
 * onDestroy so the button stays in step.
 */
package com.sellavo.seqvence.editors.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import co.seqvence.seqvence2.free.R;

import com.sellavo.seqvence.app.SeqvenceFiles;
import com.sellavo.seqvence.audioprocess.EffectState;
import com.sellavo.seqvence.audioprocess.NativeApi;
import com.sellavo.seqvence.editors.browser.FileUtils;

import app.base.Listener;
import app.base.Notifier;
import app.instrument.PresetLoader;
import app.context.AudioEngine;
import app.event.NoteEvent;
import app.ui.dialog.ConfirmDialogFragment;
import app.ui.dialog.PresetBrowserFragment;
import app.ui.dialog.Tagged;
import app.ui.dialog.TextInputDialogFragment;
import app.editor.base.SequencerActionHelper;
import app.sequence.io.SequenceJson;
import app.mixer.strip.MixerStripFragment;
import app.editor.synth.FiltersFragment;
import app.editor.synth.MasterFragment;
import app.editor.synth.OscillatorsFragment;
import app.editor.synth.OversampleFragment;
import app.editor.synth.QuickFragment;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONObject;

public class ActivitySynthProperties1
        extends AdActivityBase  implements Listener, PresetBrowserFragment.PresetListener, TextInputDialogFragment.TextInputListener, ConfirmDialogFragment.ConfirmListener,Tagged
{

    private ViewPager mViewPager;
    private android.support.v4.app.FragmentPagerAdapter mPagerAdapter;
    /**
     * Slot id read from the intent extras in onCreate; preset loads, preset saves, the preset-name
     * map and test notes all target this slot.
     */
    private int destId;
    private FloatingActionButton fab;

    private void switchUiType()
    {
        // The UI type lives in this activity's private preferences, so onCreate and
        // onCreateOptionsMenu read the same value.
        int currentUiType = getPreferences(0).getInt("KEY_UI_TYPE",0);
        if(currentUiType == 0)
        {  // switch to 1
            // Switching to the advanced UI requires pro; without it the user is sent to the
            // upgrade screen and the stored type stays 0.
            if (AudioEngine.getInstance().mixerBoard.isPro())
            {
                // commit() stores the value before the restart, so the new instance's onCreate
                // builds the matching adapter and menu.
                getPreferences(0).edit().putInt("KEY_UI_TYPE", 1).commit();
                // The activity is restarted with its own intent so that dest_id and the other
                // extras carry over to the new instance.
                Intent intent = getIntent();
                finish();
                startActivity(intent);
            }
            else
            {
                showUpgradeScreen();
            }
        } else
        {
            getPreferences(0).edit().putInt("KEY_UI_TYPE", 0).commit();
            Intent intent = getIntent();
            finish();
            startActivity(intent);
        }



    }


    @Override
    public void onEvent(Notifier sender, int event, Object arg) {

        // Events from any other notifier are ignored. For example, event 3 has bit 2 set and
        // refreshes the button, while event 1 does not.
        if (AudioEngine.getInstance().processor == sender)
        {
            // refresh the play button when the processor reports flag 2
            if ((event & 2) != 0) {
                SequencerActionHelper.updatePlayButton(fab, this, AudioEngine.getInstance().processor);
            }
        }
    }

    /**
     * Holds the base name of the last preset loaded through onPresetLoad.
     */
    private String currentPreset = "CurrPresset";


    @Override
    public void onPresetLoad(String path) {
        // The name is recorded in the config's preset map under destId before loading, even for a
        // test path that only plays a note.
        currentPreset = FileUtils.getBaseName(path);
        AudioEngine.getInstance().config.getPresetNames().put(destId,currentPreset);

        // Any path containing "test_" schedules a note instead of loading a preset.
        if(path.contains("test_"))
        {
            startTestNote(path);
        }
        else
        {
            // The last argument is false here, whereas the preview path passes true.
            PresetLoader.load(destId,AudioEngine.getInstance().audioOutput,this,path,false);
        }

    }

    @Override
    public void onPresetPreview(String path)
    {
        // check if preview is enabled
        SharedPreferences prefs = getSharedPreferences(getString(R.string.pref_name_preview_enabled),MODE_PRIVATE);

        // Preview is off unless the flag has been stored as true, because the default is false.
        boolean enabled = prefs.getBoolean(getString(R.string.key_preview_enabled),false);
        if(!enabled)
        {
            return;
        }

        // Preview always loads into slot 93 rather than destId.
        PresetLoader.load(93,AudioEngine.getInstance().audioOutput,this,path,true);

    }


    protected void startTestNote(String presetPath)
    {
        // the note number is the two characters following the first character of the file name
        int slash =  presetPath.lastIndexOf('/');
        // The file name's second and third characters must be digits, or parseInt throws. For
        // example, for "/p/a45.json", slash is 2, the substring is (4,6), so the result is "45".
        String notePart = presetPath.substring(slash+2,slash+4);
        int noteNum = Integer.parseInt(notePart);

        NoteEvent note = new NoteEvent();
        NoteEvent currNote = note;
        // Only the slot depends on state; the other field values are fixed.
        currNote.slot=destId;
        currNote.param=192;
        // The parsed number is stored in the track field.
        currNote.track=noteNum;
        currNote.velocity=120;
        currNote.channel=16;
        currNote.flags=1;
        AudioEngine.getInstance().audioOutput.scheduleEvent(currNote);
    }

    protected void savePreset(String name)
    {
        EffectState effectState = new EffectState();
        // Fills effectState from the native side for destId; this snapshot is what gets written to
        // disk.
        NativeApi.readEffectState(destId,effectState);
        JSONObject obj = SequenceJson.toJson(effectState);
        // When the conversion gives null, nothing is written and no message is shown.
        if(obj!=null)
        {
            // Saves to user_preset_synth/<name>.json, and FileWriter overwrites any existing file;
            // the overwrite check happens earlier, in onTextConfirmed.
            File file = SeqvenceFiles.getFile(this, "user_preset_synth" + File.separator + name + ".json");

            try
            {
                BufferedWriter writer = new BufferedWriter(new FileWriter(file));
                try
                {
                    writer.write(obj.toString());
                }
                finally
                {
                    // The writer is closed even if the write throws. Failures in opening, writing
                    // or closing all reach the catch block below.
                    writer.close();
                }

            } catch (IOException e)
            {
                e.printStackTrace();
                Toast.makeText(this, "Could not save preset", Toast.LENGTH_SHORT).show();

            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coordinator_pager);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // keep the screen on while we are here
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Show the Up button in the action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        int uiType = getPreferences(0).getInt("KEY_UI_TYPE",0); // 0-basic, 1-advanced
        boolean isProVersion = AudioEngine.getInstance().mixerBoard.isPro();
        // This test must stay the same as the one in onCreateOptionsMenu, so that the pages and
        // the menu agree.
        if(uiType == 1 && isProVersion)
        {
            mPagerAdapter = new SynthPagerAdapter(getSupportFragmentManager());
        } else
        {
            mPagerAdapter = new SynthBasicPagerAdapter(getSupportFragmentManager());
        }



        // If the extra is missing, the id falls back to 0. getExtras() itself must not be null.
        destId = getIntent().getExtras().getInt("dest_id",0);



        // Set up the ViewPager with the sections adapter.
        mViewPager = (ViewPager) findViewById(R.id.container);
        mViewPager.setAdapter(mPagerAdapter);

        // set up FAB
        fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // toggle start/stop
                SequencerActionHelper.togglePlayback(AudioEngine.getInstance().processor);
            }
        });

        // register for processor state updates
        AudioEngine.getInstance().processor.addListener(this);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.

        int uiType = getPreferences(0).getInt("KEY_UI_TYPE",0); // 0-basic, 1-advanced
        boolean isProVersion = AudioEngine.getInstance().mixerBoard.isPro();

        // Users who are not pro, or who chose the basic UI, get the free menu.
        int menuRes = R.menu.menu_presets_synth_free;

        if(uiType == 1 && isProVersion)
        {
            menuRes = R.menu.menu_presets_synth_pro;
        }

        getMenuInflater().inflate(menuRes, menu);
        return true;
    }

    @Override
    protected void onDestroy()
    {
        // unregister for processor state updates
        AudioEngine.getInstance().processor.removeListener(this);


        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_synth_presets:
                showPresetPicker();
                return false;

            case R.id.action_switch_synth_ui:
                switchUiType();

                return false;

            case R.id.action_save:
                showSaveDialog();
                return false;
            // The Up arrow behaves like Back.
            case android.R.id.home:
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Brings the play button in line with the processor's current state whenever the activity
        // returns to the foreground.
        SequencerActionHelper.updatePlayButton(fab, this, AudioEngine.getInstance().processor);

    }


    public void showUpgradeScreen()
    {

        Intent intent = new Intent(this, ActivityNewApp.class);
        startActivity(intent);
    }


    /**
     * The advanced pager has five pages. The names array in getPageTitle must have at least
     * getCount() entries.
     */
    public class SynthPagerAdapter extends android.support.v4.app.FragmentPagerAdapter {


        public SynthPagerAdapter(android.support.v4.app.FragmentManager fm) {
            super(fm);
        }

        @Override
        public CharSequence getPageTitle(int position)
        {

            String[] names = new String[]{"Osc","Flt","Amp","Mst","Fx"};
            return names[position];

        }

        @Override
        public int getCount() {
            return 5; // FX page hardcoded index -> 4
        }

        /**
         * Returns a new instance of the fragment based on a specified position.
         * The last page is the MixerStripFragment (with support for FX).
         * @param position the adapter index that determines which fragment to create.
         */
        @Override
        public android.support.v4.app.Fragment getItem(int position) {
            android.support.v4.app.Fragment res = null;
            if (position == 0) {
                res = new OscillatorsFragment();
                // Each page receives the activity's intent extras as its arguments, dest_id
                // included.
                res.setArguments(getIntent().getExtras()); // pass intent extra as fargment argument

            } else if (position == 1) {
                res = new FiltersFragment();
                res.setArguments(getIntent().getExtras()); // pass intent extra as fargment argument

            }
            else if (position == 2) {
                res = new OversampleFragment();
                res.setArguments(getIntent().getExtras()); // pass intent extra as fargment argument

            }
            else if (position == 3) {
                res = new MasterFragment();
                res.setArguments(getIntent().getExtras()); // pass intent extra as fargment argument

            } else {
                res = new MixerStripFragment();
                res.setArguments(getIntent().getExtras()); // pass intent extra as fargment argument

            }
            return res;
        }

    }

    /**
     * The basic pager has a quick-edit page at position 0 and the mixer strip at every other
     * position.
     */
    public class SynthBasicPagerAdapter extends android.support.v4.app.FragmentPagerAdapter {



        public SynthBasicPagerAdapter(android.support.v4.app.FragmentManager fm) {
            super(fm);
        }

        @Override
        public CharSequence getPageTitle(int position)
        {

            String[] names = new String[]{"Basic","Fx"};
            return names[position];

        }

        @Override
        public int getCount() {
            return 2; // FX page hardcoded index -> 1
        }

        /**
         * Returns a new instance of the fragment based on a specified position.
         * The last page is the MixerStripFragment (with support for FX).
         * @param position the adapter index that determines which fragment to create.
         */
        @Override
        public android.support.v4.app.Fragment getItem(int position) {
            android.support.v4.app.Fragment res = null;
            if (position == 0) {
                res = new QuickFragment();
                res.setArguments(getIntent().getExtras()); // pass intent extra as fargment argument

            } else {
                res = new MixerStripFragment();
                res.setArguments(getIntent().getExtras()); // pass intent extra as fargment argument

            }
            return res;
        }

    }

    protected void showPresetPicker() {

        Bundle extra = new Bundle();

        String title = getResources().getString(R.string.load_synth_preset);
        String hint = "";
        extra.putString("title",title);
        extra.putString("hint",hint);

        extra.putBoolean("showBtnPreview",true);
        // The browser stays open after a load, so the user can try several presets in a row.
        extra.putBoolean("closeOnLoad",false);

        ArrayList<String> uriVec = new ArrayList<>();
        uriVec.add("files7cffee04b571/Presets/v2/Synth Presets&1"); // 1 factory presets
        // The second source is the user folder that savePreset writes to.
        uriVec.add(SeqvenceFiles.getRootDir(this).getAbsolutePath()+ File.separator+"user_preset_synth&0"); // 0 user folder

        PresetBrowserFragment dialog = PresetBrowserFragment.newInstance(null, uriVec, extra);
        dialog.show(getSupportFragmentManager(), "dialogPressets");


    }

    protected void showSaveDialog() {

        Bundle extra = new Bundle();
        // The "what" value sends the confirmed text into the save branch of onTextConfirmed.
        extra.putString("what","saveItem");
        TextInputDialogFragment dialog = TextInputDialogFragment.newInstance(
                "Enter preset name",
                "parentActivity",
                FileUtils.nextNumberedName(SeqvenceFiles.getRootDir(this).getAbsolutePath() + File.separator + "user_preset_synth","SynthPreset","json"),
                extra);
        dialog.show(getFragmentManager(),
                "dialogEnterName");
    }


    // overwrite preset confirmation
    @Override
    public void onPositive(Bundle extra) {

        // check if we are saving preset here
        String saveItem = extra.getString("what");
        // Only the overwrite confirmation created in onTextConfirmed triggers a save; it carries
        // the name to write.
        if(saveItem.equals("confirmOverwriteItem"))
        {
            String name = extra.getString("name");
            savePreset(name);
        }

    }

    @Override
    public void onNeutral(Bundle extra)
    {

    }


    // show overwrite name confirmation dialog
    @Override
    public void onTextConfirmed(String text, Bundle extra) {

        // check if we are saving preset here
        String saveItem = extra.getString("what");
        if(saveItem.equals("saveItem"))
        {
            File file = SeqvenceFiles.getFile(this, "user_preset_synth" + File.separator + text + ".json");
            // An existing file is never overwritten without a confirmation; the name travels in
            // the dialog's extras and comes back through onPositive.
            if(file.exists())
            {
                // confirm dialog if already exists

                Bundle confirmExtra = new Bundle();
                confirmExtra.putString("what","confirmOverwriteItem");
                confirmExtra.putString("name",text);

                ConfirmDialogFragment dialog = ConfirmDialogFragment.newInstance(
                        null,
                        "parentActivity",
                        "Preset with this name already exists.",
                        "Overwrite","Cancel",confirmExtra);
                dialog.show(getFragmentManager(),
                        "dialogConfirm");

            }
            else
            {
                savePreset(text);
            }

        }

    }

    @Override
    public void onBrowserClose()
    {
    }

}
