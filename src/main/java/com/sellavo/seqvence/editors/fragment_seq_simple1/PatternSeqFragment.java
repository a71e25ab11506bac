/*
 * Edits the song arrangement as a grid of pattern cells and follows playback on it. onCreateView
 * collects up to four ViewControlGroup rows and builds CellSelector, GridViewUpdater and
 * ViewSimpleSeqUpdater over that one list. onActivityCreated, which relies on those helpers, then
 * binds the song model and the arrangement track. Edits change patternSeq's event list and notify
 * patternSeq; onEvent then rebuilds every grid item from those events through reloadPatterns,
 * reselects the cell of an added or deleted event, and redraws. Processor, transport clock and
 * animator notifications drive the play button, loop and mode labels and the playhead overlay, and
 * onDestroyView unsubscribes from all six notifiers.
 */
package com.sellavo.seqvence.editors.fragment_seq_simple1;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.animation.TransportAnimator;
import app.base.Listener;
import app.base.Notifier;
import app.config.Clip;
import app.config.Sequence;
import app.config.Settings;
import app.config.Track;
import app.context.AudioEngine;
import app.event.EventBase;
import app.event.TempoEvent;
import app.util.EventUtils;
import app.editor.base.SequencerActionHelper;
import app.ui.dialog.LoopDialogFragment;
import app.sequencer.ui.SeqUtils;
import app.config.AppConfig;
import app.util.Preconditions;

import co.seqvence.seqvence2.free.R;

import com.sellavo.seqvence.editors.activities.ActivityStepSequencer;

import java.util.ArrayList;
import java.util.List;

/**
 * Song arrangement editor. Groups are rows of cells, one cell per measure. Each placed pattern is
 * a TempoEvent in the slot of the arrangement clip the intent names (set_id, pattern_id): ppq is
 * cell * ppqPerMeasure, curve is the group index, startValue the set id and endValue the pattern
 * id.
 */
public class PatternSeqFragment extends Fragment implements Listener, View.OnClickListener, ViewControlGroup.OnGroupListener, LoopDialogFragment.LoopListener {

    /**
     * Rows in layout order. A row's position here is its group index, which is stored as
     * TempoEvent.curve and used by CellSelector.
     */
    private List<ViewControlGroup> groups;

    private CellSelector selector;
    private ViewSimpleSeqUpdater playbackUpdater;
    private GridViewUpdater gridRenderer;
    private BottomSheetBehavior bottomSheet;

    private Track patternSeq;
    private TransportAnimator transportAnimator;
    private Sequence songModel;
    protected Settings transport;

    private FloatingActionButton fab;
    private TextView loopInfoView;
    private TextView modeInfoView;

    /**
     * Read from the dest_id extra. reloadPatterns shows only events whose track equals it, and
     * addPattern stamps it on new events.
     */
    private int destinationId;
    /**
     * Fixed at 201 in onActivityCreated. addPattern and duplicateSelected look pattern lengths up
     * in this channel, and editSelected passes it to the step editor.
     */
    private int setId;
    /**
     * Scratch list that reloadPatterns clears and refills on every rebuild.
     */
    private List<TempoEvent> events = new ArrayList<TempoEvent>(16);

    /**
     * Runs after onCreateView, whose gridRenderer it uses. It subscribes to the song model, its
     * buffer, the transport clock and the arrangement track, and onDestroyView removes each of
     * these.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        songModel = AudioEngine.getInstance().config;
        songModel.addListener(this);
        songModel.getBuffer().addListener(this);

        gridRenderer.setModel(songModel);

        Intent intent = getActivity().getIntent();
        setId = 201;
        destinationId = intent.getIntExtra("dest_id", 0);

        transport = AudioEngine.getInstance().clock;
        transport.addListener(this);
        patternSeq = songModel.getChannel(intent.getIntExtra("set_id", 203))
                .getOrCreate(intent.getIntExtra("pattern_id", 0), songModel.getGrid());
        patternSeq.addListener(this);
        // Sending event 1 to itself runs onEvent's full refresh path, so the grid, the overlay
        // state and both labels are filled in before any real change arrives.
        patternSeq.notifyListeners(1, null, null);
    }

    @Override
    public void onClick(View view) {
        // Buttons pat_1 to pat_8 place patterns 0 to 7 at the selected cell.
        int id = view.getId();
        switch (id) {
            case R.id.pat_1: addPattern(0); break;
            case R.id.pat_2: addPattern(1); break;
            case R.id.pat_3: addPattern(2); break;
            case R.id.pat_4: addPattern(3); break;
            case R.id.pat_5: addPattern(4); break;
            case R.id.pat_6: addPattern(5); break;
            case R.id.pat_7: addPattern(6); break;
            case R.id.pat_8: addPattern(7); break;

            case R.id.edit: editSelected();
                break;
            case R.id.duplicate: duplicateSelected();
                break;
            case R.id.delete: deleteSelected();
                break;
            case R.id.expand_collapse: toggleSheet(); break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_seq_patterns2, container, false);

        //
        // GROUPS
        //
        int groupIds[] = {
                R.id.viewControlGroup0,
                R.id.viewControlGroup1,
                R.id.viewControlGroup2,
                R.id.viewControlGroup3
        };
        groups = new ArrayList<ViewControlGroup>();
        // Stops at the first id the layout lacks, so a layout with fewer rows still yields
        // contiguous indices from 0.
        for (int i = 0; i < groupIds.length; ++i) {
            ViewControlGroup group = (ViewControlGroup) view.findViewById(groupIds[i]);
            if (group == null)
                break;
            group.setGroupIndex(i);
            group.setListener(this);
            groups.add(group);
        }

        LinearLayout bottomSheetLayout = (LinearLayout) view.findViewById(R.id.padBottomSheet);
        if (bottomSheetLayout != null) {
            bottomSheet = BottomSheetBehavior.from(bottomSheetLayout);
            if (bottomSheet != null) {
                BottomSheetBehavior.BottomSheetCallback sheetCallback = new SheetStateCallback(this);
                bottomSheet.setBottomSheetCallback(sheetCallback);
            }
        }

        // All three helpers share this one list, so each sees the same rows in the same order.
        selector = new CellSelector(groups);
        gridRenderer = new GridViewUpdater(groups);
        playbackUpdater = new ViewSimpleSeqUpdater(groups);

        fab = (FloatingActionButton) view.findViewById(R.id.fab);
        FabClickListener fabClickListener = new FabClickListener(this);
        fab.setOnClickListener(fabClickListener);

        //
        // RESTORING GRID STATE
        //
        if (savedInstanceState != null) {
            // A saved group of -1 makes selectCell leave everything cleared, so having nothing
            // selected survives a restore.
            int selectedCellIndex = savedInstanceState.getInt("selectedCellIndex", -1);
            int selectedGroupIndex = savedInstanceState.getInt("selectedGroupIndex", -1);
            selector.selectCell(selectedGroupIndex, selectedCellIndex);
        } else {
            selector.clearSelection();
        }

        AppConfig grid = AudioEngine.getInstance().config.getGrid ();
        // The overlay gets the bar length in ticks here. The bar period in milliseconds arrives
        // later from showSongPosition.
        playbackUpdater.setMeasureLength(grid.ticksPerBar);

        loopInfoView = (TextView) view.findViewById(R.id.textLoopInfo);
        modeInfoView = (TextView) view.findViewById(R.id.textModeInfo);

        //
        // REGISTERING LISTENERS
        //
        AudioEngine.getInstance().processor.addListener(this);
        transportAnimator = AudioEngine.getInstance().transportAnimator;
        transportAnimator.addListener(this);
        bindClickListeners(view);
        SequencerActionHelper.updateBlackMask(view);
        return view;
    }

    @Override
    public void onDestroyView() {
        songModel.removeListener(this);
        songModel.getBuffer().removeListener(this);
        patternSeq.removeListener(this);
        transport.removeListener(this);
        AudioEngine.getInstance().processor.removeListener(this);
        transportAnimator.removeListener(this);
        // The progress label lives in the activity's toolbar rather than in this fragment's view,
        // so it has to be removed explicitly.
        removeSongProgressView();
        super.onDestroyView();
    }

    @Override
    public void onHeaderClick() {

    }

    @Override
    public void onEvent(Notifier notifier, int eventType, Object obj) {
        if (notifier == patternSeq) {
            // addPattern sends 101 and deleteSelected sends 103, each with the affected
            // TempoEvent. After the rebuild, that event's cell is selected.
            if (eventType == 101 || eventType == 103) {
                AppConfig grid = songModel.getGrid();
                reloadPatterns();

                TempoEvent selected = (TempoEvent) obj;
                // With 96 ticks per bar, ppq 384 selects cell 4 in the group stored in curve.
                int cell = selected.ppq / grid.ticksPerBar;
                selector.selectCell(selected.curve, cell);
            } else if (eventType == 1) {
                reloadPatterns();
                AudioEngine engine = AudioEngine.getInstance();
                // The overlay is active only while the processor state is 1 and the transport mode
                // is 1, the mode updateModeInfo labels SONG MODE.
                boolean isSongMode = engine.processor.getState() == 1 && transport.getMode() == 1;
                playbackUpdater.setActive(isSongMode);
                updateLoopInfo();
                updateModeInfo();
            } else {
                reloadPatterns();
            }
            gridRenderer.invalidateViews();
        } else if (AudioEngine.getInstance().processor == notifier) {
            // Processor event types are tested as bit flags, so one notification carrying both the
            // 2 and the 8 bits triggers both updates.
            if ((eventType & 2) != 0) {
                // Rebuilding the options menu lets onPrepareOptionsMenu refresh the mode icon.
                getActivity().invalidateOptionsMenu();
                AudioEngine engine = AudioEngine.getInstance();
                boolean isSongMode = engine.processor.getState() == 1 && transport.getMode() == 1;
                playbackUpdater.setActive(isSongMode);
                SequencerActionHelper.updatePlayButton(fab, getActivity(), AudioEngine.getInstance().processor);
            }
            if ((eventType & 8) != 0) {
                updateLoopInfo();
            }
        } else if (transportAnimator == notifier) {
            if (eventType == 1) {
                // The animator's type-1 payload is cast to a list of events, which
                // showSongPosition searches with EventUtils.findFirst.
                List<EventBase> events = (List<EventBase>) obj;
                showSongPosition(events);
            }
        } else if (transport == notifier) {
            if (eventType == 1) {
                getActivity().invalidateOptionsMenu();
                AudioEngine engine = AudioEngine.getInstance();
                boolean isSongMode = engine.processor.getState() == 1 && transport.getMode() == 1;
                playbackUpdater.setActive(isSongMode);
                updateModeInfo();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_fragment_patternseq_simple, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The helper handles mode switching first; only items it does not consume reach the
        // switch.
        boolean consumed = SequencerActionHelper.handleProjectModeSwitch(item, transport);
        if (consumed) {
            return true;
        }
        switch (item.getItemId()) {
            case R.id.action_loop_settings: {
                String tag = getTag();
                AppConfig grid = songModel.getGrid();
                SeqGrid loopGr = selector.getGroup(0);
                // The loop offset becomes a one-based start bar and the rate becomes a bar number,
                // the inverse of onLoopChanged: offset 192 and rate 576 at 96 ticks per bar give 3
                // and 6. The last argument is the first group's cell count.
                LoopDialogFragment.newInstance(tag, transport.getLevel(), transport.getOffset() / grid.ticksPerBar + 1, transport.getRate() / grid.ticksPerBar, 1, loopGr.cellCount())
                        .show(getFragmentManager(), "dialogLoopSettings");
                return true;
            }
            default: return false;
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        SequencerActionHelper.updateProjectModeIcon(menu, transport);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Both are -1 when nothing is selected, which onCreateView treats as no selection on
        // restore.
        int groupIndex = selector.getSelectedGroupIndex ();
        int cellIndex = selector.getSelectedCellIndex ();

        outState.putInt("selectedGroupIndex", groupIndex);
        outState.putInt("selectedCellIndex", cellIndex);
    }

    @Override
    public void onStop() {
        playbackUpdater.refreshViews();
        super.onStop();
    }

    @Override
    public void onGroupDrag(int groupIndex, float xf, float yf) {
        SeqGrid clips = selector.getGroup(groupIndex);
        // xf and yf are fractional column and row positions. An unknown group or a point outside
        // the grid clears the selection and collapses the sheet.
        if (clips == null || !(0 <= xf && xf < clips.columns && 0 <= yf && yf < clips.rows)) {
            selector.clearSelection();
            if (bottomSheet != null) {
                bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
            }
        } else {
            int x = (int) xf;
            int y = (int) yf;
            int cell = clips.indexOf(y, x);
            // a tap inside an item selects the item's first cell
            for (int i = 0; i < clips.items.size(); ++i) {
                SeqItem item = clips.items.get(i);
                if (clips.covers(item, cell)) {
                    cell = item.start;
                    break;
                }
            }
            int groupIndex0 = selector.getSelectedGroupIndex();
            int expIndex0 = selector.getSelectedCellIndex();
            // Tapping the cell that is already selected toggles it off. Any other cell becomes
            // selected and opens the sheet.
            if (groupIndex0 == groupIndex && expIndex0 == cell) {
                selector.clearSelection();
                if (bottomSheet != null) {
                    bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
                }
            } else {
                selector.selectCell(groupIndex, cell);
                if (bottomSheet != null) {
                    bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
                }
            }
        }
        gridRenderer.invalidateViews();
    }

    /**
     * begin is one-based and end is a bar count. For example, begin 3 and end 6 at 96 ticks per
     * bar store offset 192 and rate 576, which updateLoopInfo shows as LOOP: 3 - 6.
     */
    @Override
    public void onLoopChanged(int index, int begin, int end) {
        AppConfig grid = songModel.getGrid();
        transport.setLevel(index);
        transport.setOffset((begin - 1) * grid.ticksPerBar);
        transport.setRate(end * grid.ticksPerBar);
        // Type 2 reaches the other transport listeners. This fragment's onEvent acts only on type
        // 1 from the transport.
        transport.notifyListeners(2, null, null);
    }

    private void bindClickListeners(View view) {
        int ids[] = new int[] {
                R.id.pat_1, R.id.pat_2, R.id.pat_3, R.id.pat_4,
                R.id.pat_5, R.id.pat_6, R.id.pat_7, R.id.pat_8,
                R.id.edit,  R.id.duplicate, R.id.delete, R.id.expand_collapse
        };
        // Every listed id has to exist in the layout, because a missing view would make
        // setOnClickListener throw.
        for (int i = 0; i < ids.length; ++i) {
            View findView = view.findViewById(ids[i]);
            findView.setOnClickListener(this);
        }
    }

    private void toggleSheet() {
        if (bottomSheet != null) {
            // Only the two settled states are toggled. A tap while the sheet is dragging or
            // settling does nothing.
            int state = bottomSheet.getState();
            if (state == BottomSheetBehavior.STATE_EXPANDED) {
                bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
            } else if (state == BottomSheetBehavior.STATE_COLLAPSED) {
                bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        }
    }

    /**
     * Needs a selected cell within the first group's cell count, and that bound is used for every
     * group. The pattern's length in ticks, read from channel setId, sets the span handed to
     * SeqUtils.removeInRange for this destination and group before the new event is appended.
     * Notifying patternSeq with 101 makes onEvent rebuild the items and reselect the new event's
     * cell.
     */
    private void addPattern(int patternId) {
        int groupIndex = selector.getSelectedGroupIndex();
        int sel = selector.getSelectedCellIndex();
        SeqGrid clips = selector.getGroup(0);
        if (groupIndex != -1 && 0 <= sel && sel < clips.cellCount()) {
            AppConfig grid = songModel.getGrid();
            int cell = sel * grid.ticksPerBar;
            Clip clip = songModel.getChannel(setId).getOrCreate(patternId, grid);
            SeqUtils.removeInRange(patternSeq.events.getEvents(), cell, cell + clip.events.getLength(), destinationId, groupIndex);

            TempoEvent ev = new TempoEvent();
            ev.track = destinationId;
            ev.ppq = cell;
            ev.startValue = setId;
            ev.endValue = patternId;
            ev.curve = groupIndex;

            patternSeq.events.addEvent(ev);
            patternSeq.notifyListeners(101, ev, null);
            songModel.notifyListeners(23, null, null);
        }
    }

    /**
     * Rebuilds every group's items from the arrangement events. With 96 ticks per bar, an event at
     * ppq 384 whose pattern is 192 ticks long becomes an item at cell 4 spanning 2 cells. It is
     * kept only if its group exists and has at least 6 cells; otherwise it is left out of the
     * display but stays in the track.
     */
    private void reloadPatterns() {
        selector.clearCells();
        events.clear();
        collectEvents(patternSeq.events.getEvents(), destinationId, events);
        AppConfig grid = songModel.getGrid();
        for (int i = 0; i < events.size(); ++i) {
            TempoEvent ev = events.get(i);
            Clip clip = songModel.getChannel(ev.startValue).getOrCreate(ev.endValue, grid);
            int cellBeg = ev.ppq / grid.ticksPerBar;
            int cellLen = clip.events.getLength() / grid.ticksPerBar;
            SeqGrid clips = selector.getGroup(ev.curve);
            if (clips != null && cellBeg + cellLen <= clips.cellCount ()) {
                String patName = clip.getLabel();
                SeqItem item = new SeqItem(cellBeg, cellLen, clip.getIndex(), patName);
                clips.items.add(item);
            }
        }
    }

    /**
     * Mode 1 shows SONG MODE. Mode 2 names the pattern referenced by the first event of track 302.
     * Any other mode shows an empty label.
     */
    private void updateModeInfo() {
        String modeInfoString = "";
        if (transport.getMode() == 1) {
            modeInfoString = "SONG MODE";
        } else if (transport.getMode() == 2) {
            TempoEvent last = (TempoEvent) songModel.getTrack(302).events.getEvents().get(0);
            modeInfoString = "PATTERN " + songModel.getChannel(last.startValue).getSlot(last.endValue).getLabel();
        }

        if (modeInfoView != null) {
            modeInfoView.setText(modeInfoString);
        }
    }

    private void updateLoopInfo() {
        AppConfig grid = songModel.getGrid ();
        // In mode 2 the range comes from the transport's offset and rate, otherwise from the
        // processor's loop points. The end is turned into the last cell index by dividing and
        // subtracting 1, so rate 576 at 96 ticks per bar gives cell 5.
        if (transport.getMode() == 2) {
            selector.setLoopStart(transport.getOffset() / grid.ticksPerBar);
            selector.setLoopEnd(transport.getRate() / grid.ticksPerBar - 1);
        } else {
            selector.setLoopStart(AudioEngine.getInstance().processor.getLoopStart() / grid.ticksPerBar);
            selector.setLoopEnd(AudioEngine.getInstance().processor.getLoopEnd() / grid.ticksPerBar - 1);
        }
        // Level 5 disables the loop highlight and shows NO LOOP; level 4 adds (auto) to the label.
        selector.setLoopEnabled(transport.getLevel() != 5);
        int loopIndex = transport.getLevel();
        // Reading group 0 is enough, because the selector writes the same range to every group.
        String loopInfoString = selector.getGroup(0).enabled ?
                (loopIndex == 4 ?
                        String.format("LOOP: %d - %d (auto)",
                                selector.getGroup(0).rangeStart + 1, selector.getGroup(0).rangeEnd + 1) :
                        String.format("LOOP: %d - %d",
                                selector.getGroup(0).rangeStart + 1, selector.getGroup(0).rangeEnd + 1)) :
                "NO LOOP";
        if (loopInfoView != null) {
            loopInfoView.setText(loopInfoString);
        }
        gridRenderer.invalidateViews();
    }

    /**
     * Creates the label in the toolbar placeholder on first use and gives it the songProgress id.
     * Later calls and removeSongProgressView then find that same view instead of adding another.
     */
    protected TextView getSongProgressView() {
        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        FrameLayout placeholder = (FrameLayout) toolbar.findViewById (R.id.placeholderToolbarContent);
        TextView progressView = (TextView) placeholder.findViewById(R.id.songProgress);
        if (progressView == null) {
            LayoutInflater inflater = getActivity().getLayoutInflater();
            progressView = (TextView) inflater.inflate(R.layout.view_song_progress, null);
            progressView.setId(R.id.songProgress);
            progressView.setText("1.1");
            int marginLeft = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24,
                    getResources().getDisplayMetrics());
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            lp.leftMargin = marginLeft;
            placeholder.addView(progressView, lp);
        }
        return progressView;
    }

    /**
     * Places the selected item's pattern again right after it. For example, a 4-cell pattern
     * selected at cell 2 goes to cell 6, but only when cells up to 6 + 4 = 10 fit in the first
     * group's grid. The selection moves first because addPattern inserts at the selected cell.
     */
    private void duplicateSelected() {
        int groupIndex = selector.getSelectedGroupIndex();
        int cell = selector.getSelectedCellIndex();
        SeqGrid grid = selector.getGroup(0);
        if (groupIndex == -1 || cell < 0 || cell >= grid.cellCount())
            return;
        SeqItem item = selector.findCell(groupIndex, cell);
        if (item != null) {
            AppConfig grid2 = songModel.getGrid();
            int patternPpq = songModel.getChannel(setId).getSlot(item.track).events.getLength();
            int patternCells = patternPpq / grid2.ticksPerBar;
            int nextCell = cell + patternCells;
            if (nextCell + patternCells <= grid.cellCount()) {
                selector.selectCell(groupIndex, nextCell);
                addPattern(item.track);
            }
        }
    }

    /**
     * findCell matches only an item's first cell, which onGroupDrag ensures by snapping taps to
     * item starts. An empty cell does nothing.
     */
    private void editSelected() {
        int groupIndex = selector.getSelectedGroupIndex ();
        int cell = selector.getSelectedCellIndex ();
        SeqGrid grid = selector.getGroup(0);
        if (groupIndex == -1 || cell < 0 || cell >= grid.cellCount())
            return;
        SeqItem item = selector.findCell(groupIndex, cell);
        if (item != null) {
            Intent intent = new Intent(getActivity(), ActivityStepSequencer.class);
            intent.putExtra("set_id", setId);
            intent.putExtra("pattern_id", item.track);
            intent.putExtra("dest_id", destinationId);
            startActivity(intent);
        }
    }

    /**
     * Converts the selected cell to a tick position and passes it, with the destination and group,
     * to SeqUtils.extractMatching. The returned event goes out with the 103 notification, which
     * rebuilds the grid and reselects that event's cell.
     */
    private void deleteSelected() {
        int groupIndex = selector.getSelectedGroupIndex();
        int cell = selector.getSelectedCellIndex();
        SeqGrid grid = selector.getGroup(0);
        if (groupIndex == -1 || cell < 0 || cell >= grid.cellCount())
            return;
        SeqItem item = selector.findCell(groupIndex, cell);
        if (item != null) {
            AppConfig grid2 = songModel.getGrid();
            int cellPpq = cell * grid2.ticksPerBar;
            TempoEvent ev = SeqUtils.extractMatching(patternSeq.events.getEvents(), cellPpq, destinationId, groupIndex);
            patternSeq.notifyListeners(103, ev, null);
            songModel.notifyListeners(23, null, null);
        }
    }

    /**
     * Keeps events whose track matches the destination. Before the cast to TempoEvent, every event
     * is checked with Preconditions to have eventType 32.
     */
    private void collectEvents(List<EventBase> src, int destination, List<TempoEvent> out) {
        for (EventBase ev : src) {
            Preconditions.check(ev.eventType == 32);
            TempoEvent patternEvent = (TempoEvent) ev;
            if (patternEvent.track == destination) {
                out.add(patternEvent);
            }
        }
    }

    /**
     * With 96 ticks per bar and 24 per beat, ppq 250 is bar 250 / 96 + 1 = 3 and beat (250 % 96) /
     * 24 + 1 = 3, shown as 3.3. The check on ticksPerBar avoids dividing by zero.
     */
    private void showSongPosition(List<EventBase> timeline) {
        EventBase event = EventUtils.findFirst(timeline);
        AppConfig grid = songModel.getGrid ();
        if (event != null && grid != null && grid.ticksPerBar > 0) {
            int barNum = event.ppq / grid.ticksPerBar + 1;
            int beatNum = (event.ppq % grid.ticksPerBar) / grid.ticksPerBeat + 1;
            String barBeatString = String.format("%d.%d", barNum, beatNum);
            // At tempo 120 a quarter note lasts 500 ms, so a bar with numerator 4 gives the
            // overlay a period of 2000 ms.
            double msecPerQuarter = (60.0 / songModel.getTempo()) * 1000;
            playbackUpdater.setMeasurePeriod(msecPerQuarter * grid.numerator);
            playbackUpdater.setCurrentPpq(event.ppq);
            TextView progressView = getSongProgressView();
            if (progressView != null) {
                progressView.setText(barBeatString);
            }
        }
    }

    /**
     * Does nothing when the label was never created.
     */
    protected void removeSongProgressView() {
        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        FrameLayout placeholder = (FrameLayout) toolbar.findViewById (R.id.placeholderToolbarContent);
        TextView progressView = (TextView) placeholder.findViewById(R.id.songProgress);
        if (progressView != null) {
            placeholder.removeView(progressView);
        }
    }
}
