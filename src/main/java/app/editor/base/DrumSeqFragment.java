/*
 * Drives a twelve-channel drum step editor. Pattern events become grid cells, channel taps play
 * the matching note, and a sample swap panel cycles each channel's sample. Views and the step
 * controller are built in onCreateView; onActivityCreated then loads the pattern, whose change
 * events come back through onEvent and rebuild or patch the grid. Rows are timed steps and columns
 * are channels, with channel index = note − 36. Edits run as actions through the pattern's pool,
 * so the grid reacts only to the notifications those actions raise.
 */
package app.editor.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import app.config.AppConfig;
import app.util.Preconditions;
import app.util.EventUtils;
import app.pattern.grid.Grid;
import app.pattern.grid.ParamCell;
import app.pattern.payload.BytesPayload;
import app.pattern.payload.IndexedBytes;
import app.pattern.payload.Payload;
import app.pattern.payload.PayloadStore;
import app.editor.command.ClearPatternAction;
import app.editor.command.LoadPatternAction;
import app.editor.command.ResizePatternAction;
import app.ui.dialog.ConfirmDialogFragment;
import app.ui.dialog.ItemPickerDialogFragment;
import app.ui.dialog.LengthDialog;
import app.ui.dialog.StepModeDialog;
import app.sequencer.ui.ColorPalette;
import app.sequencer.ui.DrumPattern;
import app.sequencer.ui.MaskFilter;
import app.sequencer.ui.PadIds;
import app.sequencer.ui.PatternRegistry;
import app.sequencer.ui.Selection;
import app.editor.controller.BaseController;
import app.sequencer.gesture.LockedZoomGestureController;
import app.editor.controller.VelocityTool;
import app.timeline.GridConfig;
import app.event.AudioClipEvent;
import app.event.EventBase;
import app.event.NoteEvent;
import app.config.ParamInfo;
import app.config.NameEvent;
import app.filter.VoiceFlags;
import app.base.Notifier;
import app.library.SampleEntry;
import app.library.SampleKitNames;
import app.library.SampleLibrary;
import app.effect.EventsListener;
import app.context.AudioEngine;
import app.session.SessionState;

import co.seqvence.seqvence2.free.R;

import com.sellavo.seqvence.audioprocess.SongFile;
import com.sellavo.seqvence.editors.activities.ActivityAutomationClips;
import com.sellavo.seqvence.editors.activities.ActivityBrowserKits;
import com.sellavo.seqvence.editors.activities.ActivityBrowserSeqs;
import com.sellavo.seqvence.editors.activities.ActivityDrumSampleProperties;
import com.sellavo.seqvence.editors.activities.ActivityQuickDirectoryChooser;
import com.sellavo.seqvence.editors.channels.ViewChannelsNew;
import com.sellavo.seqvence.editors.view.FloatingMenuManager;
import com.sellavo.seqvence.editors.view.SequencerGeometry;
import com.sellavo.seqvence.editors.view.CompactGridView;
import com.sellavo.seqvence.editors.view.ViewSequencer;
import com.sellavo.seqvence.editors.view.ViewSwapSamples;
import com.sellavo.seqvence.editors.view.IndexedState;

import java.util.ArrayList;
import java.util.List;

public class DrumSeqFragment extends AbstractSequencerFragment implements ViewChannelsNew.ChannelsListener,
		LengthDialog.LengthListener, StepModeDialog.ModeListener, VelocityTool.Listener,
		ConfirmDialogFragment.ConfirmListener, ViewSwapSamples.SwapListener,
		ItemPickerDialogFragment.ItemPickerListener {

	private PadIds padIds = new PadIds();

	/**
	 * Data source for transport playback events; its key is set to destinationId when the pattern
	 * reloads.
	 */
	private MaskFilter viewModel;
	private VelocityTool drumController;
	
	private ViewChannelsNew channelsView;

	/**
	 * Track id read from the "dest_id" argument; it keys the drum pattern, effect data, track
	 * names and outgoing notes.
	 */
	private int destinationId;
	private com.sellavo.seqvence.audioprocess.AudioEngine audioEngine;

	/**
	 * Shared row state that both the sequencer and the channels view listen to, so the two scroll
	 * together.
	 */
	private IndexedState syncGroup = new IndexedState();

	/**
	 * Reused buffer for notes found during playback or single-event updates; it is cleared before
	 * and after each use.
	 */
	private List<EventBase> pendingNotes = new ArrayList<>();

	//---------------------------------------------
	// samples panel related variables
	private boolean swapPanelVisible = false;
	private ViewSwapSamples swapPanel;
	private FloatingActionButton fab;

	/**
	 * Rebuilt just before the category picker opens, so the picker's indices match the list that
	 * onItemSelected reads.
	 */
	private ArrayList<String> categoryNames;

	private SessionState sessionState;

	@Override
	public void onValue(float value) {

		floatingMenu.setFloatingBarValue(value);
	}

	/**
	 * Sizes cells so the width left of the time ruler holds six columns. For example, w = 1080 and
	 * offsetX = 60 give ox = 1020 and a cell width of 170, and the channels layout is set to 2040
	 * pixels.
	 */
	@Override
	public void onSizeChanged2(int w, int h) {

		super.onSizeChanged2(w, h);

		float ox = w - sequencerView.getOffsetX();
		float cellWidth = ox /12f*2;

		if (cellWidth > 0) {
			sequencerView.setCellWidth(cellWidth);
			sequencer.postInvalidateOnAnimation();
		}

		if (ox > 0) {
			LinearLayout linLayoutChannels = (LinearLayout)getView().findViewById(R.id.linLayoutChannels);
			ViewGroup.LayoutParams params = linLayoutChannels.getLayoutParams();
			params.width = (int)ox*2;
			linLayoutChannels.setLayoutParams(params);
			linLayoutChannels.setMinimumWidth((int)ox*2);
		}

	}

	/**
	 * Plays the tapped channel's note, numbered from 36, so channel 0 is note 36. It then hands
	 * the current channel selection to the step controller. The action mode is restarted only when
	 * one is already active, so a tap alone never opens it.
	 */
	@Override
	public void onChannelTap(int touchedChannelIndex) {

		int note = touchedChannelIndex + 36;

		SequencerActionHelper.sendNote(destinationId, note, 0, audioEngine);

		if (actionMode != null) {
			startActionMode();
		}

		int[] selectedChannels = channelsView.getSelectedChannels();
		drumController.setValues(selectedChannels);

		sequencer.postInvalidateOnAnimation();

	}

	@Override
	public void onChannelLongPress(int touchedChannelIndex) {

		startActionMode();

		int[] selectedChannels = channelsView.getSelectedChannels();
		drumController.setValues(selectedChannels);

		sequencer.postInvalidateOnAnimation();
	}

	/**
	 * Only action 2 is handled; it opens the sample properties screen. The strip index is
	 * destinationId*12 + index, so track 3, channel 5 gives 41.
	 */
	@Override
	public void onChannelAction(int index, int action) {

		if (action == 2) {
			Intent intent= new Intent(getActivity(), ActivityDrumSampleProperties.class);
			intent.putExtra("dest_id", destinationId);
			intent.putExtra("strip_index", destinationId*12+index);
			intent.putExtra("voiceIndex", index);

			startActivity(intent);
		}

	}

	protected EventsListener getDataSource() {
		return viewModel;
	}

	/**
	 * Runs after onCreateView, which must already have created drumController. Registration order
	 * matters: initPattern adds this fragment as a pattern listener before it fires event 1, which
	 * triggers the first reloadPattern.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		project = AudioEngine.getInstance().config;
		clockSettings = AudioEngine.getInstance().clock;
		clockSettings.addListener(this);

		sessionState = new SessionState(AudioEngine.getInstance().database);


        int patternIndex;

		destinationId = getArguments().getInt("dest_id");
        patternIndex = getArguments().getInt("pattern_id");

		drumController.setSelectedIndex(destinationId);

		Notifier voiceFlags = AudioEngine.getInstance().processor.getEffectData(destinationId);
		if (voiceFlags!=null) {
			voiceFlags.addListener(this);
		}

		sequencerState = project.getChannel(201);

		initPattern(patternIndex, drumController, destinationId, project.getGrid());

		project.getEvents().addListener(this);
	}

	/**
	 * Request 234 comes from the directory chooser opened in onItemSelected; the chosen path
	 * becomes that channel's sample name.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (requestCode == 234 && resultCode == Activity.RESULT_OK) {

				setSampleName(data.getExtras().getInt("channel"), data.getExtras().getString("path"));


		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		audioEngine = AudioEngine.getInstance().audioOutput;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
		menuInflater.inflate(R.menu.menu_fragment_drumsseq_options, menu);
		super.onCreateOptionsMenu(menu, menuInflater);
	}

	/**
	 * Builds the views in dependency order: viewConfig, then the geometry, then the sequencer
	 * view, then the step controller and gesture controller that wrap them. With subIndex 1,
	 * gridSizeFor gives 32 visible rows.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v =  inflater.inflate(R.layout.fragment_seq_drums_new, container, false);

		viewConfig = new GridConfig(AudioEngine.getInstance().config.getGrid(), 2);

		viewConfig.subIndex = 1;

		// sequencerView depends on viewConfig
		sequencerView = new SequencerGeometry();
		sequencerView.setSync(viewConfig);
		sequencerView.setUnitSize(getResources().getDimensionPixelSize(R.dimen.onedp));
		sequencerView.setCellWidth(96);
		sequencerView.setScaleFactor(getResources().getDimensionPixelSize(R.dimen.margin_small));
		sequencerView.setMargins(0, getResources().getDimensionPixelSize(R.dimen.sequencer_margin_bottom));

		// sequencer depends on sequencerView, viewConfig and syncGroup
		sequencer = (ViewSequencer)v.findViewById(R.id.viewSequencer);
		sequencer.setGeometryContext(sequencerView);
		sequencer.setOnViewSizeChangeListener(this);
		sequencer.setTag("nashView");
		sequencer.setViewSync(syncGroup);
		syncGroup.addListener(sequencer);

		int selectedChannel = getArguments().getInt("dest_id");
		ParamInfo param_tr = AudioEngine.getInstance().config.getEvents().getModule(selectedChannel);
		Context context = getActivity();
		// Default theme color, replaced by the palette color when the track has module info.
		int themeColor = getResources().getColor(R.color.color1_500);

		if (param_tr!=null) {
			ColorPalette palette = new ColorPalette(getActivity());
			themeColor = palette.getColor(param_tr.colorIndex, param_tr.colorVariant);
		}

		boolean fullVersion = AudioEngine.getInstance().mixerBoard.isPro();

		CompactGridView viewPainter = new CompactGridView(context, themeColor, fullVersion);
		sequencer.setViewPainter(viewPainter);

		// floating menu
		floatingMenu = (FloatingMenuManager)v.findViewById(R.id.floatingMenuManager);
		if (floatingMenu != null) {
			floatingMenu.setListener(this);
		}

		// hidden until toggled from the options menu
		swapPanel = (ViewSwapSamples)v.findViewById(R.id.panelSwap);
		if (swapPanel!=null) {
			swapPanel.setListener(this);
			swapPanel.setVisibility(View.GONE);
		}

		fab = (FloatingActionButton)v.findViewById(R.id.fab);
		fab.setOnClickListener(new PlaybackToggleListener(this));

		AudioEngine.getInstance().processor.addListener(this);
		transportAnimator = AudioEngine.getInstance().transportAnimator;
		transportAnimator.addListener(this);

		// set not to show cursors and loops
		sequencer.setCursorVisible(false);
		sequencer.setLoopVisible(false);
		viewModel = new MaskFilter(1);

		drumController = new VelocityTool(fullVersion);

		drumController.setViewport(sequencerView);
		drumController.setSequencer(sequencer);
		drumController.setController(this);

		LockedZoomGestureController gestureController =
				LockedZoomGestureController.create(getActivity(), sequencer, sequencerView, drumController, gridSizeFor(1));

		drumController.setModel(gestureController);

		sequencer.setDragParams(drumController.getDragParams());

		channelsView = (ViewChannelsNew) v.findViewById(R.id.viewChannels);
		channelsView.setListener(this);
		channelsView.setViewsSync(syncGroup);
		syncGroup.addListener(channelsView);

		sequencerView.setVisibleRows(gridSizeFor(viewConfig.subIndex));
		sequencerView.setOffsetX(getResources().getDimensionPixelSize(R.dimen.time_ruler_width));
		updateRadialProgress();

		AudioEngine.getInstance().uiState.addListener(this);

		return v;
	}

	@Override
	public void onDestroy() {
		removeRadialProgress();
		super.onDestroy();
	}
	
	/**
	 * Detaches from every notifier this fragment registered with in onCreateView,
	 * onActivityCreated and initPattern, so no callbacks reach a destroyed view.
	 */
	@Override
	public void onDestroyView() {
		Notifier.detach(clockSettings, this);
		Notifier.detach(patternState, this);

		if (patternState != null) {
			Notifier.detach(patternState.getPool(), this);
		}

		Notifier.detach(AudioEngine.getInstance().processor.getEffectData(destinationId), this);
		
		if (project != null) {
			Notifier.detach(project.getEvents(), this);
		}

		if (AudioEngine.getInstance()!=null) {
			Notifier.detach(AudioEngine.getInstance().processor, this);
		}

		Notifier.detach(transportAnimator, this);

        if (AudioEngine.getInstance()!=null) {
            Notifier.detach(AudioEngine.getInstance().uiState, this);
        }

        super.onDestroyView();
	}

	/**
	 * Steps a channel's sample through its library entries and schedules it as a one-shot audio
	 * clip. Index 0 is first mapped to count, so stepping back never goes negative. With four
	 * entries: voice 0 becomes 4, and then −1 gives 3 while +1 gives 5 % 4 = 1; voice 3 with +1
	 * wraps to 0.
	 */
	private void playSampleStep(int channel, int direction) {

		PatternRegistry patternRegistry = AudioEngine.getInstance().uiState.registry;
		DrumPattern drumPattern = patternRegistry.patterns.get(destinationId);

		if (drumPattern != null && channel >= 0 && channel < drumPattern.sounds.size()) {

			DrumPattern.DrumSound sound = drumPattern.sounds.get(channel);

			SampleLibrary sl = SampleLibrary.getInstance();
			ArrayList<SampleEntry> files = sl.getEntries(sound.sample);

			int count = files.size();

			if (files!=null && count>0) {

				if (sound.voice < 0) {
					sound.voice = 0;
				}
				sound.voice %= count;
				if (sound.voice == 0) {
					sound.voice = count;
				}

				sound.voice = (sound.voice + direction) % files.size();
				SongFile file = SongFile.createWithNote(channel, files.get(sound.voice).path);

				// Loop points of −1 are set on the clip scheduled below.
				file.loopStart = -1;
				file.loopEnd = -1;

				AudioClipEvent ev = new AudioClipEvent();
				ev.slot = destinationId;
				ev.flags = 1;
				ev.startOffset = 1;
				ev.length = 0;
				ev.params = file;

				audioEngine.scheduleEvent(ev);
			}
		}
	}

	/**
	 * Replaces a channel's sample and resets its voice to the first entry. Notification 2 on
	 * uiState comes back through onEvent as updateSampleNames, refreshing the panel labels.
	 * Out-of-range channels and tracks with no drum pattern are ignored.
	 */
	void setSampleName(int bankIndex, String categoryName) {

		DrumPattern drumPattern = AudioEngine.getInstance().uiState.registry.patterns.get(destinationId);

		if (drumPattern != null && bankIndex >=0 && bankIndex < drumPattern.sounds.size()) {
			drumPattern.sounds.get(bankIndex).sample = categoryName;
			drumPattern.sounds.get(bankIndex).voice = 0;
			AudioEngine.getInstance().uiState.notifyListeners(2, null, null);
		}
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		MenuItem item;
		
		SequencerActionHelper.updateProjectModeIcon(menu, clockSettings);
		
		item = menu.findItem(R.id.action_toggle_swap_panel);
		if (item != null) {

			// The icon is highlighted with the theme color while the swap panel is open.
			int colorId = swapPanelVisible ? R.color.color1_500 : R.color.colorTextPrimary;
			int color = getResources().getColor(colorId);
			item.getIcon().setTint(color);
		}
		
		item = menu.findItem(R.id.action_pattern_len);
		if (item != null) {

			AppConfig grid = project.getGrid();

			// Shows the pattern length in whole bars using integer division; for example, 384
			// ticks at 96 ticks per bar shows 4.
			item.setTitle(SequencerActionHelper.formatBars(patternState.events.getLength() / grid.ticksPerBar));
		}
		
		super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Returns false for the automation, paste and unhandled items, and true for everything else
	 * handled here.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		int id = item.getItemId();
		
		if (SequencerActionHelper.isPatternLengthAction(id)) {
			changePatternLength(item.getItemId());
		} else if (R.id.action_toggle_swap_panel == item.getItemId() ) {
			
			// The menu is invalidated so onPrepareOptionsMenu re-tints the toggle icon.
			swapPanelVisible = !swapPanelVisible;
			getActivity().invalidateOptionsMenu();
            
			int visibilityFlag = swapPanelVisible ? View.VISIBLE : View.GONE;

			if (swapPanel != null) {
				swapPanel.setVisibility(visibilityFlag);

				if (visibilityFlag == View.VISIBLE) {

					updateSampleNames();
                    
					// Scrolls both synced views back to the first row when the panel opens.
					syncGroup.setRowIndex(0, null);	
				} else {
					// Closing the panel clears the sample library cache; the close command in
					// onSwap does the same.
					SampleLibrary.getInstance().clearCache();
				}
			}
		} else if (SequencerActionHelper.handleProjectModeSwitch(item, clockSettings)) {
			getActivity().invalidateOptionsMenu();
		} else if (R.id.action_open_automation == item.getItemId()) {

			final Intent intent = new Intent(getActivity(), ActivityAutomationClips.class);

			intent.putExtra("trackIndex", getArguments().getInt("trackIndex"));
			intent.putExtra("patternIndex", getArguments().getInt("patternIndex"));
			startActivityForResult(intent, 1231);

			return false;

		} else if (R.id.action_drum_seqs == item.getItemId()) {

			final Intent intent = new Intent(getActivity(), ActivityBrowserSeqs.class);

			intent.putExtra("set_id", sequencerState.getIndex());
			intent.putExtra("pattern_id", patternState.getIndex());
			startActivity(intent);

		} else if (R.id.action_drum_kits == item.getItemId()) {

			final Intent intent = new Intent(getActivity(), ActivityBrowserKits.class);

			intent.putExtra("destinationId", destinationId);
			startActivity(intent);

		} else if (R.id.action_step_mode == item.getItemId()) {

			StepModeDialog.newInstance(getTag(), drumController.getMode())
						  .show(getFragmentManager(), "dialogStepMode");
		} else if (R.id.action_pattern_clear == item.getItemId()) {
			showClearPatternDialog();
		} else if (R.id.action_paste == item.getItemId()) {
			pasteDrumPattern();
			return false;
		} else {
			return false;
		}

		return true;
	}

	@Override
	public void onResume() {
		super.onResume();
		SequencerActionHelper.updatePlayButton(fab, getActivity(), AudioEngine.getInstance().processor);
	}

	/**
	 * Subindex 0 gives 16 rows; any other value gives 32.
	 */
	private int gridSizeFor(int subIndex) {

		boolean halfSize = (subIndex == 0);

		return 32 / (halfSize ? 2 : 1);
	}

	protected void handleMidiNotes(List<EventBase> midiNotes) {
		dispatchMidi(midiNotes);
	}

	@Override
	public void onModeSet(int newMode) {
		drumController.setMode(newMode);
		sequencer.postInvalidateOnAnimation();	
	}

	/**
	 * Resizing runs as an action in the pattern pool; the grid updates when the resulting pattern
	 * notification arrives.
	 */
	@Override
	public void onLengthSet(int newPatternLength) {
		ResizePatternAction action = new ResizePatternAction(patternState, project, newPatternLength);
		patternState.getPool().execute(action);		
	}

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		mode.getMenuInflater().inflate(R.menu.menu_fragment_drumsseq_action_mode, menu);
		return true;
	}

	/**
	 * Copy, paste and delete are shown, with a count, only while at least one channel is selected.
	 */
	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {

		int channelsCount = channelsView.getNumSelected();

		if (channelsCount>0) {

			List<Integer> copyControl = new ArrayList<>();
			copyControl.add(R.id.action_copy);
			copyControl.add(R.id.action_paste);
			copyControl.add(R.id.action_delete);

			SequencerActionHelper.setMenuVisibility(menu, copyControl);
			SequencerActionHelper.setCountText(mode, channelsCount);
		}
					
		return true;
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

		int itemId = item.getItemId();

		if (itemId == R.id.action_copy) {
			drumController.saveClipboard();
			finishActionMode();
		} else if (itemId == R.id.action_delete) {
			drumController.copyControls();
			finishActionMode();
		} else if (itemId == R.id.action_paste) {
			drumController.pasteClipboard();
			finishActionMode();
		}

		return true;
	}

	/**
	 * Leaving action mode clears the channel selection and hands null to the step controller, so
	 * no channels stay highlighted.
	 */
	@Override
	public void onDestroyActionMode(ActionMode mode) {
		channelsView.clearSelection();
		drumController.setValues((int[]) null);
		sequencer.postInvalidateOnAnimation();
		clearActionMode();
	}

	//---------------------------------------------
	// samples panel related stuf
	//---------------------------------------------

	@Override
	public void onSwap(int command, int parameter) {

		if (command == 4) {

			swapPanelVisible = false;
			swapPanel.setVisibility(View.GONE);
			getActivity().invalidateOptionsMenu();

			SampleLibrary.getInstance().clearCache();

		} else if (command == 2) {
			playSampleStep(parameter, 1);
		} else if (command == 1) {
			playSampleStep(parameter, -1);

		} else if (command == 3) {

			Bundle userData = new Bundle();

			userData.putString("what", "selectSampleCategory");
			userData.putInt("channel", parameter);

			buildCategoryNames();

			// Slot 0 is the directory chooser entry, so category i appears at picker index i + 1.
			String[] nice = new String[categoryNames.size() + 1];
			for (int i = 0; i < categoryNames.size(); i++) {
				nice[i + 1] = SampleKitNames.displayName(categoryNames.get(i));
			}

			nice[0] = getString(R.string.select_directory);

			ItemPickerDialogFragment.newInstance("Select category", getTag(), nice, userData)
					.show(getActivity().getFragmentManager(), "dlgSampleCategory");
		}
	}

	/**
	 * Places the floating value bar around the touch, 24 units either side horizontally and four
	 * times that vertically; at 3 px per unit that is ±72 px by ±288 px.
	 */
	@Override
	public void onMove(float touchX, float touchY, float targetValue) {
		float horizontalOffset = sequencerView.getUnitSize() * 24;
		float verticalOffset = 4 * horizontalOffset;

		float[] bounds = { touchX - horizontalOffset, touchY - verticalOffset, touchX + horizontalOffset, touchY + verticalOffset };
		floatingMenu.showFloatingBar(bounds, sequencer, targetValue);

	}

	@Override
	public void onActionClicked(int commandId) {

	}

	/**
	 * Creates and registers an empty drum pattern when the track has none, then labels each panel
	 * row with its sample's display name.
	 */
	private void updateSampleNames() {

		PatternRegistry patternRegistry = AudioEngine.getInstance().uiState.registry;
		DrumPattern pattern;
        
		if (patternRegistry.patterns.get(destinationId)!=null) {
			pattern = patternRegistry.patterns.get(destinationId);
		} else {
			pattern = new DrumPattern();
            patternRegistry.patterns.put(destinationId, pattern);
		}

		for (int i = 0; i<pattern.sounds.size(); i++) {
			DrumPattern.DrumSound sound = pattern.sounds.get(i);
            swapPanel.setCategoryLabel(i, SampleKitNames.displayName(sound.sample));
		}
	}

	/**
	 * Fixed category order, mixing short codes with entries from KIT_PATHS; picker index k maps to
	 * entry k − 1.
	 */
	private void buildCategoryNames() {

		categoryNames = new ArrayList<>();

		categoryNames.add("bd");
		categoryNames.add(SampleKitNames.KIT_PATHS[3]);

		categoryNames.add("sd");
		categoryNames.add(SampleKitNames.KIT_PATHS[5]);

		categoryNames.add("cl");
		categoryNames.add(SampleKitNames.KIT_PATHS[0]);

		categoryNames.add("hh");
		categoryNames.add(SampleKitNames.KIT_PATHS[2]);

		categoryNames.add("cym");
		categoryNames.add("tom");
		categoryNames.add("perc");
		categoryNames.add(SampleKitNames.KIT_PATHS[4]);
	}

	/**
	 * Index 0 opens the directory chooser for full versions; other builds get a message instead.
	 * Higher indices set the category at index − 1, and indices beyond the list are ignored.
	 */
	@Override
	public void onItemSelected(int index, String key, Bundle userData) {

		String what = userData.getString("what");

		if (what.equals("selectSampleCategory")) {
			int channel = userData.getInt("channel");

			if (index == 0) {

				if (AudioEngine.getInstance().mixerBoard.isPro()) {
					Intent intent = new Intent(getActivity(), ActivityQuickDirectoryChooser.class);
					intent.putExtra("channel", channel);

					startActivityForResult(intent, 234);
				} else {
					openNewAppActivity(R.string.msg_using_own_samples_not_allowed);
				}

			} else if (1 <= index && index < categoryNames.size()+1) {
				setSampleName(channel, categoryNames.get(index - 1));
			}

		}

	}

	/**
	 * Pastes only payload type 3 and loads its bytes through the pattern pool. Other types show a
	 * notice, and an empty store does nothing.
	 */
	private void pasteDrumPattern() {

		Payload controlData = PayloadStore.getInstance().getPayload();

		if (controlData!=null) {

			int type = controlData.getType();

			// type 3 is a drum pattern
			if (type == 3) {

				BytesPayload sd = (IndexedBytes)controlData;

				LoadPatternAction action = new LoadPatternAction(patternState, project, sd.bytes);
				patternState.getPool().execute(action);

			} else {
				Snackbar.make(getView(), R.string.only_drum_pattern_can_be_pasted, 0).show();
			}
		}
	}

	/**
	 * Gets or creates the pattern and checks that its index matches the request. It registers this
	 * fragment and makes the pool the controller's history, then fires event 1 to load the grid
	 * and announces the pattern selection.
	 */
	protected void initPattern(int patternIndex, BaseController controller, int destination, AppConfig grid) {

		patternState = sequencerState.getOrCreate(patternIndex, grid);

		Preconditions.checkArgument(patternState.getIndex() == patternIndex);

		patternState.addListener(this);
		patternState.getPool().addListener(this);
		controller.setHistory(patternState.getPool());

		patternState.notifyListeners(1, null, null);

		SequencerActionHelper.sendPatternSelect(project, destination, sequencerState.getIndex(), patternState.getIndex());
	}

	/**
	 * Rebuilds the twelve-column grid from scratch and points the sequencer, step controller and
	 * gesture model at it. It then refills the cells, markers and channel names and sets the loop
	 * point at the pattern length in steps.
	 */
	private void reloadPattern() {

		controller = new Grid(12);

		sequencerView.setColumnCount(controller.trackCount());

		updateLoopLength();

		sequencer.setCellContainer(controller);
		drumController.setItemLayout(controller);
		drumController.setTrack(patternState);
		drumController.setEvents(project.getEvents());
		drumController.getModel().setSequence(controller);

		markerList.clear();
		collectMarkers(project, sequencerState.getIndex(), patternState.getIndex(), markerList);

		viewModel.setKey(destinationId);

		addNotes(patternState.events.getEvents());

		updateChannelNames();

		sequencer.setLoopToPoint(patternState.events.getLength() / viewConfig.spacing);
		sequencer.postInvalidateOnAnimation();

	}

	/**
	 * Treats the last listed event as the latest one, rounds it up to whole bars, and never goes
	 * below the stored length. One extra bar of rows is added. For example, with 96 ticks per bar,
	 * an event at tick 200 gives 3 bars (288 ticks); plus one bar is 384 ticks, or 16 rows at a
	 * spacing of 24. An empty pattern counts as one bar.
	 */
	private void updateLoopLength() {

		List<EventBase> events = patternState.events.getEvents();

        AppConfig gridSetup = AudioEngine.getInstance().config.getGrid();

		int patternLength;

		if (events.isEmpty()) {
			patternLength = gridSetup.ticksPerBar;
		} else {
			int lastEventTime = events.get(events.size() - 1).ppq;
			patternLength = (lastEventTime / gridSetup.ticksPerBar + 1) * gridSetup.ticksPerBar;
		}

		if (patternLength < patternState.events.getLength()) {
			patternLength = patternState.events.getLength();
		}

		sequencerView.setRowCount((patternLength + gridSetup.ticksPerBar) / viewConfig.spacing);
	}
	
	/**
	 * Keeps the existing grid object but clears and refills its cells. This is cheaper than
	 * reloadPattern, which also rewires the views.
	 */
	private void refreshPattern() {

		controller.clearAll();		

		addNotes(patternState.events.getEvents());

		sequencer.setLoopToPoint(patternState.events.getLength() / viewConfig.spacing);

		sequencer.postInvalidateOnAnimation();

	}

	/**
	 * Accepts only note events (type 1), and only bank 0 notes become cells. The row rounds to the
	 * nearest step, and offset keeps the distance from that step. With a spacing of 24, tick 35
	 * gives row 1 with offset 11, and tick 37 gives row 2 with offset −11. An existing cell is
	 * reused, so later notes overwrite it.
	 */
	private void addNotes(List<EventBase> midiNotes) {

		for (EventBase note : midiNotes) {

			Preconditions.checkArgument(note.eventType == 1);
			NoteEvent midi = (NoteEvent)note;

			if (NoteEvent.extractBank(midi.bank) == 0) {

				int cell_x = toChannelIndex(note.track);
				int cell_y = (note.ppq + viewConfig.spacing/2)/ viewConfig.spacing;

				ParamCell cell = (ParamCell)controller.getCell(cell_x, cell_y);

				if (cell == null) {
					cell = new ParamCell();
					controller.setCell(cell_x, cell_y, cell);
				}

				cell.base = midi.velocity;
				cell.offset = note.ppq - cell_y * viewConfig.spacing;
				cell.updateLabel();
			}
        }
	}
	
	/**
	 * Uses the same rounding as addNotes so it finds the cell that note created; bank is not
	 * checked here.
	 */
	private void removeNotes(List<EventBase>midiNotes) {
		
		for (EventBase note : midiNotes) {
			
			int cell_x = toChannelIndex(note.track);
            int cell_y = (note.ppq + viewConfig.spacing/2)/ viewConfig.spacing;

			controller.removeCell(cell_x, cell_y);
		}
	}

	/**
	 * For note-on events, refreshes the channel that fired. A bank 0 note maps from its track, and
	 * bank 2 or higher maps to bank − 2; other banks leave the index at −1.
	 */
	private void dispatchMidi(List<EventBase> midiNotes) {
		int channelIndex;

		for (int i = 0; i < midiNotes.size(); i++) {

			EventBase midiNote = midiNotes.get(i);

			if (midiNote.eventType == 1) {

				NoteEvent nev = (NoteEvent)midiNote;

				// 144 is a MIDI note-on
				if (nev.param == 144) {

					int bank = nev.getBank();

					channelIndex = -1;

					if (bank == 0) {
						channelIndex = toChannelIndex(nev.track);
					} else if (bank >= 2) {
						channelIndex = bank - 2;
					}

					channelsView.refreshChannel(channelIndex);
				}
			}
		}
	}

	private void showClearPatternDialog() {
		Bundle userData = new Bundle();
		userData.putString("what", "confirmClearPattern");

		ConfirmDialogFragment.newInstance(null, getTag(), "All notes in this pattern will be deleted.", "Continue", "Cancel", userData)
							 .show(getFragmentManager(), "dialogConfirm");
	}
	
	@Override
	public void onMoveFinished() {
		floatingMenu.hideFloatingBar();
	}

	/**
	 * Clearing runs as a pool action with no clipboard data.
	 */
	@Override
	public void onPositive(Bundle userData) {

		String what = userData.getString("what");
		
		if (what.equals("confirmClearPattern")) {

			byte[] clipboard = null;
			
			ClearPatternAction action = new ClearPatternAction(patternState, project, clipboard);
			patternState.getPool().execute(action);
		}
	}
	
	@Override
	public void onNeutral(Bundle userData) {

	}

	/**
	 * Fills twelve titles from the name event of the track whose id is destinationId.
	 */
	private void updateChannelNames() {

		String[] channelNames = new String[12];

		NameEvent.fillNames((NameEvent)project.getEvents().findTrackById(destinationId), channelNames);

		for (int i = 0; i < channelNames.length; i++) {
			channelsView.setChannelTitle(i, channelNames[i]);
		}

	}
	
	/**
	 * Routes notifications by source. Pattern events patch or rebuild the grid: 1 rebuilds it;
	 * 104, 9 and 11 refill it; 8, 2 and 4 add notes; and 5 removes them. Transport event 1 passes
	 * playing notes to the channels view, and effect data event 7 updates mute and solo states.
	 * Track list events rename the channels when they concern this track, and uiState event 2
	 * relabels the swap panel.
	 */
	@Override
	public void onEvent(Notifier what, int event, Object data) {
		
		VoiceFlags voiceFlags = AudioEngine.getInstance().processor.getEffectData(destinationId);

		if (what.getIndex() == 3522772) {
			if (event == 1) {
				getActivity().invalidateOptionsMenu();
			}
		} else if (AudioEngine.getInstance().processor == what) {
				
			if ((event & 2) != 0) {
				getActivity().invalidateOptionsMenu();
				updateRadialProgress();
				SequencerActionHelper.updatePlayButton(fab, getActivity(), AudioEngine.getInstance().processor);
			}

			int recordFlags = event & 4;

		} else if (transportAnimator == what) {
			// Here the data is the list of events now playing; the data source copies the relevant
			// notes into pendingNotes.
			if (event == 1) {

				List events = (List) data;
				updateMarkedTimeUnit(events);

				pendingNotes.clear();
				getDataSource().onEventsUpdated(events, pendingNotes);

				if (!pendingNotes.isEmpty()) {
					handleMidiNotes(pendingNotes);
					pendingNotes.clear();
				}

			}

		} else if (what == patternState) {

			if (1 == event) {
				reloadPattern();
				getActivity().invalidateOptionsMenu();
			} else if (104 == event || 9 == event || 11 == event) {
				refreshPattern();
				updateLoopLength();
			} else {
				if (8 == event) {

					pendingNotes.clear();
					pendingNotes.add((EventBase) data);

					addNotes(pendingNotes);
					pendingNotes.clear();

					sequencer.postInvalidateOnAnimation();
				} else if (2 == event) {
					addNotes((List<EventBase>) data);
					updateLoopLength();

					sequencer.postInvalidateOnAnimation();
				} else if (5 == event) {
					removeNotes((List<EventBase>) data);
					updateLoopLength();

					sequencer.postInvalidateOnAnimation();

				} else if (4 == event) {

					Selection selection = (Selection) data;
					addNotes(selection.events);

					sequencer.postInvalidateOnAnimation();
				}
			}
		} else {
			if (voiceFlags!=null && what == voiceFlags) {
				if (event == 7) {
					channelsView.setChannelsMuteSoloState(voiceFlags.buildFlags());
				}
			} else if (what == project.getEvents()) {
				// For track list notifications the data is the changed track id, unboxed and
				// compared with this track.
				if ((Integer)data == destinationId) {
					updateChannelNames();
				}
			} else if (clockSettings == what) {
				
				if (event == 1) {
					getActivity().invalidateOptionsMenu();
				}
				
			} else if (AudioEngine.getInstance().uiState == what) {
				if (event == 2) {
					updateSampleNames();
				}
			}
		}
	}

	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onChannelVolumeChanged(int channelIndex, int newVolume) {

	}

	@Override
	public void onNumberClick(int channelIndex) {

	}

	@Override
	public void onSoloClick(int channelIndex) {

	}

    /**
     * Turns a note number into a channel column: note 36 is channel 0 and note 47 is channel 11.
     */
    private int toChannelIndex(int oldParamId) {
        return oldParamId - 36;
    }

}
