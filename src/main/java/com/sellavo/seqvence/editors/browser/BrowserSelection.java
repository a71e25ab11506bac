/*
 * Mutable holder for a browser pick. reset restores the empty state: index -1, not selected, empty
 * path and title.
 */
package com.sellavo.seqvence.editors.browser;

public class BrowserSelection
{
    public String title;
    public String path;
    public int selectedIndex;
    public boolean selected;

    public BrowserSelection() {
        reset();
    }

    public void reset() {
        selectedIndex = -1;
        selected = false;
        path = "";
        title = "";
    }

}
