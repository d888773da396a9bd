package io.github.zalritro.pickupcode;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

/**
 * Rules-fetch integrity and single-source guard (pure: no Android deps).
 *
 * - When both mirrors returned non-empty content and the bodies differ, a
 *   mirror is stale or tampered: {@link #MIRROR_MISMATCH}.
 * - When both agree and the fetched version equals the bundled version, the
 *   body must also match the bundled sha256, otherwise
 *   {@link #BUNDLED_MISMATCH}.
 * - This is best-effort integrity, not tamper-proofing: bodies swapped
 *   consistently on both mirrors are not detected.
 */
public final class RuleIntegrity {

    /** Verdicts. */
    public static final int OK = 0;
    public static final int MIRROR_MISMATCH = 1;
    public static final int BUNDLED_MISMATCH = 2;
    public static final int NO_CONTENT = 3;
    /** Only one mirror returned content. */
    public static final int SINGLE_SOURCE = 4;

    private RuleIntegrity() {}

    /**
     * Judge one fetch round. Pass an empty string (or null) for a mirror that
     * failed or was not attempted.
     *
     * @param contentA one mirror body, "" if absent
     * @param contentB the other mirror body, "" if absent
     * @param bundledHash sha256 of the bundled rules
     * @param fetchedVersion version from the body being applied (0 if unknown)
     * @param bundledVersion version of the bundled rules
     */
    public static int verify(String contentA, String contentB, String bundledHash,
            int fetchedVersion, int bundledVersion) {
        boolean a = contentA != null && !contentA.trim().isEmpty();
        boolean b = contentB != null && !contentB.trim().isEmpty();
        // Input that is only whitespace counts as absent.
        if (!a && !b) return NO_CONTENT;
        // Exactly one mirror answered, so there is nothing to cross-check against.
        if (a != b) return SINGLE_SOURCE;

        // Both mirrors returned content: byte divergence means a mirror is stale
        // or tampered, regardless of whether bundledHash exists.
        if (!sha256(contentA).equals(sha256(contentB))) return MIRROR_MISMATCH;

        // Same version as the bundled copy: the fetched bytes must match the
        // bundled hash. An empty bundledHash skips this check.
        if (bundledHash != null && !bundledHash.isEmpty() && fetchedVersion > 0
                && fetchedVersion == bundledVersion) {
            // Both bodies are equal here, so either could be hashed.
            String applied = sha256(a ? contentA : contentB);
            // The stored hash is trimmed and compared case-insensitively, so uppercase or padded
            // hex still matches.
            if (!applied.equalsIgnoreCase(bundledHash.trim())) return BUNDLED_MISMATCH;
        }
        return OK;
    }

    /** Lowercase hex sha256 of a string's UTF-8 bytes ("" for null). */
    public static String sha256(String s) {
        if (s == null) return "";
        try {
            byte[] h = MessageDigest.getInstance("SHA-256")
                    .digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(h.length * 2);
            for (byte x : h) {
                // Two hex digits per byte with leading zeros kept, for example 0x0a becomes "0a",
                // so the result is always 64 characters.
                sb.append(Character.forDigit((x >> 4) & 0xf, 16));
                sb.append(Character.forDigit(x & 0xf, 16));
            }
            return sb.toString();
        } catch (Throwable t) {
            // A digest failure gives an empty string, which then counts as a mismatch against a
            // real hash.
            return "";
        }
    }

    /** Parse a .sha256 file: "<64hex>  <filename>\n" -> the bare lowercase hex. */
    public static String parseHashFile(String assetText) {
        if (assetText == null) return "";
        String t = assetText.trim();
        if (t.isEmpty()) return "";
        int sp = t.indexOf(' ');
        // A space or tab at index 0 is impossible after trim, so the checks only cut text after
        // the hash.
        if (sp > 0) t = t.substring(0, sp);
        int tab = t.indexOf('\t');
        if (tab > 0) t = t.substring(0, tab);
        return t.trim().toLowerCase(Locale.US);
    }

    /**
     * Auto-update gate: only a strictly newer version replaces the local copy
     * (no rollback to stale rules).
     */
    public static boolean isNewer(int candidateVersion, int currentVersion) {
        // An equal version is not newer, so re-fetching the current version changes nothing.
        return candidateVersion > currentVersion;
    }
}
