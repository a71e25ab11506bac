/*
 * Shows the notes of one pattern as a grid of key columns and time rows, and keeps that grid in
 * step with the pattern's events. onCreateView builds the geometry, the view, the drag tool and
 * the scrollers. onActivityCreated then looks up the channel and pattern from the arguments and
 * fires event 1 on the pattern, which makes onEvent build a new Grid and fill it. Edits run
 * through NoteDragTool and the pattern's pool, whose notifications come back through onEvent to
 * refresh the grid or the menu. The options menu, the action mode and the floating buttons all act
 * through the same NoteDragTool.
 */
package app.editor.base;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import app.base.Notifier;
import app.config.AppConfig;
import app.config.EventList;
import app.config.ParamInfo;
import app.context.AudioEngine;
import app.editor.command.LoadPatternAction;
import app.editor.command.ResizePatternAction;
import app.editor.controller.ComplexController;
import app.editor.controller.EdgeAutoScroller;
import app.editor.controller.NoteDragTool;
import app.editor.controller.RectEdgeScroller;
import app.event.EventBase;
import app.event.NoteEvent;
import app.pattern.grid.Grid;
import app.pattern.grid.RangeCell;
import app.sequence.io.MidiConverter;
import app.sequencer.gesture.ScalableGestureController;
import app.sequencer.ui.ColorPalette;
import app.sequencer.ui.FixedOffset;
import app.sequencer.ui.ParamEvents;
import app.timeline.GridConfig;
import app.ui.dialog.LengthDialog;
import app.util.Preconditions;

import co.seqvence.seqvence2.free.R;

import com.sellavo.seqvence.editors.view.FloatingMenuManager;
import com.sellavo.seqvence.editors.view.IndexedState;
import com.sellavo.seqvence.editors.view.KeyGridView;
import com.sellavo.seqvence.editors.view.SequencerGeometry;
import com.sellavo.seqvence.editors.view.ViewSequencer;

import java.util.List;

import midi.InflatingStream;

/**
 * Note editor for one melodic pattern: one grid column per key from note 36 to 96, time running
 * down. NoteDragTool adds, moves, resizes and re-velocities notes; a MIDI file can replace the
 * pattern. Listeners it registers are removed again in onDestroyView.
 */
public class PianoRollFragment extends AbstractSequencerFragment implements ComplexController.Listener,
        LengthDialog.LengthListener {

    /**
     * Created in onCreateView and bound to the pattern and its pool in onActivityCreated; its
     * model is gestureController, which is itself built around this tool.
     */
    private NoteDragTool noteController;
    private ScalableGestureController gestureController;
    private EdgeAutoScroller autoScroller;
    private RectEdgeScroller rectScroller;

    // column 0 is note 36, so the 61 columns reach note 96
    private FixedOffset noteShift = new FixedOffset(36, 0);
    /**
     * Shared by the view and this fragment as listeners; this fragment's registration is removed
     * in onDestroyView.
     */
    private IndexedState syncGroup = new IndexedState();
    private FloatingActionButton fab;

    /**
     * Read from the "dest_id" argument and used for the pattern-select message sent once the
     * pattern is bound.
     */
    private int destinationId;
    /**
     * Flipped by the scale markers menu item; the markers start hidden.
     */
    private boolean scaleVisible = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_seq_piano_roll, container, false);

        // Rows are viewConfig.spacing ticks tall: refreshPattern and addNotes divide tick
        // positions by this spacing.
        viewConfig = new GridConfig(AudioEngine.getInstance().config.getGrid(), 3);

        // Every size below is a multiple of one dp in pixels: a cell is 24 dp wide and 16 dp tall.
        int unit = getResources().getDimensionPixelSize(R.dimen.onedp);
        sequencerView = new SequencerGeometry();
        sequencerView.setSync(viewConfig);
        sequencerView.setUnitSize(unit);
        sequencerView.setCellWidth(unit * 24);
        sequencerView.setCellHeight(unit * 16);
        sequencerView.setColumnCount(61);
        sequencerView.setMargins(0, getResources().getDimensionPixelSize(R.dimen.sequencer_margin_bottom));
        sequencerView.setOffsetX(getResources().getDimensionPixelSize(R.dimen.time_ruler_width));
        sequencerView.setOffsetY(getResources().getDimensionPixelSize(R.dimen.time_ruler_width));

        sequencer = (ViewSequencer) v.findViewById(R.id.viewSequencer);
        sequencer.setGeometryContext(sequencerView);
        sequencer.setOnViewSizeChangeListener(this);
        sequencer.setViewSync(syncGroup);
        sequencer.setRowValueConverter(noteShift);
        sequencer.setScale(AudioEngine.getInstance().config.getSelection());
        syncGroup.addListener(sequencer);
        syncGroup.addListener(this);

        // Fallback color used when the destination has no ParamInfo.
        int themeColor = getResources().getColor(R.color.color1_500);
        // Reads "dest_id" here directly because destinationId is only set in onActivityCreated,
        // which runs after this method.
        ParamInfo param = AudioEngine.getInstance().config.getEvents().getModule(getArguments().getInt("dest_id"));
        if (param != null) {
            themeColor = new ColorPalette(getActivity()).getColor(param.colorIndex, param.colorVariant);
        }
        sequencer.setViewPainter(new KeyGridView(getActivity(), themeColor));

        floatingMenu = (FloatingMenuManager) v.findViewById(R.id.floatingMenuManager);
        floatingMenu.setListener(this);

        fab = (FloatingActionButton) v.findViewById(R.id.fab);
        fab.setOnClickListener(new PlaybackToggleAltListener(this));

        AudioEngine.getInstance().processor.addListener(this);
        transportAnimator = AudioEngine.getInstance().transportAnimator;
        transportAnimator.addListener(this);

        noteController = new NoteDragTool();
        noteController.setViewport(sequencerView);
        noteController.setSequencer(sequencer);
        noteController.setListener(this);
        noteController.setDragTool(noteShift);

        // gestureController wraps noteController and is then set as its model, so the two refer to
        // each other; the drag state the view draws comes from the tool.
        gestureController = ScalableGestureController.create(getActivity(), sequencer, sequencerView, noteController);
        noteController.setModel(gestureController);
        sequencer.setDragState(noteController.getGestureState());

        // Both scrollers move the viewport through gestureController; only autoScroller is
        // released in onDestroyView.
        autoScroller = new EdgeAutoScroller(sequencerView, gestureController);
        rectScroller = new RectEdgeScroller(sequencerView, gestureController);

        updateRadialProgress();
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        project = AudioEngine.getInstance().config;
        clockSettings = AudioEngine.getInstance().clock;
        clockSettings.addListener(this);

        destinationId = getArguments().getInt("dest_id");
        int patternIndex = getArguments().getInt("pattern_id");
        sequencerState = project.getChannel(getArguments().getInt("set_id"));

        // getOrCreate gives back the pattern in that slot or makes one with the project grid; the
        // check fails at once if the pattern returned reports a different index.
        patternState = sequencerState.getOrCreate(patternIndex, project.getGrid());
        Preconditions.checkArgument(patternState.getIndex() == patternIndex);

        // Registered before the notify below, so event 1 reaches onEvent and runs reloadPattern.
        patternState.addListener(this);
        patternState.getPool().addListener(this);
        // The pool serves as the tool's undo history, so each edit goes through it, and its event
        // 1 makes onEvent refresh the undo and redo items.
        noteController.setHistory(patternState.getPool());
        noteController.setTrack(patternState);
        patternState.notifyListeners(1, null, null);

        SequencerActionHelper.sendPatternSelect(project, destinationId, sequencerState.getIndex(), patternState.getIndex());
    }

    @Override
    public void onResume() {
        super.onResume();
        SequencerActionHelper.updatePlayButton(fab, getActivity(), AudioEngine.getInstance().processor);
    }

    @Override
    public void onDestroy() {
        removeRadialProgress();
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        Notifier.detach(clockSettings, this);
        Notifier.detach(patternState, this);
        // patternState is still null if the view is torn down before onActivityCreated ran, so its
        // pool is only detached when a pattern was bound.
        if (patternState != null) {
            Notifier.detach(patternState.getPool(), this);
        }
        Notifier.detach(AudioEngine.getInstance().processor, this);
        Notifier.detach(transportAnimator, this);
        Notifier.detach(syncGroup, this);
        autoScroller.release();
        super.onDestroyView();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 235 is the request code of the MIDI file picker opened from the options menu.
        if (requestCode == 235) {
            // A canceled picker or a result without an Intent leaves the pattern as it is.
            if (resultCode == Activity.RESULT_OK && data != null) {
                new LoadUriTask(this).execute(data.getData());
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Replaces the pattern with the notes of the file's first track that has any, snapped to the
     * grid rows. Undo restores the pattern. A file that could not be read, or has no notes,
     * changes nothing.
     */
    void onLoaded(InflatingStream midi) {
        if (midi == null || patternState == null) {
            return;
        }
        AppConfig grid = project.getGrid();
        EventList imported = new EventList();
        // Tracks are tried in order and the loop stops at the first that yields events; with an
        // empty track 0 and notes on track 1 it runs twice and keeps the import of track 1. Notes
        // are quantized to grid.ticksPerBar and viewConfig.spacing.
        for (int i = 0; i < midi.getTracks().size() && imported.getEvents().isEmpty(); i++) {
            imported = MidiConverter.importMidiQuantized(midi, i, grid.ticksPerBar, viewConfig.spacing);
        }
        if (!imported.getEvents().isEmpty()) {
            // Running the load as an action of the pool is what makes it undoable.
            LoadPatternAction action = new LoadPatternAction(patternState, project, imported.toBytes());
            patternState.getPool().execute(action);
        }
    }

    private void reloadPattern() {
        // The view, the drag tool and the gesture controller all get this same Grid instance, so
        // they read and write one set of cells.
        controller = new Grid(sequencerView.getColumnCount());
        sequencer.setCellContainer(controller);
        noteController.setItemLayout(controller);
        gestureController.setSequence(controller);

        // Markers are rebuilt for the current channel and pattern indexes before the cells are
        // filled.
        markerList.clear();
        collectMarkers(project, sequencerState.getIndex(), patternState.getIndex(), markerList);

        refreshPattern();
    }

    private void refreshPattern() {
        // Keeps the current Grid instance and only rewrites its cells; a new Grid is built only by
        // reloadPattern.
        controller.clearAll();
        addNotes(patternState.events.getEvents());

        int length = patternState.events.getLength();
        // One extra bar of rows past the end.
        sequencerView.setRowCount((length + project.getGrid().ticksPerBar) / viewConfig.spacing);
        sequencer.setLoopToPoint(length / viewConfig.spacing);
        sequencer.postInvalidateOnAnimation();
    }

    /**
     * One cell per note-on that has a note-off, in the same form NoteDragTool builds: the row
     * length in end and the velocity in start. Notes outside the key columns are not shown.
     */
    private void addNotes(List<EventBase> events) {
        for (EventBase event : events) {
            // A note-on is taken as eventType 1 with param 144; its end is the event
            // ParamEvents.findNextOnTrack returns, and a note-on without one is skipped.
            if (event.eventType == 1 && ((NoteEvent) event).param == 144) {
                NoteEvent on = (NoteEvent) event;
                NoteEvent off = ParamEvents.findNextOnTrack(events, on);
                // on.track holds the key; after unshift, a column below 0 or at or past trackCount
                // is dropped, so out-of-range notes never reach setCell.
                int column = noteShift.unshift(on.track);
                if (off != null && column >= 0 && column < controller.trackCount()) {
                    RangeCell cell = new RangeCell();
                    cell.start = on.velocity;
                    // The +1 counts the off tick inclusively: an on at 0 with its off at 47 and a
                    // spacing of 24 spans (47 + 1) / 24 = 2 rows, while an off at 46 gives 47 / 24
                    // = 1 row. The start row on.ppq / spacing also rounds down.
                    cell.end = (off.ppq - on.ppq + 1) / viewConfig.spacing;
                    controller.setCell(column, on.ppq / viewConfig.spacing, cell);
                }
            }
        }
    }

    @Override
    public void onEvent(Notifier what, int event, Object data) {
        // The pool is checked first, and each source has its own branch, so only one branch runs
        // per call.
        if (what == patternState.getPool()) {
            // undo and redo availability changed
            if (event == 1) {
                getActivity().invalidateOptionsMenu();
            }
        } else if (AudioEngine.getInstance().processor == what) {
            // The processor's event is a bit set; only calls with bit 2 set refresh the menu, the
            // radial progress and the play button.
            if ((event & 2) != 0) {
                getActivity().invalidateOptionsMenu();
                updateRadialProgress();
                SequencerActionHelper.updatePlayButton(fab, getActivity(), AudioEngine.getInstance().processor);
            }
        } else if (transportAnimator == what) {
            if (event == 1) {
                // The transport animator passes the list of events to mark as data with event 1.
                updateMarkedTimeUnit((List<EventBase>) data);
            }
        } else if (what == patternState) {
            if (event == 1) {
                // Event 1 builds a new Grid and recollects markers; any other event from the
                // pattern refills the current Grid.
                reloadPattern();
                getActivity().invalidateOptionsMenu();
            } else {
                refreshPattern();
            }
        } else if (clockSettings == what) {
            if (event == 1) {
                getActivity().invalidateOptionsMenu();
            }
        } else if (syncGroup == what) {
            // every redraw of the grid, drags included, checks the edge bands
            autoScroller.updateState();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.menu_fragment_pianoroll_options, menu);
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        SequencerActionHelper.updateProjectModeIcon(menu, clockSettings);
        SequencerActionHelper.updateUndoRedoState(menu, noteController);
        SequencerActionHelper.updateVelocityToggle(getActivity(), menu, noteController);
        SequencerActionHelper.updateBlueRectToggle(getActivity(), menu, noteController);

        MenuItem item = menu.findItem(R.id.action_pattern_len);
        if (item != null && patternState != null) {
            // Integer division drops a partial bar: in 4/4, 1536 ticks and 1700 ticks both show 4
            // bars.
            item.setTitle(SequencerActionHelper.formatBars(patternState.events.getLength() / project.getGrid().ticksPerBar));
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Handlers are tried in order and the first that takes the item wins; because ||
        // short-circuits, toggleBlueRect is only asked when the project mode switch did not take
        // the item.
        if (SequencerActionHelper.isPatternLengthAction(id)) {
            changePatternLength(id);
        } else if (SequencerActionHelper.handleProjectModeSwitch(item, clockSettings)
                || SequencerActionHelper.toggleBlueRect(item, noteController, sequencer)) {
            getActivity().invalidateOptionsMenu();
        } else if (SequencerActionHelper.handleUndoRedo(item, noteController)) {
            noteController.finishGesture();
        } else if (id == R.id.action_velocity_toggle) {
            // flag 4 marks velocity editing
            noteController.setModifierFlags(noteController.getGestureFlags() ^ 4);
            getActivity().invalidateOptionsMenu();
        } else if (id == R.id.action_scale_markers) {
            scaleVisible = !scaleVisible;
            sequencer.setScaleVisibility(scaleVisible);
            sequencer.postInvalidateOnAnimation();
        } else if (id == R.id.action_load) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("audio/midi");
            // The request code matches the check in onActivityResult; the picker asks for openable
            // content of type audio/midi.
            startActivityForResult(intent, 235);
        } else {
            return false;
        }
        return true;
    }

    @Override
    public void onLengthSet(int newPatternLength) {
        ResizePatternAction action = new ResizePatternAction(patternState, project, newPatternLength);
        // Running the resize as an action of the pool makes it undoable like note edits.
        patternState.getPool().execute(action);
    }

    // ****************** ComplexController.Listener ****************************

    @Override
    public void onDragOffset(float dx, float dy, float dz) {
        // A velocity drag starts at (dx, dy) with the note's velocity dz in 0..1.
        float horizontalOffset = sequencerView.getUnitSize() * 24;
        float verticalOffset = 4 * horizontalOffset;
        // The bar's rectangle is centred on (dx, dy), one cell width to each side and four above
        // and below; with one dp of 2 px, horizontalOffset is 48 and the bounds are dx ± 48 and dy
        // ± 192.
        float[] bounds = {dx - horizontalOffset, dy - verticalOffset, dx + horizontalOffset, dy + verticalOffset};
        floatingMenu.showFloatingBar(bounds, sequencer, dz);
    }

    @Override
    public void onScale(float scale) {
        floatingMenu.setFloatingBarValue(scale);
    }

    @Override
    public void onEnd() {
        floatingMenu.hideFloatingBar();
    }

    /**
     * Highlighted notes open the action mode with the remove action; the cut, copy and paste
     * buttons float above the selection rectangle while one is shown.
     */
    @Override
    public void onRefresh() {
        // Action mode is kept open while any primary id is set and closed once none are.
        if (noteController.getPrimaryIds().isEmpty()) {
            finishActionMode();
        } else {
            startActionMode();
        }

        Rect rect = gestureController.getState().getHitRect();
        if (rect != null && !noteController.getSecondaryIds().isEmpty()) {
            float[] bounds = {rect.left, rect.top, rect.right, rect.bottom};
            // The hit rect is passed through sequencerView.writeValues before the buttons are
            // placed with it.
            sequencerView.writeValues(bounds, 0, 4);
            floatingMenu.showMenu(noteController.getSecondaryIds(), bounds, sequencer, sequencerView);
        } else {
            floatingMenu.hideButtonGroup();
        }

        rectScroller.clampToEdges();
        sequencer.postInvalidateOnAnimation();
    }

    @Override
    public void onActionClicked(int commandId) {
        // Cut only acts on highlighted notes and commits them before removing them, the same
        // commit that copy makes; copy and paste run either way, and the button group is hidden
        // whatever was clicked.
        boolean highlighted = !gestureController.getState().getHighlightedNotes().isEmpty();
        if (commandId == R.id.action_cut && highlighted) {
            noteController.commitNotes();
            noteController.removeNotes();
            finishActionMode();
        } else if (commandId == R.id.action_copy) {
            noteController.commitNotes();
        } else if (commandId == R.id.action_paste) {
            noteController.shiftNotes();
        }
        floatingMenu.hideButtonGroup();
    }

    // ****************** ActionMode.Callback ****************************

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        mode.getMenuInflater().inflate(R.menu.menu_fragment_pianoroll_action_mode, menu);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        SequencerActionHelper.setMenuVisibility(menu, noteController.getPrimaryIds());
        // Item visibility follows the primary ids, while the count shown is that of the
        // highlighted notes.
        SequencerActionHelper.setCountText(mode, gestureController.getState().getHighlightedNotes().size());
        return true;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        if (item.getItemId() == R.id.action_remove) {
            noteController.removeNotes();
            finishActionMode();
        }
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // However the action mode ends, the current gesture is finished and the stored mode is
        // cleared.
        noteController.finishGesture();
        sequencer.postInvalidateOnAnimation();
        clearActionMode();
    }
}
