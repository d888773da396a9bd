package io.github.zalritro.pickupcode;

import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Telephony;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** 调用方 uid 归属判定：本进程、系统/电话 uid 或受信任的短信应用。 */
final class CallerPolicy {
    /**
     * Fixed Android uids for the system server and the phone process; both are trusted without a
     * package lookup.
     */
    static final int SYSTEM_UID = 1000;
    static final int PHONE_UID = 1001;

    private static final Set<String> TRUSTED_SMS_PACKAGES = new HashSet<>(Arrays.asList(
            "com.android.mms",
            "com.miui.mms",
            "com.oplus.mms",
            "com.coloros.mms",
            "com.hihonor.mms",
            "com.huawei.mms",
            "com.android.phone",
            "com.android.providers.telephony"));

    private CallerPolicy() {}

    static boolean isSelf(int uid) {
        return uid == android.os.Process.myUid();
    }

    static boolean isTrustedSmsUid(Context ctx, int uid) {
        // Fixed uids need no package lookup, so they pass even when ctx is null.
        if (isSelf(uid) || uid == SYSTEM_UID || uid == PHONE_UID) return true;
        if (ctx == null) return false;
        try {
            PackageManager pm = ctx.getPackageManager();
            // A shared uid can map to several packages; one trusted package that is a system app
            // or the default SMS app is enough.
            String[] packages = pm.getPackagesForUid(uid);
            if (packages == null) return false;
            for (String packageName : packages) {
                // Being on the list is not enough on its own, because the package name must also
                // belong to a system app or the current default SMS app.
                if (isTrustedSmsPackage(packageName)
                        && isSystemOrDefaultSms(ctx, pm, packageName)) {
                    return true;
                }
            }
        } catch (Throwable ignored) {}
        return false;
    }

    static boolean isTrustedSmsPackage(String packageName) {
        return packageName != null && TRUSTED_SMS_PACKAGES.contains(packageName);
    }

    private static boolean isSystemOrDefaultSms(Context ctx, PackageManager pm, String packageName) {
        try {
            android.content.pm.ApplicationInfo info = pm.getApplicationInfo(packageName, 0);
            // An updated system app keeps system status through FLAG_UPDATED_SYSTEM_APP.
            if ((info.flags
                    & (android.content.pm.ApplicationInfo.FLAG_SYSTEM
                            | android.content.pm.ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0) {
                return true;
            }
        } catch (Throwable ignored) {}
        // Also reached when the package lookup fails, so the default SMS check still runs.
        try {
            return packageName.equals(Telephony.Sms.getDefaultSmsPackage(ctx));
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * For log text only; it never throws and falls back to the bare uid.
     */
    static String describe(Context ctx, int uid) {
        if (ctx == null) return "uid=" + uid;
        try {
            String[] packages = ctx.getPackageManager().getPackagesForUid(uid);
            if (packages != null && packages.length > 0) {
                return "uid=" + uid + " pkg=" + String.join(",", packages);
            }
        } catch (Throwable ignored) {}
        return "uid=" + uid;
    }
}
