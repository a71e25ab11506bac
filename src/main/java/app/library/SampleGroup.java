/*
 * A kit code with the mutable list of sample entries gathered for it.
 */
package app.library;

import java.util.ArrayList;

public class SampleGroup
{
    public final String kitCode;
    public final ArrayList<SampleEntry> samples = new ArrayList<>();

    public SampleGroup(String kitCode)
    {
        this.kitCode = kitCode;
    }
}
