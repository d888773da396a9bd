package io.github.zalritro.pickupcode;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import de.robv.android.xposed.IXposedHookLoadPackage;
import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import java.io.File;

/**
 * Xposed 模块入口（assets/xposed_init）。
 * <ul>
 *   <li>系统进程 "android"：放行本模块 provider 的拉起（ColorOS），并 hook 通知服务的入队方法——
 *       开关文件 {@link RuntimePaths#FLAG_FILE} 存在且发通知的是内置快递 App 时，把通知文本交给本应用；</li>
 *   <li>作用域内的短信应用：hook 短信接收器的 onReceive，把发件人与正文交给本应用。</li>
 * </ul>
 * 交给本应用 = 调用 {@link CaptureProvider} 的 call("ingest")。
 */
public final class NotiHook implements IXposedHookLoadPackage {

    private static final String TAG = "PICKUPDEBUG";

    /** 内置快递 / 驿站 App（AppIcons 登记的包）：只读取这些包的通知。 */
    public static final String[] BUILTIN_PKGS = {
            "com.cainiao.wireless",
            "com.cainiao.guoguo",
            "com.jingdong.app.mall",
            "com.taobao.taobao",
            "com.xunmeng.pinduoduo",
            "com.sf.cdsibm",
            "com.fcbox.hiveconsumer",
            "com.xiaomi.mi_connect_service",
    };

    static final String AUTHORITY = "io.github.zalritro.pickupcode.capture";
    static final String METHOD_INGEST = "ingest";
    static final String EXTRA_SENDER = "sender";
    static final String EXTRA_BODY = "body";
    /** Sender prefix of notification texts; RawSources.typeOf reads it back. */
    static final String NOTI_PREFIX = "通知:";

    private static final String SYSTEM_PKG = "android";
    private static final String NMS_CLASS =
            "com.android.server.notification.NotificationManagerService";
    private static final String NMS_ENQUEUE = "enqueueNotificationInternal";

    /**
     * Runs before every overload of the enqueue method. The overloads call each other, so one
     * notify may pass here more than once; NotiEventWindow lets only the first through.
     */
    private static final XC_MethodHook NOTI_HOOK = new XC_MethodHook() {
        @Override
        protected void beforeHookedMethod(MethodHookParam param) {
            try {
                // The switch file is checked first, so with the switch off nothing else runs for
                // any notification.
                if (!new File(RuntimePaths.FLAG_FILE).exists()) return;
                // The real signature begins (pkg, opPkg, ...): the first String is the poster.
                final String pkg = argOf(param.args, String.class);
                // The package filter comes before building the text, so notifications from other
                // apps are never read.
                if (!isBuiltin(pkg)) return;
                final String text = NotificationText.build(argOf(param.args, Notification.class));
                if (text.isEmpty()) return;
                // Repeated passes of one notify through the overloads are dropped here, before any
                // binder call.
                if (!NotiEventWindow.accept(pkg, text, System.currentTimeMillis())) return;
                // The context comes from the hooked service instance by reflection. A failure is
                // caught below and the notification goes on.
                final Context ctx = (Context) param.thisObject.getClass()
                        .getMethod("getContext").invoke(param.thisObject);
                // CaptureProvider strips this prefix again to look up the app label.
                handToApp(ctx, NOTI_PREFIX + pkg, text);
            } catch (Throwable t) {
                log("NOTI err: " + t);
            }
        }
    };

    /** Runs before a receiver's onReceive(Context, Intent) in the SMS app. */
    private static final XC_MethodHook SMS_HOOK = new XC_MethodHook() {
        @Override
        protected void beforeHookedMethod(MethodHookParam param) {
            try {
                final Context ctx = argOf(param.args, Context.class);
                final Intent intent = argOf(param.args, Intent.class);
                if (ctx == null || intent == null) return;
                // A receiver intent with no SMS parts yields null or an empty array, and then
                // nothing is sent.
                final SmsMessage[] messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
                if (messages == null) return;
                String sender = null;
                final StringBuilder body = new StringBuilder();
                // A long SMS arrives as several parts of one sender; their bodies join in order.
                for (SmsMessage m : messages) {
                    if (m == null) continue;
                    // The sender is taken from the first non-null part only.
                    if (sender == null) sender = m.getOriginatingAddress();
                    if (m.getMessageBody() != null) body.append(m.getMessageBody());
                }
                if (body.length() == 0) return;
                // A missing sender address is sent as "".
                handToApp(ctx, sender == null ? "" : sender, body.toString());
            } catch (Throwable t) {
                log("SMS err: " + t);
            }
        }
    };

    @Override
    public void handleLoadPackage(XC_LoadPackage.LoadPackageParam lpparam) {
        if (SYSTEM_PKG.equals(lpparam.packageName)) {
            // The provider wake is installed before the notification hook, so the first captured
            // notification can reach the provider.
            ColorOsProviderWake.install(lpparam.classLoader);
            hookNotifications(lpparam.classLoader);
        } else if (CallerPolicy.isTrustedSmsPackage(lpparam.packageName)) {
            hookSmsReceivers(lpparam.packageName, lpparam.classLoader);
        }
    }

    private static void hookNotifications(ClassLoader cl) {
        final Class<?> nms = XposedHelpers.findClassIfExists(NMS_CLASS, cl);
        if (nms == null) {
            log("NOTI skip: " + NMS_CLASS + " not found");
            return;
        }
        try {
            // A count of 0 means this build has no method of that name.
            log("NOTI OK: " + XposedBridge.hookAllMethods(nms, NMS_ENQUEUE, NOTI_HOOK).size()
                    + " enqueue method(s) hooked");
        } catch (Throwable t) {
            log("NOTI hook err: " + t);
        }
    }

    private static void hookSmsReceivers(String pkg, ClassLoader cl) {
        int count = 0;
        // Candidate class names missing from this app are skipped, and a hook failure on one
        // candidate does not stop the others.
        for (String name : Honor.MMS_RECEIVER_CANDIDATES) {
            final Class<?> receiver = XposedHelpers.findClassIfExists(name, cl);
            if (receiver == null) continue;
            try {
                count += XposedBridge.hookAllMethods(receiver, "onReceive", SMS_HOOK).size();
            } catch (Throwable t) {
                log("SMS hook err " + name + ": " + t);
            }
        }
        log("SMS " + pkg + ": " + count + " receiver method(s) hooked");
    }

    static boolean isBuiltin(String pkg) {
        if (pkg == null) return false;
        for (String p : BUILTIN_PKGS) {
            if (p.equals(pkg)) return true;
        }
        return false;
    }

    /**
     * Calls the app's CaptureProvider. The caller's binder identity is dropped first: in the
     * system process the hook runs inside the posting app's call, and the provider must see this
     * process's own uid. A failure is only logged, so the hooked method always goes on.
     */
    private static void handToApp(Context ctx, String sender, String body) {
        // clearCallingIdentity must be paired with the restore in finally. Otherwise the hooked
        // system call would continue under this process's identity.
        final long ident = Binder.clearCallingIdentity();
        try {
            final Bundle extras = new Bundle();
            extras.putString(EXTRA_SENDER, sender);
            extras.putString(EXTRA_BODY, body);
            final Bundle r = ctx.getContentResolver().call(
                    Uri.parse("content://" + AUTHORITY), METHOD_INGEST, null, extras);
            // A null bundle is the provider's refusal; in an accepted bundle the counts default to
            // 0.
            log("SEND " + sender + ": " + (r == null ? "refused" : "inserted="
                    + r.getInt(CaptureProvider.KEY_INSERTED) + " touched="
                    + r.getInt(CaptureProvider.KEY_TOUCHED)));
        } catch (Throwable t) {
            log("SEND err " + sender + ": " + t);
        } finally {
            Binder.restoreCallingIdentity(ident);
        }
    }

    /**
     * This returns the first argument of the type, in argument order. For String that is the
     * posting package.
     */
    private static <T> T argOf(Object[] args, Class<T> type) {
        if (args == null) return null;
        for (Object a : args) {
            if (type.isInstance(a)) return type.cast(a);
        }
        return null;
    }

    /**
     * Logging itself may throw inside a hooked process, and that must never reach the hooked
     * method.
     */
    private static void log(String msg) {
        try {
            XposedBridge.log(TAG + ": " + msg);
        } catch (Throwable ignored) {}
    }
}
