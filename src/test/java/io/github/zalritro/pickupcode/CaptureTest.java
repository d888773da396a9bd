package io.github.zalritro.pickupcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CaptureTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final File flag = new File(RuntimePaths.FLAG_FILE);

    @Before
    public void setUp() throws Exception {
        TestDb.reset();
        Robolectric.setupContentProvider(CaptureProvider.class, NotiHook.AUTHORITY);
        flag.getParentFile().mkdirs();
        flag.createNewFile();
    }

    @After
    public void tearDown() {
        flag.delete();
        TestDb.reset();
    }

    // NotiEventWindow keeps its state across tests and classes: each test posts a text of its own.
    @Test
    public void notificationAndSmsGiveCodesAndOneNotificationEach() throws Throwable {
        Object nms = XposedHost.systemProcess();
        Object receiver = XposedHost.smsApp();
        String text = "您的包裹已到站，凭取件码12-3-4567到江南绿城西门驿站取件。";
        XposedHost.post(nms, "com.cainiao.wireless", "菜鸟驿站", text);
        XposedHost.sms(receiver, "106912345678", XposedHostExample.TWO_CODES);
        XposedHost.sms(receiver, "106900001111", "取件码 7-7-7001｜菜鸟驿站｜北门快递柜");
        assertEquals("12-3-4567 菜鸟通知 江南绿城西门驿站", row("12-3-4567"));
        assertEquals("A-12-345 兔喜生活 —", row("A-12-345"));
        assertEquals("B-3-6789 兔喜生活 —", row("B-3-6789"));
        assertEquals("7-7-7001 菜鸟驿站 北门快递柜", row("7-7-7001")); // own format wins
        List<String> codes = List.of("12-3-4567", "A-12-345", "B-3-6789", "7-7-7001");
        assertEquals(codes, extras(0, "copy"));
        assertEquals(codes, extras(1, "done"));

        // Again within 30 s: no second event reaches the app. The same SMS again: no new code.
        XposedHost.post(nms, "com.cainiao.wireless", "菜鸟驿站", text);
        XposedHost.sms(receiver, "106912345678", XposedHostExample.TWO_CODES);
        assertEquals(1, captureLogs("CAPTURE 通知:com.cainiao.wireless"));
        assertEquals(2, captureLogs("CAPTURE 106912345678"));
        assertEquals(4, actions(0).size());
    }

    @Test
    public void onlyBuiltInPackagesAndOnlyWithTheFlag() throws Throwable {
        Object nms = XposedHost.systemProcess();
        String text = "您的包裹已到站，凭取件码31-1-2024到南门驿站取件。";
        XposedHost.post(nms, "com.example.shop", "驿站", text);
        flag.delete();
        XposedHost.post(nms, "com.jingdong.app.mall", "京东", text);
        assertEquals(0, count());
        assertEquals(0, captureLogs("CAPTURE"));
        flag.createNewFile();
        XposedHost.post(nms, "com.jingdong.app.mall", "京东", text);
        assertEquals("31-1-2024 京东通知 南门驿站", row("31-1-2024"));
    }

    @Test
    public void untrustedCallerIsRefused() throws Throwable {
        shadowOf(app.getPackageManager()).setPackagesForUid(10077, "com.android.mms");
        ShadowBinder.setCallingUid(10077); // a listed package, but neither system nor default SMS app
        XposedHost.sms(XposedHost.smsApp(), "10690000", XposedHostExample.TWO_CODES);
        assertEquals(0, count());
        assertEquals(1, captureLogs("CAPTURE refused: uid=10077 pkg=com.android.mms"));
    }

    @Test
    public void notificationActionsCopyAndMarkPicked() throws Throwable {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int widget = widgets.createWidget(PickupWidgetProvider.class, R.layout.widget_pickup_v6);
        XposedHost.sms(XposedHost.smsApp(), "106955550000",
                "【丰巢】取件码 K-8-1234、58290411，请到望江路丰巢快递柜取件。");
        List<Intent> copy = actions(0), done = actions(1);

        run(copy.get(0));
        assertEquals("K-8-1234",
                app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText());

        run(done.get(0));
        assertEquals("已标记已取件：K-8-1234", ShadowToast.getTextOfLatestToast()); // in-app backend: nothing to sync
        assertNull(pending("K-8-1234"));
        Supplier<String> shown = () ->
                ((TextView) widgets.getViewFor(widget).findViewById(R.id.widget_count)).getText().toString();
        until(() -> shown.get().equals("1 个待取")); // the widget reads the DB on its own thread
        assertEquals("1 个待取", shown.get());

        run(done.get(1)); // "58290411": no '-', refused
        assertEquals("无效的取件码", ShadowToast.getTextOfLatestToast());
        assertEquals("58290411", pending("58290411").code);
    }

    private void run(Intent i) throws InterruptedException {
        Activity a = Robolectric.buildActivity(NotificationActionActivity.class, i).create().get();
        until(a::isFinishing); // marking picked runs on a worker thread, then on the main thread
        assertTrue(a.isFinishing());
    }

    private static void until(BooleanSupplier done) throws InterruptedException {
        for (int n = 0; n < 200 && !done.getAsBoolean(); n++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private List<Intent> actions(int index) {
        List<Intent> out = new ArrayList<>();
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            out.add(shadowOf(n.actions[index].actionIntent).getSavedIntent());
        }
        return out;
    }

    private List<String> extras(int index, String key) {
        List<String> out = new ArrayList<>();
        for (Intent i : actions(index)) out.add(i.getStringExtra(key));
        return out;
    }

    private long captureLogs(String prefix) {
        return ShadowLog.getLogsForTag("PICKUPDEBUG").stream().filter(l -> l.msg.startsWith(prefix)).count();
    }

    private PickupRecord pending(String code) throws Throwable {
        return XposedHost.binder(() -> PickupRepository.get(app).findPendingByCodeSync(code));
    }

    private String row(String code) throws Throwable {
        PickupRecord r = pending(code);
        return r == null ? null : r.code + " " + r.source + " " + r.place;
    }

    private int count() throws Throwable {
        return XposedHost.binder(() -> PickupRepository.get(app).countAllSync());
    }
}
