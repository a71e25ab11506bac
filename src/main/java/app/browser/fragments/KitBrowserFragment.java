/*
 * Browses drum kit presets for one sampler slot, given as "destinationId" in the arguments.
 * Loading a "kit" file sends its raw bytes to the audio engine in an AudioClipEvent. An "sfz" file
 * is first parsed by SequenceBuilder into a SongFile, which travels in the event instead. Saving
 * copies the slot's sampler state from NativeApi into the "user_preset_kits" folder, and a
 * successful load also renames the slot's module after the file's base name.
 */
package app.browser.fragments;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import app.event.AudioClipEvent;
import app.event.ChordEvent;
import app.sequence.SequenceBuilder;
import com.sellavo.seqvence.audioprocess.ByteBlob;

import co.seqvence.seqvence2.free.R;

import com.sellavo.seqvence.app.SeqvenceFiles;
import com.sellavo.seqvence.audioprocess.AudioEngine;
import com.sellavo.seqvence.audioprocess.NativeApi;
import com.sellavo.seqvence.audioprocess.SongFile;
import com.sellavo.seqvence.editors.browser.BrowserEntry;
import com.sellavo.seqvence.editors.browser.BrowserFactory;
import com.sellavo.seqvence.editors.browser.BrowserSelection;
import com.sellavo.seqvence.editors.browser.FileUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class KitBrowserFragment extends PresetBrowserFragment {
	private AudioEngine engine;

	/**
	 * The slot every load, save and reset acts on; read from the arguments in onCreate.
	 */
	private int destinationId;

	@Override
	protected String getItemExtension() {
		return "kit";
	}

	@Override
	protected byte[] serializeItem() {

		ByteBlob blob = new ByteBlob();
		// NativeApi fills the blob with the slot's sampler state, and those bytes are what
		// saveItem writes.
		NativeApi.copySamplerState(this.destinationId, blob);

		return blob.bytes;
	}

	@Override
	protected void applyItem(byte[] data, String extension) {

		if (extension.equals("kit")) {
			AudioClipEvent event = new AudioClipEvent();
			event.slot = this.destinationId;
			event.flags = 1;
			event.startOffset = 0;
			event.length = 0;
			event.hasRawData = true;
			// Copies the bytes into an array owned by the event rather than handing over the
			// caller's array.
			event.rawData = new byte[data.length];
			System.arraycopy(data, 0, event.rawData, 0, data.length);

			this.engine.scheduleEvent(event);

		} else if (extension.equals("sfz")) {
			SequenceBuilder seqBuilder = new SequenceBuilder();
			// If parsing or buildOutput returns false, nothing is scheduled and the slot keeps its
			// current kit.
			boolean result = seqBuilder.parse(new ByteArrayInputStream(data));

			if (result) {
				SongFile songFile = new SongFile();
				result = SequenceBuilder.buildOutput(seqBuilder.getTracks(),
						seqBuilder.getEvents(), songFile);
				if (result) {
					songFile.loopStart = -1;
					songFile.loopEnd = -1;

					AudioClipEvent event = new AudioClipEvent();
					event.slot = this.destinationId;
					event.flags = 1;
					event.startOffset = 0;
					event.length = 0;
					// No raw data is sent here; the built SongFile goes out in params instead.
					event.hasRawData = false;
					event.rawData = null;
					event.params = songFile;

					this.engine.scheduleEvent(event);
				}
			}
		}

	}

	@Override
	protected void resetItem() {

		ChordEvent resetEvent = new ChordEvent();
		resetEvent.slot = this.destinationId;
		resetEvent.flags = 1;
		resetEvent.flags2 = 0;

		// The reset is scheduled on the audio engine for the same slot rather than applied here.
		this.engine.scheduleEvent(resetEvent);

	}

	@Override
	public void onClick(View btn) {

		// Unlike the parent, super.onClick is not called, so this handler reacts only to load
		// presses.
		if (btn.getId() == R.id.btnLoad) {
			// Finds the row holding the pressed button; -1 means the view is no longer in the
			// list.
			int position = this.listView.getPositionForView(btn);
			if (position == -1) {
				return;
			}

			if (this.adapter == null) {
				return;
			}

			BrowserSelection info = buildItemInfo(position);

			byte[] data = readItemBytes(info);

			String filePath = info.path;
			String extension = FileUtils.getExtension(filePath);

			if (data != null) {

				applyItem(data, extension);

				String name = FileUtils.stripExtension(info.title);
				Toast toast = Toast.makeText(getActivity(), name + " loaded.",
						Toast.LENGTH_SHORT);
				toast.show();

				String path = info.path;
				String title = FileUtils.getBaseName(path);

				app.context.AudioEngine audioContext = app.context.AudioEngine.getInstance();

				// The slot's module is renamed only when the file could be read and after
				// applyItem has scheduled the load.
				audioContext.config.getEvents().renameModule(this.destinationId, title);

			}

		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setItemNames("drum kit", "drum kits");

		this.engine = app.context.AudioEngine.getInstance().audioOutput;

		// The arguments must carry "destinationId"; Bundle.getInt returns 0 when the key is
		// missing.
		this.destinationId = getArguments().getInt("destinationId");

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = super.onCreateView(inflater, container,
				savedInstanceState);

		List<String> extensions = new ArrayList<>();
		extensions.add("kit");

		extensions.add("sfz");

		// icons keyed by entry type
		SparseArray<Integer> typeIcons = new SparseArray<>();
		typeIcons.put(2, R.drawable.ic_folder_open_white_24dp);
		typeIcons.put(3,
				R.drawable.ic_keyboard_arrow_up_white_24dp);
		typeIcons.put(4,
				R.drawable.ic_folder_open_white_24dp);

		File rootDir = SeqvenceFiles.getRootDir(getActivity());
		// This user folder is both the "User kits" home entry and the directory saves go into.
		String rootDirPath = rootDir.getAbsolutePath() + File.separator + "user_preset_kits";
		setRootDir(rootDirPath);

		String libs = "files98b4f18b1a3e";

		app.context.AudioEngine audioContext = app.context.AudioEngine.getInstance();

		// libs is only used as a labels key, so that location is shown as "Home".
		this.labels.put(libs, "Home");

		List<BrowserEntry> homeEntries = new ArrayList<BrowserEntry>();
		String libKits = "files7cffee04b571/Presets/v2/Drum Kits";
		this.labels.put(libKits, "Factory kits");
		homeEntries.add(new BrowserEntry("Factory kits", libKits, 4));
		this.labels.put(rootDirPath, "User kits");
		homeEntries.add(new BrowserEntry("User kits", rootDirPath, 4));

		boolean premium = audioContext.mixerBoard.isPro();
		this.browser = BrowserFactory.createBrowser(getActivity(),
				1, premium);
		this.browser.setTranslateNames(true);

		this.browser.setHomeEntries(homeEntries);
		this.browser.setExtensions(extensions);
		// Starts in the factory kit location, with setMaxDepth(1) where the pattern and project
		// browsers use 0.
		this.browser.setRootPath(libKits);
		this.browser.setMaxDepth(1);
		this.browser.setTypeIcons(typeIcons);
		// Set last. From here the engine reports changes to onListChanged, which needs the views
		// made by super.onCreateView.
		this.browser.setListener(this);

		return rootView;
	}

}
