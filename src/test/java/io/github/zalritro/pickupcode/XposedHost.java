package io.github.zalritro.pickupcode;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;

import de.robv.android.xposed.IXposedHookLoadPackage;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Scanner;

import org.robolectric.RuntimeEnvironment;

/** The Xposed framework's part under Robolectric, shared by XposedHostExample and CaptureTest. */
final class XposedHost {
    private XposedHost() {}

    /** The module loaded by the framework into the system process: its notification service. */
    static Object systemProcess() throws Throwable {
        return process("android", "com.android.server.notification.NotificationManagerService", app());
    }

    /** The module loaded into the SMS app: its SMS receiver. */
    static Object smsApp() throws Throwable {
        return process("com.android.mms", "com.android.mms.transaction.SmsReceiver");
    }

    private static Context app() { return RuntimeEnvironment.getApplication(); }

    private static Object process(String pkg, String cls, Object... ctorArgs) throws Throwable {
        ClassLoader cl = processLoader(cls.substring(0, cls.lastIndexOf('.') + 1));
        XC_LoadPackage.LoadPackageParam p = new XC_LoadPackage.LoadPackageParam();
        p.packageName = p.processName = pkg;
        p.classLoader = cl;
        String entry = new Scanner(app().getAssets().open("xposed_init"), "UTF-8").nextLine().trim();
        ((IXposedHookLoadPackage) Class.forName(entry).getConstructor().newInstance()).handleLoadPackage(p);
        return cl.loadClass(cls).getConstructors()[0].newInstance(ctorArgs);
    }

    /** A fresh process's loader: its own package (a stand-in in stubs/) first, the rest from the sandbox. */
    private static ClassLoader processLoader(String own) {
        return new ClassLoader(XposedHost.class.getClassLoader()) {
            @Override
            protected synchronized Class<?> loadClass(String n, boolean r) throws ClassNotFoundException {
                if (!n.startsWith(own)) return super.loadClass(n, r);
                Class<?> c = findLoadedClass(n);
                if (c != null) return c;
                try {
                    byte[] b = Files.readAllBytes(Paths.get("target/classes", n.replace('.', '/') + ".class"));
                    return defineClass(n, b, 0, b.length);
                } catch (java.io.IOException e) { throw new ClassNotFoundException(n, e); }
            }
        };
    }

    static void post(Object nms, String pkg, String title, String text) throws Throwable {
        Notification n = new Notification.Builder(app(), "ch")
                .setContentTitle(title).setContentText(text).build();
        binder(() -> XposedBridge.invoke(hooked(nms, "enqueueNotificationInternal"), nms,
                pkg, pkg, 10234, 4321, null, 7, n, 0));
    }

    static void sms(Object receiver, String from, String body) throws Throwable {
        binder(() -> XposedBridge.invoke(hooked(receiver, "onReceive"), receiver, app(), smsIntent(from, body)));
    }

    static Method hooked(Object o, String name) {
        for (Method m : o.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name) && XposedBridge.hookedMethods().contains(m)) return m;
        }
        throw new AssertionError("not hooked: " + name);
    }

    interface Call<T> { T call() throws Throwable; }

    /** Runs c on another thread, as a binder call would (Room refuses the main thread). */
    static <T> T binder(Call<T> c) throws Throwable {
        Object[] out = new Object[2];
        Thread t = new Thread(() -> {
            try { out[0] = c.call(); } catch (Throwable e) { out[1] = e; }
        });
        t.start();
        t.join();
        if (out[1] != null) throw (Throwable) out[1];
        @SuppressWarnings("unchecked") T r = (T) out[0];
        return r;
    }

    /** SMS_DELIVER intent with one GSM SMS-DELIVER PDU, UCS2 body (≤ 70 chars). */
    static Intent smsIntent(String from, String body) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        String d = from.length() % 2 == 1 ? from + "F" : from;
        o.write(0); o.write(0x04); o.write(from.length()); o.write(0x81); // no SMSC, DELIVER, address
        for (int i = 0; i < d.length(); i += 2) o.write(Integer.parseInt("" + d.charAt(i + 1) + d.charAt(i), 16));
        o.write(0); o.write(0x08); // protocol id, UCS2
        o.write(new byte[] {0x52, 0x60, 0x21, 0x31, 0, 0, 0x23}, 0, 7); // 25-06-12 13:00 +8
        byte[] ud = body.getBytes(StandardCharsets.UTF_16BE);
        o.write(ud.length);
        o.write(ud, 0, ud.length);
        return new Intent(Telephony.Sms.Intents.SMS_DELIVER_ACTION)
                .putExtra("pdus", new Object[] {o.toByteArray()}).putExtra("format", "3gpp");
    }
}
