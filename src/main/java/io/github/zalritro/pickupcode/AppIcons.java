package io.github.zalritro.pickupcode;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * 内置包的图标与名称。
 *
 * 显示优先级（bind）：
 *   1) assets/appicons/&lt;slug&gt;.png
 *   2) REAL 中按 slug 登记的图标资源
 *   3) FALLBACK 中按包名登记的兜底图标
 *   4) 系统 PackageManager 应用图标
 *   5) 最终退路——保证不空白
 */
public final class AppIcons {

    /** 内置包列表。 */
    public static final String[] PKGS = NotiHook.BUILTIN_PKGS;
    /**
     * Maps package name to the slug that keys assets/appicons/<slug>.png and REAL; unregistered
     * packages give a null slug, which skips steps 1 and 2 of bind.
     */
    private static final Map<String, String> SLUG = new HashMap<>();
    private static final Map<String, String> NAME = new HashMap<>();
    /** 兜底图标 drawable；key = 包名 */
    private static final Map<String, Integer> FALLBACK = new HashMap<>();
    /** 真图 drawable；key = slug */
    private static final Map<String, Integer> REAL = new HashMap<>();
    /** assets/appicons/<slug>.png 位图缓存——lazy 加载，进程内常驻；加载失败也缓存 null */
    private static final Map<String, Bitmap> CACHE = new HashMap<>();

    static {
        put("com.cainiao.wireless",  "cainiao",      "菜鸟", R.drawable.app_fallback_cainiao);
        put("com.cainiao.guoguo",    "cainiao-guoguo","菜鸟裹裹", R.drawable.app_fallback_cainiao_guoguo);
        put("com.jingdong.app.mall", "jd",           "京东", R.drawable.app_fallback_jd);
        put("com.taobao.taobao",     "taobao",       "淘宝", R.drawable.app_fallback_taobao);
        put("com.xunmeng.pinduoduo", "pinduoduo",    "拼多多", R.drawable.app_fallback_pinduoduo);
        put("com.sf.cdsibm",         "sf",           "顺丰速运", R.drawable.app_fallback_sf);
        put("com.fcbox.hiveconsumer","fengchao",      "丰巢", R.drawable.app_fallback_fengchao);
        // 非驿站包，同样登记名称与兜底图标
        put("com.xiaomi.mi_connect_service", "mi_connect", "设备互联",
                R.drawable.app_fallback_mi_connect);
        // 目前只有菜鸟裹裹登记了 res 真图
        REAL.put("cainiao-guoguo", R.drawable.app_cainiao_guoguo);
    }

    private AppIcons() {}

    /**
     * Registers slug, display name and fallback icon together so the three maps always hold the
     * same package keys.
     */
    private static void put(String pkg, String slug, String name, int fallbackRes) {
        SLUG.put(pkg, slug); NAME.put(pkg, name); FALLBACK.put(pkg, fallbackRes);
    }

    // 未登记的包直接返回包名
    public static String nameOf(String packageName) {
        // Names come only from put; AppLabels keeps its own separate table.
        String n = NAME.get(packageName);
        return n != null ? n : packageName;
    }

    /** 给 ImageView 绑当前 pkg 的首选图标；本函数只负责源图（不染 tint、不管容器），调用方决定是否染为 theme accent。 */
    public static void bind(ImageView view, Context ctx, String pkg) {
        // 1) 自带 assets/appicons/<slug>.png
        Bitmap png = load(ctx, SLUG.get(pkg));
        // A null bitmap from load covers both a missing asset and a failed decode, and both fall
        // through to the registered resources.
        if (png != null) {
            // 彩色真图：清掉可能残留的主色 tint 再上图，否则会被染成单一主色。
            view.clearColorFilter();
            view.setImageBitmap(png);
            return;
        }
        // 2) 按 slug 登记的真图资源
        Integer realRes = REAL.get(SLUG.get(pkg));
        // REAL is keyed by slug, not package, so a null slug from an unregistered package simply
        // misses.
        if (realRes != null) { view.clearColorFilter(); view.setImageResource(realRes); return; }
        // 3) 按包名登记的兜底图标
        Integer fb = FALLBACK.get(pkg);
        // Every package registered through put has a fallback, so registered packages never reach
        // the system icon lookup.
        if (fb != null) { view.setImageResource(fb); return; }
        // 4) 系统应用图标
        if (bindSystemIcon(view, ctx, pkg)) return;
        // 5) 非内置包且系统无图标——菜鸟兜底图标
        view.setImageResource(R.drawable.app_fallback_cainiao);
    }

    /** 直接用系统 PackageManager 取图标；返回 true 表示已绑上。 */
    public static boolean bindSystemIcon(ImageView view, Context ctx, String pkg) {
        // An empty or null package cannot name an installed app, so this returns before asking the
        // PackageManager.
        if (pkg == null || pkg.isEmpty()) return false;
        try {
            Drawable d = ctx.getPackageManager().getApplicationIcon(pkg);
            if (d == null) return false;
            // Clears any accent tint left from a previous bind, because a system icon is drawn in
            // full colour.
            view.clearColorFilter();
            view.setImageDrawable(d);
            return true;
        } catch (Throwable ignored) { return false; }
    }

    /**
     * A null slug means the package is unregistered, and the result is not cached so CACHE holds
     * only real slugs.
     */
    private static Bitmap load(Context ctx, String slug) {
        if (slug == null) return null;
        synchronized (CACHE) {
            // containsKey rather than get, so a cached null for a missing asset is not retried on
            // every bind.
            if (CACHE.containsKey(slug)) return CACHE.get(slug);
        }
        // try-with-resources 关流；assets 图标解码失败返回 null——绑定层据此走下一档兜底。
        Bitmap bmp = null;
        try (InputStream in = ctx.getAssets().open("appicons/" + slug + ".png")) {
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
            bmp = BitmapFactory.decodeStream(in, null, opt);
        } catch (Throwable ignored) { /* asset 缺失/解码失败——返回 null 让 bind 走下一档 */ }
        // Two threads may both miss and decode the same slug; the later put wins and the result is
        // the same.
        synchronized (CACHE) { CACHE.put(slug, bmp); }
        return bmp;
    }
}
