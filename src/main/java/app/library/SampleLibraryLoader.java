/*
 * Builds the sample library from description files in the assets and records which library version
 * was built. load compares the version in a saved state file with the constructor's version. On a
 * rebuild, initLibraries creates one empty group per kit code, scanAssets hands each description
 * file to parseDescription, and writeState saves the version and one text file per group. Errors
 * do not stop the work; each appends a numeric code to the caller's list.
 */
package app.library;

import android.content.Context;
import android.content.res.AssetManager;

import com.sellavo.seqvence.editors.browser.FileUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SampleLibraryLoader
{
    private final Context context;
    private final int version;
    private final String assetDir;
    private final String folderName;

    /**
     * Null until initLibraries runs; parseDescription and writeState both read it, so they rely on
     * that method creating it first.
     */
    private Map<String, SampleGroup> libraries;

    public SampleLibraryLoader(Context context, String folderName, String assetDir, int version)
    {
        this.context = context;
        this.folderName = folderName;
        this.assetDir = assetDir;
        this.version = version;
    }

    /**
     * A path with an extension is treated as a file, and only files named _desc.txt are parsed.
     * Any other path is listed as a folder, and each child is scanned with the path extended by
     * its name.
     */
    private void scanAssets(AssetManager manager, String parent, ArrayList<Integer> errors)
    {
        if (FileUtils.hasExtension(parent))
        {
            String fileName = FileUtils.getFileName(parent);
            if (fileName.equals("_desc.txt"))
            {
                parseDescription(manager, parent, errors);
            }
        }
        else
        {
            // recursive call
            try
            {
                String[] list = manager.list(parent);

                for (int i = 0; i < list.length; i++)
                {
                    scanAssets(manager, parent + "/" + list[i], errors);
                }

            } catch (IOException ex)
            {
                ex.printStackTrace();
                // A folder that cannot be listed adds error 3 and its subtree is skipped, while
                // the rest of the scan continues.
                errors.add(3);
            }
        }
    }

    /**
     * Returns 1 when the library was rebuilt and 0 otherwise; the state file sits in the app's
     * files directory under folderName.
     */
    public int load(ArrayList<Integer> errors)
    {
        int rebuild = 0;

        // read saved library version
        String filePath = context.getFilesDir().getAbsolutePath() + "/" + folderName + "/lib_state.json";
        File stateFile = new File(filePath);

        if (stateFile.exists())
        {
            try
            {
                FileInputStream fIn = new FileInputStream(stateFile);
                int size = fIn.available();
                byte[] buffer = new byte[size];
                fIn.read(buffer);
                fIn.close();
                String myJson = new String(buffer, "UTF-8");
                JSONObject json = new JSONObject(myJson);
                // A file without a version key reads as -1, so any constructor version of 0 or
                // more triggers a rebuild. Example: saved 3 with current 4 rebuilds; saved 4 with
                // current 4 does not.
                int saved = json.optInt("version", -1);
                rebuild = this.version > saved ? 1 : 0;
            }
            catch (FileNotFoundException ex)
            {
                // On any read or parse failure rebuild stays 0, so no rebuild happens; codes 0, 1
                // and 2 tell the cases apart.
                ex.printStackTrace();
                errors.add(0);
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
                errors.add(1);
            }
            catch (JSONException ex)
            {
                ex.printStackTrace();
                errors.add(2);
            }
        }
        else
        {
            // no saved state yet
            rebuild = 1;
        }

        if (rebuild == 1)
        {
            initLibraries(context, assetDir, errors);
        }

        return rebuild;
    }

    private void initLibraries(Context context, String root, ArrayList<Integer> errors)
    {
        // A fresh map for each rebuild, so groups from an earlier run are discarded.
        libraries = new HashMap<>();

        // one group per kit code
        for (int i = 0; i < SampleKitNames.KIT_CODES.length; i++)
        {
            String folderName = SampleKitNames.KIT_CODES[i];
            libraries.put(folderName, new SampleGroup(SampleKitNames.KIT_CODES[i]));
        }

        AssetManager manager = context.getAssets();

        // scan asset folder for description files
        scanAssets(manager, root, errors);

        writeState(context, errors);
    }

    private void parseDescription(AssetManager manager, String path, ArrayList<Integer> errors)
    {
        try
        {
            BufferedReader reader;

            // Paths that FileUtils.isAssetPath accepts open through the AssetManager; others open
            // from the file system.
            if(FileUtils.isAssetPath(path))
            {
                InputStream ims = manager.open(path);
                InputStreamReader isr = new InputStreamReader(ims);
                reader = new BufferedReader(isr);
            }
            else
            {
                FileReader fr = new FileReader(path);
                reader = new BufferedReader(fr);
            }

            // Folder of the description file; each sample path is built from this folder plus the
            // record's file name.
            String relativePath = path.substring(0, path.lastIndexOf("/"));

            ArrayList<SampleEntry> entries = new ArrayList<>();

            String line;

            String group = "err";
            int counter = 1;

            while ((line = reader.readLine()) != null)
            {
                // The first line is read, but its content is not used.
                if (counter == 1)
                {
                    line.split("=");
                }
                else if (counter == 2)
                {
                    String[] rec = line.split("=");

                    // The second line must be exactly one '=' pair with the key kit; for example
                    // "kit = bd" sets group to bd. Anything else adds error 4 and stops reading.
                    if (rec.length != 2 || !rec[0].trim().equals("kit"))
                    {
                        errors.add(4);
                        break;
                    }

                    group = rec[1].trim();
                }
                else
                {
                    // Remaining lines are comma-separated records with trimmed fields. Lines with
                    // fewer than two fields, including blank ones, are skipped without an error.
                    String[] record = line.split(",");

                    for (int i = 0; i < record.length; i++)
                    {
                        record[i] = record[i].trim();
                    }

                    if (record.length >= 2)
                    {
                        String fileName = record[0];

                        int p = fileName.lastIndexOf('.');

                        // Example: "kick01.wav" gives the name kick01 while the path keeps the
                        // extension; because p must be above 0, a name like ".wav" is kept whole.
                        if(p > 0)
                        {
                            fileName = fileName.substring(0, p);
                        }

                        String path2 = relativePath + "/" + record[0];

                        // Two fields give a plain entry, and four fields need a true loop flag and
                        // a loop length. A false flag adds error 5 and any other field count adds
                        // error 6; both end the read.
                        if (record.length == 2)
                        {
                            entries.add(new SampleEntry(group, fileName, path2, record[1]));
                        }
                        else if (record.length == 4)
                        {
                            // loop flag and loop length
                            boolean loop = Boolean.parseBoolean(record[2]);

                            if (loop)
                            {
                                float loopLength = Float.parseFloat(record[3]);
                                entries.add(new SampleEntry(group, fileName, path2, record[1], loop, loopLength));
                            }
                            else
                            {
                                errors.add(5);
                                break;
                            }
                        }
                        else
                        {
                            errors.add(6);
                            break;
                        }
                    }
                }

                counter++;
            }

            // Entries read before a break are still added. Each goes to the group whose key equals
            // its source; entries matching no kit code are dropped.
            for (SampleEntry e : entries)
            {
                SampleGroup g = libraries.get(e.source);

                if(g!=null)
                    g.samples.add(e);
            }

            reader.close();
        }
        catch (FileNotFoundException ex)
        {
            // Open and read failures are only printed and add no error code.
            ex.printStackTrace();
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
        }
    }

    private void writeState(Context context, ArrayList<Integer> errors)
    {
        String path = context.getFilesDir().getAbsolutePath() + "/" + folderName;

        JSONObject json = new JSONObject();

        try
        {
            // The state file holds only the version, e.g. {"version":4}, and is rewritten on each
            // rebuild.
            json.put("version", version);

            // write state file
            String fullPath = path + "/lib_state.json";

            File stateFile = new File(fullPath);

            if (!stateFile.getParentFile().exists())
            {
                stateFile.getParentFile().mkdirs();
            }

            if (!stateFile.exists())
            {
                stateFile.createNewFile();
            }

            BufferedWriter bw = new BufferedWriter(new FileWriter(stateFile));
            bw.write(json.toString());
            bw.close();
        }
        catch (JSONException ex)
        {
            ex.printStackTrace();
            errors.add(7);
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
            errors.add(8);
        }

        // Group files go under a fixed sample_lib folder rather than folderName, one per kit code
        // and named after it, e.g. bd.txt.
        for (Map.Entry<String, SampleGroup> entry : libraries.entrySet())
        {
            String fileName = entry.getKey();
            SampleGroup group = entry.getValue();

            String fullPath = context.getFilesDir().getAbsolutePath() + "/" + "sample_lib" + "/" + fileName + ".txt";

            try
            {
                File file = new File(fullPath);

                if (!file.getParentFile().exists())
                {
                    file.getParentFile().mkdirs();
                }

                if (!file.exists())
                {
                    file.createNewFile();
                }

                // FileOutputStream truncates an existing file, so each rebuild replaces the
                // group's whole list.
                FileOutputStream fOut = new FileOutputStream(file);
                BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(fOut));

                for (int i = 0; i < group.samples.size(); i++)
                {
                    SampleEntry entry1 = group.samples.get(i);
                    // Locale.US keeps '.' as the decimal point, so the comma-separated fields
                    // split correctly. A volume of 0.5 is written as 0.500, and enabled as true.
                    bw.write(String.format(Locale.US, "%s,%s,%s,%s,%b,%.3f,%s,%s", entry1.category, entry1.name, entry1.path, entry1.source, entry1.enabled, entry1.volume, entry1.keyName, entry1.tagName));
                    bw.newLine();
                }

                bw.close();
                fOut.close();
            }
            catch (FileNotFoundException ex)
            {
                ex.printStackTrace();
                // Failures are per group: a failed file adds 9 or 10, and the loop moves on to the
                // next group.
                errors.add(9);
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
                errors.add(10);
            }
        }
    }
}
