/*
 * Reports whether any instance of the pickup-code widget is on the home screen, and switches its
 * provider component on or off through PackageManager. The provider is named by its class-name
 * string. Each method returns a fixed value for a null Context or any Throwable instead of
 * throwing.
 */
package io.github.zalritro.pickupcode;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/** 查询与切换取件码桌面小部件的放置与启用状态。 */
public final class WidgetPresence {

    public static final String PROVIDER_CLASS =
            "io.github.zalritro.pickupcode.PickupWidgetProvider";

    private WidgetPresence() {}

    /** true=至少一个取件码小部件已固定到桌面 */
    public static boolean has(Context ctx) {
        if (ctx == null) return false;
        try {
            int[] ids = AppWidgetManager.getInstance(ctx).getAppWidgetIds(
                    new ComponentName(ctx.getPackageName(), PROVIDER_CLASS));
            // A null or empty id array both read as not placed.
            return ids != null && ids.length > 0;
        } catch (Throwable t) {
            return false;
        }
    }

    /** 启用或停用取件码小部件 Provider；失败返回 false。 */
    public static boolean setEnabled(Context ctx, boolean enabled) {
        if (ctx == null) return false;
        try {
            ComponentName cn = new ComponentName(ctx.getPackageName(), PROVIDER_CLASS);
            ctx.getPackageManager().setComponentEnabledSetting(cn,
                    enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                            : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /** Provider 是否未被停用；查询失败时视为可用。 */
    public static boolean isEnabled(Context ctx) {
        if (ctx == null) return false;
        try {
            ComponentName cn = new ComponentName(ctx.getPackageName(), PROVIDER_CLASS);
            int state = ctx.getPackageManager().getComponentEnabledSetting(cn);
            // Only an explicit DISABLED counts as off. The default state, which follows the
            // manifest, counts as on.
            return state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
        } catch (Throwable t) {
            return true;
        }
    }
}
