/*
 * Read-only view of a license tier: pro flag, track cap and display name.
 */
package app.license;

public interface License {

    boolean isPro();

    int getTrackLimit();

    String getName();
}
