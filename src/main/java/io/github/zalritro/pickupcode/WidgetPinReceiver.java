/*
 * Receives the broadcast sent through the PendingIntent from WidgetPin.quickPin after the launcher
 * pins the widget, and passes it to WidgetPin.onPinned.
 */
package io.github.zalritro.pickupcode;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 接收系统在小部件被固定到桌面之后回传的广播。
 */
public class WidgetPinReceiver extends BroadcastReceiver {

    public static final String ACTION_PINNED =
            "io.github.zalritro.pickupcode.action.WIDGET_PINNED";

    @Override
    public void onReceive(Context ctx, Intent intent) {
        if (ctx == null || intent == null) return;
        // Other actions delivered to this receiver are ignored.
        if (!ACTION_PINNED.equals(intent.getAction())) return;
        WidgetPin.onPinned(ctx);
    }
}
