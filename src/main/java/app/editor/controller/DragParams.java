/*
 * Public, mutable drag settings and progress for VelocityTool; track and step hold -1 when no cell
 * is being dragged.
 */
package app.editor.controller;

public class DragParams {
    public int mode = 1;
    public int[] indices;
    public boolean active = false;
    public int delta = 0;
    public int track = -1;
    public int step = -1;
}
