/*
 * A browser engine that separates library content from everything else. A path counts as library
 * content if it contains one of the listed asset folders or the user preset folder under the app
 * root. Display text, navigation and file checks combine that test with the pro flag from the
 * audio engine's mixer board. As a result, non-pro users can open type 4 entries only inside the
 * library, and they see a pro marker on type 2 and 4 entries outside it.
 */
package com.sellavo.seqvence.editors.browser;

import android.content.Context;

import app.context.AudioEngine;
import com.sellavo.seqvence.app.SeqvenceFiles;

import java.io.File;
import java.util.ArrayList;

public abstract class LibraryBrowser extends BrowserEngine
{
    /**
     * Matched by substring, so every path beneath a listed folder also counts.
     */
    protected ArrayList<String> libraryPaths=new ArrayList<>();

    public LibraryBrowser(Context context) {
        super(context);

        libraryPaths.add("files7cffee04b571/Presets/v2/Drum Kits");
        libraryPaths.add("files7cffee04b571/Presets/v2/Drum Kits/Demo");
        libraryPaths.add("files7cffee04b571/Presets/v2/Synth Presets/Demo");

        libraryPaths.add("files7cffee04b571/Samples2/Bank01");
        libraryPaths.add("files7cffee04b571/Samples2/Bank02");
        libraryPaths.add("files7cffee04b571/Samples2");
        libraryPaths.add("files7cffee04b571/Presets/v2/Projects");

        File root= SeqvenceFiles.getRootDir(context);
        // The only non-asset entry; it is resolved against the app root when the browser is
        // constructed.
        libraryPaths.add(root.getAbsolutePath()+ File.separator+"user_preset_projects");
    }


    private boolean isInLibrary(String path)
    {
        for (String libPath:libraryPaths)
        {
            if (path.contains(libPath)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String getDisplayText(int position) {
        String result=super.getDisplayText(position);
        boolean premium= AudioEngine.getInstance().mixerBoard.isPro();

        BrowserEntry entry=getEntry(position);
        if (entry!=null)
        {
            boolean inLibrary=isInLibrary(entry.getPath());
            // Example: for a non-pro user, a type 4 entry outside the library shows its text
            // followed by " (pro only)". Type 1 and 3 entries are never marked.
            if ((entry.getType()==2 || entry.getType()==4) && (!inLibrary && !premium)) {
                result+=" (pro only)";
            }
        }

        return result;
    }

    @Override
    public boolean isNavigable(int position) {
        BrowserEntry entry=getEntry(position);
        boolean inLibrary=entry!=null && isInLibrary(entry.getPath());
        boolean premium= AudioEngine.getInstance().mixerBoard.isPro();
        // Types 2 and 3 are always navigable, and type 4 needs pro or a library path. A missing
        // entry or any other type is not navigable.
        return (entry!=null && (entry.getType()==2 ||
                entry.getType()==3 ||
                (entry.getType()==4 && premium) ||
                ((entry.getType()==4 && !premium && inLibrary))));
    }

    @Override
    public boolean isFileEntry(int position) {
        BrowserEntry entry=getEntry(position);
        boolean result=false;
        if (entry!=null) {
            boolean inLibrary=isInLibrary(entry.getPath());
            // Only type 1 entries inside the library count as files.
            result=entry.getType()==1 && inLibrary;
        }
        return result;
    }
}
