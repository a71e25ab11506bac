/*
 * Abstract fragment base for the sequencer editors. It holds the drawing geometry, the sequencer
 * view, a floating menu, the grid and an optional touch overlay, and it acts as its own size
 * listener, action mode callback and menu listener. When the view reports a new size, the geometry
 * bounds follow it. Action modes are started, refreshed and finished through the helpers here.
 * When state is saved, the geometry's cell width, resolution level and scroll position are written
 * out.
 */
package app.editor.base;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;

import app.base.Listener;
import app.pattern.grid.Grid;
import app.util.Preconditions;

import com.sellavo.seqvence.editors.view.FloatingMenuManager;
import com.sellavo.seqvence.editors.view.IndexedState;
import com.sellavo.seqvence.editors.view.SequencerGeometry;
import com.sellavo.seqvence.editors.view.ViewSequencer;

public abstract class BaseSequencerFragment
        extends Fragment
        implements ViewSequencer.SizeChangeListener, Listener, ActionMode.Callback, FloatingMenuManager.MenuActionListener {
    /**
     * *******************************************************
     * ********************* FIELDS **************************
     * *******************************************************
     */
    // Graphics
    protected SequencerGeometry sequencerView;
    protected ViewSequencer sequencer;
    protected FloatingMenuManager floatingMenu;
    
    protected Grid controller;
    protected IndexedState touchOverlay = null;
    
    // Tools
    protected ActionMode actionMode;

    /**
     * *******************************************************
     * ********************* INTERFACES **********************
     * *******************************************************
     */
    // ****************** ViewSequencer.SizeChangeListener ****************************
    @Override
    public void onSizeChanged2(int w, int h) {
        // The origin stays at 0,0, so the geometry always covers the whole view at its new pixel
        // size.
        sequencerView.setBounds(0, 0, w, h);
    }

    /**
     * *******************************************************
     * ********************* GENERAL *************************
     * *******************************************************
     */

    /**
     * Finishes the current action mode, if any.
     */
    protected void finishActionMode() {
        if (actionMode != null)
            actionMode.finish();
    }

    protected void clearActionMode() {
        // This only drops the reference and does not finish the mode; use finishActionMode to end
        // a visible one.
        actionMode = null;
    }

    protected void startActionMode() {
        if (actionMode != null) {
            // An open mode is refreshed in place, which makes the framework call
            // onPrepareActionMode again instead of opening a second bar.
            actionMode.invalidate();
        } else {
            // The host activity must be an AppCompatActivity or this cast throws, and the fragment
            // itself becomes the mode's callback.
            actionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(this);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This is needed so the fragment receives options menu callbacks from its activity.
        setHasOptionsMenu(true);
    }

    /**
     * *******************************************************
     * ********************* INSTANCE STATE ******************
     * *******************************************************
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Preconditions.checkState(sequencerView != null);
        if (sequencerView != null) {
            outState.putFloat("cellWidth", sequencerView.getCellWidth());
            outState.putInt("resolutionLevel", sequencerView.getSync().level);
            outState.putFloat("scrollX", sequencerView.getScrollX());
            outState.putFloat("scrollY", sequencerView.getScrollY());
        }
    }
}
