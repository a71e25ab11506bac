/*
 * A library browser that adds nothing to LibraryBrowser.
 */
package com.sellavo.seqvence.editors.browser;

import android.content.Context;

public class SampleBrowser extends LibraryBrowser
{

    public SampleBrowser(Context context) {
        super(context);

    }

}
