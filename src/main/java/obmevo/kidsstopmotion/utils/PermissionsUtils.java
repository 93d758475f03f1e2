/*
 * A lazily made singleton holding the listener of the latest check. chekPermissions either calls
 * passPermissons at once or asks the system for the missing permissions with request code 100. The
 * activity must forward its onRequestPermissionsResult here, and that call then reports to the
 * stored listener. A new check replaces the stored listener, so only the latest caller gets the
 * answer.
 */
package obmevo.kidsstopmotion.utils;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks for runtime permissions and reports the outcome to one listener.
 */
public class PermissionsUtils {

    private static final int REQUEST_CODE = 100;
    private static PermissionsUtils permissionsUtils;
    /**
     * Set by every chekPermissions call and not cleared after a result.
     */
    private IPermissionsResult mPermissionsResult;

    public interface IPermissionsResult {
        void passPermissons();

        void forbitPermissons();
    }

    private PermissionsUtils() {
    }

    public static PermissionsUtils getInstance() {
        if (permissionsUtils == null) {
            permissionsUtils = new PermissionsUtils();
        }
        return permissionsUtils;
    }

    /**
     * Passes at once when all are granted, else asks for the missing ones.
     */
    public void chekPermissions(Activity context, String[] permissions, IPermissionsResult permissionsResult) {
        mPermissionsResult = permissionsResult;
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                // Only the missing permissions are requested: with the camera granted and storage
                // not, the system asks for storage alone.
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            permissionsResult.passPermissons();
        } else {
            // The answer comes back later through the activity's callback, not as the result of
            // this call.
            ActivityCompat.requestPermissions(context, missing.toArray(new String[0]), REQUEST_CODE);
        }
    }

    /**
     * An empty result means the request was cancelled, which counts as refused.
     */
    public void onRequestPermissionsResult(Activity context, int requestCode, String[] permissions, int[] grantResults) {
        // Results with any other request code are ignored here.
        if (requestCode != REQUEST_CODE || mPermissionsResult == null) {
            return;
        }
        // Starts true only when results exist, and a single refused permission turns it false.
        boolean allGranted = grantResults.length > 0;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                allGranted = false;
            }
        }
        if (allGranted) {
            mPermissionsResult.passPermissons();
        } else {
            mPermissionsResult.forbitPermissons();
        }
    }
}
