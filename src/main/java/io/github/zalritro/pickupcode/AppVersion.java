package io.github.zalritro.pickupcode;

import android.content.Context;
import android.content.pm.PackageInfo;

public final class AppVersion {
    /**
     * Returned whenever the installed version name is missing, blank or has no leading digits.
     */
    private static final String FALLBACK = "4.0.3";

    private AppVersion() {}

    /**
     * Runtime version name reduced to its leading digits-and-dots part (e.g. "4.0.3").
     */
    public static String dotted(Context ctx) {
        if (ctx == null) return FALLBACK;
        try {
            PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            String raw = pi.versionName;
            if (raw == null || raw.trim().isEmpty()) return FALLBACK;
            return stripSuffix(raw.trim());
        } catch (Throwable ignored) {
            return FALLBACK;
        }
    }

    public static int code(Context ctx) {
        if (ctx == null) return 0;
        try {
            PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            // Narrowing to int drops the upper 32 bits of the long version code.
            return (int) pi.getLongVersionCode();
        } catch (Throwable ignored) {
            return 0;
        }
    }

    /**
     * "V4.0.3" — the dotted version with a "V" prefix.
     */
    public static String label(Context ctx) {
        return "V" + dotted(ctx);
    }

    /**
     * Numeric comparison on leading-number parts. Returns &lt;0 if a&lt;b, 0 if equal, &gt;0 if a&gt;b.
     * Non-numeric tails of a part are ignored.
     */
    public static int compare(String a, String b) {
        try {
            String[] pa = split(a), pb = split(b);
            int n = Math.max(pa.length, pb.length);
            for (int i = 0; i < n; i++) {
                // Missing parts count as zero, so "4.0" equals "4.0.0".
                int xa = i < pa.length ? leadingNumber(pa[i]) : 0;
                int xb = i < pb.length ? leadingNumber(pb[i]) : 0;
                // Subtraction is safe here because leadingNumber never returns a negative value.
                if (xa != xb) return xa - xb;
            }
            return 0;
        } catch (Throwable ignored) {
            // compare returns "equal" on any failure, so isNewer then reports false.
            return 0;
        }
    }

    public static boolean isNewer(String candidate, String current) {
        return compare(candidate, current) > 0;
    }

    /**
     * Keeps only the leading digits-and-dots part of a version name, without trailing dots.
     * Falls back to FALLBACK when nothing is left.
     */
    public static String stripSuffix(String v) {
        if (v == null) return FALLBACK;
        String s = v.trim();
        if (s.isEmpty()) return FALLBACK;
        // 1. trim trailing dots first
        while (s.endsWith(".")) s = s.substring(0, s.length() - 1);
        // 2. find the first char that is neither a digit nor '.'
        int i = s.length();
        for (int j = 0; j < s.length(); j++) {
            char c = s.charAt(j);
            if ((c >= '0' && c <= '9') || c == '.') continue;
            i = j;
            break;
        }
        // 3. slice and trim trailing dots once more (e.g. "4.0.3.beta" -> "4.0.3")
        String head = s.substring(0, i);
        while (head.endsWith(".")) head = head.substring(0, head.length() - 1);
        // Example: "beta" has no leading digits, so it yields FALLBACK.
        return head.isEmpty() ? FALLBACK : head;
    }

    private static String[] split(String v) {
        if (v == null) return new String[0];
        v = v.trim();
        // A trailing dot produces no extra empty part, since String.split drops trailing empty
        // strings.
        return v.split("\\.");
    }

    private static int leadingNumber(String part) {
        if (part == null) return 0;
        part = part.trim();
        int end = 0;
        while (end < part.length() && Character.isDigit(part.charAt(end))) end++;
        // A part such as "rc1" has no leading digits and counts as 0.
        if (end == 0) return 0;
        try {
            // A digit run too large for an int makes parseInt throw, which gives 0.
            return Integer.parseInt(part.substring(0, end));
        } catch (Throwable ignored) {
            return 0;
        }
    }
}
