/*
 * Detects devices of this vendor family, reads their OS version, and holds package names,
 * calendar-provider database paths and calendar-permission helpers. isHonor relies on
 * magicVersion, which reads system properties through prop. describe reuses that same version
 * string. requestCalendarPermission first calls hasCalendarPermission and only shows the system
 * prompt when a permission is still missing. Every method here is static and keeps no state.
 */
package io.github.zalritro.pickupcode;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * 荣耀 / MagicOS 兼容辅助：品牌识别、系统版本读取、日历相关路径与权限。
 */
public final class Honor {
    /**
     * The private constructor makes this a static-only utility.
     */
    private Honor() {}

    /** 荣耀日历包名。 */
    public static final String PKG_CALENDAR = "com.hihonor.calendar";

    /** 日历 Provider 包名。 */
    public static final String PKG_CALENDAR_PROVIDER = "com.android.providers.calendar";

    /** 荣耀短信包名。 */
    public static final String PKG_MMS = "com.hihonor.mms";

    /** 荣耀备忘录包名。 */
    public static final String PKG_NOTEPAD = "com.hihonor.notepad";

    /** 短信接收组件的候选类名。 */
    public static final String[] MMS_RECEIVER_CANDIDATES = {
            "com.android.mms.transaction.SmsReceiver",
            "com.android.mms.transaction.PrivilegedSmsReceiver",
            "com.android.mms.receiver.SmsReceiver",
            "com.hihonor.mms.transaction.SmsReceiver",
            "com.hihonor.mms.receiver.SmsReceiver",
            "com.hihonor.mms.receiver.SmsDeliverReceiver",
            "com.hihonor.mms.transaction.SmsReceiverService",
    };

    public static final String DB_TASK =
            "/data/user/0/com.android.providers.calendar/databases/task.db";

    public static final String DB_CALENDAR =
            "/data/user/0/com.android.providers.calendar/databases/calendar.db";

    /** 待办 db 候选路径。*/
    public static String[] todoDbCandidates() {
        // A fresh array is built on each call, with task.db first and calendar.db second, so a
        // caller can change it without affecting others.
        return new String[]{
                "/data/user/0/com.android.providers.calendar/databases/task.db",
                "/data/user/0/com.android.providers.calendar/databases/calendar.db",
        };
    }

    /** 判断是否荣耀系统：厂商/品牌含 honor，或含 huawei 且能读到 MagicOS/EMUI 版本。 */
    public static boolean isHonor() {
        // lower maps a null Build field to "", so the contains checks below cannot throw.
        String m = lower(Build.MANUFACTURER);
        String b = lower(Build.BRAND);
        // A substring match on either field is enough, so a brand such as "HONOR" matches once
        // lowercased.
        if (m.contains("honor") || b.contains("honor")) return true;
        if (m.contains("huawei") || b.contains("huawei")) {
            // For the second brand, the device counts only if a version property is readable; a
            // missing property yields "" and so false.
            return !magicVersion().isEmpty();
        }
        // Any other manufacturer returns false without reading any property.
        return false;
    }

    /** MagicOS 版本，读不到时回退到 EMUI 版本，都没有则为空串。*/
    public static String magicVersion() {
        String v = prop("ro.build.version.magic");
        // prop returns "" on failure rather than null, so the isEmpty test is what starts the
        // fallback to the second property.
        if (v != null && !v.isEmpty()) return v;
        v = prop("ro.build.version.emui");
        // If neither property is set, the result is "", never null.
        return v == null ? "" : v;
    }

    /** 人话描述，给诊断 / 状态展示用。 */
    public static String describe() {
        String magic = magicVersion();
        // An empty version gives a fixed placeholder; otherwise a value such as "7.0" becomes
        // "MagicOS 7.0".
        if (magic.isEmpty()) return "MagicOS（版本号未暴露）";
        return "MagicOS " + magic;
    }

    /** 数据库路径提示语。 */
    public static String dbHint() {
        // Joins the two candidate database paths with " 或 " for display.
        return "/data/user/0/com.android.providers.calendar/databases/task.db 或 "
                + "/data/user/0/com.android.providers.calendar/databases/calendar.db";
    }

    // ---- 内部 ----

    private static String lower(String s) { return s == null ? "" : s.toLowerCase(); }

    /** 通过反射读取系统属性，失败时返回空串。 */
    private static String prop(String key) {
        try {
            // SystemProperties is not public SDK API, so it is reached by reflection; a missing
            // class, missing method or failed call all end in the catch and return "".
            Class<?> c = Class.forName("android.os.SystemProperties");
            // get is static, so the target passed to invoke is null.
            Object r = c.getMethod("get", String.class).invoke(null, key);
            return r == null ? "" : r.toString();
        } catch (Throwable t) { return ""; }
    }

    /** 是否已拥有 READ_CALENDAR + WRITE_CALENDAR。 */
    public static boolean hasCalendarPermission(Context ctx) {
        // A null context counts as not granted.
        if (ctx == null) return false;
        try {
            // Both permissions must be granted; && stops after the first denial, and any exception
            // from the check gives false.
            return ctx.checkSelfPermission(android.Manifest.permission.WRITE_CALENDAR)
                    == PackageManager.PERMISSION_GRANTED
                    && ctx.checkSelfPermission(android.Manifest.permission.READ_CALENDAR)
                    == PackageManager.PERMISSION_GRANTED;
        } catch (Throwable t) { return false; }
    }

    /** 申请日历读写权限（Activity 上下文）。 */
    public static void requestCalendarPermission(Activity activity, int requestCode) {
        if (activity == null) return;
        // Skipping the request when access is already granted avoids a pointless prompt.
        if (hasCalendarPermission(activity)) return;
        try {
            // The result comes back to the activity's onRequestPermissionsResult with this
            // requestCode; exceptions here are silently dropped.
            activity.requestPermissions(new String[]{
                    android.Manifest.permission.READ_CALENDAR,
                    android.Manifest.permission.WRITE_CALENDAR,
            }, requestCode);
        } catch (Throwable ignored) {}
    }

}
