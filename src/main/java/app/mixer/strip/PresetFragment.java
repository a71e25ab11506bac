package app.mixer.strip;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import co.seqvence.seqvence2.free.R;

import com.sellavo.seqvence.audioprocess.EffectState;
import com.sellavo.seqvence.audioprocess.NativeApi;
import com.sellavo.seqvence.editors.browser.FileUtils;

import app.context.AudioEngine;
import app.event.AudioEvent;
import app.sequence.io.SequenceJson;
import app.ui.dialog.ConfirmDialogFragment;
import app.ui.dialog.PresetBrowserFragment;
import app.ui.dialog.TextInputDialogFragment;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * {@link PresetFragment} is the parent class for fx fragments that
 * save the current fx state of the engine as a preset file and load
 * presets back into the engine.
 * <br/><br/>
 * Subclasses implement {@link #getPresetPath(String)} to return the
 * file path for a preset name, and {@link #showPresetBrowser()} which is
 * called for the presets menu action.
 */
public abstract class PresetFragment extends SynthParamFragment
        implements PresetBrowserFragment.PresetListener,
        TextInputDialogFragment.TextInputListener, ConfirmDialogFragment.ConfirmListener
{
    // this method should return the full file path of the preset
    // with the given name
    protected abstract String getPresetPath(String path);
    protected abstract void showPresetBrowser();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // A missing "dest_id" argument leaves trackIndex at -1, and that value is still used as
        // the slot for both reading and posting state.
        trackIndex = getArguments().getInt("dest_id", -1);
        engine = AudioEngine.getInstance().audioOutput;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_presets_fx, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_save) {
            showSaveDialog();
        } else if (id == R.id.action_synth_presets) {
            showPresetBrowser();
        }
        // Returns true for every item, including ones neither branch handles.
        return true;
    }

    /**
     * Reads the engine's current effect state for trackIndex and writes it as JSON to the path
     * given by getPresetPath. If the conversion yields null, no file is written. An IOException is
     * logged and reported to the user with a short message.
     */
    protected void savePreset(String path) {
        EffectState state = new EffectState();
        NativeApi.readEffectState(trackIndex, state);

        JSONObject json = SequenceJson.toJson(state);
        if (json == null) {
            return;
        }
        String fullPath = getPresetPath(path);
        File file = new File(fullPath);
        File dir = file.getParentFile();
        // Creates missing parent folders so the first preset in a new folder can be written.
        if (!dir.exists()) {
            dir.mkdirs();
        }
        try (BufferedWriter out = new BufferedWriter(new FileWriter(file))) {
            out.write(json.toString());
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), "Could not save preset", Toast.LENGTH_SHORT).show();
        }
    }

    protected void showSaveDialog() {
        Bundle args = new Bundle();
        args.putString("what", "saveItem");
        TextInputDialogFragment.newInstance("Enter preset name", getTag(), "", args).
                show(getActivity().getFragmentManager(), "dialogEnterName");
    }

    @Override
    public void onTextConfirmed(String text,  Bundle args) {
        // The "what" key tells the dialog requests apart. The bundle must carry it, or equals() is
        // called on null.
        if (args.getString("what").equals("saveItem")) {
            String fullPath = getPresetPath(text);
            File file = new File(fullPath);
            // If the name is already taken, the user confirms first. The name travels in the
            // confirm bundle so onPositive can save it later.
            if (file.exists()) {
                Bundle args2 = new Bundle();
                args2.putString("what", "confirmOverwriteItem");
                args2.putString("name", text);
                ConfirmDialogFragment.newInstance(null, getTag(),
                        "Preset with this name already exists.", "Overwrite", "Cancel", args2).
                        show(getActivity().getFragmentManager(), "dialogConfirm");
            } else {
                savePreset(text);
            }
        }
    }

    @Override
    public void onPositive(Bundle args) {
        if (args.getString("what").equals("confirmOverwriteItem")) {
            savePreset(args.getString("name"));
        }
    }

    @Override
    public void onNeutral(Bundle args) {

    }

    @Override
    public void onPresetPreview(String path) {

    }

    @Override
    public void onPresetLoad(String path) {
        String json = null;
        byte[] buffer = FileUtils.readBytes(path, getActivity().getAssets());
        // An unreadable file ends the load silently, leaving the engine unchanged.
        if (buffer == null) {
            return;
        }
        try {
            json = new String(buffer, "UTF-8");
            JSONObject jsonObj = new JSONObject(json);
            EffectState state = SequenceJson.fromJson(jsonObj);
            // Only a state that parsed to non-null is posted. It goes to the same trackIndex slot
            // that savePreset reads from.
            if (state != null) {
                AudioEvent event = new AudioEvent();

                event.slot = trackIndex;
                event.flags = 1;
                event.hasRawData = false;
                event.params = state;
                engine.scheduleEvent(event);
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onBrowserClose() {

    }

}
