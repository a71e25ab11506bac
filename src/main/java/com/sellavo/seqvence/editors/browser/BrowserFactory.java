/*
 * Builds a browser engine. The quick flag takes priority over the type: type 1 gives a preset
 * browser, type 2 gives a sample browser, and any other type returns null, so callers must check
 * for null.
 */
package com.sellavo.seqvence.editors.browser;

import android.content.Context;

public class BrowserFactory
{

    public static BrowserEngine createBrowser(Context context, int type, boolean isQuickBrowser) {
        BrowserEngine result=null;

        if (isQuickBrowser) {
            result=new QuickBrowser(context);
        } else {
            switch (type) {
                case 1:
                    result=new PresetBrowser(context);
                    break;
                case 2:
                    result=new SampleBrowser(context);
                    break;
            }
        }

        return result;
    }
}
