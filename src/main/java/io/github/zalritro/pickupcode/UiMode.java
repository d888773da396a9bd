/*
 * Persists the chosen UI mode in a private preferences file and accepts only the two mode
 * constants.
 */
package io.github.zalritro.pickupcode;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 记住用户选择的界面模式:简洁模式 或 高级界面。
 */
public final class UiMode {

    public static final String SIMPLE = "simple";
    public static final String ADVANCED = "advanced";

    private static final String PREFS = "pickup_ui";
    private static final String KEY_MODE = "ui_mode";

    private UiMode() {
    }

    /** 已保存的模式,未选过返回 null。 */
    public static String get(Context ctx) {
        String m = prefs(ctx).getString(KEY_MODE, null);
        // A missing or unrecognized stored value reads as null, so isSimple is false both for
        // advanced and for never chosen.
        return SIMPLE.equals(m) || ADVANCED.equals(m) ? m : null;
    }

    public static boolean isSimple(Context ctx) {
        return SIMPLE.equals(get(ctx));
    }

    public static void set(Context ctx, String mode) {
        // Anything but SIMPLE, null included, is saved as ADVANCED; apply updates memory at once
        // and writes to disk in the background.
        prefs(ctx).edit().putString(KEY_MODE, SIMPLE.equals(mode) ? SIMPLE : ADVANCED).apply();
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getApplicationContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
