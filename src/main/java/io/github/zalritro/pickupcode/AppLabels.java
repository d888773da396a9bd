package io.github.zalritro.pickupcode;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 包名 → 友好名称映射。
 * <ul>
 *   <li>{@link #notiSource} — 通知来源标签（例 {@code 菜鸟通知}）。</li>
 * </ul>
 */
public final class AppLabels {
    private AppLabels() {}

    /** 已知包的包名→友好名（只读）。 */
    public static final Map<String, String> PKG_LABELS;
    static {
        Map<String, String> m = new LinkedHashMap<>();
        m.put("com.cainiao.wireless",   "菜鸟");
        m.put("com.cainiao.guoguo",    "菜鸟裹裹");
        m.put("com.jingdong.app.mall",        "京东");
        m.put("com.taobao.taobao",    "淘宝");
        m.put("com.xunmeng.pinduoduo",       "拼多多");
        m.put("com.sf.cdsibm",        "顺丰速运");
        m.put("com.fcbox.hiveconsumer",  "丰巢");
        m.put("com.xiaomi.mi_connect_service", "设备互联");
        m.put("com.ss.android.ugc.aweme",    "抖音");
        PKG_LABELS = Collections.unmodifiableMap(m);
    }

    /**
     * 来源短标签：{@code <名>通知}（例 {@code 菜鸟通知}）。
     * 查表优先、未收录 pkg 取包名最后一段兜底，不回显完整包名。
     * 例："com.cainiao.wireless" → "菜鸟通知"；未收录: "com.foo" → "foo通知"
     */
    public static String notiSource(String pkg) {
        // A null package gets the placeholder dash, not the text "null通知".
        if (pkg == null) return "—";
        String friendly = PKG_LABELS.get(pkg);
        if (friendly == null || friendly.isEmpty()) {
            // A package with no dot is used whole, e.g. "foo" becomes "foo通知".
            int dot = pkg.lastIndexOf('.');
            friendly = dot >= 0 ? pkg.substring(dot + 1) : pkg;
        }
        // A package ending in a dot leaves an empty last segment, so the dash is returned instead
        // of a bare "通知".
        return friendly.isEmpty() ? "—" : friendly + "通知";
    }
}
