/*
 * Base fragment for a list that browses a BrowserEngine's locations and loads, renames or deletes
 * file entries under a root directory. Subclasses call this onCreateView first, then create the
 * engine and set this fragment as its listener; the engine then calls onListChanged, which
 * rebuilds the adapter and the location label. A long press records selectedPosition, which the
 * delete and rename prompts read later through buildItemInfo, and their dialogs answer through the
 * listener callbacks subclasses implement. The engine location is saved to the activity's
 * preferences on pause and restored before the reload on resume.
 */
package app.browser.fragments;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;

import app.ui.dialog.ConfirmDialogFragment;
import app.ui.dialog.TextInputDialogFragment;
import app.util.Preconditions;

import co.seqvence.seqvence2.free.R;

import com.sellavo.seqvence.editors.browser.BrowserEngine;
import com.sellavo.seqvence.editors.browser.BrowserEntry;
import com.sellavo.seqvence.editors.browser.BrowserSelection;
import com.sellavo.seqvence.editors.browser.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public abstract class BrowserFragment extends Fragment implements BrowserEngine.EngineListener,
		OnItemClickListener, TextInputDialogFragment.TextInputListener,
		ConfirmDialogFragment.ConfirmListener, View.OnClickListener
{
	/**
	 * Row last long-pressed, or -1 when none; set in onCreateContextMenu and read by the delete
	 * and rename prompts.
	 */
	protected int selectedPosition = -1;
	protected ListView listView;
	protected BrowserEngine browser;
	/**
	 * Singular and plural item words used in dialog titles and toasts; subclasses replace them
	 * through setItemNames.
	 */
	protected String itemName = "topic";
	protected String itemNamePlural = "topics";
	private String rootDir;
	/**
	 * Maps engine location strings to the text shown in the location label; subclasses fill it in
	 * onCreateView.
	 */
	protected Map<String, String> labels = new HashMap<>();

	/**
	 * Replaced on every onListChanged and null until the first one, which the load handlers check
	 * before acting.
	 */
	BrowserAdapter adapter;

	private TextView locationLabel;

	abstract protected String getItemExtension();

	/**
	 * selectedIndex carries the engine's location type, which readItemBytes treats as 1 for files
	 * on disk and 2 for bundled assets. Position -1 gives an unselected info with empty path and
	 * title. Any other position must hold a type 1 (file) entry to pass
	 * Preconditions.checkArgument.
	 */
	protected BrowserSelection buildItemInfo(int position) {

		BrowserSelection info = new BrowserSelection();
		info.selectedIndex = browser.getLocationType();
		if (-1 != position) {
			BrowserEntry entry = browser.getEntry(position);
			Preconditions.checkArgument(entry.getType() == 1);
			info.selected = true;
			info.path = entry.getPath();
			info.title = entry.getTitle();
		} else {
			info.selected = false;
			info.path = "";
			info.title = "";
		}

		return info;
	}

	protected void setItemNames(String single, String multiple) {
		this.itemName = single;
		this.itemNamePlural = multiple;
	}

	/**
	 * Upper-cases only the first character, so "drum kit" becomes "Drum kit"; an empty string
	 * makes substring throw.
	 */
	protected String capitalize(String in) {
		return in.substring(0, 1).toUpperCase() + in.substring(1);
	}

	protected void deleteFile(String fileName) {
		// fileName is resolved against rootDir, so it must be a bare name such as "a.kit" rather
		// than a path.
		String filePath = this.rootDir + File.separator + fileName;
		File deleteFile = new File(filePath);
		deleteFile.delete();

	}

	public void setRootDir(String rootDir) {
		this.rootDir = rootDir;
	}

	@Override
	public void onListChanged() {
		// A location found in labels shows its label. Otherwise, that fixed token is replaced by
		// "Assets" wherever it appears in the path.
		String labelName = browser.getCurrentLocation();
		if (labels.containsKey(labelName)) {
			labelName = labels.get(labelName);
		} else if (labelName.contains("files7cffee04b571")) {

			labelName = labelName.replace("files7cffee04b571", "Assets");
		}
		locationLabel.setText(labelName);

		// A fresh adapter is made on each change, with this fragment as the load-button listener
		// so onClick sees btnLoad presses.
		adapter = new BrowserAdapter(getActivity(), browser, this);
		listView.setAdapter(adapter);
	}

	protected void confirmDelete() {
		BrowserSelection info = buildItemInfo(selectedPosition);
		if (!info.selected || info.selectedIndex != 1) {
			// assets not editable
			return;
		}

		String name = info.title;

		// The bundle travels through the dialog and comes back to onPositive, where "what" picks
		// the action and "name" gives the entry title.
		Bundle result = new Bundle();
		result.putString("what", "confirmDeleteItem");
		result.putString("name", name);

		ConfirmDialogFragment dialog = ConfirmDialogFragment.newInstance(null,
				getTag(), name + " will be deleted.", "Continue", "Cancel",
				result);
		dialog.show(getFragmentManager(), "dialogConfirm");

	}

	public String getRootDir() {
		return this.rootDir;
	}

	public void reloadList() {
		this.browser.reload();
	}

	protected void confirmRename() {
		BrowserSelection info = buildItemInfo(selectedPosition);
		// Uses the same guard as confirmDelete: rename is offered only for a selected entry in
		// location type 1.
		if (!info.selected || info.selectedIndex != 1) {
			return;
		}

		String name = info.title;

		// "oldName" is the entry title; onTextConfirmed adds the item extension to the typed name
		// before renaming.
		Bundle state = new Bundle();
		state.putString("what", "renameItem");
		state.putString("oldName", name);
		TextInputDialogFragment dialog = TextInputDialogFragment.newInstance(
				"Rename " + itemName + "?", getTag(), (String) "", state);
		dialog.show(getFragmentManager(), "dialogEnterKitName");

	}

	@Override
	public void onClick(View btn) {
		// Handles only the home and up buttons; subclasses handle btnLoad after calling this.
		if (btn.getId() == R.id.btnHome) {
			this.browser.goHome();
		} else if (btn.getId() == R.id.btnUp) {
			this.browser.goUp();
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Only file rows (type 1) can be deleted or renamed; other rows ignore both.
		if (selectedPosition != -1 && browser.getEntry(selectedPosition).getType() != 1) {
			return super.onContextItemSelected(item);
		}
		switch (item.getItemId()) {

			case R.id.action_delete:
				confirmDelete();
				break;
			case R.id.action_rename:
				confirmRename();
				break;
		}
		// When selectedPosition is -1 the switch still runs, but both prompts stop at their
		// unselected check.
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		// A local copy of the position is kept next to the field. The cast fails for menus not
		// opened on an adapter row, and then the field is reset and no menu is added.
		int selectedPosition = -1;
		try {
			AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
			this.selectedPosition = info.position;
			selectedPosition = info.position;

		} catch (ClassCastException e) {

			this.selectedPosition = -1;
			return;
		}

		if (selectedPosition == -1) {
			return;
		}

		MenuInflater inflater = getActivity().getMenuInflater();

		inflater.inflate(R.menu.menu_fragment_projects_context, menu);

		// Marks the pressed row checked, so the single-choice list highlights the entry the menu
		// acts on.
		this.listView.setItemChecked(selectedPosition, true);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_browser_docs, container,
				false);

		this.listView = (ListView) rootView.findViewById(R.id.listBrowser);
		this.listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		this.listView.setOnItemClickListener(this);
		this.registerForContextMenu(this.listView);
		this.locationLabel = (TextView) rootView
				.findViewById(R.id.textCurrentLocation);
		View btnUp = rootView.findViewById(R.id.btnUp);
		// The up and home buttons are optional in the layout, hence the null checks.
		if (btnUp != null) {
			btnUp.setOnClickListener(this);
		}
		View btnHome = rootView.findViewById(R.id.btnHome);
		if (btnHome != null) {
			btnHome.setOnClickListener(this);
		}

		return rootView;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
							long id) {
		if (parent != this.listView) {
			return;
		}

		// A tap only opens entries the engine reports as navigable; loading goes through the row's
		// load button instead.
		if (-1 < position && this.browser.isNavigable(position)) {
			this.browser.openEntry(position);
		}

	}

	@Override
	public void onPause() {
		super.onPause();
		// The fixed key "engine_location" in the activity's private preferences is shared by every
		// browser fragment hosted in that activity.
		SharedPreferences.Editor editor = getActivity().getPreferences(
				Context.MODE_PRIVATE).edit();
		editor.putString("engine_location", this.browser.getCurrentLocation());
		editor.commit();
	}

	@Override
	public void onResume() {
		super.onResume();

		// The location is restored before reload, so the reload lists the saved location rather
		// than the engine's current one.
		String location = getActivity().getPreferences(Context.MODE_PRIVATE)
				.getString("engine_location", null);
		if (location != null) {
			this.browser.setCurrentLocation(location);
		}
		this.browser.reload();

	}

	/**
	 * Appends the subclass extension unless it is "" or "noext". With "kit", "Snare" becomes
	 * "Snare.kit"; with "noext", the name stays bare.
	 */
	protected String addExtension(String baseName) {
		String ext = getItemExtension();
		if (!ext.equals("") && !ext.equals("noext")) {
			baseName = String.format("%s.%s", baseName, ext);
		}

		return baseName;
	}

	/**
	 * Reads the whole entry into memory. Location type 2 opens the path from the app's assets,
	 * type 1 from the file system, and any other type fails the precondition. Returns null when
	 * nothing is selected or an IOException occurs, and callers treat null as nothing to load.
	 */
	protected byte[] readItemBytes(BrowserSelection info) {

		byte[] data = null;
		if (!info.selected) {
			return null;
		}

		InputStream input = null;
		ByteArrayOutputStream output = null;
		try {
			AssetManager assetManager;

			if (info.selectedIndex == 2) {
				assetManager = getActivity().getAssets();
				input = assetManager.open(info.path);
			} else {
				Preconditions.checkArgument(info.selectedIndex == 1);
				input = new FileInputStream(info.path);
			}

			// 8192 is only the starting capacity; the buffer grows to fit the whole entry.
			output = new ByteArrayOutputStream(8192);

			FileUtils.copyStream(input, output);
			data = output.toByteArray();

		} catch (IOException e) {

		} finally {
			// Closing runs whether or not the copy succeeded, and a failure to close leaves the
			// returned data as it was.
			try {
				if (input != null) {
					input.close();
				}
				if (output != null) {
					output.close();
				}
			} catch (IOException e) {

			}
		}

		return data;
	}

	protected void renameFile(String oldName, String newName) {
		// Both names are bare names resolved in rootDir; nothing happens if the old entry no
		// longer exists.
		String oldPath = this.rootDir + File.separator + oldName;
		String newPath = this.rootDir + File.separator + newName;

		File oldFile = new File(oldPath);
		File newFile = new File(newPath);

		if (oldFile.exists()) {
			oldFile.renameTo(newFile);
		}
	}

}
