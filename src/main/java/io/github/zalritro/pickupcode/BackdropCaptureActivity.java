package io.github.zalritro.pickupcode;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

/**
 * Transparent full-screen activity that stays on screen for SETTLE_MS, then runs
 * WidgetBackdrop.capture on a worker thread and finishes with the result
 * (RESULT_OK on success, RESULT_CANCELED otherwise).
 */
public class BackdropCaptureActivity extends Activity {
    /**
     * Delay before capture, in milliseconds, so the transparent window has settled and the
     * wallpaper behind it is shown.
     */
    private static final long SETTLE_MS = 450;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Apply the app theme before the window is created.
        UiKit.applyTheme(this, true);
        super.onCreate(savedInstanceState);
        // Show the wallpaper behind the transparent window.
        try { getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER); } catch (Throwable ignored) {}
        try {
            // Fullscreen transparent — let what is behind show through.
            getWindow().setStatusBarColor(Color.TRANSPARENT);
            getWindow().setNavigationBarColor(Color.TRANSPARENT);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        } catch (Throwable ignored) {}
        View v = new View(this);
        v.setBackgroundColor(Color.TRANSPARENT);
        setContentView(v);
        // The capture runs off the main thread, and the result is posted back because setResult
        // and finish belong on the UI thread.
        new Handler(Looper.getMainLooper()).postDelayed(() -> new Thread(() -> {
            boolean ok = false;
            // Any exception from capture counts as failure and gives RESULT_CANCELED.
            try { ok = WidgetBackdrop.capture(this); } catch (Throwable ignored) {}
            final boolean success = ok;
            runOnUiThread(() -> {
                try {
                    setResult(success ? RESULT_OK : RESULT_CANCELED);
                    finish();
                    // No exit animation.
                    overridePendingTransition(0, 0);
                } catch (Throwable ignored) {}
            });
        }, "backdrop-capture").start(), SETTLE_MS);
    }

    // Every finish() path skips the exit animation.
    @Override public void finish() {
        super.finish();
        // The override also covers the system-driven finish paths, so none of them plays an exit
        // animation.
        overridePendingTransition(0, 0);
    }
}
