/*
 * Browses drum sequence patterns for one clip, chosen by "set_id" and "pattern_id" in the
 * arguments. Saving writes the clip's EventList bytes. Loading accepts data starting with the MTHD
 * signature, converted by MidiConverter, or data starting with the SEQN01 header, and hands the
 * result to a LoadPatternAction run through the clip's pool. A new item replaces the clip's events
 * with one empty bar of the current grid.
 */
package app.browser.fragments;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import midi.InflatingStream;
import app.config.Clip;
import app.config.EventList;
import app.config.Sequence;
import app.context.AudioEngine;
import app.editor.command.LoadPatternAction;
import app.sequence.io.MidiConverter;
import app.config.AppConfig;

import co.seqvence.seqvence2.free.R;

import com.sellavo.seqvence.app.SeqvenceFiles;
import com.sellavo.seqvence.editors.browser.BrowserEntry;
import com.sellavo.seqvence.editors.browser.BrowserFactory;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PatternBrowserFragment extends PresetBrowserFragment {

	private Clip pattern;


	@Override
	protected String getItemExtension() {
		return "mid";
	}

	@Override
	protected byte[] serializeItem() {

		EventList grid = pattern.events;
		// Writes the EventList as toBytes produces it, while the file still gets the "mid"
		// extension from getItemExtension.
		byte[] data = grid.toBytes();

		return data;
	}

	@Override
	protected void applyItem(byte[] bytes, String extension) {
		byte[] dataMidi = null;
		byte[] dataSev = null;

		// copyOfRange pads input shorter than the range with zero bytes instead of failing.
		byte[] first4Bytes = Arrays.copyOfRange(bytes, 0, 4);
		byte[] first8Bytes = Arrays.copyOfRange(bytes, 0, 8);

		if (bytes != null) {
			byte[] MTHD = { 0x4d, 0x54, 0x68, 0x64 };
			byte[] SEQN01 = { 0x73, 0x65, 0x71, 0x6e, 0x30, 0x31, 0x0, 0x0, };

			// MIDI data is held apart until it is converted below. Data with neither header leaves
			// both arrays null, and null then goes to LoadPatternAction.
			if (Arrays.equals(first4Bytes, MTHD)) {
				dataMidi = bytes;
			} else if (Arrays.equals(first8Bytes, SEQN01)) {
				dataSev = bytes;
			}

		}

		if (dataMidi != null) {

			try {
				// The MIDI data is converted to the internal format in whole bars of the current
				// grid. If an IOException is thrown, dataSev stays null.
				InflatingStream data = new InflatingStream(new ByteArrayInputStream(bytes));
				dataSev = MidiConverter.importNotesLimited(data,
						AudioEngine.getInstance().config.getGrid().ticksPerBar).toBytes();
			} catch (IOException io) {

				io.printStackTrace();
			}

		}

		// The load is wrapped in an action executed by the clip's pool, whereas resetItem assigns
		// the events directly.
		LoadPatternAction action = new LoadPatternAction(pattern, AudioEngine
				.getInstance().config, dataSev);
		this.pattern.getPool().execute(action);

	}

	@Override
	protected void resetItem() {
		AppConfig settings = AudioEngine.getInstance().config.getGrid();

		// Gives the clip a fresh event list one bar of the current grid long before it is
		// initialized again.
		pattern.events = new EventList();
		pattern.events.setLength(settings.ticksPerBar);
		// Listeners are told after the replacement, so they read the new one-bar list.
		pattern.notifyListeners(1, null, null);

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setItemNames("pattern", "patterns");

		// Both ids come from the arguments; a missing key reads as 0.
		int set = getArguments().getInt("set_id");

		int id = getArguments().getInt("pattern_id");

		AudioEngine audioContext = AudioEngine.getInstance();
		Sequence project = audioContext.config;

		// The clip is resolved once here, and every later save, load and reset acts on it.
		pattern = project.getChannel(set).getSlot(id);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = super.onCreateView(inflater, container,
				savedInstanceState);

		List<String> extensions = new ArrayList<String>();
		extensions.add("mid");

		// icons keyed by entry type
		SparseArray<Integer> typeIcons = new SparseArray<>();
		typeIcons.put(2, R.drawable.ic_folder_open_white_24dp);
		typeIcons.put(3,
				R.drawable.ic_keyboard_arrow_up_white_24dp);
		typeIcons.put(4,
				R.drawable.ic_folder_open_white_24dp);

		File rootDir = SeqvenceFiles.getRootDir(getActivity());
		String rootDirpath = rootDir.getAbsolutePath() + File.separator + "user_preset_seq_drums";
		// This user folder is both the "User patterns" home entry and the directory saves go into.
		setRootDir(rootDirpath);

		AudioEngine audioContext = AudioEngine.getInstance();

		String libRoot = "files98b4f18b1a3e";
		String libSeqs = "files7cffee04b571/Presets/Drum sequences";

		this.labels.put(libRoot, "Home");

		List<BrowserEntry> homeEntries = new ArrayList<BrowserEntry>();
		this.labels.put(libSeqs, "Factory patterns");
		homeEntries.add(new BrowserEntry("Factory patterns", libSeqs, 4));
		this.labels.put(rootDirpath, "User patterns");
		homeEntries.add(new BrowserEntry("User patterns", rootDirpath,
				4));

		boolean premium = audioContext.mixerBoard.isPro();
		this.browser = BrowserFactory.createBrowser(getActivity(),
				1, premium);
		this.browser.setHomeEntries(homeEntries);
		this.browser.setExtensions(extensions);

		this.browser.setRootPath(libSeqs);
		// Depth 0 here, against 1 in the kit browser.
		this.browser.setMaxDepth(0);
		this.browser.setTypeIcons(typeIcons);
		this.browser.setListener(this);

		return rootView;
	}

}
