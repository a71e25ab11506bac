/*
 * Export screen that renders the current sequence to an Ogg or Wav file in the music directory and
 * can share the result. onCreate takes the sequence and render engine and registers for its
 * events; onCreateView inflates and binds the views; onActivityCreated then stops playback, fills
 * a unique file name, the format list and the bar range from the loop, checks storage permissions
 * and sets control states. The export button converts the bar range to ticks and configures the
 * render engine, whose events then drive the status text, progress bar and control states until
 * the finished event lets sharing be enabled.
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import app.editor.base.SequencerActionHelper;
import app.config.AppConfig;
import app.render.RenderEngine;

import co.seqvence.seqvence2.free.R;

import com.sellavo.seqvence.app.SeqvenceFiles;
import com.sellavo.seqvence.editors.activities.PermissionActivity;
import com.sellavo.seqvence.editors.browser.FileUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Base class for export controller
 */

public class ExportFragment extends Fragment implements Listener, AdapterView.OnItemSelectedListener, View.OnClickListener, PermissionActivity.PermissionCallback {

    protected Sequence sequence;
    protected RenderEngine exporter;
    boolean started = false;
    protected EditText fileNameEdit;
    protected TextView messageText;
    protected EditText startEdit;
    protected EditText stopEdit;
    protected String whatToExport;
    protected TextView percentText;
    protected Spinner formatSpinner;
    protected ProgressBar progressBar;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // setupDefaults needs the views bound in onCreateView and the sequence taken in onCreate,
        // and updateControls runs last because it reads the file name and format that
        // setupDefaults fills.
        setupDefaults();
        requestStoragePermissions();
        updateControls();
    }

    /**
     * Request read and write permission
     */
    protected void requestStoragePermissions() {

        boolean hasReadPerm = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        boolean hasWritePerm = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

        // getView must not be null here; while the request is pending the overlay keeps its layout
        // visibility.
        View overlayView = getView().findViewById(R.id.overlayRequestPermissions);

        if (hasReadPerm && hasWritePerm) {
            overlayView.setVisibility(View.GONE);
        } else {
            // The host activity must be a PermissionActivity or this cast throws
            // ClassCastException; request code 3456 is matched in onPermissionResult, which
            // receives the results through this callback.
            PermissionActivity activity = (PermissionActivity) getActivity();

            activity.requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 3456, this);
        }
    }

    /**
     * Prepare main controls
     */
    protected void setupDefaults() {

        // Any non-zero processor state stops playback before the export settings are filled.
        if (AudioEngine.getInstance().processor.getState() != 0) {
            SequencerActionHelper.stopPlayback(AudioEngine.getInstance().processor, true);
        }

        String dataPath = AudioEngine.getInstance().dataPath;
        String dname;
        // With a loaded file the name is its file name without extension, otherwise a fixed prefix
        // plus a local timestamp in yyyy-MM-dd-HHmmss form.
        if (dataPath != null) {
            dname = FileUtils.stripExtension(FileUtils.getFileName(dataPath));
        } else {
            String timeStamp = new SimpleDateFormat("yyyy-MM-dd-HHmmss").format(Calendar.getInstance().getTime());
             dname = "seqvence-" + timeStamp;
        }

        String targetDir = SeqvenceFiles.getMusicDir().getAbsolutePath();
        // The name is made unique against both .wav and .ogg files already in the music directory.
        String uname = uniqueFileName(targetDir, dname);

        fileNameEdit.setText(uname);

        // Create an ArrayAdapter using the string array and a default spinner layout
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(getActivity(),
                android.R.layout.simple_spinner_item, new String[]{"Ogg", "Wav"});

        // Specify the layout to use when the list of choices appears
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Positions 0 Ogg and 1 Wav must stay in step with getFormatType.
        formatSpinner.setAdapter(spinnerAdapter);
        formatSpinner.setSelection(0);

        // Share starts disabled; updateControls enables it only for an existing exported file.
        getView().findViewById(R.id.btnShare).setEnabled(false);

        AppConfig grid = sequence.getGrid();

        // Converts ticks to 1-based bars. With ticksPerBar 16, start 0 and stop 64 give bars 1 to 4.
        // Integer division drops partial bars, and ticksPerBar 0 would throw ArithmeticException.
        int startBar = AudioEngine.getInstance().processor.getLoopStart() / grid.ticksPerBar + 1;
        int stopBar = AudioEngine.getInstance().processor.getLoopEnd() / grid.ticksPerBar;

        startEdit.setText(String.valueOf(startBar));
        stopEdit.setText(String.valueOf(stopBar));
    }

    /**
     * Find unique filename based on base fileName parameter and target directory
     *
     * @param targetDir base target directory
     * @param fileName  base filename
     * @return unique file name
     */
    protected String uniqueFileName(String targetDir, String fileName) {

        // Tries the bare name, then _1, _2 and so on, returning the first suffix free for both
        // extensions; if song.ogg and song_1.wav exist, song_2 is returned.
        int sindex = 0;
        while (true) {

            String csindex = sindex == 0 ? "" : "_" + sindex;
            File wavFile = new File(targetDir + File.separator + fileName + csindex + ".wav");
            File oggFile = new File(targetDir + File.separator + fileName + csindex + ".ogg");
            if (!wavFile.exists() && !oggFile.exists()) {
                return fileName + csindex;
            }
            sindex++;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Pairs with addListener in onCreate so the render engine stops calling this fragment.
        exporter.removeListener(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sequence = AudioEngine.getInstance().config;
        exporter = AudioEngine.getInstance().renderEngine;
        // The config and render engine are read once here and kept for the fragment's life.
        exporter.addListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_export_comb, container, false);

        bindViews(view);

        startEdit = (EditText) view.findViewById(R.id.editStart);
        stopEdit = (EditText) view.findViewById(R.id.editStop);

        // Requires an arguments bundle; a missing whatToExport key gives an empty name in the
        // message.
        whatToExport = getArguments().getString("whatToExport", "");
        String what_export_msg = String.format(getResources().getString(R.string.msg_what_export_template), whatToExport);

        messageText.setText(what_export_msg);

        return view;
    }

    /**
     * Bind views
     *
     * @param view parent element
     */
    protected final void bindViews(View view) {
        // Spinner selection callbacks go to this fragment, and both buttons route to onClick by
        // view id.
        formatSpinner = (Spinner) view.findViewById(R.id.spinnerFormat);
        formatSpinner.setOnItemSelectedListener(this);

        progressBar = (ProgressBar) view.findViewById(R.id.progressExport);
        fileNameEdit = (EditText) view.findViewById(R.id.editFileName);
        messageText = (TextView) view.findViewById(R.id.textMessage);
        percentText = (TextView) view.findViewById(R.id.textPercentVal);

        Button exportBtn = (Button) view.findViewById(R.id.btnExport);
        exportBtn.setOnClickListener(this);

        Button shareBtn = (Button) view.findViewById(R.id.btnShare);
        shareBtn.setOnClickListener(this);
    }

    /**
     * Start export procedure
     */
    protected void startExport() {

        // Ignored unless the render engine's state index is 0, so a running export is not
        // reconfigured.
        if (exporter.getStateIndex() != 0) return;

        AppConfig grid = sequence.getGrid();

        int startVal;
        int stopVal;
        // Non-numeric or empty bar fields show a toast and leave the exporter unchanged.
        try {
            startVal = Integer.parseInt(startEdit.getText().toString());
            stopVal = Integer.parseInt(stopEdit.getText().toString());
        } catch (NumberFormatException e) {
            Toast.makeText(getActivity(), "Invalid start or stop bar.", Toast.LENGTH_LONG).show();
            return;
        }

        // Inverse of setupDefaults: bars 1 to 4 with ticksPerBar 16 give ticks 0 to 64.
        int startTime = (startVal - 1) * grid.ticksPerBar;
        int stopTime = stopVal * grid.ticksPerBar;

        int formatType = getFormatType();
        // Format and path come from the current spinner and name field; the path is null when the
        // music directory is missing.
        String path = buildOutputPath();

        if (path != null) {
            // The range is in ticks and the format is 2 for Ogg or 1 for Wav.
            exporter.configure(startTime, stopTime, formatType, path);
        } else {
            Toast.makeText(getActivity(), "Cannot create export directory.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Build output path for output file
     *
     * @return output path of null
     */
    protected String buildOutputPath() {

        File musicDir = SeqvenceFiles.getMusicDir();
        String outputPath = null;

        // The directory is only checked, not created, so null is returned when it does not exist.
        if (musicDir.exists()) {
            int formatType = getFormatType();
            String fileName = fileNameEdit.getText().toString();

            // Example: name song with Wav selected gives <music dir>/song.wav.
            outputPath = musicDir.getAbsolutePath() + File.separator + fileName + "." + extensionFor(formatType);
        }
        return outputPath;
    }

    /**
     * Share exported file
     */
    private void shareFile() {
        String outputPath = exporter.getOutputPath();
        // Shares only while the exporter is idle and its last output file still exists on disk.
        if (exporter.getStateIndex() == 0 && outputPath != null) {
            File shareFile = new File(outputPath);
            if (shareFile.exists()) {
                // FileProvider turns the file into a content URI; the authority string must match
                // a provider declared in the manifest.
                Uri uri = FileProvider.getUriForFile(getActivity(), "com.sellavo.seqvence", shareFile);

                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, shareFile.getName());
                shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                // The read grant lets the chosen app open the content URI.
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                shareIntent.setType("audio/*");
                startActivity(Intent.createChooser(shareIntent, "Share " + shareFile.getName()));
            }
        }
    }

    /**
     * Update contols enable / disable state
     */
    protected void updateControls() {

        // All inputs and the export button are enabled only while the render engine state index is
        // 0.
        boolean off = exporter.getStateIndex() == 0;
        getView().findViewById(R.id.labelFileName).setEnabled(off);
        getView().findViewById(R.id.editFileName).setEnabled(off);
        getView().findViewById(R.id.labelFormat).setEnabled(off);
        getView().findViewById(R.id.spinnerFormat).setEnabled(off);
        getView().findViewById(R.id.btnExport).setEnabled(off);

        // check has exported file
        String outputFile = exporter.getOutputPath();
        String exportFile = buildOutputPath();

        // Share needs the exporter's last output path to equal the path built from the current
        // name and format, and then the file must exist.
        boolean hasExported = (outputFile != null && exportFile != null && outputFile.equals(exportFile));

        // share enabled when has exported file

        if (hasExported) {
            File fileObj = new File(outputFile);
            hasExported = fileObj.exists();
        }

        getView().findViewById(R.id.btnShare).setEnabled(off && hasExported);


        getView().findViewById(R.id.labelStart).setEnabled(off);
        getView().findViewById(R.id.editStart).setEnabled(off);
        getView().findViewById(R.id.labelStop).setEnabled(off);
        getView().findViewById(R.id.editStop).setEnabled(off);
    }

    /**
     * Return type of format for exporter
     *
     * @return 2 for ogg or 1 for wav
     */
    protected int getFormatType() {

        int spinnerId = formatSpinner.getSelectedItemPosition();
        // Position 0 and any unexpected position map to 2 (Ogg), position 1 to 1 (Wav).
        int formatType = 2;

        if (spinnerId == 0) {
            formatType = 2;
        } else if (spinnerId == 1) {
            formatType = 1;
        }

        return formatType;
    }

    private void showStatus(int state, int event) {

        // Finished wins for event 3; otherwise state 2 shows Exporting..., state 1 Preparing...,
        // and other states leave the text unchanged.
        if (event == 3) {
            messageText.setText("Finished");
        } else if (state != 0) {
            if (state == 2) {
                messageText.setText("Exporting...");
            } else if (state == 1) {
                messageText.setText("Preparing...");
            }
        }
    }

    @Override
    public void onEvent(Notifier notifier, int event, Object data) {

        if (notifier == exporter) {
            // Event 4 is checked apart from the chain below and passes -1, so only the state picks
            // the text.
            if (event == 4) {
                showStatus(exporter.getStateIndex(), -1);
            }

            if (event == 1) {
                updateControls();
            } else if (event == 2) {
                // Event 2 must carry an Integer percent; 40, for example, sets the bar to 40 and
                // shows 40%.
                Integer renderPercent = (Integer) data;
                progressBar.setProgress(renderPercent);
                percentText.setText(renderPercent + "%");
            } else if (event == 3) {
                showStatus(exporter.getStateIndex(), event);
                // add generated file to media browser
                MediaScannerConnection.scanFile(getActivity(), new String[]{exporter.getOutputPath()}, null, null);
                // Controls refresh after the scan request so Share can enable for the new file.
                updateControls();
                // show toast
                Toast.makeText(getActivity(), "File exported to Music/Seqvence", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Request code 123 with RESULT_OK only logs the returned tree URI; anything else goes to
        // the base class.
        if (requestCode == 123 && resultCode == Activity.RESULT_OK) {
            Uri treeUri = data.getData();
            Log.d("FragmentExport", "onActivityResult: " + treeUri.getPath());
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    // spinner listener

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    // on click

    /**
     * Process clicks
     */
    @Override
    public void onClick(View view) {

        // Only the export and share buttons are handled; other ids do nothing.
        if (view.getId() == R.id.btnExport) {
            startExport();
        } else if (view.getId() == R.id.btnShare) {
            shareFile();
        }
    }

    /**
     * Return file extension for type of format
     *
     * @param formatType format type
     * @return file extension (wav, ogg)
     */
    protected String extensionFor(int formatType) {
        String extension = "ogg";
        // Type 1 gives wav; 2 and any other value give ogg.
        if (formatType == 2) {
            extension = "ogg";
        } else if (formatType == 1) {
            extension = "wav";
        }

        return extension;
    }

    @Override
    public void onPermissionResult(int requestCode, String[] permissions, int[] results) {

        if (requestCode == 3456) {
            View overlayView = getView().findViewById(R.id.overlayRequestPermissions);
            // Both results must be granted, read at index 0 and write at index 1 as requested;
            // fewer than two results, as on an interrupted request, keep the overlay visible.
            if (results.length > 1 && results[0] == PackageManager.PERMISSION_GRANTED && results[1] == PackageManager.PERMISSION_GRANTED) {
                // hide overlay
                overlayView.setVisibility(View.GONE);
            } else {
                overlayView.setVisibility(View.VISIBLE);
            }
        }
    }
}
