package io.github.zalritro.pickupcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Arrays;

/** The daily reminder — scheduling, firing, and the boot broadcast. */
@RunWith(RobolectricTestRunner.class)
public class ReminderTest {
    private Application app;
    private ShadowAlarmManager alarms;

    @Before public void setUp() {
        TestDb.reset();
        app = RuntimeEnvironment.getApplication();
        // Exact alarms must be allowed, or no alarm would be scheduled for peekNextScheduledAlarm
        // to see.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        alarms = shadowOf((AlarmManager) app.getSystemService(AlarmManager.class));
    }

    @After public void tearDown() { TestDb.reset(); }

    @Test public void enableSchedulesAndFireNotifiesPendingCount() throws Exception {
        Reminder.setEnabled(app, true);
        Reminder.setTime(app, 20, 30);
        ShadowAlarmManager.ScheduledAlarm a = alarms.peekNextScheduledAlarm();
        assertNotNull(a);
        // Allows 60 s of slack because nextTriggerAt is computed again with a later clock.
        assertEquals(Reminder.nextTriggerAt(20, 30, System.currentTimeMillis()), a.getTriggerAtMs(), 60_000);
        assertEquals("20:30", Reminder.timeLabel(app));

        // Nothing pending: the alarm fires silently.
        new ReminderReceiver().onReceive(app, new Intent(Reminder.ACTION_FIRE));
        Thread.sleep(1500);
        assertTrue(notifications().isEmpty());

        // Two pending codes give the title "还有 2 件包裹没取".
        ingest(Arrays.asList("12-3-4567", "A-12-345"));
        new ReminderReceiver().onReceive(app, new Intent(Reminder.ACTION_FIRE));
        Notification n = awaitNotification();
        assertEquals("还有 2 件包裹没取", n.extras.getString(Notification.EXTRA_TITLE));
        // Tapping the notification opens the main list.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(PickupListActivity.class.getName(), open.getComponent().getClassName());
    }

    @Test public void bootReschedulesOnlyWhenEnabled() {
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(alarms.peekNextScheduledAlarm());
        // After a reboot the alarm is gone while the reminder is still on.
        app.getSharedPreferences("pickup_reminder", 0).edit().putBoolean("enabled", true).commit();
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNotNull(alarms.peekNextScheduledAlarm());
        // Disabling also cancels the scheduled alarm.
        Reminder.setEnabled(app, false);
        assertNull(alarms.peekNextScheduledAlarm());
    }

    private void ingest(java.util.List<String> codes) throws InterruptedException {
        Thread t = new Thread(() -> PickupRepository.get(app).ingest(null, "x", codes, "菜鸟驿站", "", true));
        t.start();
        t.join();
    }

    private java.util.List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(NotificationManager.class))
                .getAllNotifications();
    }

    private Notification awaitNotification() throws InterruptedException {
        // Polls up to 100 × 50 ms = 5 s for the notification.
        for (int i = 0; i < 100 && notifications().isEmpty(); i++) Thread.sleep(50);
        assertTrue(!notifications().isEmpty());
        return notifications().get(0);
    }
}
