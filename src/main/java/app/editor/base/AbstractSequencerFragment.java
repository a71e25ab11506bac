/*
 * Shared base for the sequencer editor fragments that ties the edited pattern to its placements in
 * the project, to a toolbar spinner that sweeps once per pattern length, and to menu actions.
 * updateMarkedTimeUnit finds where a picked point falls inside a placement of the current set and
 * pattern, marks that step and passes the offset to updatePlaybackProgress, which times the
 * spinner from the tempo and grid. changePatternLength lets only pro users resize beyond 2 bars.
 * onActivityResult opens the automation editor for a chosen clip parameter. collectMarkers gathers
 * the same placements as ranges sorted by start tick.
 */
package app.editor.base;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.widget.FrameLayout;

import app.config.AutomationRef;
import app.config.Channel;
import app.config.Clip;
import app.config.Event;
import app.config.Pattern;
import app.config.Sequence;
import app.config.Settings;
import app.config.Track;
import app.context.AudioEngine;
import app.config.AppConfig;
import app.util.Preconditions;
import app.event.EventBase;
import app.event.TempoEvent;
import app.editor.command.ResizePatternAction;
import app.animation.TransportAnimator;
import app.sequencer.ui.SeqUtils;
import app.timeline.GridConfig;
import app.ui.dialog.LengthDialog;
import app.util.EventUtils;

import co.seqvence.seqvence2.free.R;

import com.sellavo.seqvence.editors.activities.ActivityAutomationEditor;
import com.sellavo.seqvence.editors.activities.ActivityNewApp;
import com.sellavo.seqvence.editors.view.SpinnerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class AbstractSequencerFragment extends BaseSequencerFragment {

    /**
     * Set whose index, together with patternState's index, identifies the placements of the edited
     * pattern.
     */
    protected Channel sequencerState;
    /**
     * Pattern being edited; its event length in ticks bounds placement matching, spinner timing
     * and the length dialog's maximum.
     */
    protected Clip patternState;

    protected Settings clockSettings;
    protected TransportAnimator transportAnimator;
    /**
     * Supplies spacing, the number of ticks per step, used to turn a tick offset into a step
     * index.
     */
    protected GridConfig viewConfig;
    protected Sequence project;

    protected List<SeqUtils.Range> markerList =
            new ArrayList<SeqUtils.Range>();

    private List<EventBase> eventBuffer =
        new ArrayList<EventBase>(32);


    // Marks the step of the point picked from the list when it lies inside a placement
    // of this set and pattern on track 301; otherwise clears the mark.
    protected void updateMarkedTimeUnit(List<EventBase> points) {

        int set = sequencerState.getIndex();
        int pattern = patternState.getIndex();
        int length = patternState.events.getLength();

        // Only the point that EventUtils.findFirst returns is checked; when it returns null, the
        // current mark is left unchanged rather than cleared.
        EventBase mark = EventUtils.findFirst(points);
        if (mark != null) {

            boolean found = false;
            // If track 301 is missing, found stays false and the mark is cleared below.
            Track t = project.getTrack(301);
            if (t != null) {
                for (EventBase p: t.events.getEvents()) {
                    if (32 == p.eventType) {
                        TempoEvent placement = (TempoEvent)p;
                        // A placement is an event of type 32 whose startValue equals the set index
                        // and whose endValue equals the pattern index.
                        if (placement.startValue == set &&
                                placement.endValue == pattern)
                        {
                            // The window is half-open: a placement at tick 960 of a 384-tick
                            // pattern covers ticks 960 to 1343, so tick 1344 falls outside it.
                            if (placement.ppq <= mark.ppq &&
                                    mark.ppq < placement.ppq + length) {

                                // Step inside the pattern, rounded down by integer division: mark
                                // 1200, placement 960 and spacing 60 give (1200 - 960) / 60 = 4.
                                int lx = (mark.ppq - placement.ppq) / viewConfig.spacing;
                                sequencer.setMarkedTimeUnit(lx);
                                found = true;

                                // The loop does not stop at a match, so when placements overlap,
                                // the last match sets the step and every match calls
                                // updatePlaybackProgress.
                                updatePlaybackProgress(mark.ppq - placement.ppq);
                            }
                        }
                    }
                }
            }
            if (!found) {
                sequencer.setMarkedTimeUnit(-1);
            }
        }
    }


    /**
     * Finds the spinner in the toolbar placeholder. On the first call it creates one, 24dp square
     * with an 8dp left margin. The new view gets the radialProgress id, so later calls find and
     * reuse it, and the result is never null. Needs an attached activity whose toolbar contains
     * the placeholder.
     */
    protected SpinnerView getRadialProgress() {

        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        FrameLayout layout = (FrameLayout)
                toolbar.findViewById(R.id.placeholderToolbarContent);
        SpinnerView spinner = (SpinnerView) layout.findViewById(R.id.radialProgress);
        if (spinner == null) {

            spinner = new SpinnerView(getActivity());
            spinner.setId(R.id.radialProgress);
            final int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    24, getResources().getDisplayMetrics());
            final int spread = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    8, getResources().getDisplayMetrics());
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(size, size);
            lp.leftMargin = spread;
            layout.addView(spinner, lp);
        }
        return spinner;
    }

    /**
     * After removal, the next getRadialProgress call builds a fresh spinner view.
     */
    protected void removeRadialProgress() {

        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        FrameLayout layout = (FrameLayout)
                toolbar.findViewById(R.id.placeholderToolbarContent);
        SpinnerView spinner = (SpinnerView) layout.findViewById(R.id.radialProgress);
        if (spinner != null) {
            layout.removeView(spinner);
        }
    }


    /**
     * State 1, for which updatePlayButton shows a stop icon, activates the spinner; state 0
     * deactivates it; any other state fails the precondition check. Calling this also creates the
     * spinner if absent.
     */
    protected void updateRadialProgress() {

        SpinnerView spinner = getRadialProgress();
        if (spinner != null) {

            if (AudioEngine.getInstance().processor.getState() == 1) {
                spinner.setActive(true);
            }
            else if (AudioEngine.getInstance().processor.getState() == 0) {
                spinner.setActive(false);
            } else {
                Preconditions.check(false);
            }
        }
    }

    /**
     * Converts ticks to milliseconds at 60 / bpm / ticksPerBeat seconds per tick: at 120 bpm and
     * 96 ticks per beat, a tick lasts about 5.21 ms and a 384-tick pattern lasts 2000 ms.
     */
    void updatePlaybackProgress(int offset) {

        SpinnerView spinner = getRadialProgress();
        if (spinner != null) {
            double len = patternState.events.getLength();
            double bpm = project.getTempo();
            double gridSpacing = 60d / bpm / project.getGrid().ticksPerBeat;
            double msLen = gridSpacing * 1000 * len;

            // Offset 0 means the mark is at the pattern start, so the sweep restarts from zero on
            // each pass.
            if (offset == 0) {
                spinner.startAnimation(0, (int) msLen);
            } else {
                // Mid-pattern offsets only start an idle spinner, so a running sweep is never
                // jumped. With the tempo above, offset 96 starts it 500 ms in.
                if (!spinner.isAnimating()) {
                    int msOffset = (int)(gridSpacing * 1000 * offset);
                    spinner.startAnimation(msOffset, (int) msLen);
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1231) {
            if (resultCode == Activity.RESULT_OK) {

                Bundle bundle = data.getExtras();
                int userOption = bundle.getInt("trackIndex");
                int destId = bundle.getInt("patternIndex");
                int patternId = bundle.getInt("automationIndex");
                Pattern pattern = project.getController().getPattern(userOption);
                if (pattern != null) {
                    if (destId >= 0 && destId < pattern.clips.size()) {
                        Event dest = pattern.clips.get(destId);
                        if (patternId >= 0 && patternId < dest.params.size()) {
                            AutomationRef ref = dest.params.get(patternId);
                            Track source = project.getChannel(dest.type).getSlot(dest.value);
                            Track sink = project.getChannel(ref.setId).getSlot(ref.patternId);
                            // Gives the automation track (sink) the same tick length as the clip's
                            // track (source). If either slot is missing, the length is left alone,
                            // but the editor still opens.
                            if (sink != null && source != null) {
                                sink.events.setLength(source.events.getLength());
                            }

                            // The editor receives the reference's set, pattern and param ids plus
                            // the pattern's own id, not the index read from the extras.
                            Intent i = new Intent(getActivity(), ActivityAutomationEditor.class);
                            Bundle b = new Bundle();
                            b.putInt("set_id", ref.setId);
                            b.putInt("pattern_id", ref.patternId);
                            b.putInt("param_id", ref.paramId);
                            b.putInt("dest_id", pattern.id);
                            i.putExtras(b);
                            startActivity(i);
                        }
                    }
                }
            }
        }
    }

    public void openNewAppActivity(int warningResId) {

        Intent intent = new Intent(getActivity(), ActivityNewApp.class);
        startActivity(intent);
    }


    /**
     * patternLengthFromAction yields 1, 2, 4, 8 or -1. Lengths 1 and 2 resize for every user. 4
     * and 8 need mixerBoard.isPro(), and pro users get LengthDialog for -1. Non-pro users asking
     * for 4, 8 or another length are sent to ActivityNewApp instead.
     */
    protected void changePatternLength(int actionId) {

        int len = SequencerActionHelper.patternLengthFromAction(actionId);
        if (len == 1 || len == 2) {

            ResizePatternAction action = new ResizePatternAction(patternState, project, len);
            // The resize is handed to the pattern's pool as a ResizePatternAction rather than
            // changing events directly.
            patternState.getPool().execute(action);
        } else {
            if (AudioEngine.getInstance().mixerBoard.isPro()) {
                if (len != -1) {

                    ResizePatternAction action = new ResizePatternAction(patternState, project, len);
                    patternState.getPool().execute(action);
                } else {
                    AppConfig grid = project.getGrid();
                    // Current length in whole bars, rounded down: 1536 ticks at 384 ticks per bar
                    // gives 4.
                    int maxValue = patternState.events.getLength()/grid.ticksPerBar;
                    LengthDialog ld = LengthDialog.newInstance(getTag(), maxValue);
                    ld.show(getFragmentManager(), "dialogSequenceLength");
                }
            } else {
                openNewAppActivity(R.string.msg_pattern_len_restriction);
            }
        }
    }

    /**
     * Refills list in place with one Range per placement of this set and pattern on track 301,
     * built from the placement's ppq and track, then sorts by ascending start. Collections.sort is
     * stable, so placements at the same tick keep the order of the track's event list.
     */
    protected void collectMarkers(Sequence owner, int set, int pattern, List<SeqUtils.Range> list) {

        list.clear();
        Track mt = owner.getTrack(301);
        for (EventBase p: mt.events.getEvents()) {
            if (32 == p.eventType) {
                TempoEvent placement = (TempoEvent)p;
                if (set == placement.startValue && pattern == placement.endValue) {
                    list.add(new SeqUtils.Range(placement.ppq, placement.track, placement.track));
                }
            }
        }
        Collections.sort(list, new PointTimeComparator(this));
    }
}
