/*
 * Installs a before-hook on every overload of four named methods of ContentProviderHelperExtImpl.
 * A call that returns boolean, whose first ProviderInfo belongs to this module and whose caller
 * has the system or phone identity, gets its result forced to false; every other call runs
 * unchanged. The caller is read from argument types alone: the first String is taken as the
 * package and the last Integer as the uid.
 */
package io.github.zalritro.pickupcode;

import android.content.pm.ProviderInfo;
import android.os.SystemClock;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;

import java.lang.reflect.Member;
import java.lang.reflect.Method;

/**
 * Hook com.android.server.am.ContentProviderHelperExtImpl 的 4 个 provider 拉起 gate:
 * 目标为本模块的 provider 且调用方为系统身份 (appId 1000/1001, 或 uid 不可用时的系统包名)
 * 时强制返回 false, 其余保持原值。
 */
public class ColorOsProviderWake {

    private static final String TAG = "PICKUPDEBUG";
    private static final String MODULE_PKG = "io.github.zalritro.pickupcode";
    private static final String EXT_CLASS =
            "com.android.server.am.ContentProviderHelperExtImpl";
    private static final int PER_USER_RANGE = 100_000;
    private static final int PHONE_UID = 1001;
    private static final int SYSTEM_UID = 1000;

    private static final long LOG_INTERVAL_MS = 10_000L;
    /**
     * This starts one interval in the past, so the first allowed call is logged even when uptime
     * is still near zero.
     */
    private static volatile long lastLogAt = -LOG_INTERVAL_MS;

    private static final String[] GATES = {
            "interceptStartProvider",
            "hookHansProviderIfNeeded",
            "hookbeforeInactiveProviderGet",
            "hookPreloadProviderBlock",
    };

    private static final XC_MethodHook GATE_HOOK = new XC_MethodHook() {
        @Override
        protected void beforeHookedMethod(MethodHookParam param) {
            try {
                Member method = param.method;
                Class<?> ret = method instanceof Method
                        ? ((Method) method).getReturnType() : null;
                // Only overloads that return boolean get a forced result.
                if (ret != boolean.class && ret != Boolean.class) return;
                if (!targetsModule(param.args)) return;
                String callingPkg = callingPackage(param.args);
                int callingUid = callingUid(param.args);
                if (!isSystemCaller(callingUid, callingPkg)) return;
                // Setting a result in a before-hook makes Xposed skip the original method and
                // return false.
                param.setResult(Boolean.FALSE);
                logAllowed(param.method.getName(), callingPkg, callingUid);
            } catch (Throwable t) {
                // Any failure is logged and swallowed, so the original method then runs and
                // returns its own result.
                log("WAKE gate err: " + t);
            }
        }
    };

    public static void install(ClassLoader sysCl) {
        Class<?> ext = XposedHelpers.findClassIfExists(EXT_CLASS, sysCl);
        if (ext == null) {
            // Without the class nothing is hooked at all.
            log("WAKE skip: " + EXT_CLASS + " not found (non-ColorOS)");
            return;
        }
        int count = 0;
        for (String name : GATES) {
            try {
                // hookAllMethods hooks every overload with that name and the set size adds to the
                // count; a failure on one name does not stop the others.
                count += XposedBridge.hookAllMethods(ext, name, GATE_HOOK).size();
            } catch (Throwable t) {
                log("WAKE hook err " + name + ": " + t);
            }
        }
        log("WAKE OK: " + count + " provider gate(s) hooked");
    }

    private static boolean targetsModule(Object[] args) {
        if (args == null) return false;
        for (Object a : args) {
            // Only the first ProviderInfo argument decides the result; any later ones are ignored.
            if (a instanceof ProviderInfo) {
                return MODULE_PKG.equals(((ProviderInfo) a).packageName);
            }
        }
        return false;
    }

    private static String callingPackage(Object[] args) {
        if (args == null) return null;
        for (Object a : args) {
            // The first String argument is treated as the caller's package, whatever its real role
            // in the call.
            if (a instanceof String) return (String) a;
        }
        return null;
    }

    /** 取参数中最后一个 Integer 作为 uid; 没有则返回 -1 */
    private static int callingUid(Object[] args) {
        int uid = -1;
        if (args != null) {
            for (Object a : args) {
                if (a instanceof Integer) uid = (Integer) a;
            }
        }
        return uid;
    }

    private static boolean isSystemCaller(int uid, String pkg) {
        if (uid >= 0) {
            // This removes the per-user offset: uid 1001000 gives appId 1000 (system), while uid
            // 1010100 gives 10100 (not system).
            int appId = uid % PER_USER_RANGE;
            return appId == SYSTEM_UID || appId == PHONE_UID;
        }
        // args 无 uid 时退化为 pkg 白名单
        return "android".equals(pkg)
                || "com.android.phone".equals(pkg)
                || "com.android.providers.telephony".equals(pkg);
    }

    private static void logAllowed(String gate, String pkg, int uid) {
        long now = SystemClock.uptimeMillis();
        // Allowed calls within ten seconds of the last logged one are not logged.
        if (now - lastLogAt < LOG_INTERVAL_MS) return;
        lastLogAt = now;
        log("WAKE allowed: gate=" + gate + " caller=" + pkg + " uid=" + uid);
    }

    private static void log(String msg) {
        try {
            XposedBridge.log(TAG + ": " + msg);
        } catch (Throwable ignored) {}
    }
}
