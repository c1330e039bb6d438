package online.talsara.gt4vr;

import android.app.NativeActivity;
import android.os.Bundle;

/** Native activity for the GT4 Online version. */
public class OnlineActivity extends NativeActivity {
    @Override
    protected void onCreate(Bundle savedState) {
        // Storage access is requested only after the native activity is created.
        super.onCreate(savedState);
        StorageAccess.request(this);
    }
}
