/*
 * Checked exception carrying only a message; SequenceBuilder.parse catches it alongside
 * IOException and returns false.
 */
package app.sequence;

public class SequenceParseException extends Exception {

    public SequenceParseException (String message) {
        super(message);
    }
}
