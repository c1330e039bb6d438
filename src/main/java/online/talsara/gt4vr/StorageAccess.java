/*
 * Reports whether /sdcard can be read and, when it cannot, opens the system settings screen for
 * this package's all-files access. The tests expect the launcher and both native activities to
 * send that request.
 */
package online.talsara.gt4vr;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

/** Asks for all-files access, so the launcher and the native versions can read /sdcard. */
final class StorageAccess {
    private StorageAccess() {}

    /** Whether /sdcard can be read: all-files access is held, or the device predates it. */
    static boolean granted() {
        // Below Android 11 (R) there is no all-files permission, so access counts as held without
        // asking.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.R || Environment.isExternalStorageManager();
    }

    static void request(Activity a) {
        if (!granted()) {
            try {
                // The package URI opens settings on this app's own entry. Any failure to start the
                // screen is swallowed, which leaves granted() false.
                a.startActivity(new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                        Uri.parse("package:" + a.getPackageName())));
            } catch (Exception ignore) {}
        }
    }
}
