/*
 * Detects an OPPO, OnePlus or realme device that also has oplus framework folders, and finds a
 * framework jar holding ContentProviderHelperExtImpl. scanGateJars probes a fixed list of jar
 * paths first, then lists three framework folders for more jars, checking each path once through
 * ArchiveClassProbe.containsClass. The result gives the first matching path, or null with a flag
 * that says whether every place was really read.
 */
package io.github.zalritro.pickupcode;

import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/**
 * ColorOS 检测, 以及查找包含 com.android.server.am.ContentProviderHelperExtImpl 的 framework jar。
 */
public final class ColorOs {

    public static final String GATE_CLASS_NAME = "com.android.server.am.ContentProviderHelperExtImpl";
    public static final String GATE_CLASS_SIMPLE = "ContentProviderHelperExtImpl";

    private static final String TAG = "PICKUPDEBUG";

    private static final String[] CANDIDATE_JARS = {
            "/system_ext/framework/oplus-services.jar",
            "/system/framework/oplus-services.jar",
            "/my_product/framework/oplus-services.jar",
            "/system_ext/framework/oplus-framework.jar",
            "/system/framework/oplus-framework.jar",
            "/my_product/framework/oplus-framework.jar",
            "/system_ext/framework/oplus-telephony.jar",
    };

    private ColorOs() {}

    /** 厂商或品牌为 OPPO / OnePlus / realme, 且存在 oplus framework 目录或 jar */
    public static boolean isColorOs() {
        // safeLower turns a null build field into an empty string, so contains returns false
        // instead of throwing.
        String man = safeLower(Build.MANUFACTURER);
        String brand = safeLower(Build.BRAND);
        boolean oem = man.contains("oppo") || man.contains("oneplus") || man.contains("realme")
                || brand.contains("oppo") || brand.contains("oneplus") || brand.contains("realme");
        if (!oem) return false;
        // 再确认真有 oplus framework 痕迹
        return new File("/system_ext/framework").isDirectory()
                || new File("/my_product/framework").isDirectory()
                || new File("/system_ext/framework/oplus-services.jar").exists();
    }

    /** 在常见 jar 中找到第一个包含目标类的 jar 路径; 找不到返回 null */
    public static String findGateJar() {
        // This drops the completeness flag, so null here can mean the class is missing or that
        // some jar could not be read.
        return scanGateJars().jarPath;
    }

    public static GateScan scanGateJars() {
        boolean sawJar = false;
        // This starts true and turns false after a failed read, an existing folder that cannot be
        // listed, or when no jar is found at all; it only matters when jarPath is null.
        boolean scanComplete = true;
        Set<String> seen = new HashSet<>();

        for (String p : CANDIDATE_JARS) {
            File f = new File(p);
            // Each candidate is recorded even if the file is missing, in the same absolute form
            // the folder pass builds, so it is never probed twice.
            seen.add(f.getAbsolutePath());
            if (f.isFile()) {
                sawJar = true;
                try {
                    if (containsGate(p)) return new GateScan(p, true);
                } catch (IOException | SecurityException e) {
                    Log.w(TAG, "scan jar incomplete: " + p + " " + e);
                    scanComplete = false;
                }
            }
        }

        String[] scanDirs = {
                "/system/framework",
                "/system_ext/framework",
                "/my_product/framework",
        };
        for (String dir : scanDirs) {
            File[] entries = new File(dir).listFiles();
            if (entries == null) {
                // listFiles returns null both for a missing folder and for one that cannot be
                // read; only the second case counts as an incomplete scan.
                if (new File(dir).isDirectory()) scanComplete = false;
                continue;
            }
            for (File e : entries) {
                String name = e.getName();
                if (!name.endsWith(".jar")) continue;
                if (!name.contains("oplus") && !name.contains("services")) continue;
                String path = e.getAbsolutePath();
                // The order matters here: files that are not regular files are skipped before
                // seen.add, and add returns false for a path already probed.
                if (!e.isFile() || !seen.add(path)) continue;
                sawJar = true;
                try {
                    if (containsGate(path)) return new GateScan(path, true);
                } catch (IOException | SecurityException ex) {
                    Log.w(TAG, "scan jar incomplete: " + path + " " + ex);
                    scanComplete = false;
                }
            }
        }
        // When no jar exists anywhere, a null result is reported as incomplete and not as a proven
        // absence.
        if (!sawJar) scanComplete = false;
        return new GateScan(null, scanComplete);
    }

    public static final class GateScan {
        public final String jarPath;
        public final boolean complete;

        private GateScan(String jarPath, boolean complete) {
            this.jarPath = jarPath;
            this.complete = complete;
        }
    }

    static boolean containsGate(String jarPath) throws IOException {
        return ArchiveClassProbe.containsClass(new File(jarPath), GATE_CLASS_NAME);
    }

    private static String safeLower(String s) {
        return s == null ? "" : s.toLowerCase();
    }
}
