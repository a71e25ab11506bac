/*
 * Indexes sample files by kit. init builds a fresh singleton, then reads one comma-separated text
 * file per kit code from the project data path into a builtin map. After that it lists the audio
 * files in each kit asset directory into the same map. getEntries checks the builtin map first.
 * For an absolute path it scans that directory once and keeps the result in a folder cache until
 * clearCache is called.
 */
package app.library;

import android.content.Context;

import com.sellavo.seqvence.editors.browser.FileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SampleLibrary {

    /**
     * Replaced on every init, so earlier callers keep the old library. getInstance returns null
     * until init has run.
     */
    private static SampleLibrary instance;
    private final String rootPath;

    private Map<String, SampleGroup> builtinMap;
    /**
     * Keyed by absolute directory path. Cached groups are not refreshed, so files added or removed
     * on disk appear only after clearCache.
     */
    private Map<String, SampleGroup> folderCache = new HashMap<String, SampleGroup>();

    private int entryCount;

    private SampleLibrary (String path) {
        this.rootPath = path;
    }

    /**
     * loadTextFiles must run before loadAssets, because it creates builtinMap, which loadAssets
     * writes into. Returns 0 or 1 from the text files only; asset listing failures are printed and
     * never reach statusCodes.
     */
    public static int init (Context context,String projectDataPath, ArrayList<Integer> statusCodes) {
        instance =  new SampleLibrary(projectDataPath);
        int numLoaded = instance.loadTextFiles(statusCodes);
        instance.loadAssets(context);

        return numLoaded;
    }

    /**
     * Returns null when the directory is missing or listFiles yields null. Otherwise it returns a
     * group holding only children with a wav, ogg, aiff or aif extension, compared
     * case-insensitively, so "Kick.WAV" is kept and "notes.txt" is not.
     */
    private SampleGroup scanFolder (String dirPath) {
        SampleGroup group = null;
        File dir = new File(dirPath);
        File[] children = dir.exists() ? dir.listFiles() : null;
        if (children != null) {
            group = new SampleGroup(dirPath);

            for (File child : children) {
                String name = child.getName();
                String extension = FileUtils.getExtension(name).toLowerCase();
                if (extension.equals("wav") || extension.equals("ogg") ||
                        extension.equals("aiff") || extension.equals("aif")) {

                    SampleEntry entry = new SampleEntry("u", name,
                            dirPath + File.separator + name, "u");
                    group.samples.add(entry);
                }
            }
        }

        return group;
    }

    public void clearCache () {
        folderCache.clear();
    }

    private void loadAssets (Context context) {

        // Each asset kit path gets a fresh group. If listing throws IOException, that kit is
        // skipped and nothing is stored for it.
        for (int i = 0; i < SampleKitNames.KIT_PATHS.length ; i++) {
            String kitDir = SampleKitNames.KIT_PATHS[i];
            SampleGroup group = new SampleGroup(kitDir);
            try {
                String [] list = context.getAssets().list(kitDir);
                for (int f = 0; f < list.length; f++) {
                    String fileName = list[f];
                    String extension = FileUtils.getExtension(fileName).toLowerCase();
                    if (extension.equals("wav") || extension.equals("ogg") ||
                            extension.equals("aiff") || extension.equals("aif")) {

                        SampleEntry entry = new SampleEntry("u", fileName,
                                kitDir + File.separator + fileName, "u");
                        group.samples.add(entry);
                    }
                }

                // HashMap.put replaces any group already stored under the same key, including one
                // filled from a text file.
                builtinMap.put(kitDir, group);

            } catch (IOException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Counts only entries read from the kit text files, not asset or folder entries.
     */
    public int getEntryCount() {
        return entryCount;
    }

    public static SampleLibrary getInstance () {
        return instance;
    }

    /**
     * Returns the group's own list, so changes a caller makes show up in the library. A path that
     * is neither a builtin key nor starts with "/" gets a new empty list. A folder that fails to
     * scan is not cached, so it is scanned again on every call.
     */
    public ArrayList<SampleEntry> getEntries(String kitPath) {
        SampleGroup group = builtinMap.get(kitPath);
        if (group != null) {
            return group.samples;
        }
        else if (kitPath.startsWith("/")) {
            group = folderCache.get(kitPath);
            if (group != null)
                return group.samples;
            else {
                group = scanFolder(kitPath);
                if (group != null) {
                    folderCache.put(kitPath, group);
                    return group.samples;
                }
            }
        }

        return new ArrayList<SampleEntry>();
    }

    /**
     * Pre-creates an empty group per kit code, so a kit whose file is missing still exists as an
     * empty group. Files are read from rootPath/<code>.txt, and a failure in one kit does not stop
     * the loop over the others.
     */
    private int loadTextFiles (ArrayList<Integer> statusCodes) {
        entryCount = 0;
        builtinMap = new HashMap<String, SampleGroup>();
        for (int i = 0; i < SampleKitNames.KIT_CODES.length; i++)
            builtinMap.put(SampleKitNames.KIT_CODES[i], new SampleGroup(SampleKitNames.KIT_CODES[i]));

        boolean error = false;
        for (int i = 0; i < SampleKitNames.KIT_CODES.length; i++) {

            String kitName = SampleKitNames.KIT_CODES[i];
            String filePath = rootPath + "/" + kitName + ".txt";

            SampleGroup group = builtinMap.get(kitName);
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new FileReader(filePath));

                String line;
                while ((line = reader.readLine()) != null) {
                    String[] tokens = line.split(",");
                    // Lines without exactly eight comma-separated fields are skipped. This
                    // includes a line whose name contains a comma, since that gives nine fields.
                    if (tokens.length != 8)
                        continue;

                    for (int j = 0; j < tokens.length; j++)
                        tokens[j] = tokens[j].trim();

                    // Boolean.parseBoolean gives true only for "true" in any case; "yes" or "1"
                    // become false.
                    boolean enabled = Boolean.parseBoolean(tokens[4]);
                    float volume;
                    try {
                        volume = Float.parseFloat(tokens[5]);
                    } catch (NumberFormatException e) {
                        // An unparsable volume such as "loud" becomes 0.0 instead of dropping the
                        // line.
                        volume = 0.0f;
                    }

                    SampleEntry entry = new SampleEntry(tokens[0], tokens[1],
                            tokens[2], tokens[3], enabled, volume, tokens[6], tokens[7]);
                    group.samples.add(entry);
                    entryCount++;
                }

            } catch (FileNotFoundException e) {
                e.printStackTrace();
                // Code 11 is added for a missing file and code 12 for other read errors, one per
                // failing kit. Lines read before an IOException stay in the group.
                statusCodes.add(11);
                error = true;
            } catch (IOException e) {
                e.printStackTrace();
                statusCodes.add(12);
                error = true;
            } finally {
                // The reader is closed in finally whether or not reading failed; a failing close
                // is only printed.
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

        }

        // 0 when every kit file was read, 1 once any of them failed
        return !error ? 0 : 1;
    }


}
