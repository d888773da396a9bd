package io.github.zalritro.pickupcode;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.TextView;


/**
 * Root-shell helpers for the other classes, and the self-check report (自检) behind the main
 * screen's row. Everything here blocks on the root shell: call it off the main thread.
 */
public final class Diagnostics {

    /** suExecPublic result layout: {stdout, exit code, error}; error "" when the shell ran it. */
    private static final int OUT = 0, CODE = 1, ERR = 2;

    private Diagnostics() {}

    /** Runs cmd on the persistent root shell; returns {stdout, exit code, error}. */
    public static String[] suExecPublic(String cmd, int timeoutSeconds) {
        // The timeout is at least one second: 0 or a negative value becomes 1000 ms, and 20
        // becomes 20000 ms.
        RootShell.Result r = RootShell.execResult(cmd, Math.max(1, timeoutSeconds) * 1000L);
        // A missing result gets a non-empty error, so suRan is false and the code reads -1.
        if (r == null) return new String[]{"", "-1", "root shell unavailable or timed out"};
        return new String[]{r.output == null ? "" : r.output, String.valueOf(r.code), ""};
    }

    /** True only when the root shell ran the command to its end (its end marker came back). */
    public static boolean suRan(String[] r) {
        // The length check lets a short or malformed array count as "not run" instead of throwing.
        return r != null && r.length > ERR && r[ERR] != null && r[ERR].isEmpty();
    }

    public static String suStdout(String[] r) {
        return r == null || r.length == 0 || r[OUT] == null ? "" : r[OUT];
    }

    static int suCode(String[] r) {
        // A null or short array, or a non-numeric code, reads as -1, which no check treats as
        // success.
        try { return Integer.parseInt(r[CODE]); } catch (Throwable t) { return -1; }
    }

    /** 自检报告：每项一行。 */
    public static String report(Context c) {
        StringBuilder b = new StringBuilder();
        b.append("取件码 ").append(AppVersion.label(c)).append(" 自检\n");

        String[] root = suExecPublic("id -u", 20);
        boolean rootOk = suRan(root);
        b.append("Root shell：").append(rootOk
                ? "OK（uid " + suStdout(root).trim() + "）" : "不可用（未授权或 su 不存在）").append('\n');

        // Without root every further su call would wait for a shell that never comes: they are skipped.
        String[] sq = !rootOk ? null : suExecPublic("test -x " + RuntimePaths.SQLITE, 10);
        // The binary counts as deployed only when the shell ran and test returned 0.
        boolean sqliteOk = suRan(sq) && suCode(sq) == 0;
        b.append("sqlite3：").append(sqliteOk ? "已部署 " : rootOk ? "未部署 " : "未知（root 不可用）").append(RuntimePaths.SQLITE).append('\n');

        String backend = NotesBackend.detect(c);
        if (NotesBackend.XIAOMI.equals(backend)) {
            String db = NotesBackend.dbPath(c);
            b.append("写入后端：小米笔记（").append(db).append("）\n");
            // With 2>&1, sqlite's error text lands in stdout, so it shows up after "读取失败".
            String[] r = !rootOk ? null : suExecPublic("test -f " + db + " && " + RuntimePaths.ld() + RuntimePaths.SQLITE
                    + " " + db + " 'SELECT COUNT(*) FROM todo;' 2>&1", 20);
            String out = suStdout(r).trim();
            // The order matters. A non-zero exit with no output means test -f failed silently, a
            // bare number is the count, and anything else is the error text.
            b.append("小米笔记数据库：").append(!suRan(r) ? "读不到（root 不可用）"
                    : suCode(r) != 0 && out.isEmpty() ? "不存在"
                    : out.matches("\\d+") ? "存在，todo " + out + " 条" : "读取失败：" + out).append('\n');
        } else if (NotesBackend.HONOR.equals(backend)) {
            b.append("写入后端：荣耀日历待办（").append(Honor.describe()).append("）\n");
            b.append("数据库：").append(Honor.dbHint()).append('\n');
            // The probe needs root, so without it the table reads as "未找到".
            TodoWriter.HonorTarget h = rootOk ? TodoWriter.probeHonor() : null;
            if (h != null) b.append("待办库：").append(h.db).append('\n');
            b.append("待办表：").append(h == null ? "未找到" : h.schema.describe()).append('\n');
        } else {
            b.append("写入后端：仅本应用记录\n");
        }

        // The gate-jar scan runs whether or not root is available.
        ColorOs.GateScan gate = ColorOs.scanGateJars();
        b.append("ColorOS：").append(ColorOs.isColorOs() ? "是" : "否").append("；")
                .append(gate.jarPath != null ? "门控类在 " + gate.jarPath
                        : gate.complete ? "未找到门控类" : "未找到门控类（扫描不完整或没有 oplus jar）").append('\n');

        b.append("小部件：").append(WidgetPresence.has(c) ? "已放到桌面" : "未放到桌面").append("，")
                .append(WidgetPresence.isEnabled(c) ? "已启用" : "已停用").append('\n');
        b.append("小部件预览：").append(widgetPreview(c)).append('\n');

        // The config folder is not readable by the app itself on the phone: ask the root shell.
        for (String f : RuntimePaths.CONFIG_FILES) {
            // There is one su call per config file, each with a 10 s timeout.
            String[] r = !rootOk ? null : suExecPublic("test -e " + f, 10);
            b.append("配置 ").append(f).append("：").append(!suRan(r) ? "未知（root 不可用）"
                    : suCode(r) == 0 ? "存在" : "不存在").append('\n');
        }
        b.append("版本：").append(AppVersion.label(c)).append(" (").append(AppVersion.code(c)).append(")");
        return b.toString();
    }

    /** Title and count of the widget's diagnostic view (sample rows when the snapshot is null). */
    private static String widgetPreview(Context c) {
        try {
            // A null snapshot makes the view show sample rows.
            RemoteViews rv = PickupWidgetProvider.buildForDiag(c, null);
            View v = rv.apply(c, new FrameLayout(c));
            TextView title = v.findViewById(R.id.widget_title);
            TextView count = v.findViewById(R.id.widget_count);
            return (title == null ? "" : title.getText()) + " · " + (count == null ? "" : count.getText());
        } catch (Throwable t) {
            return "生成失败：" + t;
        }
    }
}
