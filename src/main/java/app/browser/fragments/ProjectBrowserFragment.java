/*
 * Lets the user pick a project and returns its path to the calling activity as the "result" extra,
 * passing the "rewarded" flag through. Projects use "noext", so names stay bare, and a delete
 * removes the whole folder. Rename and delete come from the base class's context menu and dialogs;
 * this class has no save. When "rewarded" is true, each resume moves the browser to the user
 * projects folder instead of the saved location.
 */
package app.browser.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.config.Sequence;
import app.context.AudioEngine;
import app.ui.dialog.DialogMarker;

import co.seqvence.seqvence2.free.R;

import com.sellavo.seqvence.app.SeqvenceFiles;
import com.sellavo.seqvence.editors.browser.BrowserEntry;
import com.sellavo.seqvence.editors.browser.BrowserFactory;
import com.sellavo.seqvence.editors.browser.BrowserSelection;
import com.sellavo.seqvence.editors.browser.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ProjectBrowserFragment extends BrowserFragment implements
		DialogMarker {

	private Sequence project;
	/**
	 * False when there are no arguments, but true when arguments exist without the key.
	 */
	private boolean rewarded = false;

	@Override
	protected String getItemExtension() {
		return "noext";
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setItemNames("project", "projects");

		AudioEngine audioContext = AudioEngine.getInstance();
		this.project = audioContext.config;
		this.project.getChannel(201);

		Bundle bundle = getArguments();
		if (bundle != null) {
			rewarded = bundle.getBoolean("rewarded", true);
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = super.onCreateView(inflater, container,
				savedInstanceState);

		// icons keyed by entry type
		SparseArray<Integer> typeIcons = new SparseArray<>();
		typeIcons.put(2, R.drawable.ic_folder_open_white_24dp);
		typeIcons.put(3,
				R.drawable.ic_keyboard_arrow_up_white_24dp);
		typeIcons.put(4,
				R.drawable.ic_folder_open_white_24dp);

		File rootDir = SeqvenceFiles.getRootDir(getActivity());
		String rootDirPath = rootDir.getAbsolutePath() + File.separator + "user_preset_projects";
		setRootDir(rootDirPath);

		String libRoot = "files98b4f18b1a3e";

		this.labels.put(libRoot, "Home");

		List<BrowserEntry> homeEntries = new ArrayList<>();

		String libProjects = "files7cffee04b571/Presets/v2/Projects";
		this.labels.put(libProjects, "Factory projects");
		homeEntries.add(new BrowserEntry("Factory projects", libProjects,
				4));
		this.labels.put(rootDirPath, "User projects");
		homeEntries.add(new BrowserEntry("User projects", rootDirPath,
				4));

		AudioEngine audioContext = AudioEngine.getInstance();
		boolean premium = audioContext.mixerBoard.isPro();
		this.browser = BrowserFactory.createBrowser(getActivity(),
				1, premium);
		this.browser.setIgnoredName("SeqvenceModel.json");
		this.browser.setHomeEntries(homeEntries);

		this.browser.setRootPath(libProjects);
		// No extension filter is set here, unlike the kit and pattern browsers.
		this.browser.setMaxDepth(0);
		this.browser.setTypeIcons(typeIcons);
		this.browser.setListener(this);

		return rootView;

	}

	@Override
	public void onClick(View btn) {
		// The parent handles home and up; a load press here ends the activity with a result.
		super.onClick(btn);

		if (btn.getId() == R.id.btnLoad) {
			int position = this.listView.getPositionForView(btn);
			if (position == -1) {
				return;
			}
			if (this.adapter == null) {
				return;
			}

			// buildItemInfo requires a file-type entry at this position, so only such rows can be
			// returned.
			BrowserSelection info = buildItemInfo(position);

			Intent data = new Intent();
			data.putExtra("result", info.path);
			data.putExtra("rewarded", this.rewarded);
			// The returned path is the entry's path as the engine reports it, and the activity
			// finishes at once.
			getActivity().setResult(Activity.RESULT_OK, data);
			getActivity().finish();

		}

	}

	@Override
	public void onPositive(Bundle state) {
		if (state.getString("what").equals("confirmDeleteItem")) {
			// addExtension leaves the name unchanged because the extension is "noext".
			String filePath = addExtension(state.getString("name"));
			// A project is a folder: its files go with it.
			FileUtils.deleteRecursively(new File(getRootDir(), filePath));

			reloadList();
		}

	}

	@Override
	public void onNeutral(Bundle state) {

	}

	@Override
	public void onTextConfirmed(String text, Bundle state) {
		if (state.getString("what").equals("renameItem")) {
			String oldFileName = state.getString("oldName");
			renameFile(oldFileName, addExtension(text));

			reloadList();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Runs after super.onResume has already restored and reloaded the saved location, so this
		// replaces it with the user folder and reloads a second time.
		if (rewarded) {

			String location = getRootDir();

			if (location != null) {
				this.browser.setCurrentLocation(location);
			}

			this.browser.reload();

		}
	}

}
