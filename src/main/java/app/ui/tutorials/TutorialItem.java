/*
 * Immutable data for one tutorial row: the adapter shows title, subtitle and image, and the list
 * fragment opens url when tapped.
 */
package app.ui.tutorials;

public class TutorialItem {
    public final String url;
    public final String title;
    public final String subtitle;
    public final int imageResId;

    public TutorialItem(String url, String title, String subtitle, int imageResId)
    {
        this.url = url;
        this.title = title;
        this.subtitle = subtitle;
        this.imageResId = imageResId;
    }
}
