/*
 * Decides which game version to start and checks its disc image first. onCreate counts the
 * versions whose native library file exists. With exactly one, it launches that version directly.
 * Otherwise it builds a vertical list with a button for each present version; each button's text
 * comes from discProblem, and the button is enabled only when discProblem returns null.
 * discProblem finds the image with findIso and classifies it with checkDisc, which reads files
 * from the ISO 9660 root directory through isoRootFile. launch kills the other versions' processes
 * before starting the chosen activity.
 */
package online.talsara.gt4vr;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;
import android.view.Gravity;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;

/**
 * Version picker: offers each version whose native library is present and
 * checks its disc image before allowing a launch.
 */
public class LauncherActivity extends Activity {
    // Disc kinds returned by checkDisc().
    static final int KIND_SPECII = 1, KIND_SPECII_OTHER = 2;
    /**
     * discProblem gives each of the first four kinds its own message; any other value falls to its
     * default "not a PS2 disc image" message.
     */
    static final int KIND_RETAIL = 3, KIND_RETAIL_OTHER = 4, KIND_NOT_PS2 = 5;

    static final class Version {
        /**
         * process is appended to the package name to match running process names in launch, and is
         * compared with ":specii" in discProblem to pick the expected disc kind.
         */
        final String title, detail, lib, dir, process;
        final Class<?> activity;
        Version(String title, String detail, String lib, String dir, String process, Class<?> activity) {
            this.title = title; this.detail = detail; this.lib = lib; this.dir = dir;
            this.process = process; this.activity = activity;
        }
    }

    /**
     * Array order sets the order of the buttons.
     */
    static final Version[] VERSIONS = {
        new Version("GT4 Spec II", "Spec II 1.10 mod, single player",
                "gt4vr_specii", "/sdcard/GT4SpecII", ":specii", SpecIIActivity.class),
        new Version("GT4 Online", "USA v2.00, online races and leaderboard",
                "gt4vr_online", "/sdcard/GT4HD", ":online", OnlineActivity.class),
    };

    /**
     * Existence alone counts; e.g. lib "gt4vr_online" is looked up as libgt4vr_online.so in the
     * app's native library directory.
     */
    boolean present(Version v) {
        return new File(getApplicationInfo().nativeLibraryDir,
                "lib" + v.lib + ".so").exists();
    }

    /** disc.iso in the version's folder, else the first .iso there by name. */
    static File findIso(Version v) {
        // A file named exactly disc.iso wins even when other images are in the folder.
        File disc = new File(v.dir, "disc.iso");
        if (disc.isFile()) return disc;
        File[] all = new File(v.dir).listFiles();
        // listFiles gives null when the folder is missing or cannot be listed, which is treated as
        // no image.
        if (all == null) return null;
        // Sorting makes the pick repeatable, and the lowercase suffix test also accepts names such
        // as GAME.ISO.
        Arrays.sort(all);
        for (File f : all)
            if (f.isFile() && f.getName().toLowerCase().endsWith(".iso")) return f;
        return null;
    }

    /** Little-endian 32-bit value at offset o. */
    static int readLe32(byte[] b, int o) {
        // Masking each byte with 0xFF stops sign extension; e.g. bytes 00 08 00 00 give 2048.
        return (b[o] & 0xFF) | ((b[o + 1] & 0xFF) << 8) | ((b[o + 2] & 0xFF) << 16)
                | ((b[o + 3] & 0xFF) << 24);
    }

    /** Returns a rootdir file's bytes, or null. */
    static byte[] isoRootFile(RandomAccessFile iso, String want) throws IOException {
        byte[] sector = new byte[2048];
        // Sector 16 holds the primary volume descriptor, identified by type byte 1 followed by
        // "CD001".
        iso.seek(16 * 2048L);
        iso.readFully(sector);
        if (sector[0] != 1 || sector[1] != 'C' || sector[2] != 'D'
                || sector[3] != '0' || sector[4] != '0' || sector[5] != '1') return null;
        // The root directory record starts at offset 156 of the descriptor, so 158 is its extent
        // sector and 166 its byte length. The cap of 1 MiB bounds the allocation.
        int dir = readLe32(sector, 158), dirLen = readLe32(sector, 166);
        if (dirLen <= 0 || dirLen > 1 << 20) return null;
        byte[] tab = new byte[dirLen];
        iso.seek(dir * 2048L);
        iso.readFully(tab);
        int p = 0;
        while (p < dirLen) {
            int rec = tab[p] & 0xFF;
            // A zero length byte means the rest of this sector is padding, so p jumps to the next
            // 2048 boundary, e.g. 3000 becomes 4096.
            if (rec == 0) { p = (p / 2048 + 1) * 2048; continue; }
            if (p + rec > dirLen) return null;
            int nlen = tab[p + 32] & 0xFF;
            // The name length is at record offset 32 and the name at 33. The ";1" version suffix
            // is cut so "SYSTEM.CNF;1" matches. The match is case-sensitive.
            String name = new String(tab, p + 33, nlen, StandardCharsets.ISO_8859_1);
            int semi = name.indexOf(';');
            if (semi >= 0) name = name.substring(0, semi);
            if (name.equals(want)) {
                // The extent sector is at record offset 2 and the data length at offset 10. Files
                // over 64 MiB are refused.
                int lba = readLe32(tab, p + 2), len = readLe32(tab, p + 10);
                if (len < 0 || len > 64 << 20) return null;
                byte[] out = new byte[len];
                iso.seek(lba * 2048L);
                iso.readFully(out);
                return out;
            }
            p += rec;
        }
        return null;
    }

    static int checkDisc(File f) {
        // Any exception, including a short read past the end of the image, ends as KIND_NOT_PS2.
        try (RandomAccessFile iso = new RandomAccessFile(f, "r")) {
            byte[] cnf = isoRootFile(iso, "SYSTEM.CNF");
            if (cnf == null) return KIND_NOT_PS2;
            String text = new String(cnf, StandardCharsets.ISO_8859_1);
            int at = text.indexOf("cdrom0:\\");
            if (at < 0) return KIND_NOT_PS2;
            // The boot name runs up to the first ';', CR or LF. Only root names can match, so a
            // path with subfolders leads to KIND_NOT_PS2 below.
            String bootExe = text.substring(at + 8).split("[;\\r\\n]")[0];

            byte[] core = isoRootFile(iso, "CORE.GT4");
            // A root CORE.GT4 marks the retail line; it must match both the exact size and the
            // CRC32 to give KIND_RETAIL.
            if (core != null) {
                CRC32 crc = new CRC32();
                crc.update(core);
                return core.length == 2020861 && crc.getValue() == 964514929L
                        ? KIND_RETAIL : KIND_RETAIL_OTHER;
            }

            byte[] exe = isoRootFile(iso, bootExe);
            if (exe == null) return KIND_NOT_PS2;
            int acc = 0;
            // XOR of every whole 32-bit word of the boot executable; 1 to 3 trailing bytes are
            // left out.
            for (int o = 0; o + 4 <= exe.length; o += 4) acc ^= readLe32(exe, o);
            return acc == 1684745769 ? KIND_SPECII : KIND_SPECII_OTHER;
        } catch (Exception e) {
            return KIND_NOT_PS2;
        }
    }

    /** The reason this version cannot be offered, or null if it can. */
    static String discProblem(Version v, File iso) {
        if (iso == null)
            return "No ISO found: copy your disc image to " + v.dir;
        boolean wantSpecII = v.process.equals(":specii");
        switch (checkDisc(iso)) {
            // A disc passes only as KIND_SPECII for the Spec II version or KIND_RETAIL for the
            // other version; every other pairing returns a message.
            case KIND_SPECII: return wantSpecII ? null
                    : iso.getName() + " is Spec II - it belongs in /sdcard/GT4SpecII";
            case KIND_RETAIL: return wantSpecII
                    ? iso.getName() + " is the standard GT4 - it belongs in /sdcard/GT4HD" : null;
            case KIND_SPECII_OTHER: return wantSpecII
                    ? iso.getName() + " is not Spec II 1.10 - patch the GT4 Online beta with Spec II 1.10 first"
                    : iso.getName() + " is not Gran Turismo 4 (USA) v2.00";
            case KIND_RETAIL_OTHER: return wantSpecII
                    ? iso.getName() + " is the standard GT4, not Spec II 1.10"
                    : iso.getName() + " is another GT4 release - this version needs Gran Turismo 4 (USA) v2.00";
            default: return iso.getName() + " is not a PS2 disc image";
        }
    }

    /** Only one version may run at a time: launching one kills the other versions' processes. */
    void launch(Version v) {
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> procs = am.getRunningAppProcesses();
        // When the list is null nothing is killed, but the launch still goes ahead.
        if (procs != null)
            for (Version other : VERSIONS) {
                if (other == v) continue;
                for (ActivityManager.RunningAppProcessInfo pi : procs)
                    if (pi.processName.equals(getPackageName() + other.process))
                        Process.killProcess(pi.pid);
            }
        Intent i = new Intent(this, v.activity);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
        // Finishing removes the picker, so it does not stay beneath the game.
        finish();
    }

    TextView text(String s, float sp, int color, boolean bold) {
        TextView t = new TextView(this);
        t.setText(s);
        t.setTextSize(sp);
        t.setTextColor(color);
        t.setGravity(Gravity.CENTER);
        if (bold) t.setTypeface(Typeface.DEFAULT_BOLD);
        return t;
    }

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Ask for all-files access so the disc images on /sdcard can be read.
        StorageAccess.request(this);

        // only keeps the last present version, but it is used only when n is 1. With none present,
        // the picker shows no version buttons.
        Version only = null;
        int n = 0;
        for (Version v : VERSIONS) if (present(v)) { only = v; n++; }
        if (n == 1) { launch(only); return; }

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setBackgroundColor(Color.rgb(12, 16, 28));
        root.setPadding(48, 32, 48, 32);

        ImageView brand = new ImageView(this);
        brand.setImageResource(R.drawable.logo_royale);
        brand.setAdjustViewBounds(true);
        root.addView(brand, new LinearLayout.LayoutParams(160, 160));

        root.addView(text("GT4 VR", 34, Color.WHITE, true));
        TextView credit = text("by Example Author  \u00b7  gt4vr.example", 18, Color.rgb(200, 60, 60), false);
        credit.setPaintFlags(credit.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        // An exception from startActivity, e.g. when no app can open the link, is ignored so the
        // picker stays up.
        credit.setOnClickListener(ev -> {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://gt4vr.example")));
            } catch (Exception ignore) {}
        });
        root.addView(credit);
        root.addView(text("Choose the game version", 18, Color.rgb(170, 180, 200), false));
        for (Version v : VERSIONS) {
            if (!present(v)) continue;
            // Each present version's image is found and read here on the UI thread while the
            // screen is built. A disabled button shows the problem text in place of the detail.
            String problem = discProblem(v, findIso(v));
            Button button = new Button(this);
            button.setAllCaps(false);
            button.setTextSize(24);
            button.setText(v.title + "\n" + (problem != null ? problem : v.detail));
            button.setEnabled(problem == null);
            button.setOnClickListener(ev -> launch(v));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.topMargin = 28;
            root.addView(button, lp);
        }
        TextView tip = text("Tip: hold the Meta button to recenter before choosing - "
                + "the game screen then sits at eye level.", 16, Color.rgb(150, 160, 180), false);
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        tp.topMargin = 28;
        root.addView(tip, tp);
        setContentView(root);
    }

    /** Back from the settings screen with all-files access, the picker and disc check run again. */
    @Override
    protected void onRestart() {
        super.onRestart();
        // recreate runs onCreate again, so the library count, image search and disc checks all
        // repeat with the new access.
        if (StorageAccess.granted()) recreate();
    }
}
