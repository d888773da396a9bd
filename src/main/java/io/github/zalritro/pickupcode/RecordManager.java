/*
 * Builds and runs a dialog panel for managing locally stored pickup records: retention period,
 * export, import and clearing. showManageDialog lays out one clickable row per action. Each row
 * opens a chooser or confirmation that calls asynchronous PickupRepository methods, then shows a
 * toast and calls notifyChanged so the host can refresh. Export and import go through the system
 * document picker, so the host Activity must forward onActivityResult, saveState and restoreState
 * here. The returned Uri is then written by writeExport or read by readImport. The palette field p
 * is reloaded before dialogs are built.
 */
package io.github.zalritro.pickupcode;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 本地记录的"管理"面板：保留期 · 导出 · 导入（含从小米笔记补旧码）· 清理。
 */
public class RecordManager {

    private static final String MIME_CSV = "text/csv";
    private static final String MIME_JSON = "application/json";

    /**
     * Request codes passed to startActivityForResult; onActivityResult claims only these two and
     * returns false for any other code so the host can handle it.
     */
    public static final int REQ_EXPORT = 4101;
    public static final int REQ_IMPORT = 4102;

    /** 当前调色板，用到前重新取一份。*/
    private UiKit.Palette p;

    private final Activity act;
    /**
     * Optional host callback that notifyChanged runs after a retention change, import, purge or
     * clear; when it is null, nobody is told.
     */
    private Runnable onChanged;

    public RecordManager(Activity act) { this.act = act; }

    /**
     * Reloads the palette and also returns it, so addRow can pass a fresh value and then read p
     * for the chevron in the same expression.
     */
    private UiKit.Palette pal() { p = UiKit.palette(act); return p; }

    /** 重新取当前调色板。*/
    private void refreshPalette() { p = UiKit.palette(act); }

    // ── 入口 ─────────────────────────────────────────────────────────────

    public void showManageDialog() {
        refreshPalette();
        LinearLayout c = new LinearLayout(act);
        c.setOrientation(LinearLayout.VERTICAL);

        // ── 自动清理（保留期）──
        // 持有引用：改完保留期后原地刷新副标题，不用关掉面板再开。
        final LinearLayout[] retentionRow = new LinearLayout[1];
        // The one-element array lets the click lambda reach its own row, since the row is not
        // assigned until addRow returns; showRetentionPicker then rewrites that row's subtitle in
        // place.
        retentionRow[0] = addRow(c, R.drawable.ic_notebook, "记录保留期", retentionSub(),
                v -> showRetentionPicker(retentionRow[0]));

        c.addView(UiKit.divider(act, p));

        // ── 导出 ──
        // 持有引用：总数查出后副标题带上"共 N 条"。
        final LinearLayout exportRow = addRow(c, R.drawable.ic_download, "导出记录",
                "导出 JSON 或 CSV", v -> showExportPicker());

        c.addView(UiKit.divider(act, p));

        // ── 导入 ──
        addRow(c, R.drawable.ic_upload, "导入记录",
                "从文件导入，或从小米笔记读回 3.x 的历史待办", v -> showImportPicker());

        c.addView(UiKit.divider(act, p));

        // ── 清理 ──
        addRow(c, R.drawable.ic_refresh, "立即清理所有已取件记录", purgeSub(),
                v -> purgeNow());

        c.addView(UiKit.divider(act, p));

        final LinearLayout clearRow = addRow(c, R.drawable.ic_ban, "清空全部记录", "删除本机保存的全部记录",
                v -> confirmClearAll());

        // The panel is shown before the total is known; the count callback below fills in the
        // export and clear subtitles once the repository answers.
        UiKit.dialog(act, p, R.drawable.ic_notebook, "管理本地记录",
                "本地库是取件码的事实源。导出的文件只含码、来源、地点与时间，不含短信正文。\n\n"
                + "超过保留期的已取件记录会自动清理，不需要手动操作。",
                c, 0, new UiKit.Action[0]);

        // 异步取总数再回填副标题；回调到来时 Activity 可能已经结束，需先检查。
        PickupRepository.get(act).countAllAsync(total -> {
            // The callback can arrive after the user has left, so rows of a finishing or destroyed
            // Activity are not touched.
            if (act.isFinishing() || act.isDestroyed()) return;
            UiKit.setRowSub(exportRow, "导出 JSON 或 CSV，共 " + total + " 条");
            UiKit.setRowSub(clearRow, "删除本机保存的全部 " + total + " 条记录");
        });
    }

    private LinearLayout addRow(LinearLayout c, int icon, String title, String sub,
                                View.OnClickListener click) {
        LinearLayout r = UiKit.row(act, pal(), icon, title, sub, UiKit.chevron(act, p));
        r.setOnClickListener(click);
        c.addView(r);
        return r;
    }

    // ── 保留期 ───────────────────────────────────────────────────────────

    public String retentionSubText() { return retentionSub(); }

    private String retentionSub() {
        int d = days();
        // Zero or a negative day count means keep forever; 30, for example, yields "已取件记录保留 30 天 ·
        // 到期自动清理 · 待取件永不删除".
        return d <= 0
                ? "永久保留 · 已取件的记录也不会自动删除"
                : "已取件记录保留 " + d + " 天 · 到期自动清理 · 待取件永不删除";
    }

    private int days() { return PickupRepository.retentionDays(act); }

    public void showRetentionPicker() { showRetentionPicker(null); }

    /** @param summary 选完后要刷新副标题的行，可为 null。 */
    public void showRetentionPicker(LinearLayout summary) {
        refreshPalette();
        int[] opts = Retention.options();
        CharSequence[] labels = new CharSequence[opts.length];
        // checked stays 0 when the saved value matches none of the options, so the first option is
        // preselected.
        int cur = PickupRepository.retentionDays(act), checked = 0;
        for (int i = 0; i < opts.length; i++) {
            labels[i] = Retention.labelWithHint(opts[i]);
            if (opts[i] == cur) checked = i;
        }
        UiKit.chooser(act, p, R.drawable.ic_notebook, "记录保留期", labels, checked, pick -> {
            PickupRepository.setRetentionDays(act, opts[pick]);
            Toast.makeText(act, "保留期已设为 " + Retention.label(opts[pick]), Toast.LENGTH_SHORT).show();
            // summary is null when called through the no-argument overload, so only the toast and
            // the change notice happen then.
            if (summary != null) UiKit.setRowSub(summary, retentionSub());
            notifyChanged();
        });
    }

    // ── 导出 ─────────────────────────────────────────────────────────────

    private static final String STATE_EXPORT_JSON = "export_as_json";
    /**
     * Defaults to JSON. startExport reads it to choose the MIME type and file name, and
     * writeExport reads it again when the picker result returns.
     */
    private boolean exportAsJson = true;

    /** 文件选择器打开期间 Activity 可能重建：所选格式随实例状态保存、恢复。 */
    public void saveState(Bundle out) { out.putBoolean(STATE_EXPORT_JSON, exportAsJson); }

    /**
     * A missing key or a null bundle leaves JSON, matching the field's default.
     */
    public void restoreState(Bundle in) { if (in != null) exportAsJson = in.getBoolean(STATE_EXPORT_JSON, true); }

    public void showExportPicker() {
        refreshPalette();
        CharSequence[] labels = {"JSON（推荐，可再导入）", "CSV（Excel 可直接打开）"};
        UiKit.chooser(act, p, R.drawable.ic_download, "导出为哪种格式", labels,
                exportAsJson ? 0 : 1, pick -> {
            // The chosen format is remembered in this instance (and kept over a recreation by
            // saveState), and writeExport reads it later when the document result comes back, so
            // it must not change in between.
            exportAsJson = (pick == 0);
            startExport();
        });
    }

    private void startExport() {
        try {
            Intent i = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType(exportAsJson ? MIME_JSON : MIME_CSV);
            // With the pattern yyyyMMdd-HHmm, a file created at 14:05 gets a suggested name ending
            // in -1405.json or -1405.csv.
            String stamp = new SimpleDateFormat("yyyyMMdd-HHmm", Locale.CHINA).format(new Date());
            i.putExtra(Intent.EXTRA_TITLE,
                    "取件记录-" + stamp + (exportAsJson ? ".json" : ".csv"));
            act.startActivityForResult(i, REQ_EXPORT);
        } catch (Throwable t) {
            Toast.makeText(act, "无法打开文件选择器：" + t.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    private void writeExport(Uri uri) {
        // 异步读出全部记录，再写入所选文件。
        PickupRepository.get(act).exportRowsAsync(list -> {
            try {
                // Only the JSON form receives the current time; the CSV form is built from the
                // rows alone.
                String content = exportAsJson
                        ? PickupExport.toJson(list, System.currentTimeMillis())
                        : PickupExport.toCsv(list);
                OutputStream os = act.getContentResolver().openOutputStream(uri);
                // openOutputStream may return null; throwing here routes that case to the same
                // failure toast as any write error.
                if (os == null) throw new IllegalStateException("无法写入所选文件");
                try {
                    os.write(content.getBytes(StandardCharsets.UTF_8));
                    os.flush();
                } finally {
                    // An error while closing is swallowed, so data that was already written and
                    // flushed still reports success.
                    try { os.close(); } catch (Throwable ignore) {}
                }
                Toast.makeText(act, "已导出 " + list.size() + " 条记录", Toast.LENGTH_SHORT).show();
            } catch (Throwable t) {
                Toast.makeText(act, "导出失败：" + t.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    // ── 导入 ─────────────────────────────────────────────────────────────

    private void showImportPicker() {
        CharSequence[] labels = {"从文件导入（JSON / CSV）",
                "从小米笔记导入历史待办（3.x 升级用）"};
        // Passing -1 preselects nothing, so the user must pick a source explicitly.
        UiKit.chooser(act, p, R.drawable.ic_upload, "导入记录", labels, -1, pick -> {
            if (pick == 0) startImport();
            else importHistoryNow();
        });
    }

    public void startImport() {
        try {
            Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            // Any type is accepted; the content goes to parseAuto whatever the file type is, and
            // the label offers both JSON and CSV.
            i.setType("*/*");
            act.startActivityForResult(i, REQ_IMPORT);
        } catch (Throwable t) {
            Toast.makeText(act, "无法打开文件选择器：" + t.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    private void readImport(Uri uri) {
        try {
            InputStream is = act.getContentResolver().openInputStream(uri);
            // readAll throws on a null stream, so a Uri that cannot be opened ends in the catch
            // below as an import-failure toast.
            String content = readAll(is);
            PickupExport.ParseResult pr = PickupExport.parseAuto(content);
            // A parse failure stops here with the parser's own message, and nothing reaches the
            // repository.
            if (!pr.ok()) { Toast.makeText(act, pr.error, Toast.LENGTH_LONG).show(); return; }
            if (pr.rows.isEmpty()) {
                Toast.makeText(act, "文件里没有可导入的记录", Toast.LENGTH_LONG).show();
                return;
            }
            PickupRepository.get(act).importRowsAsync(pr.rows, s -> {
                // Merges repository counts with the parser's skipped lines and leaves out zero
                // counts; 10 inserted, 2 duplicates and 1 bad row gives "导入完成：新增 10 条，跳过重复 2
                // 条，跳过坏行 1 条".
                StringBuilder msg = new StringBuilder("导入完成：新增 " + s.inserted + " 条");
                if (s.duplicated > 0) msg.append("，跳过重复 ").append(s.duplicated).append(" 条");
                if (pr.skipped > 0) msg.append("，跳过坏行 ").append(pr.skipped).append(" 条");
                Toast.makeText(act, msg.toString(), Toast.LENGTH_LONG).show();
                notifyChanged();
            });
        } catch (Throwable t) {
            Toast.makeText(act, "导入失败：" + t.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * 从小米笔记补导入旧码。
     *
     * 扫描在子线程进行，结果回主线程提示。
     */
    public void importHistoryNow() {
        Toast.makeText(act, "正在从小米笔记导入历史…（约 5-15 秒）", Toast.LENGTH_SHORT).show();
        // The scan runs on a plain background thread and posts its result back through
        // runOnUiThread; 300 is passed to NotesImporter.importHistory as given.
        new Thread(() -> {
            NotesImporter.Result r = NotesImporter.importHistory(act, 300);
            act.runOnUiThread(() -> {
                if (act.isFinishing() || act.isDestroyed()) return;
                // A non-empty message from the importer replaces the scanned/imported/skipped
                // summary.
                if (r.message != null && !r.message.isEmpty()) {
                    Toast.makeText(act, r.message, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(act,
                            "扫描 " + r.scanned + " 条待办，导入 " + r.imported + " 条取件记录\n"
                                    + "（跳过 " + r.skipped + " 条非取件待办）",
                            Toast.LENGTH_LONG).show();
                }
                notifyChanged();
            });
        }).start();
    }

    // ── 清理 ─────────────────────────────────────────────────────────────

    public void purgeNow() {
        // Only picked-up records are deleted; n is the number removed, and zero selects the
        // "nothing to clean" text.
        PickupRepository.get(act).deleteAllPickedAsync(n -> {
            Toast.makeText(act, n > 0 ? "已清理 " + n + " 条已取件记录" : "没有已取件记录需要清理",
                    Toast.LENGTH_LONG).show();
            notifyChanged();
        });
    }

    public void confirmClearAll() {
        refreshPalette();
        // The count is fetched first so the warning can state exactly how many records will go;
        // deletion runs only from the confirm action.
        PickupRepository.get(act).countAllAsync(total -> {
            if (act.isFinishing() || act.isDestroyed()) return;
            UiKit.dialog(act, p, R.drawable.ic_ban, "清空全部记录",
                    "将删除本机保存的全部 " + total + " 条记录，包括还没取的件。\n\n"
                            + "如果只是想清理旧记录，请改用「立即清理过期记录」——"
                            + "它只删已取件的。",
                    null, 0,
                    UiKit.primary("确认清空", () -> PickupRepository.get(act).clearAllAsync(n -> {
                        Toast.makeText(act, "已清空 " + n + " 条记录", Toast.LENGTH_SHORT).show();
                        notifyChanged();
                    })),
                    UiKit.ghost("取消", null));
        });
    }

    // ── Activity 回调 ────────────────────────────────────────────────────

    public boolean onActivityResult(int req, int res, Intent data) {
        // Returns true for both codes even when the user cancelled or no Uri came back; in that
        // case nothing is read or written.
        if (req != REQ_EXPORT && req != REQ_IMPORT) return false;
        if (res == Activity.RESULT_OK && data != null && data.getData() != null) {
            Uri uri = data.getData();
            if (req == REQ_EXPORT) writeExport(uri);
            else readImport(uri);
        }
        return true;
    }

    /** 数据变了，通知宿主刷新。*/
    private void notifyChanged() { if (onChanged != null) onChanged.run(); }
    public void setOnChanged(Runnable r) { onChanged = r; }

    // ── 工具 ─────────────────────────────────────────────────────────────

    /** 读完整个流并按 UTF-8 解码，结束后关闭流。*/
    private static String readAll(InputStream in) throws Exception {
        if (in == null) throw new IllegalStateException("无法读取所选文件");
        try {
            java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
            // Reads in 4096-byte chunks until read returns a non-positive count. It then decodes
            // the whole buffer at once, so multi-byte UTF-8 characters split across chunks stay
            // intact.
            byte[] buf = new byte[4096]; int n;
            while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
            return new String(bos.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            try { in.close(); } catch (Throwable ignore) {}
        }
    }

    private String purgeSub() {
        return "一次性删除全部已取件记录（待取件保留）";
    }
}
