/*
 * Handles taps on notification buttons as a short-lived activity. onCreate reads the trimmed
 * "copy" extra first and the trimmed "done" extra second, and hands the first non-blank one to its
 * handler; if there is no intent or neither extra is set, it just finishes. Copying puts the code
 * on the clipboard and then launches the target app. Marking done validates the code, passes it to
 * PickupActions.markDoneByCode, and shows a toast and finishes only when the main-thread callback
 * arrives.
 */
package io.github.zalritro.pickupcode;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

/**
 * 通知按钮的透明入口：
 * - 复制取件码：写入剪贴板，随后打开目标应用；
 * - 标记已取件：只收形如 "字母数字-字母数字" 的取件码，先记本机，再同步系统待办。
 */
public class NotificationActionActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }

        final String copy = intent.getStringExtra("copy");
        if (copy != null && !copy.trim().isEmpty()) {
            handleCopy(copy.trim());
            return;
        }

        final String done = intent.getStringExtra("done");
        if (done != null && !done.trim().isEmpty()) {
            handleDone(done.trim());
            return;
        }

        finish();
    }

    private void handleCopy(String code) {
        try {
            final ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            cm.setPrimaryClip(ClipData.newPlainText("pickupcode", code));
            Toast.makeText(this, "已复制取件码：" + code, Toast.LENGTH_LONG).show();
        } catch (Throwable t) {
            Toast.makeText(this, "复制失败：" + t.getMessage(), Toast.LENGTH_SHORT).show();
        }
        openTarget();
        finish();
    }

    private void handleDone(String code) {
        // Rejects codes longer than 20 characters, codes with no hyphen or a leading hyphen
        // (indexOf <= 0), and codes with any character other than ASCII letters, digits and
        // hyphen; "A1-B2" passes, while "-B2" and "A1B2" fail.
        if (code.length() > 20 || code.indexOf('-') <= 0 || !code.matches("[A-Za-z0-9-]+")) {
            Toast.makeText(this, "无效的取件码", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        PickupActions.markDoneByCode(this, code, (local, backend) -> {
            final boolean done = local > 0 || backend == 0;
            Toast.makeText(
                    this,
                    !done
                            ? "标记失败"
                            : backend == 0
                            ? "已标记已取件：" + code
                            : "已在本机标记，系统待办同步失败",
                    Toast.LENGTH_LONG
            ).show();
            if (local > 0) PickupWidgetProvider.refreshAsync(this);
            // The target app opens only when the backend step succeeded.
            if (backend == 0) openTarget();
            // finish waits for the callback, so the activity stays open until the background work
            // reports.
            finish();
        });
    }

    private void openTarget() {
        try {
            final Intent target = getPackageManager().getLaunchIntentForPackage(NotesBackend.targetPkg(this));
            if (target != null) {
                target.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(target);
            }
        } catch (Throwable ignored) {
            // 无法打开目标应用时忽略。
        }
    }
}
