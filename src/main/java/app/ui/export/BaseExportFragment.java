/*
 * Provides the shared UI and flow for rendering the current song to an audio file and sharing it,
 * while subclasses start the export itself through startExport. Subclasses call bindViews with
 * their layout before onActivityCreated, which stops playback, proposes a unique file name, fills
 * the Ogg/Wav spinner, requests storage permissions and sets button states. The fragment listens
 * to the render engine from onCreate to onDestroy, and its events drive the progress bar, status
 * text and button states. Share is enabled only while the engine is in state 0 and its output file
 * exists at exactly the path the current name and format would produce.
 */
package app.ui.export;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import app.base.Listener;
import app.base.Notifier;
import app.config.Sequence;
import app.context.AudioEngine;
import app.render.RenderEngine;
import app.editor.base.SequencerActionHelper;

import co.seqvence.seqvence2.free.R;

import com.sellavo.seqvence.app.SeqvenceFiles;
import com.sellavo.seqvence.editors.activities.PermissionActivity;
import com.sellavo.seqvence.editors.browser.FileUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public abstract class BaseExportFragment extends Fragment implements Listener, AdapterView.OnItemSelectedListener, View.OnClickListener, PermissionActivity.PermissionCallback {

    protected Spinner formatSpinner;
    protected ProgressBar progressBar;
    protected EditText fileNameField;
    protected TextView messageView, percentView;

    protected Sequence sequence;
    protected RenderEngine sequencer;

    boolean exporting = false;

    /**
     * Must be called with the inflated root before onActivityCreated, since setupDefaults and
     * updateButtons use these fields.
     */
    protected final void bindViews(View v) {

        formatSpinner = (Spinner) v.findViewById(R.id.spinnerFormat);
        formatSpinner.setOnItemSelectedListener(this);

        progressBar = (ProgressBar) v.findViewById(R.id.progressExport);
        fileNameField = (EditText) v.findViewById(R.id.editFileName);
        messageView = (TextView) v.findViewById(R.id.textMessage);
        percentView = (TextView) v.findViewById(R.id.textPercentVal);

        ((Button) v.findViewById(R.id.btnExport)).setOnClickListener(this);
        ((Button) v.findViewById(R.id.btnShare)).setOnClickListener(this);
    }

    /**
     * Appends _1, _2 and so on until neither name.wav nor name.ogg exists in absDir, and returns
     * the name without an extension. Example: if song.ogg exists but neither song_1 file does, the
     * result is song_1.
     */
    protected String uniqueFileName(String absDir, String fileName) {

        int n = 0;
        String suffix;

        do {
            // The post-increment makes the first pass use an empty suffix; on later passes n has
            // already advanced, so n - 1 yields _1, _2 and so on.
            suffix = n++ == 0 ? "" : "_" + (n - 1);
            File ogg = new File(absDir + File.separator + fileName + suffix + ".wav");
            File wav = new File(absDir + File.separator + fileName + suffix + ".ogg");
            if (!wav.exists() && !ogg.exists()) {
                break;
            }
        } while (true);

        return fileName + suffix;
    }

    private void shareFile() {

        String absPath = sequencer.getOutputPath();
        // Sharing only proceeds in state 0, the state for which updateStatus shows neither
        // Preparing nor Exporting, and only when an output path exists.
        if (sequencer.getStateIndex() == 0 &&
                absPath != null) {
            File file = new File(absPath);

            if (file.exists()) {
                // The authority string must match a FileProvider configured for the app, or
                // getUriForFile throws IllegalArgumentException.
                Uri uri = FileProvider.getUriForFile(getActivity(),
                            "com.sellavo.seqvence",
                            file);

                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_SUBJECT, file.getName());
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                // Grants the receiving app temporary read access to the content URI.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setType("audio/*");

                startActivity(Intent.createChooser(intent, "Share " + file.getName()));
            }
        }
    }

    protected String extensionFor(int index) {
        // Takes the codes from getFormatCode, not spinner positions: 1 maps to wav and every other
        // value, including 2, maps to ogg.
        return index == 2 ? "ogg" : index == 1 ? "wav" : "ogg";
    }

    /**
     * Returns null when the music directory does not exist, which updateButtons treats as nothing
     * to share.
     */
    protected String buildOutputPath() {

        String absPath = null;
        File dir = SeqvenceFiles.getMusicDir();
        if (dir.exists()) {
            int index = getFormatCode();
            String fileName = fileNameField.getText().toString();
            // Example: name song with the Wav spinner entry gives code 1 and the path
            // musicDir/song.wav.
            absPath = dir.getAbsolutePath() + File.separator + fileName + "." + extensionFor(index);
        }

        return absPath;
    }

    protected void updateButtons() {

        // Inputs and the export button are enabled only in state 0; in any other state share is
        // disabled too.
        boolean enable = sequencer.getStateIndex() == 0;

        getView().findViewById(R.id.labelFileName).setEnabled(enable);
        getView().findViewById(R.id.editFileName).setEnabled(enable);
        getView().findViewById(R.id.labelFormat).setEnabled(enable);
        getView().findViewById(R.id.spinnerFormat).setEnabled(enable);
        getView().findViewById(R.id.btnExport).setEnabled(enable);

        boolean shared = false;
        String absPath = sequencer.getOutputPath();
        String buildPath = buildOutputPath();

        // Editing the name or format after an export changes buildPath, so share turns off until
        // the paths match again.
        if (absPath != null && buildPath != null && absPath.equals(buildPath) && new File(absPath).exists()) {
            shared = true;
        }

        getView().findViewById(R.id.btnShare).setEnabled(enable ? shared : false);
    }

    @Override
    public void onEvent(Notifier notifier, int event, Object param) {

        if (notifier == sequencer) {
            // Event 4 only refreshes the message from the current state; events 1 to 3 are handled
            // in the chain below.
            if (event == 4) {
                updateStatus(sequencer.getStateIndex(), -1);
            }

            if (event == 1) {
                updateButtons();
            } else if (event == 2) {
                // The event 2 payload is unboxed to an int percentage, so it must be an Integer.
                int percent = (int) param;
                progressBar.setProgress(percent);
                percentView.setText(percent + "%");
            } else if (event == 3) {
                // Passing the event makes updateStatus show Finished whatever the state.
                updateStatus(sequencer.getStateIndex(), event);

                // Show file in browser
                MediaScannerConnection.scanFile(
                        getActivity(),
                        new String[]{sequencer.getOutputPath()},
                        null,
                        null);

                updateButtons();
                Toast.makeText(getActivity(), "File exported to Music/Seqvence", Toast.LENGTH_SHORT).show();
            }
        }
    }

    protected int getFormatCode() {

        int codeWav = 1,
                codeOgg = 2;

        int n = formatSpinner.getSelectedItemPosition();

        // Example: spinner position 0 (Ogg) gives 2 and position 1 (Wav) gives 1; extensionFor
        // turns these back into ogg and wav.
        return (n == 0) ? codeOgg : (n == 1) ? codeWav : codeOgg;
    }

    private void updateStatus(int stateIndex, int event) {

        if (event == 3) {
            messageView.setText("Finished");
        } else {
            // State 0 leaves the current message unchanged, so Finished stays visible after an
            // export.
            if (stateIndex == 0) {

            } else if (stateIndex == 1) {
                messageView.setText("Preparing...");
            } else if (stateIndex == 2) {
                messageView.setText("Exporting...");
            }
        }
    }

    @Override
    public void onPermissionResult(int requestCode, String[] permissions, int[] grantResults) {

        // Matches the code used in requestStoragePermissions.
        if (requestCode == 3456) {
            View container = getView().findViewById(R.id.overlayRequestPermissions);
            // Read and write must both be granted, in the order they were requested; fewer than
            // two results counts as a denial.
            if (grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED &&
                    grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                container.setVisibility(View.GONE);
            } else {
                container.setVisibility(View.VISIBLE);
            }
        }
    }

    protected void requestStoragePermissions() {

        boolean permissionGrantedRead = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        boolean permissionGrantedWrite = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

        final View container = getView().findViewById(R.id.overlayRequestPermissions);
        // When either permission is missing, the host activity must be a PermissionActivity or the
        // cast below throws ClassCastException.
        if (permissionGrantedRead && permissionGrantedWrite) {
            container.setVisibility(View.GONE);
        } else {
            ((PermissionActivity) getActivity()).requestPermissions(
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    3456,
                    this
            );
        }
    }

    protected void setupDefaults() {

        if (AudioEngine.getInstance().processor.getState() != 0) {
            SequencerActionHelper.stopPlayback(AudioEngine.getInstance().processor, true);
        }

        String dataPath = AudioEngine.getInstance().dataPath;
        // When no song path is set, a name built from the yyyy-MM-dd-HHmmss timestamp pattern is
        // used instead.
        String fileName = dataPath != null ? FileUtils.stripExtension(FileUtils.getFileName(dataPath)) : "seqvence-" + new SimpleDateFormat("yyyy-MM-dd-HHmmss").format(Calendar.getInstance().getTime());
        // The proposal is then made unique against both ogg and wav files in the music directory.
        String uniqueFileName = uniqueFileName(SeqvenceFiles.getMusicDir().getAbsolutePath(), fileName);
        fileNameField.setText(uniqueFileName);

        // The order here must match getFormatCode: position 0 is Ogg and position 1 is Wav.
        String[] values = {"Ogg", "Wav"};

        Activity activity = getActivity();

        ArrayAdapter<String> adapter = new ArrayAdapter<>(activity,
                android.R.layout.simple_spinner_item, values);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        formatSpinner.setAdapter(adapter);
        formatSpinner.setSelection(0);

        getView().findViewById(R.id.btnShare).setEnabled(false); // Disable until song exported
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Order matters: setupDefaults fills the name field and spinner that updateButtons reads
        // through buildOutputPath.
        setupDefaults();
        requestStoragePermissions();

        updateButtons();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.btnExport) {
            startExport();
        }

        if (v.getId() == R.id.btnShare) {
            shareFile();
        }
    }

    protected abstract void startExport();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sequence = AudioEngine.getInstance().config;
        sequencer = AudioEngine.getInstance().renderEngine;
        // Paired with removeListener in onDestroy so the engine stops calling onEvent once the
        // fragment is destroyed.
        sequencer.addListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        sequencer.removeListener(this);
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long l) {

    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }
}
