/*
 * An empty interface with no methods; PadIds implements it.
 */
package app.sequencer.ui;

public interface Marker {

}
