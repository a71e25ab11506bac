/*
 * Plain holder of what the grid painter reads for one sequencer view: geometry, cell data, row
 * conversion, drag and gesture state, and display flags. ViewSequencer writes these fields and
 * passes this same instance to its painter.
 */
package com.sellavo.seqvence.editors.view;

import app.editor.controller.DragParams;
import app.editor.controller.DragState;
import app.sequencer.gesture.GestureState;
import app.pattern.grid.Grid;
import app.sequencer.ui.Shifter;
import music.theory.IntPair;

class SequencerState {
    SequencerGeometry geometry;
    Grid cellContainer;
    Shifter rowValueConverter;



    DragParams dragParams;
    GestureState gestureState;
    DragState dragState;


    final int mode = 0;
    public IntPair scale;


    public boolean scaleVisible = false;
    int loopStart = 0;
    int loopPoint = 0;
    /**
     * -1 means no marked time unit here, and no highlighted row for highlightedRow.
     */
    int markedTimeUnit = -1;
    int highlightedRow = -1;
    boolean cursorVisible = false;
    boolean loopVisible = false;
    int dragOffsetDisplayType = 0;
    boolean enabled;
}
