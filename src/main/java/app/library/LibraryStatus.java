/*
 * Holds the outcome of building and reading a sample library: a builder status, a reader status,
 * an entry count and a list of integer error codes. Fixed tables of builder messages, reader
 * messages and error names sit alongside these fields.
 */
package app.library;

import java.util.ArrayList;

public class LibraryStatus {

    public static final String [] builderMessages = {   "Library exists.",
                                                        "Library built." };

    public static final String [] readerMessages = { "Reader created.",
                                                     "Reader is corrupted!" };

    public static final String [] errorNames = {
            "ERR_MANAGE_FILE_NOT_FOUND_EXC",
            "ERR_MANAGE_IO_EXC",
            "ERR_MANAGE_JSON_EXC",
            "ERR_SCAN_IO_EXC",

            "ERR_PARSE_1",
            "ERR_PARSE_2",
            "ERR_PARSE_3",

            "ERR_SAVE_JSON_EXC",
            "ERR_SAVE_IO_EXC",

            "ERR_SAVE_1",
            "ERR_SAVE_2",

            "ERR_READER_1",
            "ERR_READER_2",
    };


    public int builderStatus;
    public int readerStatus;
    public int numEntries;

    /**
     * The reference is final but the list stays mutable, so codes are appended to it rather than
     * replaced.
     */
    public final ArrayList<Integer> errors = new ArrayList<Integer>();

    @Override
    public String toString() {
        // Prints the errors as their raw integer codes, not as names from errorNames.
        return "LibraryStatus{" +
                "builderStatus=" + builderStatus +
                ", readerStatus=" + readerStatus +
                ", numEntries=" + numEntries +
                ", errors=" + errors +
                '}';
    }
}
