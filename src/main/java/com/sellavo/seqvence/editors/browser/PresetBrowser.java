/*
 * A library browser that adds nothing to LibraryBrowser.
 */
package com.sellavo.seqvence.editors.browser;

import android.content.Context;

public class PresetBrowser extends LibraryBrowser
{

    public PresetBrowser(Context context) {
        super(context);
    }
}
