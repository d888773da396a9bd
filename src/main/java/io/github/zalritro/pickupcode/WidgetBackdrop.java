/*
 * Produces a cropped screenshot of the area under the widget and caches it as a PNG in app-private
 * storage, keeping the system wallpaper id in shared preferences to tell when the cache is old.
 * capture takes a WidgetPlacement from the one-shot pending slot set by setPending, else the
 * cached or fallback placement. It runs screencap through RootShell into a temporary file, crops
 * by the placement's fractional bounds or preview crop ratios, scales to at most 720 px wide and
 * writes the file. exists and load accept only files over 1024 bytes, and a successful capture
 * records the wallpaper id that isStale compares against.
 */
package io.github.zalritro.pickupcode;

import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;

/**
 * 用 root screencap 截屏，按小组件位置裁出背景图并缓存，壁纸变化后视为过期。
 */
public final class WidgetBackdrop {
    private static final String FILE = "widget_backdrop.png";
    private static final String PREFS = "widget_backdrop";
    private static final String K_WP_ID = "wallpaper_id";
    private static final String TMP = "/data/local/tmp/pickup_bd.png";
    private static final int PAD_DP = 0;

    public static int padPx(Context c) {
        try { return (int) (PAD_DP * c.getResources().getDisplayMetrics().density); } catch (Throwable e) { return 33; }
    }

    private WidgetBackdrop() {}

    public static File file(Context c) { return new File(c.getFilesDir(), FILE); }

    public static boolean exists(Context c) {
        try { File f = file(c); return f.exists() && f.length() > 1024; } catch (Throwable e) { return false; }
    }

    public static Bitmap load(Context c) {
        try {
            File f = file(c);
            if (f.exists() && f.length() > 1024) return BitmapFactory.decodeFile(f.getAbsolutePath());
        } catch (Throwable ignore) {}
        return null;
    }

    /** 系统壁纸 id 与上次截取时不同即视为过期。 */
    public static boolean isStale(Context c) {
        try {
            int id = WallpaperManager.getInstance(c).getWallpaperId(WallpaperManager.FLAG_SYSTEM);
            // With nothing stored, the -1 default is what gets compared; any error reports not
            // stale.
            return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt(K_WP_ID, -1) != id;
        } catch (Throwable e) { return false; }
    }

    private static void markFresh(Context c) {
        try {
            int id = WallpaperManager.getInstance(c).getWallpaperId(WallpaperManager.FLAG_SYSTEM);
            c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putInt(K_WP_ID, id).apply();
        } catch (Throwable ignore) {}
    }

    /** 截屏并按放置信息裁剪，缩放到最宽 720 后存为 PNG。 */
    public static boolean capture(Context c) {
        // pending is cleared even if the capture fails, so a placement applies to one attempt
        // only.
        WidgetPlacement p = pending;
        pending = null;
        if (p == null) p = WidgetPlacement.cached(c);
        if (p == null) p = WidgetPlacement.fallback(c);
        try {
            // 先 rm，避免旧文件被当成截屏成功
            String out = RootShell.exec(
                    "rm -f " + TMP + "; screencap -p " + TMP + " >/dev/null 2>&1; "
                    + "chmod 644 " + TMP + " 2>/dev/null; "
                    + "ls -l " + TMP + " 2>/dev/null | wc -c", 20000);
            // The command prints the byte count of the ls line; empty output or 0 means screencap
            // produced no file.
            if (out == null || out.trim().isEmpty() || "0".equals(out.trim())) return false;
            Bitmap shot = null, crop = null;
            try {
                shot = BitmapFactory.decodeFile(TMP);
                if (shot == null) return false;

                int sw = shot.getWidth(), sh = shot.getHeight();
                int pad = (int) (PAD_DP * c.getResources().getDisplayMetrics().density);
                float cl = p.left, ct = p.top, cr = p.right, cb = p.bottom;
                // 有预览裁剪比例时优先使用
                float[] pane = p.previewCropRatios(c);
                if (pane != null) { cl = pane[0]; ct = pane[1]; cr = pane[2]; cb = pane[3]; }
                int rw = p.screenW > 0 ? p.screenW : sw;
                int rh = p.screenH > 0 ? p.screenH : sh;
                // Crop edges are fractions of the screenshot size, clamped to keep the crop inside
                // the bitmap and at least 1 px wide and tall; e.g. left 0.1 on a 1080 px shot
                // gives x 108.
                int x = clamp((int) (cl * sw) - pad, 0, sw - 1);
                int xe = clamp((int) (cr * sw) + pad, x + 1, sw);
                int y = clamp((int) (ct * sh) - pad, 0, sh - 1);
                int ye = clamp((int) (cb * sh) + pad, y + 1, sh);

                Log.d("PICKUPDEBUG", "backdrop: shot=" + sw + "x" + sh + " screen=" + rw + "x" + rh
                        + " crop=" + x + "," + y + "-" + xe + "," + ye);
                crop = Bitmap.createBitmap(shot, x, y, xe - x, ye - y);
                int tw = Math.min(720, crop.getWidth());
                // Height scales by the same factor: a 1000x500 crop becomes 720x360, and a crop
                // narrower than 720 keeps its size.
                int th = Math.max(1, (int) (crop.getHeight() * ((float) tw / crop.getWidth())));
                Bitmap dst = Bitmap.createScaledBitmap(crop, tw, th, true);
                FileOutputStream fos = new FileOutputStream(file(c));
                dst.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.close();
                // createScaledBitmap can return crop itself when the size is unchanged, so dst is
                // recycled only when it is a distinct bitmap.
                if (dst != crop) dst.recycle();
                markFresh(c);
                return true;
            } finally {
                // Runs on success, early return or exception: bitmaps are recycled and the
                // temporary screenshot is deleted.
                if (crop != null && crop != shot) crop.recycle();
                if (shot != null) shot.recycle();
                try { RootShell.exec("rm -f " + TMP, 5000); } catch (Throwable ignore) {}
            }
        } catch (Throwable t) { return false; }
    }

    private static int dp(Context c, float d) {
        try { return Math.round(d * c.getResources().getDisplayMetrics().density); } catch (Throwable e) { return Math.round(d * 3); }
    }

    private static int clamp(int v, int lo, int hi) { return v < lo ? lo : (v > hi ? hi : v); }

    /** 下一次 capture 使用的放置信息，用后清空。 */
    private static WidgetPlacement pending;
    public static void setPending(WidgetPlacement p) { pending = p; }
}
