/*
 * Robolectric tests of LauncherActivity and the native activities on a fake device: a temp native
 * library folder, per-version disc folders under the same temp directory, and all-files access
 * denied unless a test grants it. Tests choose which versions are installed by creating empty lib
 * files with pack. They build real disc bytes with iso, le and boot so that findIso, discProblem
 * and checkDisc read actual ISO 9660 structures. The static VERSIONS array is rewritten before
 * each test, so every test sees disc folders inside its own temp directory.
 */
package online.talsara.gt4vr;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static online.talsara.gt4vr.LauncherActivity.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
    /**
     * The SYSTEM.CNF the disc checks expect: its BOOT2 line names SCUS_973.28 on cdrom0, which the
     * tests pair with a file of that name.
     */
    static final String CNF = "BOOT2 = cdrom0:\\SCUS_973.28;1\r\nVER = 1.10\r\n";
    final Application app = RuntimeEnvironment.getApplication();
    File tmp;

    /** The device: a native library folder, external storage, all-files access not granted. */
    @Before
    public void device() throws IOException {
        tmp = Files.createTempDirectory("gt4vr").toFile();
        // The launcher and ShadowNativeActivity look for lib<lib>.so here, so only the files pack
        // creates count as packaged.
        app.getApplicationInfo().nativeLibraryDir = tmp.getPath();
        ShadowEnvironment.addExternalDir("sdcard");
        // With MODE_IGNORED, isExternalStorageManager is false, so StorageAccess.granted() fails
        // and each activity should ask for access.
        allFiles(AppOpsManager.MODE_IGNORED);
        // Each version's disc folder, away from the machine's own /sdcard.
        for (int i = 0; i < VERSIONS.length; i++) {
            Version v = VERSIONS[i];
            // Only dir changes. For example, VERSIONS[0] now points at tmp/disc0, which is the
            // path the picker's "No ISO found" text shows.
            VERSIONS[i] = new Version(v.title, v.detail, v.lib, tmp + "/disc" + i, v.process, v.activity);
        }
    }

    void allFiles(int mode) {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(
                AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), app.getPackageName(), mode);
    }

    void pack(Version... versions) throws IOException {
        // Empty files are enough, because only the file's existence is checked.
        for (Version v : versions) new File(tmp, "lib" + v.lib + ".so").createNewFile();
    }

    static LauncherActivity launcher() {
        return Robolectric.buildActivity(LauncherActivity.class).setup().get();
    }

    static ViewGroup picker(Activity a) {
        // The picker layout is the content view's first child. It is null when the launcher
        // started a version directly instead of showing a picker.
        return (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    static void assertStarted(Activity a, Class<?> activity) {
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(activity.getName(), i.getComponent().getClassName());
        // The flags must be exactly FLAG_ACTIVITY_NEW_TASK, with nothing else set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, i.getFlags());
        assertTrue(a.isFinishing());
    }

    static void assertAsksForAllFiles(Activity a) {
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals("android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION", i.getAction());
        assertEquals("package:online.talsara.gt4vr", i.getDataString());
    }

    @Test
    public void pickerOffersEachPackagedVersion() throws IOException {
        // With no library packaged there are still five views and no version buttons. With both
        // packaged there are seven: logo, title, credit, prompt, Spec II, Online and the tip.
        assertEquals(5, picker(launcher()).getChildCount());
        pack(VERSIONS);
        ViewGroup root = picker(launcher());
        assertEquals(R.drawable.logo_royale,
                shadowOf(((ImageView) root.getChildAt(0)).getDrawable()).getCreatedFromResId());
        List<String> texts = new ArrayList<>();
        for (int i = 1; i < root.getChildCount(); i++) {
            texts.add(((TextView) root.getChildAt(i)).getText().toString());
            // Children 4 and 5 are the version buttons, disabled because their disc folders hold
            // no image. The text views stay enabled, and the credit must be clickable.
            assertEquals(i != 4 && i != 5, root.getChildAt(i).isEnabled());
        }
        assertEquals(List.of("GT4 VR", "by Example Author  \u00b7  gt4vr.example", "Choose the game version",
                "GT4 Spec II\nNo ISO found: copy your disc image to " + tmp + "/disc0",
                "GT4 Online\nNo ISO found: copy your disc image to " + tmp + "/disc1",
                "Tip: hold the Meta button to recenter before choosing - "
                        + "the game screen then sits at eye level."),
                texts);
    }

    @Test
    public void onlyVersionLaunchesDirectly() throws IOException {
        // With only the Online library present, the launcher skips the picker and starts
        // OnlineActivity at once.
        pack(VERSIONS[1]);
        LauncherActivity a = launcher();
        assertNull(picker(a));
        assertStarted(a, OnlineActivity.class);
    }

    @Test
    public void launchKillsTheOtherVersionsOnly() throws IOException {
        pack(VERSIONS);
        new File(VERSIONS[0].dir).mkdir();
        // A valid Spec II image in disc0 is what enables button 4.
        specII(new File(VERSIONS[0].dir, "disc.iso"));
        String pkg = app.getPackageName();
        String[] names = {pkg + ":specii", pkg + ":online", "other.app:online", pkg};
        List<RunningAppProcessInfo> procs = new ArrayList<>();
        // Pids run 100 to 103. Only index 1, this package's :online process, may be killed. The
        // :specii process being launched, another app's :online process and the main process must
        // survive.
        for (int i = 0; i < names.length; i++) procs.add(new RunningAppProcessInfo(names[i], 100 + i, null));
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(procs);
        LauncherActivity a = launcher();
        View specII = picker(a).getChildAt(4);
        assertTrue(specII.isEnabled() && specII.performClick());
        for (int i = 0; i < names.length; i++) assertEquals(i == 1, ShadowProcess.wasKilled(100 + i));
        assertStarted(a, SpecIIActivity.class);
    }

    @Test
    public void creditOpensTheSite() throws IOException {
        pack(VERSIONS);
        LauncherActivity a = launcher();
        picker(a).getChildAt(2).performClick();
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("https://gt4vr.example", i.getDataString());
    }

    @Test
    public void asksForAllFilesAccessUnlessGranted() throws IOException {
        pack(VERSIONS);
        assertAsksForAllFiles(launcher());
        allFiles(AppOpsManager.MODE_ALLOWED);
        // Once access is granted, no settings screen is started at all.
        assertNull(shadowOf(launcher()).getNextStartedActivity());
    }

    @Test
    public void discCheckRunsAgainOnceAccessIsGranted() throws IOException {
        pack(VERSIONS);
        ActivityController<LauncherActivity> c = Robolectric.buildActivity(LauncherActivity.class).setup();
        assertAsksForAllFiles(c.get());
        // The disc is in place; only a return with access checks it again.
        new File(VERSIONS[0].dir).mkdir();
        specII(new File(VERSIONS[0].dir, "disc.iso"));
        // Cycling through stop, restart and resume imitates returning from the settings screen.
        // Idling the main looper runs the work the launcher posted. Without access, button 4 stays
        // disabled even though the disc is now in place.
        c.pause().stop().restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(picker(c.get()).getChildAt(4).isEnabled());
        allFiles(AppOpsManager.MODE_ALLOWED);
        c.pause().stop().restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(picker(c.get()).getChildAt(4).isEnabled());
    }

    @Test
    public void nativeVersionsAskForAllFilesAccess() throws IOException {
        pack(VERSIONS);
        assertAsksForAllFiles(Robolectric.buildActivity(SpecIIActivity.class).setup().get());
        assertAsksForAllFiles(Robolectric.buildActivity(OnlineActivity.class).setup().get());
    }

    /** An ISO 9660 image: descriptor at sector 16, root directory at 20, one record a sector, files. */
    static File iso(File f, Object... files) throws IOException {
        // Layout: the primary descriptor sits at sector 16, and the root directory starts at
        // sector 20 with one sector per record. File data begins at sector 20 + n. Only the
        // little-endian halves of ISO 9660's both-endian fields are written. In the descriptor,
        // offset 158 is the root's extent and offset 166 its size, i.e. the root record at 156
        // plus 2 and plus 10.
        int n = files.length / 2, next = 20 + n;
        try (RandomAccessFile o = new RandomAccessFile(f, "rw")) {
            byte[] pvd = le(le(new byte[2048], 158, 20), 166, n * 2048);
            System.arraycopy("\1CD001".getBytes(ISO_8859_1), 0, pvd, 0, 6);
            o.seek(16 * 2048);
            o.write(pvd);
            for (int i = 0; i < n; i++) {
                // files alternates name, content. Content is a String (ISO-8859-1) or raw bytes,
                // and each name gets the ";1" version suffix.
                byte[] name = (files[2 * i] + ";1").getBytes(ISO_8859_1), rec = new byte[33 + name.length];
                Object file = files[2 * i + 1];
                byte[] data = file instanceof String s ? s.getBytes(ISO_8859_1) : (byte[]) file;
                // The record holds its extent at 2, data length at 10, own length at 0, name
                // length at 32 and the name from 33.
                le(le(rec, 2, next), 10, data.length);
                rec[0] = (byte) rec.length;
                rec[32] = (byte) name.length;
                System.arraycopy(name, 0, rec, 33, name.length);
                o.seek((20 + i) * 2048L);
                o.write(rec);
                o.seek(next * 2048L);
                o.write(data);
                // Each file takes data.length / 2048 + 1 sectors. For example, the 43-byte CNF
                // takes one sector, so with two files the second starts at sector 23; a file of
                // exactly 2048 bytes would take two.
                next += data.length / 2048 + 1;
            }
        }
        return f;
    }

    static byte[] le(byte[] b, int at, int v) {
        // Writes v low byte first into b[at..at+3] and returns b, so calls can nest.
        for (int i = 0; i < 4; i++) b[at + i] = (byte) (v >> 8 * i);
        return b;
    }

    /** A boot file whose whole words XOR to x, with a trailing byte that the check ignores. */
    static byte[] boot(int x) {
        // The first word is x ^ 0x5a5a and the second is 0x5a5a. For example, boot(1) gives words
        // 0x5a5b and 0x5a5a, whose XOR is 1. The ninth byte is left as zero.
        return le(le(new byte[9], 0, x ^ 0x5a5a), 4, 0x5a5a);
    }

    static File specII(File f) throws IOException {
        // This is the image that discProblem accepts as Spec II with no problem.
        return iso(f, "SYSTEM.CNF", CNF, "SCUS_973.28", boot(1684745769));
    }

    File disc(String name) {
        return new File(tmp, name);
    }

    @Test
    public void findIsoPrefersDiscIsoThenFirstIsoByName() throws IOException {
        Version v = VERSIONS[0];
        assertNull(findIso(v));
        File dir = new File(v.dir);
        dir.mkdir();
        new File(dir, "a.txt").createNewFile();
        assertNull(findIso(v));
        // The files are created from k down to b, so creation order differs from name order. a.txt
        // shows non-ISO names are skipped.
        for (char c = 'k'; c >= 'b'; c--) new File(dir, c + ".iso").createNewFile();
        new File(dir, "B.ISO").createNewFile();
        // Extensions match without regard to case, and "B.ISO" sorts before "b.iso" because 'B'
        // (66) is below 'b' (98).
        assertEquals("B.ISO", findIso(v).getName());
        new File(dir, "disc.iso").createNewFile();
        // disc.iso wins once present, whatever other names sort first.
        assertEquals("disc.iso", findIso(v).getName());
    }

    @Test
    public void discProblemForEachKindAndVersion() throws IOException {
        Version spec = VERSIONS[0], online = VERSIONS[1];
        // The core file's last four bytes bring its CRC-32 to the value that checkDisc wants.
        byte[] core = new byte[2020861];
        CRC32 crc = new CRC32();
        // The last four bytes are left out so they can be solved for.
        crc.update(core, 0, core.length - 4);
        // r starts as the final register value, the complement of the wanted CRC.
        int r = ~964514929;
        // Each step undoes one reflected CRC-32 shift. A set top bit means the forward step XORed
        // the polynomial after shifting out a 1, so XOR it back, shift left and restore that 1;
        // otherwise just shift left. After 32 steps with no input, r is the register value needed
        // just after the four bytes are XORed in.
        for (int k = 0; k < 32; k++) r = r < 0 ? ((r ^ 0xEDB88320) << 1) | 1 : r << 1;
        // The register after the prefix is ~crc.getValue(). XORing that with r gives the four
        // bytes that move it to r, stored low byte first as CRC-32 consumes them.
        le(core, core.length - 4, r ^ ~(int) crc.getValue());
        File s = specII(disc("s.iso")), rt = iso(disc("r.iso"), "SYSTEM.CNF", CNF, "CORE.GT4", core);
        File so = iso(disc("so.iso"), "SYSTEM.CNF", CNF, "SCUS_973.28", boot(1));
        // This has a valid Spec II boot file plus a CORE.GT4 of the right length but all zeros, so
        // its CRC does not match. Spec reads it as the standard game, while Online calls it
        // another release.
        File ro = iso(disc("ro.iso"), "SYSTEM.CNF", CNF, "SCUS_973.28", boot(1684745769),
                "CORE.GT4", new byte[core.length]);
        assertNull(discProblem(spec, s));
        assertNull(discProblem(online, rt));
        assertEquals("s.iso is Spec II - it belongs in /sdcard/GT4SpecII", discProblem(online, s));
        assertEquals("r.iso is the standard GT4 - it belongs in /sdcard/GT4HD", discProblem(spec, rt));
        assertEquals("so.iso is not Spec II 1.10 - patch the GT4 Online beta with Spec II 1.10 first",
                discProblem(spec, so));
        assertEquals("so.iso is not Gran Turismo 4 (USA) v2.00", discProblem(online, so));
        assertEquals("ro.iso is the standard GT4, not Spec II 1.10", discProblem(spec, ro));
        assertEquals("ro.iso is another GT4 release - this version needs Gran Turismo 4 (USA) v2.00",
                discProblem(online, ro));
        // An image with a descriptor but no files at all still counts as not a PS2 disc.
        assertEquals("np.iso is not a PS2 disc image", discProblem(spec, iso(disc("np.iso"))));
    }

    @Test
    public void checkDiscNotPs2() throws IOException {
        // With no descriptor at sector 16, reading stops there.
        Files.write(disc("zero.iso").toPath(), new byte[20 * 2048]);
        assertEquals(KIND_NOT_PS2, checkDisc(disc("zero.iso")));
        // These cases are a boot file with no SYSTEM.CNF, a CNF whose BOOT2 points at cdrom1 and a
        // file that is absent, and a CNF whose boot file is missing.
        assertEquals(KIND_NOT_PS2, checkDisc(iso(disc("a.iso"), "SCUS_973.28", boot(1684745769))));
        assertEquals(KIND_NOT_PS2, checkDisc(iso(disc("b.iso"), "SYSTEM.CNF", "BOOT2 = cdrom1:\\A;1")));
        assertEquals(KIND_NOT_PS2, checkDisc(iso(disc("c.iso"), "SYSTEM.CNF", CNF)));
        File cut = specII(disc("cut.iso"));
        try (RandomAccessFile o = new RandomAccessFile(cut, "rw")) {
            // The boot file is written last, so this removes only its ignored ninth byte and the
            // XOR of whole words is unchanged. The rejection comes from the image being shorter
            // than the record's length.
            o.setLength(cut.length() - 1);
        }
        assertEquals(KIND_NOT_PS2, checkDisc(cut));
    }
}
