/*
 * Invisible activity that asks WidgetPin.quickPin once per instance to pin the widget, passing
 * finish and gotoSettingsWithGuide as its two callbacks; an instance recreated from saved state
 * finishes immediately.
 */
package io.github.zalritro.pickupcode;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * 无界面壳：启动后发起一次小组件钉选，失败时跳到设置页并显示引导。
 */
public class WidgetAddActivity extends Activity {
    public static final String EXTRA_SHOW_GUIDE = "show_guide";

    private boolean fired;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // 重建时不再重复钉选
        if (b != null) {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 只触发一次钉选
        if (fired) return;
        fired = true;
        // Posting defers the pin request until the decor view's queue runs it, after this resume
        // has returned.
        getWindow().getDecorView().post(() ->
                WidgetPin.quickPin(this, this::finish, this::gotoSettingsWithGuide));
    }

    private void gotoSettingsWithGuide() {
        // A launch failure is swallowed so finish still runs.
        try {
            startActivity(new Intent(this, WidgetSettingsActivity.class)
                    .putExtra(EXTRA_SHOW_GUIDE, true).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Throwable ignore) {}
        finish();
    }

    @Override
    public void onBackPressed() { finish(); }
}
