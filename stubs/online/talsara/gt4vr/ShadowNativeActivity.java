package online.talsara.gt4vr;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.NativeActivity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import java.io.File;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Stand-in for the device's native loader (the game libraries are an engine, not part of this
 * repository): NativeActivity.onCreate needs dalvik's class loader and a real native handle, so
 * under Robolectric this only checks that lib<android.app.lib_name>.so is packaged, then runs
 * Activity's own onCreate. Nothing native is loaded or run.
 */
@Implements(NativeActivity.class)
public class ShadowNativeActivity extends ShadowActivity {
    @Implementation
    protected void onCreate(Bundle savedState) {
        ActivityInfo ai;
        try {
            ai = realActivity.getPackageManager()
                    .getActivityInfo(realActivity.getComponentName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException(e);
        }
        // Only android.app.lib_name is read here. The real NativeActivity also reads
        // android.app.func_name and finds the library through its class loader rather than by
        // checking for a file in nativeLibraryDir.
        String lib = ai.metaData == null ? "main" : ai.metaData.getString("android.app.lib_name", "main");
        if (!new File(ai.applicationInfo.nativeLibraryDir, "lib" + lib + ".so").exists())
            throw new IllegalArgumentException("Unable to find native library " + lib);
        reflector(ActivityReflector.class, realActivity).onCreate(savedState);
    }

    @ForType(Activity.class)
    interface ActivityReflector {
        @Direct
        void onCreate(Bundle savedState);
    }
}
