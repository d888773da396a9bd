package io.github.zalritro.pickupcode;

/**
 * Single source of truth for runtime file locations.
 */
public final class RuntimePaths {

    public static final String PKG = "io.github.zalritro.pickupcode";

    /** Private runtime directory under the app's files dir (sqlite3 binary and native libs). */
    public static final String RT_DIR = "/data/data/" + PKG + "/files/rt";
    /** Same as {@link #RT_DIR}. */
    public static final String DIR = RT_DIR;
    public static final String SQLITE = RT_DIR + "/sqlite3";
    public static final String LIBS = RT_DIR + "/lib";

    /** Shared directory holding the config files. */
    public static final String SYNC_DIR = "/data/local/tmp/pickup_sqlite";
    /** Same as {@link #SYNC_DIR}. */
    public static final String LEGACY_DIR = SYNC_DIR;

    /** Flag file enabling the notification hook. */
    public static final String FLAG_FILE = SYNC_DIR + "/enable_noti_hook";

    /** User rule overlay file. */
    public static final String USER_RULES_FILE = SYNC_DIR + "/user_rules.json";

    /** JSON app state file. */
    public static final String SYNC_FILE = SYNC_DIR + "/app_state.json";

    /** All config files in {@link #SYNC_DIR}. */
    public static final String[] CONFIG_FILES = new String[] {
            SYNC_FILE, FLAG_FILE, USER_RULES_FILE
    };

    /** LD_LIBRARY_PATH prefix for shell commands that use the extracted native libs. */
    public static String ld() {
        // The trailing space lets it go directly before a command, for example ld() + SQLITE + "
        // ...".
        return "LD_LIBRARY_PATH=" + LIBS + " ";
    }

    private RuntimePaths() {}
}
