/*
 * A browser engine that adds nothing to BrowserEngine; it is built through the factory.
 */
package com.sellavo.seqvence.editors.browser;

import android.content.Context;

public class QuickBrowser extends BrowserEngine
{
    protected QuickBrowser(Context context) {
        super(context);
    }
}
