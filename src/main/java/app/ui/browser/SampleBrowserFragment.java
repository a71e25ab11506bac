/*
 * Lets the user browse for ogg, wav, aif and aiff samples, with bundled and user sample folders as
 * home entries and device storage as separate sample entries. Opening an item can play a preview
 * while the persisted KEY_PREVIEW_SAMPLE preference is on, and a load request sends the chosen
 * file to slot destId at the voiceIndex given in the arguments. Both paths go through loadSample,
 * which builds a SongFile either by parsing an sfz definition or directly from the path, then
 * schedules an AudioClipEvent on the audio output engine. The options menu toggles preview and
 * mirrors its state in the icon.
 */
package app.ui.browser;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import app.event.AudioClipEvent;
import app.sequence.SequenceBuilder;

import co.seqvence.seqvence2.free.R;

import com.sellavo.seqvence.audioprocess.AudioEngine;
import com.sellavo.seqvence.audioprocess.SongFile;
import com.sellavo.seqvence.editors.browser.BrowserEngine;
import com.sellavo.seqvence.editors.browser.BrowserEntry;
import com.sellavo.seqvence.editors.browser.BrowserFactory;
import com.sellavo.seqvence.editors.browser.BrowserSelection;
import com.sellavo.seqvence.editors.browser.BrowserView;
import com.sellavo.seqvence.editors.browser.FileUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SampleBrowserFragment extends BaseBrowserFragment {

    private AudioEngine ae;
    /**
     * voiceIndex is -1 when the argument is absent, which disables both preview and loading.
     */
    private int destId, voiceIndex;
    /**
     * Cached copy of the KEY_PREVIEW_SAMPLE preference, reloaded in onCreate and
     * onPrepareOptionsMenu and written back on toggle.
     */
    private boolean previewSample;

    @Override
    public void onItemOpened() {

        if (previewSample) {
            int checkPosition = browser.getCheckedItemPos();
            // Skips preview when nothing is checked (negative position) or the browser reports the
            // checked entry as not loadable.
            if (checkPosition >= 0 && browser.isLoadable(checkPosition)) {
                BrowserSelection item = getBrowserItem(checkPosition);
                if (item.selected && voiceIndex != -1) {
                    // Preview uses fixed slot 95 and note 0 rather than destId and voiceIndex, and
                    // sets volumeRelative, which loadSample turns into a clip length of 1 instead
                    // of 0.
                    loadSample(95, 0, item.path, true);
                }
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        requestStoragePermission();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
        destId = getArguments().getInt("dest_id");

        ae = app.context.AudioEngine.getInstance().audioOutput;

        SharedPreferences prefs = getActivity().getPreferences(Context.MODE_PRIVATE);
        // Defaults to true, so preview is on until the user toggles it off.
        previewSample = prefs.getBoolean("KEY_PREVIEW_SAMPLE", true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_fragment_browser_drums, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_browser_sample, container, false);

        // Unlike the instrument browser, the BrowserView comes from an inflated layout, so
        // getView() returns that layout root rather than the browser.
        browser = (BrowserView) view.findViewById(R.id.viewBrowser);
        browser.setListener(this);
        // Read here rather than in onCreate, so onItemOpened and loadItem rely on onCreateView
        // having run first.
        voiceIndex = getArguments().getInt("voiceIndex", -1);

        List<String> extensions = Arrays.asList("ogg", "wav", "aif", "aiff");

        SparseArray<Integer> typeIcons = new SparseArray<>();
        typeIcons.put(1, R.drawable.ic_graphic_eq_white_24dp);
        typeIcons.put(2, R.drawable.ic_folder_open_white_24dp);
        typeIcons.put(3, R.drawable.ic_keyboard_arrow_up_white_24dp);
        typeIcons.put(4, R.drawable.ic_folder_open_white_24dp);

        List<BrowserEntry> homeEntries = new ArrayList<>();
        homeEntries.add(new BrowserEntry("Free Samples", "files7cffee04b571/Samples2", 4));
        homeEntries.add(new BrowserEntry("My Samples", "filesaa5a05c8c883", 4));

        List<BrowserEntry> storageEntries = new ArrayList<>();
        FileUtils.addStorageLocations(storageEntries);

        boolean insideIntegerMode = app.context.AudioEngine.getInstance().mixerBoard.isPro();
        BrowserEngine engine = BrowserFactory.createBrowser(getActivity(), 2, insideIntegerMode);

        engine.setHomeEntries(homeEntries);
        // Storage locations go to setSampleEntries instead of into the home list as in the
        // instrument browser.
        engine.setSampleEntries(storageEntries);

        engine.setExtensions(extensions);
        engine.setRootPath("files7cffee04b571/Samples2");
        engine.setMaxDepth(3);
        engine.setTypeIcons(typeIcons);

        browser.setEngine(engine);

        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.action_toggle_sample_preview) {
            previewSample = !previewSample;
            SharedPreferences prefs = getActivity().getPreferences(Context.MODE_PRIVATE);
            // The preference is the source of truth: onPrepareOptionsMenu, triggered by the next
            // line, re-reads it into previewSample to pick the icon.
            prefs.edit().putBoolean("KEY_PREVIEW_SAMPLE", previewSample).commit();
            getActivity().invalidateOptionsMenu();

            // Turning preview on shows the unmute message and turning it off the mute message.
            int msgStringRes = previewSample ? R.string.msg_preview_sample_umute : R.string.msg_preview_sample_mute;

            Toast.makeText(getActivity(), msgStringRes, Toast.LENGTH_SHORT).show();
        }

        // Returns true for every item, including ones other than the preview toggle.
        return true;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        MenuItem item = menu.findItem(R.id.action_toggle_sample_preview);
        // If the item is absent from the menu, previewSample and the icon are left as they are.
        if (item != null) {
            SharedPreferences prefs = getActivity().getPreferences(Context.MODE_PRIVATE);
            previewSample = prefs.getBoolean("KEY_PREVIEW_SAMPLE", true);

            if (previewSample) {
                item.setIcon(R.drawable.ic_volume_up_white_24dp);
            } else {
                item.setIcon(R.drawable.ic_volume_off_text_tertiary_24dp);
            }
        }
    }

    @Override
    public void onLoadRequested(int pos) {
        loadItem(pos);
    }

    private void loadItem(int pos) {

        BrowserSelection item = getBrowserItem(pos);

        // Same guard as preview: an unselected item or a missing voiceIndex loads nothing.
        if (item.selected && voiceIndex != -1) {
            loadSample(destId, voiceIndex, item.path, false);
        }
    }

    private void loadSample(int slot, int note, String path, boolean volumeRelative) {

        // Stays null when the sfz parse fails, the build fails or an IOException occurs, and then
        // nothing is scheduled.
        SongFile fileInfo = null;
        String extension = FileUtils.getExtension(path);

        if (extension.equals("sfz")) {

            // SFZ definitions are parsed first and then built into the sample description
            try {
                InputStream stream;

                // Paths with this prefix, like the Free Samples home entry, are read from the
                // app's assets; any other path is opened as a file.
                if (path.startsWith("files7cffee04b571")) {
                    stream = getActivity().getAssets().open(path);
                } else {
                    stream = new FileInputStream(path);
                }

                try {
                SequenceBuilder helper = new SequenceBuilder();
                if (helper.parse(stream)) {
                    fileInfo = new SongFile();
                    // buildOutput fills fileInfo from the parsed tracks and events; a false return
                    // discards the partly filled object.
                    if (!SequenceBuilder.buildOutput(helper.getTracks(), helper.getEvents(), fileInfo)) {
                        fileInfo = null;
                    }
                }
                } finally {
                    // Closed in finally so the stream is released whether parsing succeeds,
                    // returns false or throws.
                    stream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

        } else {

            // Non-sfz files are wrapped directly with the requested note.
            fileInfo = SongFile.createWithNote(note, path);
        }

        if (fileInfo != null) {

            // Loop points are reset to -1 on every loaded sample, overriding anything the sfz
            // build set.
            fileInfo.loopStart = -1;
            fileInfo.loopEnd = -1;

            AudioClipEvent cmdPlayClip = new AudioClipEvent();
            cmdPlayClip.slot = slot;
            cmdPlayClip.flags = 1;
            cmdPlayClip.startOffset = 1;
            // Example: a load passes false and gets length 0, a preview passes true and gets
            // length 1.
            cmdPlayClip.length = volumeRelative ? 1 : 0;
            cmdPlayClip.params = fileInfo;

            // Uses the engine fetched in onCreate, so onCreate must have run before any load.
            ae.scheduleEvent(cmdPlayClip);
        }
    }
}
