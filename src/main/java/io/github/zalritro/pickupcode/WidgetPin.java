/*
 * Pins the pickup-code widget to the home screen in one tap. quickPin first checks whether the
 * launcher accepts pin requests. If it does not, quickPin tries the launcher's own widget page and
 * otherwise falls back to fail. If it does, quickPin records a request number and the current
 * widget count, then sends requestPinAppWidget with a broadcast PendingIntent that
 * WidgetPinReceiver turns into onPinned. watchPin then polls on the main looper until pinned is
 * set, the count rises, the window loses focus or a newer request takes over. When polling runs
 * out, it tries the widget page and then the guide. The volatile fields pinned, requestSeq and
 * retryAfterPermission carry state between these separate callbacks.
 */
package io.github.zalritro.pickupcode;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

/**
 * 一键把取件码小部件固定到桌面：优先走系统 requestPinAppWidget，
 * 成功以系统 PendingIntent 回调或桌面小部件数增加为准；不支持或无响应时
 * 回退到桌面小部件选择页，再不行就展示手动添加引导。
 */
public final class WidgetPin {

    // MIUI / HyperOS 的应用权限编辑页入口
    private static final String ACTION_MIUI_PERM_EDITOR = "miui.intent.action.APP_PERM_EDITOR";
    /** 打开权限编辑页后置位，供返回时判断是否需要重试添加。 */
    private static volatile boolean retryAfterPermission;

    public static final String ACTION_ADD_WIDGET = "io.github.zalritro.pickupcode.action.ADD_WIDGET";
    public static final String EXTRA_AUTO_PIN = "auto_pin";

    private static final String TAG = "PICKUPDEBUG";
    /**
     * Together with PIN_POLLS this schedules checks at about 100, 200, 300, 400 and 500 ms (steps
     * 0 to 4), because each check is posted only after the previous one runs. The fallback
     * therefore fires roughly half a second after the request.
     */
    private static final int PIN_POLL_MS = 100;
    private static final int PIN_POLLS = 4;
    /**
     * Launcher-internal activities are tried in order, and only the first one that resolves on the
     * device is started.
     */
    private static final String[][] LAUNCHER_WIDGET_PAGES = {
            {"com.miui.home", "com.miui.home.launcher.widget.WidgetsActivity"},
            {"com.miui.home", "com.miui.home.launcher.widgets.WidgetsActivity"},
    };

    private WidgetPin() {}

    // 系统回调（WidgetPinReceiver）确认已固定后置位
    private static volatile boolean pinned;
    /**
     * 单调递增请求序号：每次 quickPin 调用 +1。watchPin 持有本次自己的 seq，
     * 每次轮询时比对当前 requestSeq——不同说明已有新的 quickPin 覆盖本次，
     * 此时不再触发任何回退。
     */
    private static volatile long requestSeq;

    /** 向系统发起固定小部件请求，需在 Activity 处于前台时调用。 */
    public static void quickPin(final Activity activity) {
        quickPin(activity, null, null);
    }

    /**
     * whenDone runs once the attempt settles without needing the guide. onNeedGuide, when
     * non-null, replaces the built-in guide dialog. Either may be null.
     */
    public static void quickPin(final Activity activity, final Runnable whenDone,
                                final Runnable onNeedGuide) {
        if (activity == null) return;
        AppWidgetManager mgr = AppWidgetManager.getInstance(activity);
        ComponentName provider = new ComponentName(activity, PickupWidgetProvider.class);
        if (!mgr.isRequestPinAppWidgetSupported()) {
            // 系统不支持固定请求：先试直达小部件选择页
            if (!openWidgetPicker(activity)) {
                fail(activity, "这个系统不支持一键添加", whenDone, onNeedGuide);
            } else if (whenDone != null) {
                whenDone.run();
            }
            return;
        }
        // Incrementing here makes any earlier watchPin loop see seq != requestSeq at its next
        // step, so it stops without falling back.
        long seq = ++requestSeq;
        // Cleared so that a true left over from an earlier confirmed request does not end this
        // watch at its first check.
        pinned = false;
        Log.i(TAG, "PIN enter from " + activity.getClass().getSimpleName()
                + " widgets=" + countWidgets(activity));
        // Baseline for watchPin: any later count above this is treated as success even if the
        // confirmation broadcast never arrives.
        final int before = countWidgets(activity);
        try {
            Intent cb = new Intent(activity, WidgetPinReceiver.class)
                    .setAction(WidgetPinReceiver.ACTION_PINNED);
            // FLAG_IMMUTABLE is mandatory for PendingIntents on Android 12 and later.
            // FLAG_UPDATE_CURRENT reuses an existing PendingIntent with the same request code
            // rather than creating a new one.
            PendingIntent pi = PendingIntent.getBroadcast(activity, 1001, cb,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            mgr.requestPinAppWidget(provider, null, pi);
            Log.i(TAG, "PIN requested");
        } catch (Throwable t) {
            Log.w(TAG, "PIN request failed: " + t);
            fail(activity, "发起添加请求失败", whenDone, onNeedGuide);
            return;
        }
        Toast.makeText(activity, "正在请求系统放到桌面…", Toast.LENGTH_SHORT).show();
        // 轮询检查系统是否响应：见到结果或窗口失焦即停，轮询耗尽仍无响应则回退
        watchPin(activity, seq, before, 0, whenDone, onNeedGuide);
    }

    private static void watchPin(final Activity activity, final long seq, final int before,
                                 final int step, final Runnable whenDone,
                                 final Runnable onNeedGuide) {
        // Each step posts a new delayed callback to the main looper, so polling never blocks the
        // UI thread.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            Log.i(TAG, "PIN watch step=" + step
                    + " focus=" + activity.hasWindowFocus()
                    + " widgets=" + countWidgets(activity)
                    + " finishing=" + activity.isFinishing());
            // 已被系统确认、已被新请求取代、或 Activity 已结束：不再回退
            if (pinned || seq != requestSeq || activity.isFinishing() || activity.isDestroyed()) {
                done(whenDone);
                return;
            }
            // 桌面小部件数已增加即视为成功
            if (countWidgets(activity) > before) {
                done(whenDone);
                return;
            }
            // 窗口失焦说明系统已弹出添加界面
            if (!activity.hasWindowFocus()) {
                done(whenDone);
                return;
            }
            // Steps 0 to 3 schedule the next check; at step 4 the fallback below runs.
            if (step < PIN_POLLS) {
                watchPin(activity, seq, before, step + 1, whenDone, onNeedGuide);
                return;
            }
            // 轮询耗尽仍无响应：直达小部件选择页
            if (openWidgetPicker(activity)) {
                done(whenDone);
                return;
            }
            // 选择页也打不开：落到引导页
            fail(activity, "系统没有响应这次添加", whenDone, onNeedGuide);
        }, PIN_POLL_MS);
    }

    /** 一键添加失败后的兜底：给了 onNeedGuide 就交给调用方处理，否则弹出引导对话框。 */
    private static void fail(Activity activity, String reason, Runnable whenDone,
                             Runnable onNeedGuide) {
        // When the caller handles the guide, whenDone is not called here. With the built-in
        // dialog, whenDone is passed on as its dismiss action.
        if (onNeedGuide != null) {
            onNeedGuide.run();
        } else {
            showGuide(activity, reason, whenDone);
        }
    }

    /** 直接展示手动添加引导。 */
    static void showGuideFor(Activity activity) {
        showGuide(activity, null, null);
    }

    private static void done(Runnable whenDone) {
        if (whenDone != null) {
            whenDone.run();
        }
    }

    private static void showGuide(final Activity activity, final String reason,
                                  final Runnable onDismiss) {
        final UiKit.Palette p = UiKit.palette(activity);
        // A non-null reason becomes its own leading paragraph. The full-width spaces indent
        // continuation lines under each numbered step.
        String steps = (reason == null ? "" : reason + "。\n\n")
                + "手动添加步骤：\n"
                + "第 1 步：点下面的按钮直达权限页 →「其他权限」→「桌面快捷方式」→ 打开\n"
                + "\u3000\u3000\u3000\u3000（HyperOS 默认关闭；关着时系统会静默丢弃添加请求）\n"
                + "第 2 步：回到桌面，双指捏合 → 点「添加小部件」\n"
                + "第 3 步：点右上角搜索，输入「安卓小部件」；或下拉到列表底部点它 →\n"
                + "\u3000\u3000\u3000\u3000找到「取件码助手」，长按拖到桌面\n\n"
                + "负一屏只接受小米官方小部件，安卓小部件放不进去（系统限制）；\n"
                + "放到桌面第 1 页最接近。";
        final boolean canOpenPerm = canOpenPermissionEditor(activity);
        // 主按钮优先级：权限页 > 小部件选择页 > 重试
        final boolean canOpenPicker = !canOpenPerm && hasWidgetPicker(activity);
        String primaryLabel = canOpenPerm ? "去打开「桌面快捷方式」"
                : (canOpenPicker ? "打开小部件列表" : "立即重试");
        Dialog d = UiKit.dialog(activity, p, R.drawable.ic_grid, "添加到桌面",
                steps, null,
                new UiKit.Action[]{
                UiKit.primary(primaryLabel, () -> {
                    if (canOpenPerm) {
                        // If the permission editor fails to start at tap time, the system's app
                        // details page for this package is opened instead.
                        if (!openPermissionEditor(activity)) openAppDetails(activity);
                    } else if (!openWidgetPicker(activity)) {
                        // A retry starts a fresh quickPin with no callbacks. This bumps requestSeq
                        // and so silences any watch still running.
                        quickPin(activity);
                    }
                }),
                UiKit.ghost("知道了", null)
        });
        if (onDismiss != null) {
            // The caller's whenDone arrives here, so it runs when the dialog is dismissed rather
            // than when it is shown.
            d.setOnDismissListener(dialog -> onDismiss.run());
        }
    }

    private static boolean openPermissionEditor(Activity activity) {
        try {
            Intent s = new Intent(ACTION_MIUI_PERM_EDITOR)
                    .putExtra("extra_pkgname", activity.getPackageName())
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Resolving first avoids startActivity throwing on devices that lack this page.
            if (s.resolveActivity(activity.getPackageManager()) == null) return false;
            activity.startActivity(s);
            // Set only after a successful start, so consumePermissionRetry reports true only when
            // the permission page really opened.
            retryAfterPermission = true;
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /** 运行时确认权限编辑页入口是否可解析 */
    private static boolean canOpenPermissionEditor(Activity activity) {
        try {
            Intent s = new Intent(ACTION_MIUI_PERM_EDITOR);
            return s.resolveActivity(activity.getPackageManager()) != null;
        } catch (Throwable t) {
            return false;
        }
    }

    private static boolean openAppDetails(Activity activity) {
        try {
            // This action string is the value of Settings.ACTION_APPLICATION_DETAILS_SETTINGS, and
            // the package: URI selects this app.
            activity.startActivity(new Intent("android.settings.APPLICATION_DETAILS_SETTINGS",
                    Uri.parse("package:" + activity.getPackageName()))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /** 直达桌面的「添加小部件」页（launcher 内部 Activity，解析不到即返回 false）。 */
    private static boolean openWidgetPicker(Activity activity) {
        for (String[] cn : LAUNCHER_WIDGET_PAGES) {
            // An exception on one entry moves on to the next entry instead of aborting the whole
            // search.
            try {
                Intent s = new Intent().setComponent(new ComponentName(cn[0], cn[1]));
                if (s.resolveActivity(activity.getPackageManager()) != null) {
                    activity.startActivity(s);
                    return true;
                }
            } catch (Throwable ignored) {
            }
        }
        return false;
    }

    /**
     * Uses the same resolution as openWidgetPicker but starts nothing; it only picks the guide's
     * button label.
     */
    private static boolean hasWidgetPicker(Activity activity) {
        for (String[] cn : LAUNCHER_WIDGET_PAGES) {
            try {
                Intent s = new Intent().setComponent(new ComponentName(cn[0], cn[1]));
                if (s.resolveActivity(activity.getPackageManager()) != null) return true;
            } catch (Throwable ignored) {
            }
        }
        return false;
    }

    /**
     * Counts this app's widget instances currently placed on the home screen; any error reads as
     * 0.
     */
    private static int countWidgets(Context ctx) {
        try {
            AppWidgetManager mgr = AppWidgetManager.getInstance(ctx);
            int[] ids = mgr.getAppWidgetIds(
                    new ComponentName(ctx, PickupWidgetProvider.class));
            return ids.length;
        } catch (Throwable t) {
            return 0;
        }
    }

    /** 系统确认固定成功后的回调：标记已固定并刷新小部件 */
    public static void onPinned(Context ctx) {
        // The next watchPin step sees this flag and stops without any fallback.
        pinned = true;
        // A refresh failure is swallowed so the confirmation toast still shows.
        try { PickupWidgetProvider.refreshAsync(ctx); } catch (Throwable ignored) {}
        Toast.makeText(ctx, "已添加到桌面", Toast.LENGTH_SHORT).show();
    }

    /** 返回 true 表示用户刚从权限编辑页返回；读取后清除标记 */
    public static boolean consumePermissionRetry() {
        // Read-and-clear: later calls return false until the permission page is opened again.
        boolean was = retryAfterPermission;
        retryAfterPermission = false;
        return was;
    }
}
