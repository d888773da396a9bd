/*
 * Marks pickup records done on a background thread, first in the local repository and then in the
 * selected notes backend. Both results go back on the main thread through Callback: local is the
 * repository's changed-row count, and backend is 0 on success and -1 on failure.
 */
package io.github.zalritro.pickupcode;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public final class PickupActions {
    private static final String TAG = "PICKUPDEBUG";
    private PickupActions() {}

    public interface Callback {
        void onResult(int local, int backend);
    }

    public static void markDone(Context ctx, PickupRecord r, Callback cb) {
        markDone(ctx, r, cb, false);
    }

    public static void markDone(Context ctx, PickupRecord r, Callback cb, boolean animateWidget) {
        if (r == null) {
            // A null record reports no local change and a backend failure at once, on the calling
            // thread, and starts no thread.
            cb.onResult(0, -1);
            return;
        }
        final Context app = ctx.getApplicationContext();
        new Thread(() -> {
            final int local = PickupRepository.get(app).markDoneSync(r.id);
            final int backend = markBackend(app, r.code);
            new Handler(Looper.getMainLooper()).post(() -> {
                if (local > 0) {
                    // The widget refresh runs on the main thread before the callback, and if it
                    // throws, the callback still runs.
                    try { PickupWidgetProvider.refresh(app, animateWidget); } catch (Throwable ignored) {}
                }
                cb.onResult(local, backend);
            });
        }, "pickup-mark-done").start();
    }

    public static void markDoneByCode(Context ctx, String code, Callback cb) {
        final Context app = ctx.getApplicationContext();
        new Thread(() -> {
            final int local = PickupRepository.get(app).markDoneByCodeSync(code);
            final int backend = markBackend(app, code);
            // Unlike markDone, this path does not refresh the widget, so callers must refresh it
            // themselves.
            new Handler(Looper.getMainLooper()).post(() -> cb.onResult(local, backend));
        }, "pickup-mark-done-code").start();
    }

    private static int markBackend(Context context, String code) {
        // With the in-app backend there is no system todo to sync: that counts as success.
        if (NotesBackend.localSelected(context)) return 0;
        try {
            return TodoWriter.markDoneAll(context, code) > 0 ? 0 : -1;
        } catch (Throwable t) {
            Log.w(TAG, "mark backend failed: " + t);
            return -1;
        }
    }
}
