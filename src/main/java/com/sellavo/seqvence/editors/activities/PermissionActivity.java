/*
 * Lets callers request runtime permissions and get the result through a callback interface instead
 * of overriding the result method. Only one callback is stored, so a later request replaces the
 * earlier callback.
 */
package com.sellavo.seqvence.editors.activities;

public class PermissionActivity extends ToolbarActivity {

    public interface PermissionCallback
    {
        void onPermissionResult(int permissionCallbackId, String[] permissions, int[] grantResults);
    }

    PermissionActivity.PermissionCallback permissionCallback;

    public void requestPermissions(String[] permissions, int permissionCallbackId, PermissionActivity.PermissionCallback callback)
    {
        android.support.v4.app.ActivityCompat.requestPermissions(this, permissions, permissionCallbackId);
        // The callback is stored after the request is sent. The system result arrives later
        // through onRequestPermissionsResult, by which time the field is set.
        permissionCallback = callback;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // The stored callback receives every result, whatever the request code. Matching on
        // permissionCallbackId is left to the callback.
        if(permissionCallback!=null) permissionCallback.onPermissionResult(requestCode,permissions,grantResults);
    }
}
