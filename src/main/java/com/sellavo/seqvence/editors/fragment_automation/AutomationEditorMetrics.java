/*
 * Adapts the automation editor to the shared grid source: one row, one column per resolution step.
 * Grid points arrive in steps, are scaled back to ticks, and are then mapped to screen pixels by
 * the editor.
 */
package com.sellavo.seqvence.editors.fragment_automation;

import app.timeline.GridSource;

public class AutomationEditorMetrics implements GridSource {

    final ViewAutomationEditor editor;

    public AutomationEditorMetrics(ViewAutomationEditor editor) {
        this.editor = editor;
    }

    @Override
    public void writeValues(float[] buffer, int offset, int length) {
        int resolution = editor.getResolution();
        for (int i = offset; i < offset + length; i += 2) {
            buffer[i + 1] *= (float) resolution;
        }
        editor.dataToScreen(buffer, offset, length);
    }

    @Override
    public int getColumnCount() {
        return editor.getPatternLen() / editor.getResolution();
    }

    @Override
    public int getRowCount() {
        return 1;
    }
}
