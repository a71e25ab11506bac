/*
 * Shares storage-permission handling and browser state persistence between browser fragments whose
 * subclasses assign the protected browser view. Permission requests go through the host
 * PermissionActivity with request code 123, and onPermissionResult shows or hides the
 * overlayRequestPermissions view from the first grant result. Browser state is read from the
 * activity's private preferences on a fresh creation and written back on every pause, so a
 * subclass must set browser before onActivityCreated runs.
 */
package app.ui.browser;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;

import co.seqvence.seqvence2.free.R;

import com.sellavo.seqvence.editors.activities.PermissionActivity;
import com.sellavo.seqvence.editors.browser.BrowserSelection;
import com.sellavo.seqvence.editors.browser.BrowserView;

public abstract class BaseBrowserFragment extends Fragment implements BrowserView.BrowserListener, PermissionActivity.PermissionCallback {

    /**
     * Set by subclasses in onCreateView; onActivityCreated, onPause and getBrowserItem dereference
     * it without a null check.
     */
    protected BrowserView browser;

    /**
     * The host activity must be a PermissionActivity. When read access is already granted, the
     * overlay is hidden at once. Otherwise it stays as laid out until onPermissionResult.
     */
    protected void requestStoragePermission() {

        // getView() is only non-null after onCreateView has returned, so this method must be
        // called from onActivityCreated or later.
        final View container = getView().findViewById(R.id.overlayRequestPermissions);
        int permissionRead = ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.READ_EXTERNAL_STORAGE);

        if (permissionRead != PackageManager.PERMISSION_GRANTED) {

            ((PermissionActivity)getActivity()).requestPermissions(
                    new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE}, 123, this
            );

        } else {
            container.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPermissionResult(int pCode, String[] pPermissions, int[] pGrantResults) {

        switch (pCode) {
            // Matches the code passed in requestStoragePermission; results for any other code are
            // ignored.
            case 123: {
                View container = getView().findViewById(R.id.overlayRequestPermissions);
                // An empty result array counts as a denial and leaves the overlay shown.
                if (pGrantResults.length > 0 && pGrantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    container.setVisibility(View.GONE);
                } else {
                    container.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    public BrowserSelection getBrowserItem(int pos) {
        return browser.describeItem(pos);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // Only a fresh start restores from preferences; when a saved bundle exists, this restore
        // is skipped.
        if (savedInstanceState == null) {
            SharedPreferences prefs = getActivity().getPreferences(Context.MODE_PRIVATE);
            browser.restoreState(prefs);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onPause() {

        super.onPause();

        // Persists view state
        SharedPreferences prefs = getActivity().getPreferences(Context.MODE_PRIVATE);
        // Written on every pause so the next fresh creation can restore it in onActivityCreated.
        browser.saveState(prefs);
    }
}
