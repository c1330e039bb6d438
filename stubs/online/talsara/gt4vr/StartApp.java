/*
 * printStarted drains the shadow's queue of started intents, so each call prints only what started
 * since the previous one. The intent the click produced is then passed to buildActivity, so the
 * version activity starts with the same extras and flags.
 */
package online.talsara.gt4vr;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Intent;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The start, not a test: Robolectric plays the device and starts the app as its launcher icon
 * would. Packages an empty lib<lib>.so for each lib in -Dlibs (comma-separated, default all versions),
 * gives an external storage folder and leaves all-files access not granted, as on a fresh
 * install; starts LauncherActivity and prints its screen and what it started. With
 * -Dclick=<title> and that version's button enabled, it clicks it and starts the activity that
 * the launcher started. Disc images are read from each version's folder under /sdcard.
 * Run: mvn -q test -Dtest=StartApp [-Dlibs=gt4vr_online] [-Dclick="GT4 Online"]
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        String libs = System.getProperty("libs", Arrays.stream(LauncherActivity.VERSIONS)
                .map(v -> v.lib).collect(Collectors.joining(",")));
        Application app = RuntimeEnvironment.getApplication();
        File dir = Files.createTempDirectory("lib").toFile();
        app.getApplicationInfo().nativeLibraryDir = dir.getPath();
        for (String lib : libs.split(",")) new File(dir, "lib" + lib + ".so").createNewFile();
        ShadowEnvironment.addExternalDir("sdcard");
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_IGNORED);

        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        ViewGroup root = (ViewGroup) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        Button chosen = null;
        for (int i = 0; root != null && i < root.getChildCount(); i++) {
            View v = root.getChildAt(i);
            if (v instanceof ImageView) System.out.println("[image]");
            if (!(v instanceof TextView t)) continue;
            String text = t.getText().toString().replace("\n", " | ");
            if (t instanceof Button b) {
                System.out.println("[button, " + (b.isEnabled() ? "enabled" : "disabled") + "] " + text);
                if (b.isEnabled() && text.startsWith(System.getProperty("click", "") + " | ")) chosen = b;
            } else System.out.println(text);
        }
        printStarted(launcher);
        if (chosen == null) return;
        chosen.performClick();
        Intent started = printStarted(launcher);
        Class<? extends Activity> cls =
                Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class);
        printStarted(Robolectric.buildActivity(cls, started).setup().get());
    }

    /** Prints each activity that a started, in order, and returns the last. */
    static Intent printStarted(Activity a) {
        List<Intent> all = new ArrayList<>();
        for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; ) all.add(0, i);
        for (Intent i : all) System.out.println(a.getClass().getSimpleName() + " started " + i.toUri(0));
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }
}
