/*
 * Drives a clip-launcher screen. Each arrangement pattern is drawn as a group view of clip cells,
 * placed into up to eight layout placeholders. Tapping a cell either queues a quantized switch of
 * the group's playing cell or adds a new default clip. The fragment listens to the arrangement,
 * the event list, the project, the audio processor, the clock, the transport animator and the UI
 * state, and handles all of them in onEvent, which rebuilds, redraws or relabels groups and then
 * forwards the event to the scenes list adapter. Long presses select a track or a cell and open a
 * contextual action mode whose items work from currentSelection. Listeners are added in
 * onCreateView and onActivityCreated and detached in onDestroyView.
 */
package com.sellavo.seqvence.editors.fragment_combinator;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.context.AudioEngine;
import app.event.AudioClipEvent;
import app.event.EventBase;
import app.event.FloatEvent;
import app.config.AutomationRef;
import app.config.Clip;
import app.config.Event;
import app.config.EventList;
import app.config.NameEvent;
import app.config.ParamInfo;
import app.config.Pattern;
import app.config.Section;
import app.config.Sequence;
import app.config.Sequencer;
import app.config.TimedItem;
import app.config.Track;
import app.base.Listener;
import app.base.Notifier;
import app.util.EventUtils;
import app.instrument.PresetLoader;
import app.animation.TransportAnimator;
import app.pattern.payload.BytesPayload;
import app.pattern.payload.IndexedBytes;
import app.pattern.payload.Payload;
import app.pattern.payload.PayloadStore;
import app.pattern.payload.RawBytes;
import app.pattern.payload.TypedBytes;
import app.editor.command.LoadPatternAction;
import app.editor.command.RepeatPatternAction;
import app.ui.dialog.DialogHost;
import app.ui.dialog.ItemPickerDialogFragment;
import app.ui.dialog.PresetBrowserFragment;
import app.ui.dialog.TextInputDialogFragment;
import app.sequence.io.SequenceLoader;
import app.sequencer.ui.ColorPalette;
import app.config.AppConfig;
import app.util.Preconditions;

import co.seqvence.seqvence2.free.R;

import com.sellavo.seqvence.audioprocess.ChannelState;
import com.sellavo.seqvence.audioprocess.MixerState;
import com.sellavo.seqvence.audioprocess.NativeApi;
import com.sellavo.seqvence.audioprocess.SongFile;
import com.sellavo.seqvence.editors.activities.ActivityAutomationClips;
import com.sellavo.seqvence.editors.activities.ActivityAutomationEditor;
import com.sellavo.seqvence.editors.activities.ActivityFxDelay;
import com.sellavo.seqvence.editors.activities.ActivityFxReverb;
import com.sellavo.seqvence.editors.activities.ActivityMain;
import com.sellavo.seqvence.editors.activities.ActivityPianoRoll;
import com.sellavo.seqvence.editors.activities.ActivitySequencerSimple;
import com.sellavo.seqvence.editors.activities.ActivityStepSequencer;
import com.sellavo.seqvence.editors.activities.ActivitySynthProperties1;
import com.sellavo.seqvence.editors.browser.FileUtils;
import com.sellavo.seqvence.editors.view_scenes.ScenesAdapter;
import com.sellavo.seqvence.editors.view_scenes.touch.ScenesItemTouchCallback;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * Serves as its own listener for group gestures, action mode, dialogs and the blink animator, so
 * every callback comes back into the shared selection, group-view and queued-edit state kept in
 * the fields below.
 */
public class FragmentCombinator extends Fragment
        implements Listener, View.OnClickListener, DialogHost, CombinatorGroupView.GroupListener,
        ActionMode.Callback, PresetBrowserFragment.PresetListener,
        ItemPickerDialogFragment.ItemPickerListener,
        TextInputDialogFragment.TextInputListener, ValueAnimator.AnimatorUpdateListener {

  /**
   * Arguments for the preset browser, produced by buildPresetDialog. showPresetDialog copies the
   * title, hint and both flags into a Bundle and passes items as the browser's path list.
   */
  private static class PresetDialogConfig {
    public PresetDialogConfig(String item, String hint, String title,
                              boolean closeOnLoad, boolean showPreview) {
      // Only the single path passed in is added here.
      this.items.add(item);
      this.hint = hint;
      this.title = title;
      this.closeOnLoad = closeOnLoad;
      this.showPreview = showPreview;
    }

    final ArrayList<String> items = new ArrayList<>();
    final String hint;
    final String title;
    final boolean closeOnLoad;
    final boolean showPreview;
  }

  /**
   * Snapshot built by currentSelection. trackIndex is a group index into groupViews, not a track
   * id, and -1 marks an index that does not apply to the mode.
   */
  private static class Selection {
    int mode;
    int trackIndex;
    int cellIndex;
  }

  /**
   * A cell switch queued to take effect at a quantized tick.
   */
  public static class QueuedEdit {
    /**
     * Absolute tick at which removeQueuedEdits applies the switch. queueEdit has already wrapped
     * it by the loop end.
     */
    int tick;
    int trackIndex;
    /**
     * A value of -1 stops the group's playing cell instead of selecting one.
     */
    int cellIndex;

    public QueuedEdit(int t, int track, int c) {
      tick = t;
      trackIndex = track;
      cellIndex = c;
    }
  }

  /**
   * What-code of the delayed tick message. restartTicker and stopTicker remove pending messages by
   * this code.
   */
  static final int MSG_TICK = 0x1;

  /**
   * Engine config assigned in onActivityCreated. Clip channels, grid timing and the track/module
   * event list are all read through it, so it must be set before any group or menu logic runs.
   */
  private Sequence project;

  private ColorPalette colorResolver;
  /**
   * Controller taken from project. Its patterns map one-to-one onto groupViews by index, and its
   * notifyListeners codes drive most view updates in onEvent.
   */
  private Sequencer arrangement;
  private ActionMode actionMode;
  private TransportAnimator transportAnimator;

  /**
   * One instance is shared by every group's draw data. onResume starts its pulse and onStop stops
   * it.
   */
  private ColorPulseAnimator highlightGradient;
  /**
   * One-second endless loop whose frames call onAnimationUpdate, which moves each group's
   * playhead.
   */
  private ValueAnimator blinkAnimator;

  private ScenesAdapter sceneAdapter;
  private TextView sceneLabel;
  private TextView counterLabel;
  private TextView projectNameLabel;

  private ItemTouchHelper touchHelper;

  private Handler handler = new TickHandler(this);

  /**
   * Containers for the groups, in index order. rebuildGroupViews asserts there are exactly eight,
   * and the first unused container receives the add button.
   */
  private final int[] groupPlaceholderIds = new int[]{
          R.id.groupPlaceholder0,
          R.id.groupPlaceholder1,
          R.id.groupPlaceholder2,
          R.id.groupPlaceholder3,
          R.id.groupPlaceholder4,
          R.id.groupPlaceholder5,
          R.id.groupPlaceholder6,
          R.id.groupPlaceholder7,
  };

  /**
   * Entry i is the view for arrangement pattern i. rebuildGroupViews recreates the whole list, so
   * references held across a rebuild point to detached views.
   */
  private List<CombinatorGroupView> groupViews = new ArrayList<>();
  private final static int SELECTION_MODE_NONE = -1;
  private final static int SELECTION_MODE_TRACK = 1;
  private final static int SELECTION_MODE_CELL = 2;

  /**
   * In track mode the choice lives in selectedTrack. Cell mode stores nothing here: the chosen
   * cell is the highlightIndex in one group's draw data.
   */
  private int selectionMode = SELECTION_MODE_NONE;

  private int selectedTrack = -1;
  private final SceneIdProvider sceneIdProvider = new SceneIdProvider();
  /**
   * When true, groups show volume knobs. Toggled from the options menu and applied by
   * updateVolumeKnobs.
   */
  private boolean volumeMode = false;
  /**
   * Holds at most one entry per group, because queueEdit drops older entries for the same group
   * first. The same list object is given to every group's draw data as clipItems, so views can
   * draw queued switches without being rebuilt.
   */
  private List<QueuedEdit> pendingEdits = new ArrayList<>();

  /**
   * While not -1, expirePendingAction keeps retrying the preset dialog. pendingSince is the
   * wall-clock millisecond base for its two-second timeout.
   */
  int pendingIndex = -1;
  long pendingSince = 0;

  /**
   * Builds a fresh object on each call from the mode fields. In cell mode the track and cell come
   * from scanning groups for a highlighted cell, not from stored fields.
   */
  private Selection currentSelection() {
    Selection selectedItem = new Selection();

    if (selectionMode == SELECTION_MODE_CELL) {
      fillSelection(selectedItem);
      selectedItem.mode = SELECTION_MODE_CELL;
    } else if (selectionMode == SELECTION_MODE_TRACK) {
      selectedItem.mode = SELECTION_MODE_TRACK;
      selectedItem.trackIndex = selectedTrack;
      selectedItem.cellIndex = -1;
    } else {
      selectedItem.mode = SELECTION_MODE_NONE;
      selectedItem.trackIndex = -1;
      selectedItem.cellIndex = -1;
    }
    return selectedItem;
  }

  /**
   * Shows the preset dialog for a pending action, or clears the pending action
   * once its time expired.
   */
  final void expirePendingAction() {
    // Passes caller 1, so the browser closes after loading. If no dialog can be built, for example
    // because no track is selected, the request is kept until 2000 ms after pendingSince. Example:
    // pendingSince 10000 and now 11500 give a delta of 1500, so it stays; at 12000 it is dropped.
    if (pendingIndex != -1) {
      /* Show media selection dialog. */
      if (showPresetDialog(1)) {
        pendingIndex = -1;
        pendingSince = 0;
      } else {
        long now = System.currentTimeMillis();
        long delta = now - pendingSince;
        if (delta >= 2000) {
          pendingIndex = -1;
          pendingSince = 0;
        }
      }
    }
  }

  /**
   * Overwrites the selected cell's clip with the clipboard bytes by running LoadPatternAction on
   * the clip's pool. The payload class must match the clip type, using the same mapping as
   * copyCell: 201 with IndexedBytes, 203 with RawBytes, 202 with TypedBytes. Otherwise a snackbar
   * explains the mismatch and the clip is untouched.
   */
  private void pasteClipboard() {
    Selection selectedItem = currentSelection();

    if (selectedItem.mode == SELECTION_MODE_CELL) {
      CombinatorGroupView gv = getGroupView(selectedItem.trackIndex);
      if (gv == null) {
        return;
      }

      CombCellGrid gd = gv.drawData;
      Pattern pat = gd.pattern;
      // Guards against a highlight that points past the clip list, for example after clips were
      // removed.
      if (selectedItem.cellIndex >= 0
              && selectedItem.cellIndex < pat.clips.size()) {
        Event ce = pat.clips.get(selectedItem.cellIndex);
        // The cell only stores a clip type and a slot id. The clip itself is looked up in the
        // channel for that type.
        Clip clip = project.getChannel(ce.type).getSlot(ce.value);

        Payload payload = PayloadStore.getInstance().getPayload();

        // An empty clipboard ends the paste with no message.
        if (payload == null) {
          return;
        }
        if (ce.type == 201) {
          if (payload.getType() == 3) {
            BytesPayload mem = (IndexedBytes) payload;
            LoadPatternAction action = new LoadPatternAction(clip, project, mem.bytes);
            clip.getPool().execute(action);

            /* Notify track views. */
            arrangement.notifyListeners(513, selectedItem.trackIndex, null);

          } else {
            Snackbar.make(getView(), R.string.only_drum_pattern_can_be_pasted,
                    Snackbar.LENGTH_LONG).show();
          }

        } else if (ce.type == 203) {
          if (payload.getType() == 2) {
            BytesPayload mem = (RawBytes) payload;
            LoadPatternAction action = new LoadPatternAction(clip, project, mem.bytes);
            clip.getPool().execute(action);

            /* Notify track views. */
            arrangement.notifyListeners(513, selectedItem.trackIndex, null);

          } else {
            Snackbar.make(getView(), "Only sequence of patterns can be pasted here." ,
                    Snackbar.LENGTH_LONG).setAction("Action", null).show();
          }

        } else if (ce.type == 202) {
          if (payload.getType() == 1) {
            BytesPayload mem = (TypedBytes) payload;
            LoadPatternAction action = new LoadPatternAction(clip, project, mem.bytes);
            clip.getPool().execute(action);

            /* Notify track views. */
            arrangement.notifyListeners(513, selectedItem.trackIndex, null);

          } else {
            Snackbar.make(getView(), "Only melodic pattern can be pasted here." ,
                    Snackbar.LENGTH_LONG).setAction("Action", null).show();
          }


        }
      }
    }
  }

  /**
   * Routes to the track or cell removal. With no selection it does nothing.
   */
  private void deleteSelected() {
    Selection selectedItem = currentSelection();

    if (selectedItem.mode == SELECTION_MODE_TRACK) {
      /* We cannot remove track 0. */
      removeTrack(selectedItem.trackIndex);

    } else if (selectedItem.mode == SELECTION_MODE_CELL) {
      // Cell removal also frees the clip's channel slot and shifts the playing index; see
      // removeCell.
      removeCell(selectedItem.trackIndex, selectedItem.cellIndex);
    }
  }

  /**
   * Acts only in track mode. The new name arrives later in onTextConfirmed.
   */
  private void renameSelectedTrack() {
    Selection selectedItem = currentSelection();
    if (selectedItem.mode == SELECTION_MODE_TRACK) {
      showRenameDialog(selectedItem.trackIndex);
    }
  }

  /**
   * Requests a redraw of every group's cells. The loop only counts indices for invalidateGroup.
   */
  private void invalidateGroups() {
    int i = 0;
    for (CombinatorGroupView group : groupViews) {
      invalidateGroup(i);
      i++;
    }
  }

  /**
   * Passes the pattern's track id rather than the group index, because refreshGroupTitle looks
   * groups up by id.
   */
  private void updateGroupTitles() {
    for (CombinatorGroupView group : groupViews) {
      int trackId = group.drawData.pattern.id;
      refreshGroupTitle(trackId);
    }
  }

  /**
   * Leaves the label unchanged when the current section id matches no section or the label is not
   * inflated yet.
   */
  private void updateSceneLabel() {
    /* Change scene label. */
    Section section = arrangement.findSectionById(arrangement.getCurrentSectionId());
    if (section != null && sceneLabel != null) {
      sceneLabel.setText("SCENE: " + section.name);
    }
  }

  /**
   * Updates the active state of the group overlays.
   */
  private void updateActiveState() {
    final int sceneMode = 1;
    boolean active = false;
    // Overlays are active only while the processor state is 1 and the clock mode is 21 or 22. Any
    // other combination turns them all off.
    if (AudioEngine.getInstance().processor.getState() == sceneMode) {
      if (AudioEngine.getInstance().clock.getMode() == 21
              || AudioEngine.getInstance().clock.getMode() == 22) {
        active = true;
      }
    }

    for (CombinatorGroupView group : groupViews) {
      group.overlay.setActive(active);
    }
  }

  /**
   * Shows the file-name part of the engine's data path. Called from onEvent on project event 6.
   */
  final void updateProjectName() {
    if (AudioEngine.getInstance() != null
            && AudioEngine.getInstance().dataPath != null) {
      String name = FileUtils.getFileName(AudioEngine.getInstance().dataPath);
      if (projectNameLabel != null) {
        projectNameLabel.setText(name);
      }
    }
  }

  /**
   * Recreates all group views from existing track data.
   */
  private void rebuildGroupViews() {
    // Clears every placeholder first. This also removes the add button left by an earlier pass, so
    // it is never duplicated.
    Preconditions.check(groupPlaceholderIds.length == 8);
    for (int i = 0; i < groupPlaceholderIds.length; i++) {
      FrameLayout placeholder = (FrameLayout) getView().findViewById(groupPlaceholderIds[i]);
      if (placeholder != null) {
        placeholder.removeAllViews();
      }
    }
    groupViews.clear();
    // Shows at most eight groups, and at most four when mixerBoard is not pro, even if the
    // arrangement holds more patterns.
    int maxCount = Math.min(groupPlaceholderIds.length, arrangement.getPatternCount());

    /* Limit the track count when not unlocked. */
    if (!AudioEngine.getInstance().mixerBoard.isPro()) {
      maxCount = Math.min(maxCount, 4);
    }
    int[] combViewIds = new int[]{
            R.id.viewCombGroup0,
            R.id.viewCombGroup1,
            R.id.viewCombGroup2,
            R.id.viewCombGroup3,
            R.id.viewCombGroup4,
            R.id.viewCombGroup5,
            R.id.viewCombGroup6,
            R.id.viewCombGroup7,
    };
    for (int i = 0; i < maxCount; i++) {
      // The group index also selects the view id and the placeholder, so view ids stay the same
      // across rebuilds.
      int trackId = i;
      CombinatorGroupView groupView = new CombinatorGroupView(getActivity(), trackId);
      Pattern pattern = arrangement.getPattern(i);

      boolean isPortrait = getActivity().getResources().getConfiguration()
              .orientation == Configuration.ORIENTATION_PORTRAIT;
      int layoutId = R.layout.view_comb_group_short;

      /* In portrait orientation, groups with more than 4 cells use two rows. */
      int numTracks = 1;
      int numCellPerTrack = 8;
      // Counts one cell beyond the clips. In portrait, 4 clips give 5, which exceeds 4 and selects
      // the tall layout with two rows of four. 3 clips give 4 and stay on one row. Landscape uses
      // one row of eight cells.
      int numPatterns = pattern.clips.size() + 1;
      if (isPortrait) {
        numCellPerTrack = 4;
        if (numPatterns > 4) {
          layoutId = R.layout.view_comb_group_tall;
          numTracks = 2;
        }
      }
      groupView.initLayout(getActivity(),
              layoutId, numTracks, numCellPerTrack);

      groupView.setListener(this);
      // Links the draw data to shared objects: the arrangement's pattern, the pulse animator and
      // the pendingEdits list. Later changes to these appear on the next redraw without a rebuild.
      CombCellGrid gd = groupView.drawData;
      gd.pattern = pattern;
      gd.drawer = highlightGradient;
      gd.clipItems = pendingEdits;
      gd.activeTrackId = i;
      groupView.setId(combViewIds[trackId]);
      // Padding follows the scenes-panel cursor index, the same value updateScenesPanel applies.
      groupView.setCellsPaddingRight(AudioEngine.getInstance().uiState.cursor.index);
      groupViews.add(groupView);

      int placeholderId = groupPlaceholderIds[trackId];
      FrameLayout placeholder = (FrameLayout) getView().findViewById(placeholderId);
      if (placeholder != null) {
        placeholder.addView(groupView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));
      }
    }

    /* Add button at last. */
    if (maxCount < groupPlaceholderIds.length) {
      // The add button goes into the placeholder right after the last group, so it appears only
      // when fewer than eight groups are shown. Its clicks reach onClick.
      int placeholderId = groupPlaceholderIds[maxCount];
      FrameLayout placeholder = (FrameLayout) getView().findViewById(placeholderId);
      if (placeholder != null) {
        LayoutInflater.from(getActivity()).inflate(R.layout.view_comb_group_add, placeholder);
        Button btnAddNew = (Button) getView().findViewById(R.id.btnAddNew);
        if (btnAddNew != null) {
          btnAddNew.setOnClickListener(this);
        }
      }
    }
  }

  /**
   * Switches knob visibility on every group. Only when volume mode is on does it seed the knobs
   * from a fresh mixer snapshot.
   */
  private void updateVolumeKnobs() {
    for (CombinatorGroupView groupView : groupViews) {
      groupView.setVolumeMode(volumeMode);
    }

    if (volumeMode) {
      MixerState ms = new MixerState();
      /* Read the current mixer state from the native part. */
      NativeApi.readMixerState(ms);

      /* Synch the track and mixer volumes. */
      for (CombinatorGroupView gv : groupViews) {
        int trackId = gv.drawData.pattern.id;
        float vol = 0;

        // Track ids 0 to 3 read their level from the levels list by id. Other ids look up a
        // channel state. A missing entry leaves the knob at 0.
        if (0 <= trackId && trackId < 4) {
          if (ms.levels.size() > trackId) {
            vol = ms.levels.get(trackId);
          }
        } else {
          ChannelState ch = ms.channelAt(trackId, -1);
          if (ch != null) {
            vol = ch.getLevel(0);
          }
        }
        gv.setVolumeKnobValue(vol);
      }
    }
  }

  private void scheduleScroll(int trackIndex, int cellIndex) {
    // Posts to the root view's message queue, so the runnable runs on the UI thread after the
    // current event handling returns.
    getView().post(new DelayedApplyRunnable(this, trackIndex, cellIndex));
  }

  /**
   * Highlights one cell by index and redraws the group. Returns false and changes nothing when the
   * group or cell does not exist. fillSelection later reads this highlight back as the cell
   * selection.
   */
  private boolean setSelectedCell(int trackId, int cellIndex) {
    CombinatorGroupView group = getGroupView(trackId);
    if (group != null) {
      if (0 <= cellIndex && cellIndex < group.drawData.pattern.clips.size()) {
        group.drawData.highlightIndex = cellIndex;
        group.cells.postInvalidateOnAnimation();
        return true;
      }
    }
    return false;
  }

  /**
   * Prepares the preset dialog for the selected group.
   */
  private PresetDialogConfig buildPresetDialog(int caller) {
    // Returns null unless a track is selected and its id resolves to a track in the event list.
    // Caller 1, the pending-action path, makes the browser close after loading. Caller 2, the load
    // action item, leaves it open.
    Selection selectedItem = currentSelection();

    CombinatorGroupView gv = getGroupView(selectedItem.trackIndex);
    if (gv == null) {
      return null;
    }
    int trackIndex = gv.drawData.pattern.id;
    TimedItem track = project.getEvents().findTrackById(trackIndex);
    if (track == null) {
      return null;
    }

    /* Close the browser after loading when opened for a pending action. */
    boolean closeOnLoad = false;
    if (caller == 1) {
      closeOnLoad = true;
    }

    if (selectedItem.mode != SELECTION_MODE_TRACK) {
      return null;
    }

    PresetDialogConfig dialog = null;
    // For type 5 tracks, the module's loopStart picks the list: 0 offers kits, 1 or 2 offers
    // sampler presets, and any other value gives null. Type 3 tracks get synth presets with a
    // preview button. All other types give null.
    if (track.getType() == 5) {
      NameEvent ne = (NameEvent) track;
      if (ne == null) {
        return null;
      }
      final int DRUMKIT = 0;
      final int SOUNDFONT = 1;
      final int SAMPLES = 2;
      SongFile pattern = ne.payload;
      int type = pattern.loopStart;
      if (pattern.tracks.size() > 0) {
        // Asserts that the module kind matches the first track's header mode, when the module has
        // tracks.
        Preconditions.check(type == pattern.tracks.get(0).header.mode ? true : false);
      }
      if (type == DRUMKIT) {
        /* Show available drum kits. */
        dialog = new PresetDialogConfig("files7cffee04b571/Presets/v2/Drum Kits&1", null,
                getResources().getString(R.string.load_drum_kit), closeOnLoad, false);

      } else if (type == SOUNDFONT || type == SAMPLES) {
        dialog = new PresetDialogConfig("files7cffee04b571/Presets/v2/Sampler Presets&1", null,
                getResources().getString(R.string.load_sampler_preset), closeOnLoad, false);
      }

    } else if (track.getType() == 3) {
      /* Choose synth preset. */
      dialog = new PresetDialogConfig("files7cffee04b571/Presets/v2/Synth Presets&1", null,
              getResources().getString(R.string.load_synth_preset), closeOnLoad, true);
    }
    return dialog;
  }

  /**
   * Track ids 0 to 3 open the step sequencer on a 201 clip, but only for type 5 tracks whose
   * module kind is 0. Ids from 4 up open synth properties for type 3 tracks. Every other case
   * opens nothing.
   */
  private void openTrackEditor(int trackIndex) {
    CombinatorGroupView group = getGroupView(trackIndex);
    if (group == null) {
      return;
    }

    int trackId = group.drawData.pattern.id;
    if (0 <= trackId && trackId < 4) {
      /* Get any drum pattern from the track clip list. */
      TimedItem track = project.getEvents().findTrackById(trackId);
      if (track != null && track.getType() == 5) {
        NameEvent ne = (NameEvent) track;
        if (ne != null && ne.payload.loopStart == 0) {
          int patternId;
          Pattern pattern = group.drawData.pattern;
          // Prefers the playing cell when it holds a 201 clip. Otherwise it takes the first 201
          // clip in the group, and with none found no editor opens.
          if (pattern.getValue() != -1
                  && pattern.clips.get(pattern.getValue()).type == 201) {
            patternId = pattern.clips.get(pattern.getValue()).value;
          } else {
            patternId = -1;
            for (int i = 0; i < pattern.clips.size(); i++) {
              Event clip = pattern.clips.get(i);
              int type = pattern.clips.get(i).type;
              if (type == 201) {
                patternId = clip.value;
                break;
              }
            }
          }
          if (patternId != -1) {
            Intent intent = new Intent(getActivity(), ActivityStepSequencer.class);
            intent.putExtra("set_id", 201);
            intent.putExtra("pattern_id", patternId);
            intent.putExtra("dest_id", pattern.id);
            startActivity(intent);
          }
        }
      }
    } else {
      /* Other track types. */
      TimedItem track = project.getEvents().findTrackById(trackId);
      if (track != null) {
        if (track.getType() == 3) {
          /* Start with unique config for the actual track. */
          Intent intent = new Intent(getActivity(), ActivitySynthProperties1.class);
          intent.putExtra("dest_id", trackId);
          // The strip index is the id plus 44. For example, track id 5 gives 49.
          intent.putExtra("strip_index", trackId + 48 - 4);
          startActivity(intent);

        } else {
          track.getType();
        }
      }
    }
  }

  /**
   * Index-based lookup. An out-of-range index returns null, which callers treat as nothing to do.
   */
  CombinatorGroupView getGroupView(int trackIndex) {
    if (0 <= trackIndex && trackIndex < groupViews.size()) {
      return groupViews.get(trackIndex);
    }
    return null;
  }

  /**
   * Linear search by the pattern's track id, for callers that only know the id, such as event-list
   * notifications.
   */
  private CombinatorGroupView findGroupByTrack(int trackId) {
    for (CombinatorGroupView group : groupViews) {
      if (group.drawData.pattern.id == trackId) {
        return group;
      }
    }
    return null;
  }

  /**
   * Passes this fragment's tag along with the path list. Returns false when buildPresetDialog
   * produced nothing; expirePendingAction relies on that to keep retrying.
   */
  private boolean showPresetDialog(int caller) {
    PresetDialogConfig dialog = buildPresetDialog(caller);
    if (dialog != null) {
      Bundle args = new Bundle();
      args.putString("title", dialog.title);
      args.putString("hint", dialog.hint);
      args.putBoolean("showBtnPreview", dialog.showPreview);
      args.putBoolean("closeOnLoad", dialog.closeOnLoad);
      FragmentActivity activity = (AppCompatActivity) getActivity();
      PresetBrowserFragment.newInstance(getTag(), dialog.items, args)
              .show(activity.getSupportFragmentManager(), "dialogPressets");
      return true;
    }
    return false;
  }

  /**
   * Applies the queued edits scheduled at the given tick.
   */
  private void removeQueuedEdits(int timePos) {
    boolean refresh = false;
    // Removes through the iterator so the shared list can change while it is scanned. Each due
    // edit sets the playing cell if the cell is still valid or is -1, then sends 512 for its
    // group. An edit whose cell no longer exists is dropped with no effect. A single refresh is
    // requested at the end, and only if something changed.
    for (ListIterator<QueuedEdit> it = pendingEdits.listIterator(); it.hasNext(); ) {
      QueuedEdit ce = it.next();
      if (ce.tick == timePos) {
        it.remove();
        CombinatorGroupView group = getGroupView(ce.trackIndex);
        if (group != null) {
          if (group.drawData.isValidCell(ce.cellIndex) || ce.cellIndex == -1) {
            group.drawData.pattern.setValue(ce.cellIndex);
            arrangement.notifyListeners(512, ce.trackIndex, null);
            refresh = true;
          }
        }

      }
    }
    if (refresh) {
      arrangement.requestRefresh();
    }
  }

  private void removeTrack(int index) {
    // Index 0 is never removed. Indices 1 up to count-1 remove the pattern, release its track id
    // and send 502, which rebuilds the groups.
    if (1 <= index && index < arrangement.getPatternCount()) {
      Pattern pattern = arrangement.removePattern(index);
      EventUtils.releaseTrack(pattern.id);
      arrangement.notifyListeners(502, null, null);
      arrangement.requestRefresh();
    }
  }

  /**
   * Prefills the current module name and tags the request with what=renameTrack and the module id.
   * onTextConfirmed checks both.
   */
  private void showRenameDialog(int trackIndex) {
    CombinatorGroupView group = getGroupView(trackIndex);
    if (group != null) {
      int moduleId = group.drawData.pattern.id;
      String prevText = project.getEvents().getModuleName(moduleId);
      Bundle params = new Bundle();
      params.putString("what", "renameTrack");
      params.putInt("moduleId", moduleId);
      TextInputDialogFragment f = TextInputDialogFragment.newInstance(
              getResources().getString(R.string.rename_track_dlg_title),
              getTag(),
              prevText,
              params);
      f.show(getActivity().getFragmentManager(), "renameTrckDlg");
    }
  }

  private void scrollToGroup(int trackIndex) {
    // Posted to run after the current handling. onEvent calls this right after a rebuild caused by
    // event 501.
    getView().post(new PlaybackStartRunnable(this, trackIndex));
  }

  /**
   * Only redraws groups that actually had a highlight.
   */
  private void clearCellSelection() {
    for (CombinatorGroupView group : groupViews) {
      CombCellGrid gd = group.drawData;
      if (gd.highlightIndex != -1) {
        gd.highlightIndex = -1;
        group.cells.postInvalidateOnAnimation();
      }
    }
  }

  /**
   * Unlike getGroupView, this indexes the list directly, so the caller must pass a valid index.
   */
  private void invalidateGroup(int index) {
    CombinatorGroupView group = groupViews.get(index);
    if (group != null) {
      group.cells.postInvalidateOnAnimation();
    }
  }

  /**
   * Sends the knob value to the engine as a flagged float event. Its slot and int value depend on
   * the track id.
   */
  @Override
  public void onGroupVolumeChanged(int trackIndex, float vol) {
    CombinatorGroupView gv = getGroupView(trackIndex);
    if (gv == null) {
      return;
    }

    /* Send real-time vol change event here. */
    int trackId = gv.drawData.pattern.id;

    // Ids 0 to 3 use slot 1000 with int value id+1, so id 2 sends 3. Higher ids are shifted by 48
    // and mapped to slot (id-4)*100+1100 with int value 0. For example, id 5 becomes 53 and slot
    // 6000.
    if (0 <= trackId && trackId < 4) {
      FloatEvent e = new FloatEvent();
      e.flags = 1;
      e.slot = 1000;
      e.intValue = trackId + 1;
      e.floatValue = vol;
      AudioEngine.getInstance().audioOutput.scheduleEvent(e);

    } else if (4 <= trackId) {
      trackId += 48;
      FloatEvent e = new FloatEvent();
      e.flags = 1;
      e.slot = (trackId - 4) * 100 + 1100;
      e.intValue = 0;
      e.floatValue = vol;
      AudioEngine.getInstance().audioOutput.scheduleEvent(e);
    }
  }

  private void clearGroupSelection() {
    for (CombinatorGroupView group : groupViews) {
      group.setSelected(false);
    }
  }

  /**
   * The title comes from the module name. The highlight color comes from the module's palette
   * index and variant, and stays unchanged when the module has no param info.
   */
  private void refreshGroupTitle(int trackId) {
    CombinatorGroupView group = findGroupByTrack(trackId);
    TimedItem track = project.getEvents().findTrackById(trackId);
    if (group != null && track != null) {
      String title = project.getEvents().getModuleName(track.getId());
      group.setTitle(title);

      ParamInfo param = project.getEvents().getModule(track.getId());
      if (param != null) {
        int color1 = colorResolver.getColor(param.colorIndex, param.colorVariant);
        group.setHighlightColor(color1);
      }
    }
  }

  /**
   * Clears both the mode fields and the visible highlights. selectItem calls it first, so a new
   * selection replaces the old one rather than adding to it.
   */
  final void resetSelection() {
    selectionMode = SELECTION_MODE_NONE;
    selectedTrack = -1;
    clearCellSelection();
    clearGroupSelection();
  }

  /**
   * Serializes the selected cell's clip events and stores them in the global payload store. The
   * wrapper class is chosen by clip type and is the one pasteClipboard accepts for the same type.
   * Any other clip type passes null to the store.
   */
  private void copyCell() {
    Selection selectedItem = currentSelection();

    if (selectedItem.mode == SELECTION_MODE_CELL) {
      CombinatorGroupView gv = getGroupView(selectedItem.trackIndex);
      if (gv == null) {
        return;
      }

      CombCellGrid gd = gv.drawData;
      Pattern pat = gd.pattern;
      if (0 <= selectedItem.cellIndex
              && selectedItem.cellIndex < pat.clips.size()) {
        Event ce = pat.clips.get(selectedItem.cellIndex);
        Clip clip = project.getChannel(ce.type).getSlot(ce.value);

        BytesPayload payload = null;

        byte[] pat1 = clip.events.toBytes();
        if (ce.type == 201) {
          payload = new IndexedBytes(pat1,
                  null,
                  2);
        } else if (ce.type == 203) {
          payload = new RawBytes(pat1);
        } else if (ce.type == 202) {
          payload = new TypedBytes(pat1, 2);
        }
        PayloadStore.getInstance().setPayload(payload);
      }
    }

  }

  /**
   * Track selection opens the track's instrument editor; cell selection opens the clip editor.
   */
  private void openSelected() {
    Selection selectedItem = currentSelection();

    if (selectedItem.mode == SELECTION_MODE_TRACK) {
      openTrackEditor(selectedItem.trackIndex);

    } else if (selectedItem.mode == SELECTION_MODE_CELL) {
      openCellEditor(selectedItem.trackIndex, selectedItem.cellIndex);
    }
  }


  /**
   * Opens the automation clip list for the selected cell.
   */
  private void openAutomation() {
    // The result comes back in onActivityResult under request code 1230, carrying the same indices
    // plus the chosen automation index.
    Selection selectedItem = currentSelection();

    if (selectedItem.mode == SELECTION_MODE_CELL) {
      Intent intent = new Intent(getActivity(), ActivityAutomationClips.class);
      intent.putExtra("trackIndex", selectedItem.trackIndex);
      intent.putExtra("patternIndex", selectedItem.cellIndex);
      startActivityForResult(intent, 1230);
    }
  }

  /**
   * Returns the first id from 0 to 3 with no track in the event list, or -1 when all four are
   * taken. onFileBrowserTrackSelected shows a limit dialog on -1.
   */
  private int findFreeDrumSlot() {
    for (int slot = 0; slot < 4; slot++) {
      TimedItem track = project.getEvents().findTrackById(slot);
      if (track == null) {
        return slot;
      }
    }
    return -1;
  }

  private int findFreeSynthSlot() {
    // Searches ids 4 through 17 and returns -1 when all are in use.
    for (int slot = 4; slot < 18; slot++) {
      /* First free slot. */
      TimedItem track = project.getEvents().findTrackById(slot);
      if (track == null) {
        return slot;
      }
    }
    return -1;
  }

  @Override
  public void onDestroyView() {
    // Stops the blink loop and removes this fragment as its listener, so no frame reaches
    // onAnimationUpdate after the views are gone.
    blinkAnimator.setRepeatCount(1);
    blinkAnimator.cancel();
    blinkAnimator.removeAllUpdateListeners();

    // Detaches from every notifier registered in onActivityCreated and onCreateView.
    unregisterObservers();
    super.onDestroyView();
  }

  /**
   * True between onResume and onPause. Passed to every group's playhead update.
   */
  private boolean resumed = false;

  @Override
  public void onPause() {
    resumed = false;
    // Removes the pending tick message so nothing ticks while paused.
    stopTicker();
    super.onPause();
  }

  @Override
  public void onResume() {
    super.onResume();
    resumed = true;

    // Forces clock mode 21 when it is neither 21 nor 22, then notifies clock listeners. This
    // fragment is one of them, so its menu and overlays follow.
    int state = AudioEngine.getInstance().clock.getMode();
    if (state != 21 && state != 22) {
      AudioEngine.getInstance().clock.setMode(21);
      AudioEngine.getInstance().clock.notifyListeners(1, null, null);
    }

    /* Restart the pulse. */
    highlightGradient.startPulse();

    // Posts a one-off clip refresh after 500 ms, then restarts the 200 ms tick message.
    handler.postDelayed(new ClipRefreshTask(this), 500);
    restartTicker();
  }

  @Override
  public void onStart() {
    super.onStart();
  }

  @Override
  public void onStop() {
    // Stops the pulse that onResume started.
    highlightGradient.stopPulse();
    super.onStop();
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // Must run after onCreateView. setupScenesList needs the inflated view, and the closing 401
    // rebuilds groups into its placeholders.
    project = AudioEngine.getInstance().config;
    arrangement = project.getController();
    arrangement.addListener(this);

    /* Prepare the highlight color animation loop. */
    highlightGradient = new ColorPulseAnimator(0xC0FFFFFF, 0x00FFFFFF);

    AudioEngine.getInstance().clock.addListener(this);
    project.getEvents().addListener(this);
    project.addListener(this);

    setupScenesList(getView());

    // Sent to all arrangement listeners. Through this fragment's own onEvent it triggers the full
    // rebuild, title, label, selection and overlay refresh.
    arrangement.notifyListeners(401, null, null);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Required for onCreateOptionsMenu and onPrepareOptionsMenu to be called.
    setHasOptionsMenu(true);
  }


  /**
   * Runs RepeatPatternAction on the selected cell's clip. It skips 203 clips and grids with zero
   * ticksPerBar. updateRepeatItems decides which counts (2, 4, 8) the menu offers.
   */
  void repeatPattern(int times) {
    Selection selectedItem = currentSelection();
    if (selectedItem.mode == SELECTION_MODE_CELL) {
      CombinatorGroupView gv = getGroupView(selectedItem.trackIndex);
      if (gv != null) {
        Pattern pattern = gv.drawData.pattern;
        if (selectedItem.cellIndex >= 0
                && selectedItem.cellIndex < pattern.clips.size()) {
          Event ce = pattern.clips.get(selectedItem.cellIndex);
          if (ce.type != 203
                  && project.getGrid().ticksPerBar != 0) {
            Clip clip = project.getChannel(ce.type).getSlot(ce.value);
            RepeatPatternAction action = new RepeatPatternAction(clip, project, times);
            clip.getPool().execute(action);

            /* Done. Update all users of this pattern. */
            arrangement.notifyListeners(513, selectedItem.trackIndex, null);
            arrangement.requestRefresh();
          }
        }
      }
    }
  }

  /**
   * Finishing triggers onDestroyActionMode, which resets the selection and clears actionMode.
   */
  protected void finishActionMode() {
    if (actionMode != null) {
      actionMode.finish();
    }
  }

  @Override
  public void onGroupLongClick(int trackIndex) {
    // Selects the whole group and starts or refreshes the action mode with the track menu.
    selectItem(SELECTION_MODE_TRACK, trackIndex, -1);
    startActionMode();
  }

  /**
   * Opens the editor that fits the cell's pattern type.
   */
  final void openCellEditor(int trackIndex, int cellIndex) {
    CombinatorGroupView gv = getGroupView(trackIndex);
    if (gv == null) {
      return;
    }
    Pattern pattern = gv.drawData.pattern;

    Event ce;
    if (0 <= cellIndex && cellIndex < pattern.clips.size()) {
      ce = pattern.clips.get(cellIndex);
      if (ce.type == 201) {
        Intent intent = new Intent(getActivity(), ActivityStepSequencer.class);
        intent.putExtra("set_id", ce.type);
        intent.putExtra("pattern_id", ce.value);
        intent.putExtra("dest_id", pattern.id);
        intent.putExtra("trackIndex", trackIndex);
        intent.putExtra("patternIndex", cellIndex);
        startActivity(intent);
      } else if (ce.type == 203) {
        Intent intent = new Intent(getActivity(), ActivitySequencerSimple.class);
        intent.putExtra("set_id", ce.type);
        intent.putExtra("pattern_id", ce.value);
        intent.putExtra("dest_id", pattern.id);
        intent.putExtra("trackIndex", trackIndex);
        intent.putExtra("patternIndex", cellIndex);
        startActivity(intent);
      } else if (ce.type == 202) {
        Intent intent = new Intent(getActivity(), ActivityPianoRoll.class);
        intent.putExtra("set_id", ce.type);
        intent.putExtra("pattern_id", ce.value);
        intent.putExtra("dest_id", pattern.id);
        intent.putExtra("trackIndex", trackIndex);
        intent.putExtra("patternIndex", cellIndex);
        startActivity(intent);
      }
    }
  }

  /**
   * Removes the clip and frees its channel slot, keeping the playing index on the same clip.
   * Example with playing index 3: removing cell 1 moves it to 2; removing cell 3 stops playback
   * with -1; removing cell 5 leaves it at 3 and sends only 511, since the playing cell did not
   * change.
   */
  private void removeCell(int trackIndex, int cellIndex) {
    CombinatorGroupView gv = getGroupView(trackIndex);
    if (gv != null) {
      Pattern pattern = gv.drawData.pattern;
      if (0 <= cellIndex && cellIndex < pattern.clips.size()) {
        if (pattern.getValue() == cellIndex) {
          /* The playing cell is removed. */
          pattern.setValue(-1);
          Event ce = pattern.clips.remove(cellIndex);
          project.getChannel(ce.type).removeSlot(ce.value);
          arrangement.notifyListeners(512, trackIndex, null);
          arrangement.notifyListeners(511, trackIndex, null);
          arrangement.requestRefresh();
        } else if (cellIndex < pattern.getValue()) {
          /* Keep the playing cell when an earlier one is removed. */
          pattern.setValue(pattern.getValue() - 1);
          Event ce = pattern.clips.remove(cellIndex);
          project.getChannel(ce.type).removeSlot(ce.value);
          arrangement.notifyListeners(512, trackIndex, null);
          arrangement.notifyListeners(511, trackIndex, null);
          arrangement.requestRefresh();
        } else {
          Event ce = pattern.clips.remove(cellIndex);
          project.getChannel(ce.type).removeSlot(ce.value);
          arrangement.notifyListeners(511, trackIndex, null);
        }
      }
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.fragment_combinator_8, container, false);

    // These three registrations are matched in unregisterObservers. The other notifiers are
    // registered in onActivityCreated.
    AudioEngine.getInstance().processor.addListener(this);
    transportAnimator = AudioEngine.getInstance().transportAnimator;
    transportAnimator.addListener(this);
    AudioEngine.getInstance().uiState.addListener(this);

    sceneLabel  = (TextView) v.findViewById(R.id.textCurrScene);
    counterLabel  = (TextView) v.findViewById(R.id.textCounter);
    projectNameLabel = (TextView) v.findViewById(R.id.textProjName);

    colorResolver = new ColorPalette(getActivity());

    // Runs for the whole view lifetime; onDestroyView cancels it and removes the listener.
    blinkAnimator = ValueAnimator.ofFloat(0, 1);
    blinkAnimator.setDuration(1000); //One per sec
    blinkAnimator.setRepeatCount(ValueAnimator.INFINITE);
    blinkAnimator.start();
    blinkAnimator.addUpdateListener(this);

    // Applies the scenes-panel visibility to the fresh view from the stored cursor index.
    updateScenesPanel(v);
    return v;
  }

  /**
   * Creates a pattern for the given track slot id with one default clip and makes that clip play
   * (value 0). It then appends the pattern and sends 501, which rebuilds groups and scrolls to the
   * new last group.
   */
  private void addGroup(int trackIndex, int patternId) {
    Pattern pattern = new Pattern(trackIndex, arrangement);
    addPatternToGroup(pattern, patternId);
    pattern.setValue(0);
    arrangement.addPattern(pattern);

    arrangement.notifyListeners(501, null, null);
    arrangement.requestRefresh();
  }

  @Override
  public void onPrepareOptionsMenu(Menu menu) {
    // Tints the volume icon while volume mode is on and the scenes icon while the panel cursor is
    // 1. The mode item is titled from clock mode 22.
    MenuItem volumeItem = menu.findItem(R.id.action_volume_toggle);
    if (volumeItem != null) {
      int colorId = volumeMode ? R.color.color1_500
              : R.color.colorTextPrimary;
      int color = getActivity().getResources().getColor(colorId);
      volumeItem.getIcon().setTint(color);
    }
    MenuItem modeItem = menu.findItem(R.id.action_toggle_project_mode);
    if (modeItem != null) {
      if (AudioEngine.getInstance().clock.getMode() == 22) {
        modeItem.setTitle(R.string.song_mode);
      } else {
        modeItem.setTitle(R.string.scene_mode);
      }
    }
    MenuItem scenesItem = menu.findItem(R.id.action_toggle_scenes);
    if (scenesItem != null) {
      int index = AudioEngine.getInstance().uiState.cursor.index;
      getActivity().getResources().getColor(R.color.colorTextPrimary);
      int color = index == 1 ? getActivity().getResources().getColor(R.color.color1_500)
              : getActivity().getResources().getColor(R.color.colorTextPrimary);
      scenesItem.getIcon().setTint(color);
    }
    super.onPrepareOptionsMenu(menu);
  }

  /**
   * Hides all three repeat items first, then shows the first numVisible. The bar count uses
   * integer division: 1 bar shows x2, x4 and x8; 2 bars show x2 and x4; 4 bars show x2 only; any
   * other count shows none. For example, a 576-tick clip at 384 ticks per bar counts as 1 bar.
   * Items stay hidden for 203 clips, zero ticksPerBar or an invalid cell.
   */
  void updateRepeatItems(Menu menu,
                         int groupIndex, int cellIndex) {
    /* Only the repeat counts that fit the clip length are shown. */
    int numVisible = 3;
    final int[] repeatItemIds = new int[]{
            R.id.action_repeat2,
            R.id.action_repeat4,
            R.id.action_repeat8,
    };
    for (int i = 0; i < repeatItemIds.length; i++) {
      MenuItem item = menu.findItem(repeatItemIds[i]);
      if (item != null) {
        item.setVisible(false);
        item.setEnabled(false);
      }
    }

    CombinatorGroupView gv = getGroupView(groupIndex);
    if (gv != null) {

      Pattern pattern = gv.drawData.pattern;
      if (0 <= cellIndex && cellIndex < pattern.clips.size()) {
        Event ce = pattern.clips.get(cellIndex);
        if (ce.type != 203) {
          AppConfig cfg = project.getGrid();
          if (cfg.ticksPerBar != 0) {
            Track track = project.getChannel(ce.type).getSlot(ce.value);

            /* Get actual duration. */
            if (track.events.getLength() / cfg.ticksPerBar != 1) {
              if (track.events.getLength() / cfg.ticksPerBar == 2) {
                numVisible = 2;
              } else if (track.events.getLength() / cfg.ticksPerBar == 4) {
                numVisible = 1;
              } else {
                numVisible = 0;
              }
            }
            for (int i = 0; i < numVisible; i++) {
              MenuItem item = menu.findItem(repeatItemIds[i]);
              if (item != null) {
                item.setVisible(true);
                item.setEnabled(true);
              }
            }
          }
        }
      }
    }
  }

  /**
   * The automation item is shown only when the cell holds at least one automation reference in
   * params. The pattern is found by group index in the arrangement.
   */
  private void updateAutomationItem(Menu menu, int trackIndex, int patternIndex) {
    Pattern pattern = arrangement.getPattern(trackIndex);
    boolean showAutomation = false;
    if (pattern != null) {
      if (0 <= patternIndex && patternIndex < pattern.clips.size()) {
        Event ce = pattern.clips.get(patternIndex);
        if (ce != null) {
          if (ce.params.size() > 0) {
            showAutomation = true;
          }
        }
      }
    }

    MenuItem open = menu.findItem(R.id.action_open);
    MenuItem openAutomation = menu.findItem(R.id.action_open_automation);
    if (showAutomation) {
      if (openAutomation != null) {
        openAutomation.setVisible(true);
        openAutomation.setEnabled(true);
      }
    } else {
      if (openAutomation != null) {
        openAutomation.setVisible(false);
        openAutomation.setEnabled(false);
      }
    }
  }

  /**
   * Loads a sequence file into the selected cell and picks the target clip type from its content.
   * Replacing a clip frees the old slot and keeps the cell's automation references.
   */
  private void applyBrowserSample(int trackIndex, int cellIndex, String fullpath) {
    AppConfig cfg = project.getGrid();
    CombinatorGroupView gv = getGroupView(trackIndex);
    if (gv == null) {
      return;
    }

    Pattern pattern = gv.drawData.pattern;
    if (cellIndex < 0 || cellIndex >= pattern.clips.size()) {
      return;
    }
    EventList mf = SequenceLoader.loadSequence(getActivity(), fullpath);

    /* Sequences without a length get one bar. */
    if (mf.getLength() <= 0) {
      mf.updateLength(cfg.ticksPerBar);
    }
    boolean noteSequence = isNoteSequence(mf);
    boolean mfEmpty = mf.getEvents().size() == 0;

    Event destPattern = pattern.clips.get(cellIndex);


    // A non-empty file that is not a note sequence turns a 203 cell into a 201 clip on group 0 or
    // a 202 clip on any other group.
    if (destPattern.type == 203 && !mfEmpty && !noteSequence) {
      /* Replace the sequence clip with a drum or melodic clip. */
      project.getChannel(destPattern.type).removeSlot(destPattern.value);
      int type;
      if (trackIndex == 0) {
        type = 201;
      } else {
        type = 202;
      }
      if (type == 201) {
        mf.keepNoteOn();
      }
      // The new slot is created at the default length, numerator times ticksPerBeat, and its
      // events are then replaced by the loaded list.
      int newId = project.getChannel(type).createInFreeSlot(cfg.numerator * cfg.ticksPerBeat)
              .getIndex();
      project.getChannel(type).getSlot(newId).events = mf;
      Event cell = new Event(type, newId);
      cell.params.addAll(destPattern.params);
      pattern.clips.set(cellIndex, cell);

      /* Notify views. */
      arrangement.notifyListeners(513, trackIndex, null);
      arrangement.requestRefresh();

    } else if (destPattern.type != 203 && !mfEmpty && noteSequence) {
      /* Replace the clip with a sequence clip. */
      project.getChannel(destPattern.type).removeSlot(destPattern.value);
      int newId = project.getChannel(203).createInFreeSlot(cfg.numerator * cfg.ticksPerBeat)
              .getIndex();
      project.getChannel(203).getSlot(newId).events = mf;
      Event cell = new Event(203, newId);
      cell.params.addAll(destPattern.params);
      pattern.clips.set(cellIndex, cell);

      /* Notify views. */
      arrangement.notifyListeners(513, trackIndex, null);
      arrangement.requestRefresh();

    } else {
      // All remaining cases, including an empty file, overwrite the existing clip's bytes in
      // place. 201 clips get keepNoteOn applied here as on the replace path.
      if (destPattern.type == 201) {
        mf.keepNoteOn();
      }
      byte[] pat1 = mf.toBytes();

      Clip pat = project.getChannel(destPattern.type)
              .getSlot(destPattern.value);
      LoadPatternAction action = new LoadPatternAction(pat, project, pat1);
      pat.getPool().execute(action);

      /* Notify views. */
      arrangement.notifyListeners(513, trackIndex, null);
    }
  }

  /**
   * Loads audio file or a SoundFont.
   */
  private void loadSampleFile(int groupIndex, String fullpath) {
    CombinatorGroupView gv = getGroupView(groupIndex);
    if (gv == null) {
      return;
    }
    int trackId = gv.drawData.pattern.id;

    TimedItem track = project.getEvents().findTrackById(trackId);
    // Type 5 tracks parse the file as a module and send it to the engine as a clip event in the
    // track's slot, with loop points cleared. A null parse sends nothing. Type 3 tracks hand the
    // path to PresetLoader with preview off.
    if (track.getType() == 5) {
      SongFile pattern = SequenceLoader.loadAudioModule(getActivity(), fullpath);

      if (pattern != null) {
        pattern.loopStart = -1;
        pattern.loopEnd = -1;

        /* Send the module to the engine. */
        AudioClipEvent songEvent = new AudioClipEvent();
        songEvent.slot = trackId;
        songEvent.flags = 1;
        songEvent.startOffset = 0;
        songEvent.length = 0;
        songEvent.hasRawData = false;
        songEvent.rawData = null;
        songEvent.params = pattern;
        AudioEngine.getInstance().audioOutput.scheduleEvent(songEvent);
      }

    } else if (track.getType() == 3) {
      /* Send sample path to engine for loading. */
      PresetLoader.load(trackId,
              AudioEngine.getInstance().audioOutput,
              getActivity(),
              fullpath,
              false);
    }
  }

  /**
   * While the processor state is 1, the switch is queued for the next boundary: a multiple of the
   * governing clip's step count times ticksPerBar. In any other state it applies at once and all
   * queued edits are dropped.
   */
  void queueEdit(int groupIndex, int cellIndex) {
    int state = AudioEngine.getInstance().processor.getState();
    int loopEnd = AudioEngine.getInstance().processor.getLoopEnd();

    if (state == 1) {
      int timePos = AudioEngine.getInstance().processor.getPosition();
      int ticksPerBar = project.getGrid().ticksPerBar;
      int quantizeStep;
      CombinatorGroupView cg = groupViews.get(groupIndex);

      if (cg != null) {
        int oldCellIndex = cg.drawData.pattern.getValue();
        // The step count comes from the playing clip. When nothing plays it comes from the target
        // clip, and otherwise it is 1.
        if (cg.drawData.isValidCell(oldCellIndex)) {
          Event cell = cg.drawData.pattern.clips.get(oldCellIndex);
          quantizeStep = arrangement.getClipSteps(cell.type, cell.value);

        } else if (oldCellIndex == -1 && cg.drawData.isValidCell(cellIndex)) {
          /* We start the pattern from first cell. */
          Event cell = cg.drawData.pattern.clips.get(cellIndex);
          quantizeStep = arrangement.getClipSteps(cell.type, cell.value);
        } else {
          quantizeStep = 1;
        }
      } else {
        quantizeStep = 1;
      }

      int quantizeBeats = quantizeStep * ticksPerBar;
      // Example with ticksPerBar 384 and step 1: position 1000 gives (2+1)*384 = 1152. With step 4
      // at position 0 the boundary is 1536, which wraps to 0 when loopEnd is 1536. A position
      // exactly on a boundary still moves to the next one.
      int nearestTime = ((timePos / quantizeBeats) + 1) * quantizeBeats;
      if (loopEnd != 0) {
        nearestTime = nearestTime % loopEnd;
      }

      // Keeps one queued edit per group, so the newest tap wins.
      for (ListIterator<QueuedEdit> it = pendingEdits.listIterator(); it.hasNext(); ) {
        QueuedEdit ce = it.next();
        if (ce.trackIndex == groupIndex) {
          it.remove();
        }
      }
      pendingEdits.add(new QueuedEdit(nearestTime, groupIndex, cellIndex));

    } else {
      pendingEdits.clear();

      /* Substitute track's pattern with a new one. */
      Pattern pattern = arrangement.getPattern(groupIndex);
      pattern.setValue(cellIndex);
      arrangement.notifyListeners(512, groupIndex, null);
      arrangement.requestRefresh();
    }
  }

  /**
   * Renames the track's module after the loaded file's base name.
   */
  private void setTrackSample(int groupIndex, String fullpath) {
    CombinatorGroupView gv = getGroupView(groupIndex);
    if (gv == null) {
      return;
    }
    int trackId = gv.drawData.pattern.id;
    String name2 = FileUtils.getBaseName(fullpath);
    project.getEvents().renameModule(trackId, name2);
  }

  /**
   * True only for a non-empty list whose first event has type 32. applyBrowserSample uses it to
   * choose between a 203 clip and the other clip types.
   */
  private boolean isNoteSequence(EventList p) {
    return (p.getEvents().size() > 0)
            && ((EventBase) p.getEvents().get(0)).eventType == 32;
  }

  /**
   * Shows the playback position as bar.beat, both 1-based. Example with ppq 1000, 384 ticks per
   * bar and 96 per beat: bars = 2+1 = 3, and 1000 mod 384 = 232, which gives beat 232/96+1 = 3,
   * shown as "3.3".
   */
  private void updateCounter(List<EventBase> result) {
    EventBase event = EventUtils.findFirst(result);
    AppConfig cfg = project.getGrid();
    if (event != null && cfg != null && cfg.ticksPerBar > 0) {
      /* Update the counter value. */
      int bars = (event.ppq / cfg.ticksPerBar) + 1;
      int ticks = (event.ppq % cfg.ticksPerBar) / cfg.ticksPerBeat + 1;
      String tickString = String.format("%d.%d", bars, ticks);
      if (counterLabel != null) {
        counterLabel.setText(tickString);
      }
      int offset;

      // In clock mode 22 the current scene follows the playing bar. Group playheads then get the
      // position relative to that scene's start. Example: scene start 2 with ppq 1000 gives an
      // offset of 1000-768 = 232. In other modes the raw ppq is used.
      if (AudioEngine.getInstance().clock.getMode() == 22) {
        /* Follow the scene at the current position. */
        int num = event.ppq / cfg.ticksPerBar;
        Section section = arrangement.getSectionAt(num);
        if (section != null) {
          arrangement.setCurrentSectionId(section.id);
          arrangement.notifyListeners(806, null, null);
        }

        /* Find current scene and find relative time position. */
        Section scene = arrangement.findSectionById(arrangement.getCurrentSectionId());

        if (scene != null) {
          offset = event.ppq - (scene.start * cfg.ticksPerBar);
        } else {
          offset = event.ppq;
        }
      } else {
        offset = event.ppq;
      }

      // Every group gets the same offset; each group maps it onto its own clips.
      for (CombinatorGroupView group : groupViews) {
        group.setCurrPpq(offset);
      }
    }
  }

  /**
   * Tapping a valid cell queues a switch to it, and tapping the playing cell queues -1 to stop it.
   * Tapping the add cell appends a default clip while the clip count is below mixerBoard's limit:
   * 201 clips for track ids 0 to 3, 202 otherwise. At the limit, non-pro users are sent to the
   * main activity's "PatternNumber" tab. Any hit ends the action mode.
   */
  @Override
  public void onGroupCellTap(int trackIndex, float x, float y) {
    if (0 <= trackIndex && trackIndex < groupViews.size()) {
      CombinatorGroupView gv = groupViews.get(trackIndex);
      int cellId = gv.drawData.hitTestCell(x, y);

      if (cellId != -1) {
        if (gv.drawData.isValidCell(cellId)) {
          /* Tapping the playing cell stops it. */
          queueEdit(trackIndex, cellId == gv.drawData.pattern.getValue() ? -1 : cellId);
        } else if (gv.drawData.canAddCell(cellId)) {
          int caps = AudioEngine.getInstance().mixerBoard.getTrackLimit();
          Pattern pattern = arrangement.getPattern(trackIndex);
          if (pattern != null) {
            if (pattern.clips.size() < caps) {
              int trackId = pattern.id;
              addPatternToGroup(pattern, trackId >= 0 && trackId < 4 ? 201 : 202);
              arrangement.notifyListeners(510, trackIndex, null);
            } else if (!AudioEngine.getInstance().mixerBoard.isPro()) {
              ActivityMain main = (ActivityMain) getActivity();
              if (main != null) {
                main.refreshTab("PatternNumber");
              }
            }
          }
        }
        finishActionMode();
      }
    }
  }

  /**
   * Selects the cell before opening its editor, so the highlight is in place. A view update is
   * then posted 100 ms later.
   */
  @Override
  public void onGroupCellDoubleTap(int trackIndex, float x, float y) {
    CombinatorGroupView gv = getGroupView(trackIndex);
    if (gv == null) {
      return;
    }

    int cellIndex = gv.drawData.hitTestCell(x, y);
    if (cellIndex != -1) {
      if (gv.drawData.isValidCell(cellIndex)) {
        selectItem(SELECTION_MODE_CELL, trackIndex, cellIndex);
        openCellEditor(trackIndex, cellIndex);

        getView().postDelayed(new ViewUpdateRunnable(this), 100);
      }
    }
  }

  @Override
  public void onSelectionDismissed() {
    finishActionMode();
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
  }

  /**
   * Only valid cells can be selected; a long press on the add cell or on empty space does nothing.
   */
  @Override
  public void onGroupCellLongPress(int trackIndex, float x, float y) {
    final CombinatorGroupView gv = getGroupView(trackIndex);
    if (gv == null) {
      return;
    }

    int cellIndex = gv.drawData.hitTestCell(x, y);
    if (cellIndex != -1) {
      if (gv.drawData.isValidCell(cellIndex)) {
        selectItem(SELECTION_MODE_CELL, trackIndex, cellIndex);
        startActionMode();
      }
    }
  }

  /**
   * Opens the track editor and drops any current selection and action mode.
   */
  @Override
  public void onGroupClick(int trackIndex) {
    openTrackEditor(trackIndex);
    resetSelection();
    finishActionMode();
  }

  /**
   * Runs only when the preview preference is enabled; it defaults to false. For a selected type 3
   * track, the preset is loaded into slot 93 with the preview flag set, not into the track's own
   * slot.
   */
  @Override
  public void onPresetPreview(String path) {
    SharedPreferences preferences = getActivity()
            .getSharedPreferences(getString(R.string.pref_name_preview_enabled),
                    Context.MODE_PRIVATE);

    /* Reads the value, returns defValue when not set */
    boolean needsPreview = preferences.getBoolean(getString(R.string.key_preview_enabled), false);

    if (needsPreview) {
      Selection selectedItem = currentSelection();
      if (selectedItem.mode == SELECTION_MODE_TRACK) {
        CombinatorGroupView gv = getGroupView(selectedItem.trackIndex);
        if (gv == null) {
          return;
        }

        int trackId = gv.drawData.pattern.id;
        TimedItem track = project.getEvents().findTrackById(trackId);
        if (track.getType() == 3) {
          /* The track is a synth, so the preset is previewed. */
          int masterSlot = 93;

          PresetLoader.load(masterSlot,
                  AudioEngine.getInstance().audioOutput,
                  getActivity(),
                  path,
                  true);
        }
      }
    }
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    // Inflate the menu; this adds items to the action bar if it is present.
    inflater.inflate(R.menu.menu_fragment_combinator_options, menu);
    super.onCreateOptionsMenu(menu, inflater);
  }

  /**
   * The menu is chosen from the selection mode at creation time. With no selection, true is still
   * returned and the mode starts with an empty menu.
   */
  @Override
  public boolean onCreateActionMode(ActionMode mode, Menu menu) {
    Selection selectedItem = currentSelection();
    if (selectedItem.mode == SELECTION_MODE_TRACK) {
      mode.getMenuInflater().inflate(R.menu.menu_fragment_combinator_action_group, menu);

    } else if (selectedItem.mode == SELECTION_MODE_CELL) {
      mode.getMenuInflater().inflate(R.menu.menu_fragment_combinator_action_cell, menu);
    }
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Toggles volume mode, switches clock mode between 21 and 22, opens the effect editors with
    // fixed destination ids, or flips the scenes cursor between 0 and 1. The mode and cursor
    // changes notify their listeners with event 1, which brings onEvent back here to refresh the
    // menu and panel.
    if (item.getItemId() == R.id.action_volume_toggle) {
      volumeMode = !volumeMode;
      getActivity().invalidateOptionsMenu();
      updateVolumeKnobs();
    } else if (item.getItemId() == R.id.action_toggle_project_mode) {
      if (AudioEngine.getInstance().clock.getMode() == 22) {
        AudioEngine.getInstance().clock.setMode(21);
        AudioEngine.getInstance().clock.notifyListeners(1, null, null);
      } else {
        AudioEngine.getInstance().clock.setMode(22);
        AudioEngine.getInstance().clock.notifyListeners(1, null, null);
      }

    } else if (item.getItemId() == R.id.action_global_reverb1) {
      Intent intent = new Intent(getActivity(), ActivityFxReverb.class);
      intent.putExtra("dest_id", 10910);
      startActivity(intent);

    } else if (item.getItemId() == R.id.action_global_reverb2) {
      Intent intent = new Intent(getActivity(), ActivityFxReverb.class);
      intent.putExtra("dest_id", 11010);
      startActivity(intent);

    } else if (item.getItemId() == R.id.action_global_delay) {
      Intent intent = new Intent(getActivity(), ActivityFxDelay.class);
      intent.putExtra("dest_id", 10810);
      startActivity(intent);

    } else if (item.getItemId() == R.id.action_toggle_scenes) {
      int pos = AudioEngine.getInstance().uiState.cursor.index;
      if (pos == 1) {
        AudioEngine.getInstance().uiState.cursor.index = 0;
      } else {
        AudioEngine.getInstance().uiState.cursor.index = 1;
      }
      AudioEngine.getInstance().uiState.notifyListeners(1, null, null);
    }
    return false;
  }

  /**
   * Runs on every invalidate. For cell selections it refreshes the automation and repeat items for
   * the currently highlighted cell.
   */
  @Override
  public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
    Selection selectedItem = currentSelection();

    if (selectedItem.mode == SELECTION_MODE_CELL) {
      updateAutomationItem(menu, selectedItem.trackIndex, selectedItem.cellIndex);
      updateRepeatItems(menu, selectedItem.trackIndex, selectedItem.cellIndex);
    }
    return true;
  }

  /**
   * The load and repeat items leave the action mode open. This keeps the selection that
   * onPresetLoad and repeated taps rely on. The other items finish the mode after acting.
   */
  @Override
  public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
    switch (item.getItemId()) {
      case R.id.action_rename_track:
        renameSelectedTrack();
        finishActionMode();
        return true;

      case R.id.action_open:
        openSelected();
        finishActionMode();
        return true;

      case R.id.action_open_automation:
        openAutomation();
        finishActionMode();
        return true;

      case R.id.action_remove:
        deleteSelected();
        finishActionMode();
        return true;

      case R.id.action_copy:
        copyCell();
        finishActionMode();
        return true;

      case R.id.action_paste:
        pasteClipboard();
        finishActionMode();
        return true;

      case R.id.action_load:
        /* Show media selection dialog. */
        showPresetDialog(2);
        return true;


      case R.id.action_repeat2:
        repeatPattern(2);
        return true;

      case R.id.action_repeat4:
        repeatPattern(4);
        return true;

      case R.id.action_repeat8:
        repeatPattern(8);
        return true;

      default:
        break;
    }
    return true;
  }

  /**
   * The action mode is gone, so its selection is cleared and the next startActionMode creates a
   * new mode.
   */
  @Override
  public void onDestroyActionMode(ActionMode mode) {
    resetSelection();
    actionMode = null;
  }

  /**
   * Adds a new default clip to the pattern if there is room for it.
   */
  private void addPatternToGroup(Pattern pattern, int eventType) {
    // Engine parameters are synced even when pattern is null.
    arrangement.syncEngineParams();

    if (pattern == null) {
      return;
    }

    int caps = AudioEngine.getInstance().mixerBoard.getTrackLimit();
    if (pattern.clips.size() < caps) {
      AppConfig cfg = project.getGrid();
      // Example: a numerator of 4 and 96 ticks per beat give new clips a length of 384 ticks.
      int defpos = cfg.numerator * cfg.ticksPerBeat;
      int id = project.getChannel(eventType).createInFreeSlot(defpos).getIndex();

      Event ce = new Event(eventType, id);
      pattern.clips.add(ce);
    }
  }

  /**
   * Takes the first group, in index order, with a highlighted cell. When no cell is highlighted
   * the fields are left untouched.
   */
  public void fillSelection(Selection selectedItem) {
    int i = 0;
    for (CombinatorGroupView group : groupViews) {
      /* Search for the highlighted cell. */
      CombCellGrid grid = group.drawData;
      if (grid.highlightIndex != -1) {
        selectedItem.trackIndex = i;
        selectedItem.cellIndex = grid.highlightIndex;
        break;
      }
      i++;
    }
  }

  @Override
  public void onEvent(Notifier src, int type, Object param) {
    if (src == arrangement) {
      // Full rebuild after structural or project changes. Groups are built before titles and
      // labels because those update the views just created.
      if (type == 401) {
        rebuildGroupViews();
        invalidateGroups();
        updateGroupTitles();
        onSongChanged();
        updateSceneLabel();
        onPlaybackStateChanged();
        resetSelection();
        updateActiveState();

      } else if (type == 501) {
        rebuildGroupViews();
        updateGroupTitles();
        updateActiveState();
        // Scrolls to the newest group, which addGroup appends last.
        int trackId = groupViews.size() - 1;
        scrollToGroup(trackId);

      } else if (type == 502) {
        rebuildGroupViews();
        updateGroupTitles();
        updateActiveState();

      } else if (type == 510) {
        // Handles a clip added to a group. In portrait, reaching 4 clips needs the tall two-row
        // layout, so groups are rebuilt; otherwise only the highlight is cleared and redrawn. In
        // both cases the view scrolls to the group's last clip.
        int trackIndex = (Integer) param;
        CombinatorGroupView gv = getGroupView(trackIndex);

        if (gv != null) {
          boolean isPortrait = getActivity().getResources().getConfiguration()
                  .orientation == Configuration.ORIENTATION_PORTRAIT;
          if (isPortrait
                  && gv.drawData.pattern.clips.size() == 4) {
            gv.drawData.highlightIndex = -1;  //Clear selection.
            rebuildGroupViews();
            updateGroupTitles();
            updateActiveState();
          } else {
            /* Only clear selection. */
            gv.drawData.highlightIndex = -1;
            gv.cells.postInvalidateOnAnimation();
          }
          scheduleScroll(trackIndex, gv.drawData.pattern.clips.size() - 1);
        }

      } else if (type == 511) {
        // Handles a clip removed from a group. In portrait, dropping to 3 clips lets the group fit
        // one row again, so groups are rebuilt.
        int trackId = (Integer) param;
        CombinatorGroupView gv = getGroupView(trackId);
        if (gv != null) {
          boolean isPortrait = getActivity().getResources().getConfiguration()
                  .orientation == Configuration.ORIENTATION_PORTRAIT;
          if (isPortrait
                  && gv.drawData.pattern.clips.size() == 3) {

            gv.drawData.highlightIndex = -1;  //Clear selection.
            rebuildGroupViews();
            updateGroupTitles();
            updateActiveState();
          } else {
            /* Only clear selection. */
            gv.drawData.highlightIndex = -1;
            gv.cells.postInvalidateOnAnimation();
          }
        }
      } else if (type == 512
              || type == 513) {
        // Playing-cell and clip-content changes only need the named group's cells redrawn.
        int trackIndex = (Integer) param;
        CombinatorGroupView gv = getGroupView(trackIndex);
        if (gv != null) {
          gv.cells.postInvalidateOnAnimation();
        }

      } else if (type == 801
              || type == 806) {
        /* Scene views update. */
        for (Iterator<CombinatorGroupView> it = groupViews.iterator(); it.hasNext();
             ) {
          CombinatorGroupView gv = it.next();
          gv.cells.postInvalidateOnAnimation();
        }
        updateSceneLabel();

      }

    } else if (src == project.getEvents()) {
      /* Update the group title. */
      if (type == 1
              || type == 2
              || type == 3) {
        int trackId = (Integer) param;
        refreshGroupTitle(trackId);
      }
    } else if (src == project) {
      if (type == 6) {
        updateProjectName();
      }
    } else if (AudioEngine.getInstance().processor == src) {
      // Flags are tested in the order 0x10, 0x20, 2, and only the first set flag is handled. For
      // 0x10, param is the tick just reached.
      if ((type & 0x10) != 0) {
        removeQueuedEdits((Integer) param);
      } else if ((type & 0x20) != 0) {
        /* Update pending events. */
        for (ListIterator<QueuedEdit> it = pendingEdits.listIterator(); it.hasNext(); ) {
          QueuedEdit ce = it.next();
          // Wraps queued ticks into the new loop length. For example, 2000 with loopEnd 1536
          // becomes 464.
          ce.tick %= AudioEngine.getInstance().processor.getLoopEnd();
        }
      } else if ((type & 2) != 0) {
        getActivity().invalidateOptionsMenu();
        updateActiveState();
        onPlaybackStateChanged();

        // A processor state change discards every queued switch, so no stale edit fires when
        // playback resumes.
        pendingEdits.clear();
      }
    } else if (transportAnimator == src) {
      if (type == 1) {
        updateCounter((List<EventBase>) param);
      }
    } else if (AudioEngine.getInstance().clock == src) {
      if (type == 1) {
        onPlaybackStateChanged();
        getActivity().invalidateOptionsMenu();
      }
    } else if (AudioEngine.getInstance().uiState == src && type == 1) {
      updateScenesPanel(getView());
      getActivity().invalidateOptionsMenu();
    }

    // Every event, from any source, is also passed to the scenes list adapter.
    if (sceneAdapter != null) {
      sceneAdapter.onEvent(src, type, param);
    }
  }

  private void onPlaybackStateChanged() {
  }

  private void onSongChanged() {
  }

  /**
   * Detaches from all seven notifiers registered in onCreateView and onActivityCreated. The
   * project and the engine are null-checked. arrangement and transportAnimator are passed to
   * Notifier.detach as they are.
   */
  public void unregisterObservers() {
    Notifier.detach(arrangement, this);
    if (project != null) {
      Notifier.detach(project.getEvents(), this);
    }
    if (project != null) {
      project.removeListener(this);
    }
    if (AudioEngine.getInstance() != null) {
      Notifier.detach(AudioEngine.getInstance().processor, this);
    }
    if (AudioEngine.getInstance() != null) {
      Notifier.detach(AudioEngine.getInstance().clock, this);
    }
    Notifier.detach(transportAnimator, this);
    if (AudioEngine.getInstance() != null) {
      Notifier.detach(AudioEngine.getInstance().uiState, this);
    }
  }

  /**
   * When a mode already exists, invalidate re-runs onPrepareActionMode instead of starting a
   * second mode.
   */
  protected void startActionMode() {
    if (actionMode != null) {
      actionMode.invalidate();

    } else {
      actionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(this);
    }
  }

  /**
   * The adapter works on the same arrangement. Drags and swipes in the list are handled by the
   * touch callback attached here.
   */
  private void setupScenesList(View view) {
    sceneAdapter = new ScenesAdapter(arrangement, true);
    RecyclerView recyclerSections = (RecyclerView) view.findViewById(R.id.recyclerScenes);
    recyclerSections.setHasFixedSize(true);
    recyclerSections.setAdapter(sceneAdapter);
    recyclerSections.setLayoutManager(new LinearLayoutManager(getActivity()));

    ScenesItemTouchCallback callback =
            new ScenesItemTouchCallback(sceneAdapter);
    touchHelper = new ItemTouchHelper(callback);
    touchHelper.attachToRecyclerView(recyclerSections);
  }

  /**
   * Shows and hides scenes panel.
   */
  private void updateScenesPanel(View root) {
    if (root != null) {
      View scenePanel = root.findViewById(R.id.panelScenes);
      if (scenePanel != null) {
        int index = AudioEngine.getInstance().uiState.cursor.index;
        if (index == 1) {
          scenePanel.setVisibility(View.VISIBLE);
        } else {
          scenePanel.setVisibility(View.GONE);
        }
        for (CombinatorGroupView g : groupViews) {
          g.setCellsPaddingRight(AudioEngine.getInstance().uiState.cursor.index);
        }
      }
    }
  }

  /**
   * Any mode other than track or cell just clears the selection.
   */
  private void selectItem(int mode, int trackIndex, int cellIndex) {
    if (mode == SELECTION_MODE_CELL) {
      resetSelection();

      selectionMode = SELECTION_MODE_CELL;
      setSelectedCell(trackIndex, cellIndex);

    } else if (mode == SELECTION_MODE_TRACK) {
      resetSelection();

      selectionMode = SELECTION_MODE_TRACK;
      selectedTrack = trackIndex;

      FrameLayout fl = getGroupView(selectedTrack);
      if (fl != null) {
        fl.setSelected(true);
      }

    } else {
      resetSelection();
    }
  }

  @Override
  public void onAnimationUpdate(ValueAnimator animation) {
    for (int i = 0; i < groupViews.size(); i++) {
      groupViews.get(i).updatePlayhead(resumed);
    }
  }

  /**
   * Offers the track-type picker only while the arrangement has fewer than eight patterns. The
   * choice returns in onItemSelected tagged chooseTrackType.
   */
  @Override
  public void onClick(View v) {
    if (v.getId() == R.id.btnAddNew) {
      int numPatterns = arrangement.getPatternCount();
      if (numPatterns < 8) {
        /* Let the user choose the track type. */
        String[] items = getResources().getStringArray(R.array.new_track_choices);
        Bundle params = new Bundle();
        params.putString("what", "chooseTrackType");
        ItemPickerDialogFragment dialog = ItemPickerDialogFragment.newInstance(null,
                getTag(),
                items,
                params);
        dialog.show(getActivity().getFragmentManager(), "dlgChooseTrackType");
      }
    }
  }

  /**
   * Checks the what tag set by showRenameDialog. Event 2 with the module id then reaches onEvent,
   * which refreshes that group's title.
   */
  @Override
  public void onTextConfirmed(String newText, Bundle params) {
    if (params.getString("what").equals("renameTrack")) {
      int moduleId = params.getInt("moduleId");
      project.getEvents().setModuleName(moduleId, newText);

      /* Send notification about name change. */
      project.getEvents().notifyListeners(
              2, moduleId, null);
    }
  }

  /**
   * Without pro, four patterns is the limit, and the user is sent to the main activity's
   * "TrackNumber" tab. Choice 0 initializes the first free slot from 4 to 17 as a type 3 track
   * with a 202 clip. Choice 1 initializes the first free slot from 0 to 3 as a type 5 track with a
   * 201 clip, or shows a limit dialog when all four are taken.
   */
  private void onFileBrowserTrackSelected(int choiceIndex) {
    if (!AudioEngine.getInstance().mixerBoard.isPro()
            && arrangement.getPatternCount() >= 4) {

      ActivityMain main = (ActivityMain) getActivity();
      if (main != null) {
        main.refreshTab("TrackNumber");
      }

    } else {
      if (choiceIndex == 0) {
        int freeSlot = findFreeSynthSlot();
        EventUtils.initTrack(freeSlot, 3, -1);
        addGroup(freeSlot, 202);

      } else if (choiceIndex == 1) {
        int freeSlot = findFreeDrumSlot();
        if (freeSlot != -1) {
          EventUtils.initTrack(freeSlot, 5, 0);
          addGroup(freeSlot, 201);

        } else {
          AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
          dialog.setTitle(R.string.app_name);
          dialog.setMessage(getResources().getString(R.string.msg_num_drums_limited_to4));
          dialog.setButton(-3, "OK", new DrumLimitOkListener(this));
          dialog.show();
        }
      }
    }
  }

  @Override
  public void onItemSelected(int index, String item, Bundle params) {
    // Only responses tagged chooseTrackType are handled; other picker results are ignored.
    if (params.getString("what").equals("chooseTrackType")) {
      onFileBrowserTrackSelected(index);
    }
  }

  /**
   * A track selection loads the file as the track's sound and renames its module. A cell selection
   * loads it as clip content. With no selection nothing happens.
   */
  @Override
  public void onPresetLoad(String fullpath) {
    Selection selectedItem = currentSelection();

    if (selectedItem.mode == SELECTION_MODE_TRACK) {
      loadSampleFile(selectedItem.trackIndex, fullpath);
      setTrackSample(selectedItem.trackIndex, fullpath);

    } else if (selectedItem.mode == SELECTION_MODE_CELL) {
      applyBrowserSample(selectedItem.trackIndex, selectedItem.cellIndex, fullpath);
    }
  }

  @Override
  public void onBrowserClose() {
  }

  /**
   * For the automation list result, the automation clip's length is set to the owning clip's
   * length before the editor opens on the chosen reference. An index out of range opens nothing.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode,
                               Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    if (requestCode == 1230
            && resultCode == Activity.RESULT_OK) {

      /* Automation clip list returned the choice. */
      int trackIndex = data.getExtras().getInt("trackIndex");
      int patternIndex = data.getExtras().getInt("patternIndex");
      int eventIndex = data.getExtras().getInt("automationIndex");

      Pattern pattern = arrangement.getPattern(trackIndex);
      if (pattern != null) {
        if (0 <= patternIndex
                && patternIndex < pattern.clips.size()) {
          Event cell = pattern.clips.get(patternIndex);
          if (0 <= eventIndex
                  && eventIndex < cell.params.size()) {

            AutomationRef mt = cell.params.get(eventIndex);
            Track local = project.getChannel(cell.type).getSlot(cell.value);
            Track clip1 = project.getChannel(mt.setId)
                    .getSlot(mt.patternId);

            if (clip1 != null && local != null) {
              clip1.events.setLength(
                      local.events.getLength());
            }
            Intent intent = new Intent(getActivity(), ActivityAutomationEditor.class);
            Bundle params = new Bundle();
            params.putInt("set_id", mt.setId);
            params.putInt("pattern_id", mt.patternId);
            params.putInt("param_id", mt.paramId);
            params.putInt("dest_id", pattern.id);
            intent.putExtras(params);
            startActivity(intent);
          }
        }
      }
    }
  }

  /**
   * Queues one MSG_TICK on the handler, to be delivered after 200 ms.
   */
  void scheduleTick() {
    handler.sendMessageDelayed(handler.obtainMessage(MSG_TICK), 200);
  }

  /**
   * Removes any pending tick first, so repeated resumes do not stack tick messages.
   */
  void restartTicker() {
    handler.removeMessages(MSG_TICK);
    scheduleTick();
  }

  void stopTicker() {
    handler.removeMessages(MSG_TICK);
  }

}
