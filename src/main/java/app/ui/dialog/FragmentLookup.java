package app.ui.dialog;

import android.app.Activity;
import android.os.Bundle;

/**
 * Finds the listener of a dialog: the fragment tagged with the name stored under
 * "fragmentName", or the activity itself.
 */
public final class FragmentLookup {
    public static final String KEY_FRAGMENT_NAME = "fragmentName";

    /**
     * Unchecked cast: the type is not verified here, so a mismatch fails at the caller's
     * assignment.
     */
    public static <T> T findFragment(Activity activity, Bundle args) {
        String name =
                args.getString(KEY_FRAGMENT_NAME);
        //Obtain a reference to the parent Activity.
        if (name == null || name.equals("parentActivity"))
            return (T) activity;

        // The platform fragment manager is searched first, then the support one. Returns null if
        // neither holds the tag.
        T tryFirst = (T) activity.getFragmentManager().findFragmentByTag(name);
        if (tryFirst != null) return tryFirst;

        if (activity instanceof android.support.v7.app.AppCompatActivity) {
            android.support.v4.app.FragmentActivity compatActivity = (android.support.v7.app.AppCompatActivity) activity;
            T trySecond = (T) compatActivity.getSupportFragmentManager().findFragmentByTag(name);
            if (trySecond != null) return trySecond;
        }

        return null;
    }
}
