/*
 * Holds a mutable pro flag, set through setPro, from which the tier name and the track cap are
 * both derived.
 */
package app.license;

public class LicenseState implements License {

    private boolean pro;

    public void setPro(boolean pro) {
        this.pro = pro;
    }

    @Override
    public int getTrackLimit() {
        // Pro allows 8 tracks and free allows 2.
        return isPro() ? 8 : 2;
    }

    public boolean isProEnabled() {
        return pro;
    }

    @Override
    public String getName() {
        return pro ? "Pro" : "Free";
    }

    @Override
    public boolean isPro() {
        return pro;
    }
}
