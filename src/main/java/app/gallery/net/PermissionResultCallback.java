/*
 * Receives the outcome of a permission request as a Boolean; neither branch takes any action.
 */
package app.gallery.net;

import androidx.activity.result.ActivityResultCallback;

import com.zalvonex.main.BaseActivity;

public class PermissionResultCallback implements ActivityResultCallback {

    public final BaseActivity activity;

    public PermissionResultCallback(BaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onActivityResult(Object returned) {
        Boolean isGranted = (Boolean) returned;
        // Checking for null before unboxing keeps a null result from throwing; it is handled as
        // not granted.
        if (isGranted != null && isGranted) {
            // Permission is granted, do nothing
        } else {
            // Permission is not granted
        }
    }
}
