/*
 * Stand-in for the system server's notification service,
 * com.android.server.notification.NotificationManagerService (in services.jar on a phone, loaded
 * in the "android" system process). Every app's NotificationManager.notify reaches its
 * enqueueNotificationInternal(pkg, opPkg, callingUid, callingPid, tag, id, notification, userId);
 * the real one checks the notification and queues it for posting. This one keeps the enqueued
 * notifications in a list. getContext() is the system context the real service gets from
 * SystemService.
 */
package com.android.server.notification;

import android.app.Notification;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class NotificationManagerService {

    private final Context context;
    private final List<Notification> enqueued = new ArrayList<>();

    public NotificationManagerService(Context context) {
        this.context = context;
    }

    public final Context getContext() {
        return context;
    }

    void enqueueNotificationInternal(String pkg, String opPkg, int callingUid, int callingPid,
            String tag, int id, Notification notification, int userId) {
        if (pkg == null || notification == null) {
            throw new IllegalArgumentException("null not allowed: pkg=" + pkg + " id=" + id);
        }
        synchronized (enqueued) {
            enqueued.add(notification);
        }
    }

    /** The notifications enqueued so far, oldest first. */
    public List<Notification> enqueued() {
        synchronized (enqueued) {
            return new ArrayList<>(enqueued);
        }
    }
}
