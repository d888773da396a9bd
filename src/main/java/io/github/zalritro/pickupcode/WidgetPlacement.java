/*
 * Works out where the pickup widget sits on the home screen and stores it as fractions of screen
 * width and height. remeasure combines two sources: a rectangle file written by the accessibility
 * side, and a root shell query of the launcher database, which can also bring a pixel rectangle
 * the launcher wrote. When both exist and carry a widget frame, calibrate derives a cell grid, and
 * fromCalib later uses that grid to turn database cell coordinates into pixels. Results are cached
 * in one preferences file and the grid in another; detect and cached read the cache first, and
 * fallback guesses a grid position.
 */
package io.github.zalritro.pickupcode;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 取信Widget在桌面上的放置位置（以屏幕宽高的比例表示）。
 *
 * 检测源：无障碍捕获的矩形、launcher数据库中的格子位置（可附桌面写出的实测矩形）、
 * 网格标定换算，都没有时用默认下半区。
 */
public final class WidgetPlacement {

    /**
     * Preferences file for the cached placement; forget clears only this file, so a saved
     * calibration survives it.
     */
    private static final String PREFS = "widget_placement";
    /**
     * Gap above the first grid row, as a fraction of screen height, used by toRatios.
     */
    private static final float WS_TOP_RATIO = 0.020f;
    /**
     * Largest fraction of screen height the rows may fill in toRatios, so cells shrink on tall
     * grids.
     */
    private static final float WS_MAX_RATIO = 0.860f;

    // 各家launcher的桌面数据库候选包名
    private static final String[] LAUNCHER_PKGS = {
            "com.miui.home",            // 小米/HyperOS
            "com.hihonor.home",         // 荣耀MagicOS
            "com.android.launcher3",    // 原生Android/Pixel
            "com.google.android.apps.nexuslauncher",
            "com.coloros.launcher",     // ColorOS(OPPO)
            "com.oppo.launcher",
            "com.bbk.launcher2",        // OriginOS(VIVO)
            "com.sec.android.app.launcher", // 三星OneUI
    };

    /**
     * Separate preferences file for the grid calibration written by calibrate and read by calib.
     */
    private static final String PREF_CALIB = "widget_calib";

    /** 格子网格标定：屏幕像素下的单元格尺寸、网格原点及取信内容内缩。 */
    public static final class Calib {
        /**
         * Cell width and height in screen pixels; valid() needs both above zero.
         */
        public float cellW, cellH;
        /**
         * Screen pixel position of the top-left corner of cell (0,0); it can be negative, down to
         * the limits calibrate accepts.
         */
        public float originX, originY;
        /** 取信内容相对widget外框的内缩：marginL=左、marginR=右、marginT=上、marginB=下 */
        public float marginL, marginR, marginT, marginB;
        /**
         * Wall-clock milliseconds when calibrate produced this grid.
         */
        public long at;
        /**
         * Margins and origin are not checked here, so a grid with zero margins is still valid.
         */
        public boolean valid() { return cellW > 0 && cellH > 0; }
    }

    /** Widget预览框四边外扩的dp */
    public static final float PREVIEW_PAD_DP = 12f;

    /**
     * Content box as fractions of the screen, 0 to 1, with left and top measured from the top-left
     * corner.
     */
    public float top, bottom, left, right;
    /**
     * Default grid of 5 columns by 9 rows, used until a database read or saved cache replaces it.
     */
    public int rows = 9, cols = 5;
    /**
     * Launcher cell position and span; a span of zero means unknown, and frameRatios, cardInset
     * and fromCalib then give up.
     */
    public int cellX = 0, cellY = 0, spanX = 0, spanY = 0;
    /**
     * App widget id this placement belongs to, or -1 when no widget was found.
     */
    public int widgetId = -1;
    /** 是否为实测位置（非兜底默认值） */
    public boolean measured = false;
    /** 是否来自桌面实测矩形 */
    public boolean fromLauncher = false;
    /**
     * Set only by readA11yRect, which also sets fromLauncher.
     */
    public boolean fromA11y = false;
    /**
     * Set only when fromCalib converted cell coordinates through the saved grid.
     */
    public boolean fromCalib = false;
    /**
     * Milliseconds when save last wrote this record; cached compares it with the accessibility
     * file's modification time.
     */
    public long savedAt = 0L;
    /**
     * Milliseconds of the source data: the modification time of the accessibility file, or the
     * database's newest stat time in seconds times 1000.
     */
    public long sourceAt = 0L;

    /** 无障碍捕获的widget外框与取信内容矩形（屏幕像素）+ 屏幕分辨率 */
    public int hostL = 0, hostT = 0, hostR = 0, hostB = 0;
    /**
     * Content rectangle in screen pixels from the accessibility file; all zeros means absent, as
     * hasPx checks.
     */
    public int pxL = 0, pxT = 0, pxR = 0, pxB = 0;
    /** 无障碍上报的网格单元像素尺寸 */
    public int cellWpx = 0, cellHpx = 0;
    /**
     * Screen size the pixel fields were measured against; zero when unknown, and frameRatios then
     * asks the system.
     */
    public int screenW = 0, screenH = 0;

    /** 消费侧统一入口：有缓存用缓存，没有就重检测。 */
    public static WidgetPlacement detect(Context ctx) {
        // Any cached record wins even if stale, since load returns whatever was last saved.
        WidgetPlacement cached = load(ctx);
        if (cached != null) return cached;
        return remeasure(ctx);
    }

    /** 强制重测：用最新可用源（主屏DB与无障碍矩形中较新者）。
     *  DB读不到且root未就绪时短等一下再试一次。 */
    public static WidgetPlacement remeasure(Context ctx) {
        // Database read first; it needs the root shell and returns null when no widget id exists.
        WidgetPlacement fromDb = readFromDb(ctx);
        if (fromDb == null && !RootShell.isReady()) {
            // Waits 800 ms and retries once if the shell was not yet ready; an interrupt is
            // swallowed and the retry still runs.
            try { Thread.sleep(800); } catch (Throwable ignored) {}
            fromDb = readFromDb(ctx);
        }
        WidgetPlacement fromA11y = readA11yRect(ctx);
        // A tie in timestamps goes to the accessibility rectangle, because its pixels are measured
        // rather than computed.
        if (fromA11y != null && (fromDb == null || fromA11y.sourceAt >= fromDb.sourceAt)) {
            // Stores a grid from this frame and the database cells, so later database-only reads
            // can be converted by fromCalib.
            calibrate(ctx, fromA11y, fromDb);
            // 格子坐标、跨度与行列一律取自同次DB读取
            if (fromDb != null) {
                // The accessibility file reports only span and cell size, so position and grid
                // come from the database read.
                fromA11y.cellX = fromDb.cellX; fromA11y.cellY = fromDb.cellY;
                fromA11y.spanX = fromDb.spanX; fromA11y.spanY = fromDb.spanY;
                fromA11y.cols = fromDb.cols; fromA11y.rows = fromDb.rows;
            }
            save(ctx, fromA11y);
            return fromA11y;
        }
        if (fromDb != null) {
            // If a calibration exists it replaces the ratios from toRatios and from a launcher
            // rectangle; if it fails, those ratios stay.
            fromCalib(ctx, fromDb);
            save(ctx, fromDb);
            return fromDb;
        }
        // Reached only when the database read failed; the accessibility rectangle is saved without
        // cell coordinates or a grid.
        if (fromA11y != null) {
            save(ctx, fromA11y);
            return fromA11y;
        }
        return null;
    }

    /** 宽松读取：有缓存就用（可能陈旧），无障碍矩形更新时覆盖；widgetId不符返回null。 */
    public static WidgetPlacement cached(Context ctx) {
        // Unlike detect, this never runs the root query, so it is cheap.
        WidgetPlacement cached = load(ctx);
        WidgetPlacement fromA11y = readA11yRect(ctx);
        // Strictly newer than the last save, so a file already cached is not written again each
        // call.
        if (fromA11y != null && (cached == null || fromA11y.sourceAt > cached.savedAt)) {
            save(ctx, fromA11y);
            cached = fromA11y;
        }
        if (cached == null) return null;
        int wid = firstWidgetId(ctx);
        // A record is dropped only when both ids are positive and differ; an unknown id on either
        // side keeps it.
        if (cached.widgetId > 0 && wid > 0 && cached.widgetId != wid) return null;
        return cached;
    }

    /** 兜底默认：按标准网格放在中部（无widget时预览用） */
    public static WidgetPlacement fallback(Context ctx) {
        // With a 1080x2400 screen toRatios gives cell min(216, 229.3)=216, top (48+432)/2400=0.20,
        // bottom 912/2400=0.38, left 0 and right 0.8.
        WidgetPlacement w = new WidgetPlacement();
        w.cols = 5; w.rows = 9;
        w.cellX = 0; w.cellY = 2; w.spanX = 4; w.spanY = 2;
        // Callers can tell this guess apart from a real measurement by the false measured flag.
        w.measured = false; // 非真实测量
        int[] s = screenSize(ctx);
        w.toRatios(s[0], s[1]);
        return w;
    }

    /**
     * True when at least one instance of the pickup widget provider is placed.
     */
    public static boolean hasWidget(Context ctx) { return firstWidgetId(ctx) >= 0; }

    /** 清掉缓存的位置。 */
    public static void forget(Context ctx) {
        try { ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply(); }
        catch (Throwable ignored) {}
    }

    /** 读无障碍捕获的取信内容矩形「RECT|…|左|上|右|底|屏宽|屏高[|单元宽|单元高|跨X|跨Y]」。 */
    private static WidgetPlacement readA11yRect(Context ctx) {
        try {
            // The file lives in this app's private files directory.
            File f = new File(ctx.getFilesDir(), "a11y_widget_rect.txt");
            if (!f.exists()) return null;
            // 第2行 HOST|l|t|r|b（可选）为widget外框
            String line, line2;
            try (BufferedReader r = new BufferedReader(new FileReader(f))) {
                line = r.readLine();
                line2 = r.readLine();
            }
            // The line after RECT holds an unused field, so coordinates start at index 2, as in
            // the format documented above.
            if (line == null || !line.startsWith("RECT|")) return null;
            String[] p = line.split("\\|");
            if (p.length < 8) return null; // 字段不足就不用
            int l = Integer.parseInt(p[2].trim()), t = Integer.parseInt(p[3].trim());
            int r = Integer.parseInt(p[4].trim()), b = Integer.parseInt(p[5].trim());
            int sw = Integer.parseInt(p[6].trim()), sh = Integer.parseInt(p[7].trim());
            // Rejects an empty rectangle or one reaching past the reported screen size; the left
            // and top edges are not checked against zero.
            if (sw <= 0 || sh <= 0 || r <= l || b <= t || r > sw || b > sh) return null;
            WidgetPlacement w = new WidgetPlacement();
            w.widgetId = firstWidgetId(ctx);
            // For RECT|…|108|480|972|912|1080|2400 this gives left 0.1, top 0.2, right 0.9 and
            // bottom 0.38.
            w.top = t / (float) sh; w.bottom = b / (float) sh;
            w.left = l / (float) sw; w.right = r / (float) sw;
            w.measured = true; w.fromLauncher = true; w.fromA11y = true;
            // File modification time stands for when the rectangle was captured; remeasure and
            // cached compare it with other times.
            w.savedAt = f.lastModified(); w.sourceAt = f.lastModified();
            w.pxL = l; w.pxT = t; w.pxR = r; w.pxB = b;
            w.screenW = sw; w.screenH = sh;
            // The four trailing fields are optional; an unparsable one becomes 0 rather than
            // failing the read.
            if (p.length >= 12) {
                w.cellWpx = parseIntOr(p[8], 0); w.cellHpx = parseIntOr(p[9], 0);
                w.spanX = parseIntOr(p[10], 0); w.spanY = parseIntOr(p[11], 0);
            }
            // Spans count only as a pair; one missing or non-positive value clears both, marking
            // the span unknown.
            if (w.spanX <= 0 || w.spanY <= 0) { w.spanX = 0; w.spanY = 0; }
            if (line2 != null && line2.startsWith("HOST|")) {
                String[] h = line2.split("\\|");
                if (h.length >= 5) {
                    int hl = parseIntOr(h[1], 0), ht = parseIntOr(h[2], 0);
                    int hr = parseIntOr(h[3], 0), hb = parseIntOr(h[4], 0);
                    // An empty or inverted HOST frame is ignored, leaving zeros so hasHost stays
                    // false.
                    if (hr > hl && hb > ht) {
                        w.hostL = hl; w.hostT = ht; w.hostR = hr; w.hostB = hb;
                    }
                }
            }
            Log.d("PICKUPDEBUG", "使用无障碍矩形: " + l + "," + t + " - " + r + "," + b
                    + " cell=" + w.cellWpx + "x" + w.cellHpx + " span=" + w.spanX + "x" + w.spanY);
            return w;
        } catch (Throwable e) {
            Log.w("PICKUPDEBUG", "读无障碍矩形失败: " + e);
            return null;
        }
    }

    /** 一次root查询：遍历各家launcher数据库找widget格子位置；文件为WAL模式时mtime可能
     *  没更新，所以连-wal等一起看更新时间。同一条命令还顺手读桌面写出的像素矩形。 */
    private static WidgetPlacement readFromDb(Context ctx) {
        int wid = firstWidgetId(ctx);
        // Without a placed widget there is nothing to look up in any launcher database.
        if (wid < 0) return null;
        StringBuilder sb = new StringBuilder();
        // 尾部两列为主屏已占用的最大列/行，用于推断网格尺寸
        sb.append("RES=''; for P in");
        for (String pkg : LAUNCHER_PKGS) sb.append(' ').append(pkg);
        // Each launcher is tried under /data/user_de/0 then /data/data, over every launcher*.db,
        // which covers databases named per grid.
        sb.append("; do [ -n \"$RES\" ] && break; for B in /data/user_de/0 /data/data; do [ -n \"$RES\" ] && break; for F in $B/$P/databases/launcher*.db; do [ -f \"$F\" ] || continue; ");
        // Runs the app's own sqlite3 binary; itemType 4 with the widget's id selects its row, and
        // the subqueries take the furthest column and row used on container -100.
        sb.append("R=$(/data/data/io.github.zalritro.pickupcode/files/rt/sqlite3 \"$F\" \"select cellX||','||cellY||','||spanX||','||spanY||','||ifnull((select max(cellX+spanX) from favorites where container=-100),0)||','||ifnull((select max(cellY+spanY) from favorites where container=-100),0) from favorites where appWidgetId=")
                .append(wid).append(" and itemType=4 limit 1\" 2>/dev/null);");
        // The newest of the stat times of the database and its -wal, -journal and -shm files
        // becomes the source time, since WAL writes may leave the main file's time unchanged.
        sb.append(" [ -n \"$R\" ] && { MT=$(stat -c %Y \"$F\" 2>/dev/null || echo 0); for X in \"$F-wal\" \"$F-journal\" \"$F-shm\"; do M2=$(stat -c %Y \"$X\" 2>/dev/null || echo 0); [ \"$M2\" -gt \"$MT\" ] && MT=$M2; done;");
        sb.append(" RES=\"HIT|$F|$MT|$R\"; break; };");
        // Prints either HIT|path|time|cells or NONE.
        sb.append(" done; done; done; [ -n \"$RES\" ] && echo \"$RES\" || echo NONE;");
        // 读桌面写出的widget实测像素矩形
        sb.append(" RB=''; for Q in");
        for (String pkg : LAUNCHER_PKGS) sb.append(' ').append(pkg);
        // Finds the first line starting with the widget id and a bar in the launcher's rectangle
        // file, stopping at the first launcher that has one.
        sb.append("; do F2=/data/data/$Q/files/pickup_widget_rect.txt; [ -f \"$F2\" ] || continue; RB=$(grep -m1 \"^").append(wid).append("|\" \"$F2\" 2>/dev/null); [ -n \"$RB\" ] && break; done;");
        // RECT| is always printed, so an empty match leaves too few fields and applyLauncherRect
        // ignores it.
        sb.append(" echo \"RECT|$RB\"");
        String out;
        try { out = RootShell.exec(sb.toString(), 20000); }
        catch (Throwable e) { Log.w("PICKUPDEBUG", "placement exec 抛错: " + e); return null; }
        Log.d("PICKUPDEBUG", "placement id=" + wid + " 输出=" + out);
        if (out == null) return null;
        String body = out.trim();
        // Without a HIT line the output is treated as a failure, even if a RECT line came through.
        if (body.indexOf("HIT|") < 0) return null; // NONE 或输出被截断：宁可当失败，别误判
        String hit = null, rect = null;
        for (String l : body.split("\n")) {
            l = l.trim();
            if (l.startsWith("HIT|")) hit = l;
            else if (l.startsWith("RECT|")) rect = l;
        }
        if (hit == null) return null;
        try {
            String[] f = hit.split("\\|"); // HIT|F|mtime|cx,cy,sx,sy,cols,rows
            if (f.length < 4) return null;
            String path = f[1];
            String[] xy = f[3].trim().split(",");
            if (xy.length < 4) return null;
            WidgetPlacement w = new WidgetPlacement();
            w.cellX = Integer.parseInt(xy[0].trim());
            w.cellY = Integer.parseInt(xy[1].trim());
            w.spanX = Integer.parseInt(xy[2].trim());
            w.spanY = Integer.parseInt(xy[3].trim());
            w.widgetId = wid;
            w.measured = true;
            // stat gives epoch seconds, so this scales to milliseconds to compare with the
            // accessibility file's time.
            w.sourceAt = parseIntOr(f[2], 0) * 1000L;
            int srcCols = xy.length > 4 ? parseIntOr(xy[4], 0) : 0;
            int srcRows = xy.length > 5 ? parseIntOr(xy[5], 0) : 0;
            // DB推得的行列不合理时用文件名里的网格兜底
            int[] gr = gridFromName(path);
            // The used extent is a grid size only when larger than the span and at most 12; a
            // widget spanning all columns, 4 of 4, falls back to the filename grid.
            w.cols = (srcCols > w.spanX && srcCols <= 12) ? srcCols : gr[0];
            w.rows = (srcRows > w.spanY && srcRows <= 14) ? srcRows : gr[1];
            int[] s = screenSize(ctx);
            w.screenW = s[0]; w.screenH = s[1];
            // Grid ratios come first so a placement exists even when no launcher rectangle is
            // found.
            w.toRatios(s[0], s[1]); // 先按标准网格算；下面有实测矩形就覆盖
            // Runs last so a measured rectangle overrides the computed ratios.
            applyLauncherRect(w, rect);
            return w;
        } catch (Throwable e) { return null; }
    }

    /** 用桌面写出的实测像素矩形覆盖比例。 */
    private static void applyLauncherRect(WidgetPlacement w, String rect) {
        if (rect == null) return;
        try {
            String[] p = rect.split("\\|"); // RECT|widgetId|left|top|right|bottom|screenW|screenH
            if (p.length < 8) return;
            int l = Integer.parseInt(p[2].trim()), t = Integer.parseInt(p[3].trim());
            int r = Integer.parseInt(p[4].trim()), b = Integer.parseInt(p[5].trim());
            int sw = Integer.parseInt(p[6].trim()), sh = Integer.parseInt(p[7].trim());
            // Unlike the accessibility reader, this does not check the rectangle against the
            // screen size.
            if (sw <= 0 || sh <= 0 || r <= l || b <= t) return;
            w.left = l / (float) sw; w.right = r / (float) sw;
            w.top = t / (float) sh; w.bottom = b / (float) sh;
            w.measured = true;
            w.fromLauncher = true;
            Log.d("PICKUPDEBUG", "使用桌面真实矩形: " + l + "," + t + " - " + r + "," + b);
        } catch (Throwable e) { Log.w("PICKUPDEBUG", "解析桌面矩形失败: " + e); }
    }

    private static int parseIntOr(String s, int dflt) {
        // Covers a null string, blanks and non-numeric text alike.
        try { return Integer.parseInt(s.trim()); } catch (Throwable e) { return dflt; }
    }

    /** 从主屏db文件名取标准网格(如 launcher_4x6.db → 4列6行)。 */
    private static int[] gridFromName(String path) {
        try {
            String name = path.substring(path.lastIndexOf('/') + 1);
            // Takes the first number pair in the file name only, ignoring directory names.
            Matcher m = Pattern.compile("(\\d+)[xX](\\d+)").matcher(name);
            if (m.find()) {
                int c = Integer.parseInt(m.group(1)), r = Integer.parseInt(m.group(2));
                // Only 3 to 8 columns and 4 to 12 rows count; launcher_9x6.db or launcher.db yield
                // the 5x9 default.
                if (c >= 3 && c <= 8 && r >= 4 && r <= 12) return new int[]{c, r};
            }
        } catch (Throwable ignored) {}
        return new int[]{5, 9};
    }

    /** 按标准网格换算比例：正方形单元格，边长取列宽与可用高度/行数中较小者。 */
    private void toRatios(int sw, int sh) {
        if (sw <= 0 || sh <= 0) { // 无屏幕尺寸时用默认下半区、全宽
            top = 0.33f; bottom = 0.62f;
            left = 0f; right = 1f;
            return;
        }
        int cols = Math.max(1, this.cols), rows = Math.max(1, this.rows);
        // Square cells: the smaller of column width and the row height allowed within WS_MAX_RATIO
        // of the screen height.
        float cell = Math.min(sw / (float) cols, sh * WS_MAX_RATIO / rows);
        float topOff = sh * WS_TOP_RATIO;
        top = (topOff + cellY * cell) / sh;
        bottom = (topOff + (cellY + spanY) * cell) / sh;
        left = (cellX * cell) / sw;
        right = ((cellX + spanX) * cell) / sw;
        // Clamping keeps each box at least 5% of the screen in both directions and inside the 0 to
        // 1 range.
        top = Math.max(0f, Math.min(0.95f, top));
        bottom = Math.max(top + 0.05f, Math.min(1f, bottom));
        left = Math.max(0f, Math.min(0.95f, left));
        right = Math.max(left + 0.05f, Math.min(1f, right));
    }

    /** dp→px；取不到屏幕密度时按3倍估算 */
    private static int dp(Context ctx, float dp) {
        try {
            // With density 3, the 12 dp preview pad becomes 36 px.
            return Math.round(ctx.getResources().getDisplayMetrics().density * dp);
        } catch (Throwable e) {
            return Math.round(dp * 3);
        }
    }

    private static int[] screenSize(Context ctx) {
        try {
            WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
            if (wm != null) {
                // On Android 11 and newer the maximum window bounds give the full display size.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    Rect b = wm.getMaximumWindowMetrics().getBounds();
                    return new int[]{b.width(), b.height()};
                }
                DisplayMetrics dm = new DisplayMetrics();
                wm.getDefaultDisplay().getRealMetrics(dm);
                return new int[]{dm.widthPixels, dm.heightPixels};
            }
        } catch (Throwable ignored) {}
        // Used when there is no window manager or the calls above throw.
        DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
        return new int[]{dm.widthPixels, dm.heightPixels};
    }

    private static int firstWidgetId(Context ctx) {
        try {
            // Only the first id counts; with several instances of the widget, the rest are ignored
            // throughout this class.
            int[] ids = AppWidgetManager.getInstance(ctx).getAppWidgetIds(
                    new ComponentName(ctx.getPackageName(),
                            "io.github.zalritro.pickupcode.PickupWidgetProvider"));
            if (ids != null && ids.length > 0) return ids[0];
        } catch (Throwable ignored) {}
        return -1;
    }

    /**
     * widget外框的屏幕比例矩形 float[]{left,top,right,bottom}（0~1）。无信任源返回null。
     * 优先用无障碍外框，其次按网格标定换算。
     */
    public float[] frameRatios(Context ctx) {
        int sw = screenW, sh = screenH;
        // The stored size matches the pixel fields when they came from the accessibility file;
        // otherwise the current screen is used.
        if (sw <= 0 || sh <= 0) { int[] s = screenSize(ctx); sw = s[0]; sh = s[1]; }
        if (sw <= 0 || sh <= 0) return null;
        // The captured widget frame wins over the calibrated grid whenever it is non-empty.
        if (hasHost()) return new float[]{hostL / (float) sw, hostT / (float) sh,
                hostR / (float) sw, hostB / (float) sh};
        Calib cb = calib(ctx);
        if (cb == null || !cb.valid() || spanX <= 0 || spanY <= 0) return null;
        // Frame edges come from the grid origin plus cell index times cell size, with span times
        // cell size for width and height.
        float wl = cb.originX + cellX * cb.cellW, wt = cb.originY + cellY * cb.cellH;
        return new float[]{wl / sw, wt / sh,
                (wl + spanX * cb.cellW) / sw, (wt + spanY * cb.cellH) / sh};
    }

    /** 预览框比例：取信框四边外扩PREVIEW_PAD_DP。 */
    public float[] previewRatios(Context ctx) {
        int[] s = screenSize(ctx);
        if (s[0] <= 0 || s[1] <= 0) return null;
        // Padding becomes ratios per axis: 36 px is 0.0333 of a 1080 px width and 0.015 of a 2400
        // px height.
        float px = dp(ctx, PREVIEW_PAD_DP) / (float) s[0];
        float py = dp(ctx, PREVIEW_PAD_DP) / (float) s[1];
        float l = left - px, t = top - py, r = right + px, b = bottom + py;
        // The padded box is not clamped here, so it may extend past 0 or 1; previewCropRatios
        // clamps it.
        if (r <= l || b <= t) return null;
        return new float[]{l, t, r, b};
    }

    /** 预览裁切框：限制在屏幕内，底部给导航栏留出空间。 */
    public float[] previewCropRatios(Context ctx) {
        float[] r = previewRatios(ctx);
        if (r == null) return null;
        int[] s = screenSize(ctx);
        if (s[0] <= 0 || s[1] <= 0) return r;
        // The bottom limit is the screen height minus 20 dp; at density 3 on 2400 px that is 1 −
        // 60/2400 = 0.975.
        float bottomSafe = 1f - (dp(ctx, 20f) / (float) s[1]);
        float l = Math.max(0f, r[0]), t = Math.max(0f, r[1]);
        float right = Math.min(1f, r[2]), bottom = Math.min(bottomSafe, r[3]);
        if (right <= l || bottom <= t) return null;
        return new float[]{l, t, right, bottom};
    }

    /** 取信框相对预览框的内缩比例。 */
    public float[] previewInset(Context ctx) {
        float[] p = previewRatios(ctx);
        if (p == null) return new float[]{0f, 0f, 0f, 0f};
        // Floor avoids division by zero; previewRatios already rejects empty boxes, so it rarely
        // applies.
        float pw = Math.max(0.0001f, p[2] - p[0]);
        float ph = Math.max(0.0001f, p[3] - p[1]);
        // Each value is the gap between content and preview edge divided by preview size, ordered
        // left, top, right, bottom.
        return new float[]{
                (left - p[0]) / pw,
                (top - p[1]) / ph,
                (p[2] - right) / pw,
                (p[3] - bottom) / ph
        };
    }

    /** 取信内容相对 widget 外框的内缩比例（实测优先，其次用标定）。 */
    public float[] cardInset(Context ctx) {
        // With a host frame 1000 px wide and content 20 px in on the left, the left inset is 0.02.
        if (hasPx() && hasHost()) {
            float w = Math.max(1, hostR - hostL), h = Math.max(1, hostB - hostT);
            return new float[]{
                    (pxL - hostL) / w, (pxT - hostT) / h,
                    (hostR - pxR) / w, (hostB - pxB) / h
            };
        }
        Calib c = calib(ctx);
        if (c == null || !c.valid() || spanX <= 0 || spanY <= 0) return new float[]{0f, 0f, 0f, 0f};
        float w = spanX * c.cellW, h = spanY * c.cellH;
        if (w <= 0 || h <= 0) return new float[]{0f, 0f, 0f, 0f};
        // Margins in pixels are divided by the widget frame size, span times cell size, so a 250
        // px cell with span 4 and 30 px margin gives 0.03.
        return new float[]{c.marginL / w, c.marginT / h, c.marginR / w, c.marginB / h};
    }

    /** 读保存的格子标定，没有或无效就null。 */
    public static Calib calib(Context ctx) {
        try {
            SharedPreferences sp = ctx.getSharedPreferences(PREF_CALIB, Context.MODE_PRIVATE);
            // A missing cell width means calibrate never wrote to this file.
            if (!sp.contains("cell_w")) return null;
            Calib c = new Calib();
            c.cellW = sp.getFloat("cell_w", 0); c.cellH = sp.getFloat("cell_h", 0);
            c.originX = sp.getFloat("origin_x", 0); c.originY = sp.getFloat("origin_y", 0);
            // Side-specific margin keys take priority; shared margin_x and margin_y values fill in
            // when they are absent.
            c.marginL = sp.getFloat("margin_l", sp.getFloat("margin_x", 0));
            c.marginT = sp.getFloat("margin_t", sp.getFloat("margin_y", 0));
            c.marginR = sp.getFloat("margin_r", sp.getFloat("margin_x", 0));
            c.marginB = sp.getFloat("margin_b", sp.getFloat("margin_y", 0));
            c.at = sp.getLong("at", 0);
            return c.valid() ? c : null;
        } catch (Throwable e) { return null; }
    }

    /** 用无障碍外框与DB格子坐标反推网格参数：cellW=(hostR-hostL)/spanX, originX=hostL-cellX*cellW；
     *  margin为内容框相对外框的内缩。每次标定覆盖上一次。 */
    private static void calibrate(Context ctx, WidgetPlacement a, WidgetPlacement d) {
        // Requires both the widget frame and content rectangle from accessibility plus a known
        // database span.
        if (a == null || d == null || !a.hasHost() || !a.hasPx()
                || d.spanX <= 0 || d.spanY <= 0) return;
        try {
            // With a frame from 40 to 1040 px and span 4, the cell width is 250 px; cellX 0 puts
            // originX at 40.
            float cw = (a.hostR - a.hostL) / (float) d.spanX;
            float ch = (a.hostB - a.hostT) / (float) d.spanY;
            // 健全性：单元格应在几十像素到1000以内（防异常框污染标定）
            if (cw < 40 || ch < 40 || cw > 1000 || ch > 1000) return;
            Calib c = new Calib();
            c.cellW = cw; c.cellH = ch;
            c.originX = a.hostL - d.cellX * cw;
            c.originY = a.hostT - d.cellY * ch;
            // Margins are clamped to zero so content slightly outside the frame does not give
            // negative insets.
            c.marginL = Math.max(0, a.pxL - a.hostL);
            c.marginT = Math.max(0, a.pxT - a.hostT);
            c.marginR = Math.max(0, a.hostR - a.pxR);
            c.marginB = Math.max(0, a.hostB - a.pxB);
            c.at = System.currentTimeMillis();
            // An origin outside these pixel bounds discards the whole calibration, and the earlier
            // one stays.
            if (c.originX < -400 || c.originY < -800 || c.originX > 1000 || c.originY > 2600) return;
            ctx.getSharedPreferences(PREF_CALIB, Context.MODE_PRIVATE).edit()
                    .putFloat("cell_w", c.cellW).putFloat("cell_h", c.cellH)
                    .putFloat("origin_x", c.originX).putFloat("origin_y", c.originY)
                    .putFloat("margin_l", c.marginL).putFloat("margin_t", c.marginT)
                    .putFloat("margin_r", c.marginR).putFloat("margin_b", c.marginB).putLong("at", c.at).apply();
            Log.d("PICKUPDEBUG", "网格标定: cell=" + c.cellW + "x" + c.cellH
                    + " origin=" + c.originX + "," + c.originY
                    + " margin=" + c.marginL + "/" + c.marginT + "/" + c.marginR + "/" + c.marginB);
        } catch (Throwable e) { Log.w("PICKUPDEBUG", "标定失败: " + e); }
    }

    /** 按标定参数算出取信内容像素框，写进p（measured=true），用于没有真实矩形的场景。 */
    private static boolean fromCalib(Context ctx, WidgetPlacement p) {
        try {
            Calib c = calib(ctx);
            if (c == null || !c.valid() || p.spanX <= 0 || p.spanY <= 0) return false;
            int[] s = screenSize(ctx);
            int sw = s[0], sh = s[1];
            if (sw <= 0 || sh <= 0) return false;
            // Builds the frame from the grid, then shrinks it by the stored margins to get the
            // content box.
            float wl = c.originX + p.cellX * c.cellW;
            float wt = c.originY + p.cellY * c.cellH;
            float L = wl + c.marginL;
            float T = wt + c.marginT;
            float R = wl + p.spanX * c.cellW - c.marginR;
            float B = wt + p.spanY * c.cellH - c.marginB;
            // Up to 8 px past the screen edges is tolerated before the result is rejected.
            if (L < -8 || T < -8 || R > sw + 8 || B > sh + 8) return false;
            // A content box narrower or shorter than half a cell means the margins or grid do not
            // fit this widget.
            if (R - L < c.cellW * 0.5f || B - T < c.cellH * 0.5f) return false;
            // Only ratios are written; the pixel fields stay empty, so cardInset later uses
            // calibration margins.
            p.left = L / sw; p.right = R / sw;
            p.top = T / sh; p.bottom = B / sh;
            p.measured = true; p.fromCalib = true; // 按标定反推
            Log.d("PICKUPDEBUG", "按标定换算: 格=" + p.cellX + "," + p.cellY + " 跨=" + p.spanX + "x" + p.spanY
                    + " → " + (int) L + "," + (int) T + " - " + (int) R + "," + (int) B);
            return true;
        } catch (Throwable e) { return false; }
    }

    /**
     * A missing top key means nothing was saved, or forget cleared it.
     */
    private static WidgetPlacement load(Context ctx) {
        try {
            SharedPreferences sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            if (!sp.contains("top")) return null;
            WidgetPlacement w = new WidgetPlacement();
            w.top = sp.getFloat("top", 0.33f);
            w.bottom = sp.getFloat("bottom", 0.62f);
            w.left = sp.getFloat("left", 0f);
            w.right = sp.getFloat("right", 1f);
            w.rows = sp.getInt("rows", 9);
            w.cols = sp.getInt("cols", 5);
            w.cellX = sp.getInt("cellX", 0);
            w.cellY = sp.getInt("cellY", 0);
            // Spans default to 1 here, unlike the 0 for a new instance.
            w.spanX = sp.getInt("spanX", 1);
            w.spanY = sp.getInt("spanY", 1);
            w.widgetId = sp.getInt("widgetId", -1);
            w.fromLauncher = sp.getBoolean("from_launcher", false);
            w.fromA11y = sp.getBoolean("from_a11y", false);
            w.fromCalib = sp.getBoolean("from_calib", false);
            w.savedAt = sp.getLong("saved_at", 0L);
            w.sourceAt = sp.getLong("source_at", 0L);
            w.screenW = sp.getInt("screen_w", 0);
            w.screenH = sp.getInt("screen_h", 0);
            w.hostL = sp.getInt("host_l", 0); w.hostT = sp.getInt("host_t", 0);
            w.hostR = sp.getInt("host_r", 0); w.hostB = sp.getInt("host_b", 0);
            w.pxL = sp.getInt("px_l", 0); w.pxT = sp.getInt("px_t", 0);
            w.pxR = sp.getInt("px_r", 0); w.pxB = sp.getInt("px_b", 0);
            // Any cached record reports as measured, since the flag itself is not stored.
            w.measured = true;
            return w;
        } catch (Throwable e) { return null; }
    }

    /**
     * apply writes in the background, so a load straight after save may still see the older
     * values.
     */
    private static void save(Context ctx, WidgetPlacement w) {
        try {
            ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                    .putFloat("top", w.top).putFloat("bottom", w.bottom)
                    .putFloat("left", w.left).putFloat("right", w.right)
                    .putInt("rows", w.rows).putInt("cols", w.cols)
                    .putInt("cellX", w.cellX).putInt("cellY", w.cellY)
                    .putInt("spanX", w.spanX).putInt("spanY", w.spanY)
                    .putInt("widgetId", w.widgetId)
                    .putBoolean("from_launcher", w.fromLauncher)
                    .putBoolean("from_a11y", w.fromA11y)
                    .putBoolean("from_calib", w.fromCalib)
                    .putLong("saved_at", System.currentTimeMillis())
                    .putLong("source_at", w.sourceAt)
                    .putInt("screen_w", w.screenW)
                    .putInt("screen_h", w.screenH)
                    .putInt("host_l", w.hostL).putInt("host_t", w.hostT)
                    .putInt("host_r", w.hostR).putInt("host_b", w.hostB)
                    .putInt("px_l", w.pxL).putInt("px_t", w.pxT)
                    .putInt("px_r", w.pxR).putInt("px_b", w.pxB)
                    .apply();
            // The saved timestamp and this field come from separate clock reads, so they can
            // differ by a few milliseconds.
            w.savedAt = System.currentTimeMillis();
        } catch (Throwable ignored) {}
    }

    /**
     * Zero-filled fields count as absent, because an empty rectangle fails these strict
     * comparisons.
     */
    public boolean hasHost() { return hostR > hostL && hostB > hostT; }
    public boolean hasPx() { return pxR > pxL && pxB > pxT; }
}
