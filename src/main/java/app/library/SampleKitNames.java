/*
 * Static tables of kit codes and asset folder paths, plus a lookup that turns either one into a
 * display name.
 */
package app.library;

import com.sellavo.seqvence.editors.browser.FileUtils;

import java.util.HashMap;
import java.util.Map;

public class SampleKitNames
{
    public static final String[] KIT_CODES = {"bd", "sd", "cl", "hh", "cym", "tom", "perc", "noise", "mel"};
    /**
     * Must stay declared above DISPLAY_NAMES: static fields initialize in order, and
     * buildDisplayNames reads KIT_PATHS, which would otherwise still be null.
     */
    public static final String[] KIT_PATHS = buildKitPaths();

    private static final Map<String, String> DISPLAY_NAMES = buildDisplayNames();

    private static final String[] buildKitPaths()
    {
        return new String[]{
                "files7cffee04b571/Samples2/Bank02/Collection/Claps1",
                "files7cffee04b571/Samples2/Bank02/Collection/Cymbals1",
                "files7cffee04b571/Samples2/Bank02/Collection/Hats1",
                "files7cffee04b571/Samples2/Bank02/Collection/Kicks1",
                "files7cffee04b571/Samples2/Bank02/Collection/Perc1",
                "files7cffee04b571/Samples2/Bank02/Collection/Snares1"
        };
    }

    private static final Map<String, String> buildDisplayNames()
    {
        Map<String, String> map = new HashMap<>();

        map.put("bd", "Kicks");
        map.put("sd", "Snares");
        map.put("cl", "Claps");
        map.put("hh", "Hats");
        map.put("cym", "Cymbals");
        map.put("tom", "Toms");
        map.put("perc", "Percs");
        map.put("noise", "Noises");
        map.put("mel", "Melodic");

        // Each path also maps to the name FileUtils.getFileName gives for it, so displayName
        // accepts paths as well as codes.
        for (int i = 0; i < KIT_PATHS.length; i++)
        {
            map.put(KIT_PATHS[i], FileUtils.getFileName(KIT_PATHS[i]));
        }

        return map;
    }

    public static final String displayName(String kitCode)
    {
        String mapped = DISPLAY_NAMES.get(kitCode);
        // Unknown keys come back unchanged: "bd" gives "Kicks", and "xyz" gives "xyz".
        return mapped != null ? mapped : kitCode;
    }
}
