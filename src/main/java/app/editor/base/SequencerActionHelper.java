/*
 * Static helpers shared by the sequencer editors. They cover transport toggling that silences
 * every track on stop, MIDI control and note messages scheduled on the audio output, and grid cell
 * moves for selections. They also update menu and toolbar state, map gain ranges and decode
 * pattern-length menu actions. Play and stop act on the engine's processor, and togglePlayback
 * always notifies its listeners with event 2. Gesture modes are bit flags on a ComplexController:
 * 4 is velocity editing and 8 is the blue rectangle. pendingPoints is one static scratch list
 * reused by every rebuildPoints call.
 */
package app.editor.base;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import app.config.Event;
import app.config.Pattern;
import app.config.Sequence;
import app.config.Settings;
import app.context.AudioEngine;
import app.util.Preconditions;
import app.editor.controller.BaseController;
import app.editor.controller.ComplexController;
import app.event.EventBase;
import app.event.NoteEvent;
import app.pattern.grid.Cell;
import app.pattern.grid.Grid;
import app.sequencer.ui.SeqUtils;
import app.sequencer.ui.Selection;
import app.sequencer.ui.Shifter;
import app.transport.TransportBase;

import co.seqvence.seqvence2.free.R;

import com.sellavo.seqvence.editors.view.ViewSequencer;

import java.util.ArrayList;
import java.util.List;

public class SequencerActionHelper
{
    /**
     * Gain range in dB onto which normalizeToRange maps; its span is 84 dB.
     */
    private final static double minGain = -60;
    private final static double maxGain = 24;

    private static List<Cell> pendingPoints =
            new ArrayList<Cell>(10);

    /**
     * Removes from the grid the cell at each event's unshifted track column and step. The step is
     * ppq / spacing, so ppq 480 with spacing 120 is step 4. Removed cells are discarded.
     */
    public static void sendEvents(List<EventBase> points, Shifter shift, Grid owner, int spacing)
    {
        for (EventBase ev: points) {
            int x = shift.unshift(ev.track);
            int y = ev.ppq / spacing;

            Cell p = owner.removeCell(x, y);
        }
    }

    /**
     * Tints the velocity toggle icon with the accent color when bit 4 is set, else with the
     * primary text color; a menu without the item is left untouched.
     */
    public static void updateVelocityToggle(Context context, Menu menu, ComplexController plugin) {

        MenuItem item = menu.findItem(R.id.action_velocity_toggle);
        boolean velocityEnabled = false;
        if (item != null) {

            // flag 4 marks velocity editing
            velocityEnabled = (0 != (plugin.getGestureFlags() & 4));
            int iconId = (velocityEnabled) ? R.color.color1_500 : R.color.colorTextPrimary;
            int color = context.getResources().getColor(iconId);
            Drawable iconDrawable = item.getIcon();
            iconDrawable.setTint(color);
        }
    }

    /**
     * Singular only for exactly 1, so 0 gives "0 bars" and 4 gives "4 bars".
     */
    public static String formatBars(int lengthInBars) {

        if (lengthInBars == 1) {
            return String.format("%d bar", lengthInBars);
        }
        return String.format("%d bars", lengthInBars);
    }


    /**
     * Moves grid cells to follow a selection in two passes. First, the cell at each old position
     * (refs[i]) is removed and given its new track and step from events[i]. Only then are all
     * cells put back, so a cell moving onto another selected cell's old spot is not removed by
     * that cell's later removal. refs and events must match index by index, and every old position
     * must hold a cell.
     */
    public static void rebuildPoints(Selection selection, Shifter shift, Grid owner, int spacing)
    {
        Preconditions.check(selection.refs.size() ==
                selection.events.size());

        int len = selection.refs.size();
        pendingPoints.clear();
        for (int i = 0; i < len; i++) {
            SeqUtils.EventRef ref = selection.refs.get(i);
            int x = shift.unshift(ref.track);
            int y = ref.ppq / spacing;

            Cell p = owner.removeCell(x, y);
            if (p != null) {
                EventBase ev = selection.events.get(i);
                x = shift.unshift(ev.track);
                y = ev.ppq / spacing;

                p.track = x;
                p.step = y;

                pendingPoints.add(p);
            } else {
                Preconditions.check(false);
            }
        }

        for (int i = 0; i < pendingPoints.size(); i++) {
            Cell p = pendingPoints.get(i);
            owner.setCell(p.track, p.step, p);
        }
    }

    /**
     * Shows and enables exactly the menu items whose ids are in items, and hides and disables the
     * rest. The scale-markers item, when shown, is forced into the overflow menu.
     */
    public static void setMenuVisibility(Menu menu, List<Integer> items) {

        int len = menu.size();
        for (int i = 0; i < len; i++) {
            MenuItem item = menu.getItem(i);
            if (items.contains(item.getItemId())) {
                item.setVisible(true);
                item.setEnabled(true);
                if (item.getItemId() == R.id.action_scale_markers) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                }
            } else {
                item.setVisible(false);
                item.setEnabled(false);
            }
        }
    }

    /**
     * Shows the selection count as the action mode title, blank for zero or a negative count.
     */
    public static void setCountText(ActionMode actionBar, int len) {

        if (len > 0) {
            actionBar.setTitle(Integer.toString(len));
        } else {
            actionBar.setTitle("");
        }
    }

    /**
     * Returns true only for undo or redo, so callers can pass other items on to their own
     * handling.
     */
    public static boolean handleUndoRedo(MenuItem item, BaseController plugin) {

        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.action_undo:
                plugin.undo();
                break;
            case R.id.action_redo:
                plugin.redo();
                break;
            default:
                handled = false;
                break;
        }
        return handled;
    }

    /**
     * Skips whichever of the two items the menu lacks.
     */
    public static void updateUndoRedoState(Menu menu, BaseController size) {

        MenuItem item = menu.findItem(R.id.action_undo);
        if (item != null) {
            boolean enabled = size.canUndo();
            item.setEnabled(enabled);
        }

        item = menu.findItem(R.id.action_redo);
        if (item != null) {
            boolean enabled = size.canRedo();
            item.setEnabled(enabled);
        }
    }

    /**
     * State 0 starts playback. Any other state stops it and silences every track id in the engine
     * config twice. First, controller 122 is sent now, after clearing the output's queue. Then
     * controller 123 is sent 44100 frames later, without clearing. Listeners get event 2 after
     * either branch.
     */
    public static void togglePlayback(TransportBase owner) {

        if (owner.getState() == 0) {
            owner.play();
        } else {
            owner.stop();
            AudioEngine engine = AudioEngine.getInstance();
            int[] notes = engine.config.getEvents().getTrackIds();
            SequencerActionHelper.sendAllNotesOff(notes, engine.audioOutput, false, true);
            SequencerActionHelper.sendAllNotesOffAt(notes, engine.audioOutput, true, false, 44100);
        }
        owner.notifyListeners(2, null, null);
    }

    /**
     * Same as the stop branch of togglePlayback, but does nothing at state 0 and notifies only
     * when sendNotify is true.
     */
    public static void stopPlayback(TransportBase owner, boolean sendNotify) {

        if (owner.getState() != 0) {

            owner.stop();
            AudioEngine engine = AudioEngine.getInstance();
            int[] notes = engine.config.getEvents().getTrackIds();
            SequencerActionHelper.sendAllNotesOff(notes, engine.audioOutput, false, true);
            SequencerActionHelper.sendAllNotesOffAt(notes, engine.audioOutput, true, false, 44100);
            if (sendNotify)
                owner.notifyListeners(2, null, null);
        }
    }

    /**
     * Schedules one control-change message (status 0xb0, flags 1) per slot in nn via
     * scheduleEvent, optionally clearing queued events first. The controller number is 123 when
     * allNotesOff is set, else 122. An empty nn does nothing beyond the optional clear.
     */
    public static void sendAllNotesOff(int[] nn, com.sellavo.seqvence.audioprocess.AudioEngine dest, boolean allNotesOff, boolean clear) {

        if (clear) {
            dest.clear();
        }
        for (int channel: nn) {
            NoteEvent reply = new NoteEvent();
            reply.flags = 1;
            reply.slot = channel;
            reply.param = 0xb0;
            reply.track = (allNotesOff) ? 123 : 122; // control change 123 is MIDI all notes off
            dest.scheduleEvent(reply);
        }
    }

    /**
     * Same messages with flags 0, queued at startFrame via scheduleEventAt. If clear is set,
     * queued events are dropped before scheduling.
     */
    public static void sendAllNotesOffAt(int[] nn, com.sellavo.seqvence.audioprocess.AudioEngine dest, boolean allNotesOff, boolean clear, int startFrame) {

        if (clear) {
            dest.clear();
        }

        for (int channel: nn) {
            NoteEvent reply = new NoteEvent();
            reply.flags = 0;
            reply.slot = channel;
            reply.param = 0xb0;
            reply.track = (allNotesOff) ? 123 : 122; // control change 123 is MIDI all notes off
            dest.scheduleEventAt(reply, startFrame);
        }
    }

    /**
     * Single-slot form of sendAllNotesOff that never clears the queue.
     */
    public static void sendAllNotesOffChannel(int slot, com.sellavo.seqvence.audioprocess.AudioEngine dest, boolean allNotesOff) {

        NoteEvent reply = new NoteEvent();
        reply.flags = 1;
        reply.slot = slot;
        reply.param = 0xb0;
        reply.track = (allNotesOff) ? 123 : 122; // control change 123 is MIDI all notes off
        dest.scheduleEvent(reply);
    }

    /**
     * Plays one note-on (status 0x90) now, with no note-off, as a drum hit is.
     */
    public static void sendNote(int slot, int note, int channel, com.sellavo.seqvence.audioprocess.AudioEngine dest) {

        NoteEvent event = new NoteEvent();
        event.flags = 1;
        event.slot = slot;
        event.param = 144;
        event.track = note;
        // Velocity is fixed at the MIDI maximum of 127.
        event.velocity = 127;
        event.channel = channel;
        dest.scheduleEvent(event);
    }

    /**
     * Selects, in the current section, the clip of the destination's pattern that refers to this
     * set and pattern, and rebuilds playback.
     */
    public static void sendPatternSelect(Sequence project, int destination, int setIndex, int patternIndex) {

        // setValue is called for every clip whose type and value match, so with duplicates the
        // last one stays selected. If nothing matches, the refresh still runs; a missing pattern
        // skips everything.
        Pattern pattern = project.getController().findPatternById(destination);
        if (pattern != null) {
            for (int i = 0; i < pattern.clips.size(); i++) {
                Event clip = pattern.clips.get(i);
                if (clip.type == setIndex && clip.value == patternIndex) {
                    pattern.setValue(i);
                }
            }
            project.getController().requestRefresh();
        }
    }

    /**
     * Stop icon at state 1, play icon at state 0; any other state fails the precondition check. A
     * null button is ignored.
     */
    public static void updatePlayButton(FloatingActionButton playButton, Context context, TransportBase owner) {

        if (playButton != null) {
            int iconId = -1;
            if (owner.getState() == 1) {
                iconId = R.drawable.ic_stop_white_24dp;
            } else if (owner.getState() == 0) {
                iconId = R.drawable.ic_play_arrow_white_24dp;
            } else {
                Preconditions.check(false);
            }
            playButton.setImageDrawable(context.getDrawable(iconId));
        }
    }

    /**
     * The pattern-mode action moves mode 1 to 2 and the song-mode action moves 2 to 1. Listeners
     * get event 1 only when the mode actually changes. Returns false for any other item.
     */
    public static boolean handleProjectModeSwitch(MenuItem item, Settings owner) {

        boolean handled = true;
        if (item.getItemId() == R.id.action_project_mode_pattern) {

            if (owner.getMode() == 1) {
                owner.setMode(2);
                owner.notifyListeners(1, null, null);
            }
        } else if (item.getItemId() == R.id.action_project_mode_song) {

            if (owner.getMode() == 2) {
                owner.setMode(1);
                owner.notifyListeners(1, null, null);
            }
        } else {

            handled = false;
        }
        return handled;
    }

    /**
     * Repeat icon for modes 1, 21 and 22, repeat-one icon for mode 2; any other mode fails the
     * precondition check.
     */
    public static void updateProjectModeIcon(Menu menu, Settings owner) {

        MenuItem item = menu.findItem(R.id.action_project_mode);
        if (item != null) {
            int iconId = -1;
            if (owner.getMode() == 1 ||
                    owner.getMode() == 21 ||
                    owner.getMode() == 22) {

                iconId = R.drawable.ic_repeat_white_24dp;
            } else if (owner.getMode() == 2) {
                iconId = R.drawable.ic_repeat_one_white_24dp;
            } else {
                Preconditions.check(false);
            }
            item.setIcon(iconId);
        }
    }

    /**
     * Shows the blackMask overlay when mixerBoard.isPro() is false and hides it as GONE when true.
     * Layouts without the mask are left as they are.
     */
    public static void updateBlackMask(View fragLayout) {

        boolean tracksOpen = AudioEngine.getInstance().mixerBoard.isPro();
        if (!tracksOpen) {
            View mask = fragLayout.findViewById(R.id.blackMask);
            if (mask != null) {
                mask.setVisibility(View.VISIBLE);
            }
        } else {

            View mask = fragLayout.findViewById(R.id.blackMask);
            if (mask != null) {
                mask.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Flips bit 8 of the flags. If no interaction is then active, any gesture is cancelled. If one
     * is active, bit 4 is cleared as well: flags 12 become 12 ^ 8 = 4, then 4 & ~4 = 0. The view
     * redraws on the next animation frame. Returns false for other items.
     */
    public static boolean toggleBlueRect(MenuItem item, ComplexController host, ViewSequencer owner) {

        boolean handled = true;
        if (item.getItemId() == R.id.action_bluerect_toggle) {

            // flag 8 is the blue rectangle, flag 4 velocity editing
            host.setModifierFlags(
                    host.getGestureFlags() ^ 8);
            if (!host.isInteractionActive()) {
                host.cancelGesture();
            }

            if (host.isInteractionActive()) {

                host.setModifierFlags(
                        host.getGestureFlags() & ~(4));
            }
            owner.postInvalidateOnAnimation();
        } else {
            handled = false;
        }
        return handled;
    }

    /**
     * Same tinting as updateVelocityToggle, keyed on bit 8.
     */
    public static void updateBlueRectToggle(Context context, Menu menu, ComplexController plugin) {

        MenuItem item = menu.findItem(R.id.action_bluerect_toggle);
        boolean rectEnabled = false;
        if (item != null) {

            // flag 8 marks the blue rectangle
            rectEnabled = (0 != (plugin.getGestureFlags() & 8));
            int iconId = (rectEnabled) ? R.color.color1_500 : R.color.colorTextPrimary;
            int color = context.getResources().getColor(iconId);
            Drawable iconDrawable = item.getIcon();
            iconDrawable.setTint(color);
        }
    }

    /**
     * Shows msg as a short toast when it is non-null; msg must be a String, or the cast throws
     * ClassCastException.
     */
    public static void showToast(Object msg, Context context) {

        if (msg != null) {
            String text = (String) msg;
            if (text != null)
                Toast.makeText(context, text,
                        Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Maps gain in 0..maxGainDb linearly onto -60..24 dB: with maxGainDb 1, gain 0.5 gives -60 +
     * 0.5 * 84 = -18.
     */
    public static double normalizeToRange(double gain, double maxGainDb) {
        return minGain + (gain / maxGainDb) * (maxGain - minGain);
    }

    /**
     * Inverse of normalizeToRange: -18 with maxGainDb 1 gives (-18 + 60) / 84 = 0.5.
     */
    public static double denormalizeFromRange(double val, double maxGainDb) {
        return maxGainDb * ((val - minGain) / (maxGain - minGain));
    }

    /**
     * True for the five pattern-length actions, including the other-length one, which
     * patternLengthFromAction maps to -1.
     */
    public static boolean isPatternLengthAction(int actionId) {

        return actionId == R.id.action_pattern_len1 ||
                actionId == R.id.action_pattern_len2 ||
                actionId == R.id.action_pattern_len4 ||
                actionId == R.id.action_pattern_len8 ||
                actionId == R.id.action_pattern_len_other;
    }

    /**
     * Returns 1, 2, 4 or 8 for the fixed-length actions and -1 for any other id;
     * changePatternLength treats -1 as a request for the length dialog.
     */
    public static int patternLengthFromAction(int actionId) {

        int length = -1;
        switch (actionId) {
            case R.id.action_pattern_len1:
                length = 1;
                break;
            case R.id.action_pattern_len2:
                length = 2;
                break;
            case R.id.action_pattern_len4:
                length = 4;
                break;
            case R.id.action_pattern_len8:
                length = 8;
                break;
            default:
                break;
        }
        return length;
    }
}
