/*
 * Declares no members; implementing it adds no methods to a type.
 */
package app.ui.dialog;

public interface DialogHost {
}
