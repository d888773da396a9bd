/*
 * Keeps the desktop widget's display settings in a private SharedPreferences file and normalizes
 * them on read. Each getter maps unknown or out-of-range stored values to a valid default, and
 * several setters clamp before writing with apply(). rowsForHeight combines the layout size
 * constants with a row limit to estimate how many rows fit. showCode migrates the old inverted
 * hide flag the first time it is read.
 */
package io.github.zalritro.pickupcode;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 桌面小部件偏好：主题、透明度、调色板、字号、显示内容与行数。
 */
public final class WidgetPrefs {

    private static final String PREFS = "pickup_widget";
    private static final String KEY_FONT = "font_scale";
    private static final String KEY_SHOW_PLACE = "show_place";
    private static final String KEY_SHOW_CODE = "show_code";
    /** 旧版「隐藏验证码」开关——被「显示开关」取代后仅作迁移来源，读取一次即删 */
    @Deprecated private static final String KEY_HIDE_CODE = "hide_code";
    /** 小部件行数上限：0=随高度自适应（默认），1..20=用户固定上限 */
    private static final String KEY_MAX_ROWS = "max_rows";

    public static final int FONT_SMALL = 0;
    public static final int FONT_NORMAL = 1;
    public static final int FONT_LARGE = 2;

    /** 默认 {@link #FONT_NORMAL}（越界值也回落到正常） */
    public static int fontLevel(Context ctx) {
        int v = prefs(ctx).getInt(KEY_FONT, FONT_NORMAL);
        // Guards against values stored outside the three levels; for example, a stored 5 reads as
        // FONT_NORMAL.
        return (v < FONT_SMALL || v > FONT_LARGE) ? FONT_NORMAL : v;
    }

    public static void setFontLevel(Context ctx, int level) {
        prefs(ctx).edit().putInt(KEY_FONT, Math.max(FONT_SMALL, Math.min(FONT_LARGE, level))).apply();
    }

    private static SharedPreferences prefs(Context ctx) {
        // Uses the application context, so any Context, including a widget's, reaches the same
        // file.
        return ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    // ---- 主题 / 透明度 / 调色板 ----

    /** 单色：{@code light}/{@code dark}（默认） */
    public static String theme(Context ctx) {
        return prefs(ctx).getString("widget_theme", "dark");
    }

    public static void setTheme(Context ctx, String v) {
        prefs(ctx).edit().putString("widget_theme", v).apply();
    }

    /** 透明度固定 7 档（不透明度百分比）：
     * [92 实底, 84, 76, 62 半透, 48, 30, 0 全透]，存值兼容旧版命名（solid/half/clear）与任意百分比，读取时就近归档 */
    public static final int[] ALPHA_STEPS = {92, 84, 76, 62, 48, 30, 0};
    public static final String[] ALPHA_NAMES = {"实底", "微透", "轻透", "半透", "偏透", "很透", "全透"};

    /** 当前生效透明度百分比（0-100） */
    public static int alphaPct(Context ctx) {
        // Stored as a string so that legacy names (solid, half, clear) and numeric percentages
        // share one key.
        String s = prefs(ctx).getString("widget_alpha", "92");
        if ("solid".equals(s)) return 92;
        if ("half".equals(s)) return 62;
        if ("clear".equals(s)) return 0;
        try {
            int v = Integer.parseInt(s);
            // Snaps any number to the nearest step, and the strict < keeps the earlier, more
            // opaque step on ties. For example, 70 gives distances 22, 14, 6, 8…, so it reads as
            // 76. A stored 55 ties 62 and 48 and reads as 62.
            int best = 0, bd = 999;
            for (int i = 0; i < ALPHA_STEPS.length; i++) {
                int d = Math.abs(ALPHA_STEPS[i] - v);
                if (d < bd) { bd = d; best = i; }
            }
            return ALPHA_STEPS[best];
        } catch (Throwable t) {
            return 92;
        }
    }

    /** 当前生效透明度档位下标（0-6） */
    public static int alphaIndex(Context ctx) {
        int v = alphaPct(ctx);
        // alphaPct always returns an ALPHA_STEPS entry, so this loop always finds a match.
        for (int i = 0; i < ALPHA_STEPS.length; i++) if (ALPHA_STEPS[i] == v) return i;
        return 0;
    }

    /** 按百分比设置透明度 */
    public static void setAlphaPct(Context ctx, int pct) {
        // Any percentage is stored as given, and snapping to a step happens on read.
        prefs(ctx).edit().putString("widget_alpha", String.valueOf(pct)).apply();
    }

    /** 兼容旧调用：返回当前百分比字符串 */
    public static String alpha(Context ctx) {
        return String.valueOf(alphaPct(ctx));
    }

    /** 调色板：{@code single}/{@code rainbow}/{@code sunset}/{@code aurora}/
     *  {@code sakura}/{@code custom}（自定义取色）；未知值回落 {@code single} */
    public static String palette(Context ctx) {
        String v = prefs(ctx).getString("widget_palette", "single");
        if ("rainbow".equals(v)) return "rainbow";
        if ("sunset".equals(v)) return "sunset";
        if ("aurora".equals(v)) return "aurora";
        if ("sakura".equals(v)) return "sakura";
        if ("custom".equals(v)) return "custom";
        return "single";
    }

    public static void setPalette(Context ctx, String v) {
        // Null is stored as single. Other unknown strings are kept as written but read back as
        // single.
        prefs(ctx).edit().putString("widget_palette", v == null ? "single" : v).apply();
    }

    /** 自定义取色（默认 0xFF845EF7） */
    public static int customColor(Context ctx) {
        return prefs(ctx).getInt("widget_custom_color", 0xFF845EF7);
    }

    public static void setCustomColor(Context ctx, int color) {
        prefs(ctx).edit().putInt("widget_custom_color", color).apply();
    }

    /** 字号档位对应的缩放倍数 */
    public static float fontScale(Context ctx) {
        // fontLevel has already normalized the stored value, so the default branch covers only
        // FONT_NORMAL.
        switch (fontLevel(ctx)) {
            case FONT_SMALL:
                return 0.88f;
            case FONT_LARGE:
                return 1.18f;
            default:
                return 1.0f;
        }
    }

    /** 是否显示位置文案（默认开） */
    public static boolean showPlace(Context ctx) {
        return prefs(ctx).getBoolean(KEY_SHOW_PLACE, true);
    }

    public static void setShowPlace(Context ctx, boolean on) {
        prefs(ctx).edit().putBoolean(KEY_SHOW_PLACE, on).apply();
    }

    /** 位置文案生效状态：验证码本身不展示时位置文案无处附着，不渲染 */
    public static boolean showPlaceEffective(Context ctx) {
        return showCode(ctx) && showPlace(ctx);
    }

    /** 行数上限；0=随高度自适应（默认），有正数即作为用户固定值（封顶 20） */
    public static int maxRows(Context ctx) {
        int v = prefs(ctx).getInt(KEY_MAX_ROWS, 0);
        // A stored 25 reads as 20, and zero or a negative value reads as 0 (fit to height).
        return v > 0 ? Math.min(20, v) : 0;
    }

    public static void setMaxRows(Context ctx, int n) {
        // Clamps to 0..20 before storing, so a negative n saves 0.
        prefs(ctx).edit().putInt(KEY_MAX_ROWS, Math.max(0, Math.min(20, n))).apply();
    }

    // ---- "仅待处理 / 全部"切换 ----
    public static final int SHOW_PENDING = 0;   // 仅展示待处理
    public static final int SHOW_ALL = 1;       // 全部
    private static final String KEY_SHOW_MODE = "show_mode";

    public static int showMode(Context ctx) {
        int v = prefs(ctx).getInt(KEY_SHOW_MODE, SHOW_PENDING);
        // Any stored value other than SHOW_ALL reads as SHOW_PENDING.
        return v == SHOW_ALL ? SHOW_ALL : SHOW_PENDING;
    }

    public static void setShowMode(Context ctx, int mode) {
        prefs(ctx).edit().putInt(KEY_SHOW_MODE, mode == SHOW_ALL ? SHOW_ALL : SHOW_PENDING).apply();
    }

    public static boolean showAll(Context ctx) {
        return showMode(ctx) == SHOW_ALL;
    }

    /** 一行的最小高度 dp */
    public static final int ROW_MIN_DP = 36;

    /**
     * 按小部件高度估算可容纳的行数。
     *
     * @param heightDp 小部件高度（dp），未知时为 0
     * @param widthDp  小部件宽度（dp），窄于 150 时最多 3 行
     * @param maxRows  行数上限
     */
    public static int rowsForHeight(int heightDp, int widthDp, int maxRows) {
        if (heightDp <= 0) return 3; // 未知高度保守退化
        // 扣除内边距与标题栏等固定高度
        int avail = heightDp - 46;
        // For example, a height of 40 gives avail -6, which yields a single row.
        if (avail <= 0) return 1;
        int rows = Math.min(avail / ROW_DP, Math.max(1, maxRows)); // 最少 1 行
        if (widthDp > 0 && widthDp < 150) rows = Math.min(rows, 3);
        return Math.max(1, rows);
    }

    /** 验证码显示开关，默认开 */
    public static boolean showCode(Context ctx) {
        SharedPreferences sp = prefs(ctx);
        // contains() tells an explicit false apart from an unset key, so migration runs only while
        // show_code is absent.
        if (sp.contains(KEY_SHOW_CODE)) {
            return sp.getBoolean(KEY_SHOW_CODE, true);
        }
        // 迁移旧 hide_code（取反语义）到 show_code，只跑一次
        boolean migrated = !sp.getBoolean(KEY_HIDE_CODE, false);
        // Writes the new key and removes the old one in one apply(), so later calls take the first
        // branch.
        sp.edit().putBoolean(KEY_SHOW_CODE, migrated).remove(KEY_HIDE_CODE).apply();
        return migrated;
    }

    public static void setShowCode(Context ctx, boolean on) {
        prefs(ctx).edit().putBoolean(KEY_SHOW_CODE, on).apply();
    }

    // 布局尺寸（dp）
    public static final int PAD_DP = 20;
    public static final int HEADER_DP = 26;
    /**
     * The per-row height that rowsForHeight divides the available height by.
     */
    public static final int ROW_DP = 36;

    private WidgetPrefs() {}
}
