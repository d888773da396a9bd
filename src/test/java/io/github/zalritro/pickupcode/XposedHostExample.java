package io.github.zalritro.pickupcode;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Xposed 框架一侧的演示，点名才运行：mvn -q -B test -Dtest=XposedHostExample */
@RunWith(RobolectricTestRunner.class)
public class XposedHostExample {
    static final String TWO_CODES = "【兔喜生活】取件码A-12-345、B-3-6789，请到锦绣路18号兔喜超市取件。";

    @Test
    public void run() throws Throwable {
        TestDb.reset();
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(CaptureProvider.class, NotiHook.AUTHORITY);
        int widget = shadowOf(AppWidgetManager.getInstance(app))
                .createWidget(PickupWidgetProvider.class, R.layout.widget_pickup_v6);
        File flag = new File(RuntimePaths.FLAG_FILE);
        flag.getParentFile().mkdirs();
        flag.createNewFile();
        try {
            Object nms = XposedHost.systemProcess();
            XposedHost.post(nms, "com.cainiao.wireless", "菜鸟驿站",
                    "您的包裹已到站，凭取件码16-2-8031到江南绿城西门驿站取件。");
            XposedHost.sms(XposedHost.smsApp(), "106912345678", TWO_CODES);
            shadowOf(Looper.getMainLooper()).idle();
            for (PickupRecord r : XposedHost.binder(() -> PickupRepository.get(app).pendingSync(20))) {
                System.out.println("DB: " + r.code + " | " + r.source + " | " + r.place);
            }
            TextView count = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widget)
                    .findViewById(R.id.widget_count);
            System.out.println("WIDGET " + widget + " count: " + count.getText());
            for (Notification p : shadowOf(app.getSystemService(NotificationManager.class))
                    .getAllNotifications()) {
                StringBuilder sb = new StringBuilder("NOTIFICATION: " + p.extras.get(Notification.EXTRA_TITLE));
                for (Notification.Action a : p.actions) {
                    Intent i = shadowOf(a.actionIntent).getSavedIntent();
                    sb.append(" [").append(a.title).append(" → ").append(i.getComponent().getShortClassName())
                            .append(' ').append(i.getExtras()).append(']');
                }
                System.out.println(sb);
            }
        } finally {
            flag.delete();
        }
    }
}
