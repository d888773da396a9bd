package io.github.zalritro.pickupcode;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Import the Xiaomi Notes todo history into the app's pickup list.
 *
 * Reads the notes database as root through sqlite3, one row per todo, and runs
 * each todo's text through the pickup extractor. Every extracted code becomes its
 * own row with dedupeKey "notes:<id>:<code>".
 */
public final class NotesImporter {

    private static final String TAG = "PICKUPDEBUG";
    private static final String SEP = "|PICKUPROW|";

    public static class Result {
        public int scanned;
        public int imported;
        public int skipped;
        /** "" on success; otherwise a reason to show the user. */
        public String message = "";
        public boolean ok() { return message.isEmpty(); }
    }

    private NotesImporter() {}

    /** 导入最近 limit 条（至少 1 条）todo，每条 todo 的多个码各落一行。 */
    public static Result importHistory(Context ctx, int limit) {
        Result res = new Result();
        try {
            // Only the Xiaomi Notes backend is supported.
            if (!"xiaomi".equals(NotesBackend.detect(ctx))) {
                res.message = "当前写入后端不是小米笔记，暂不支持导入历史";
                return res;
            }

            // One line per todo, fields joined by SEP; line breaks in the text are flattened.
            String sql =
                ".mode list\n"
                + ".separator " + SEP + "\n"
                + "select id, is_finish, create_time, mark_finish_time,\n"
                + "replace(replace(coalesce(plain_text, content), char(10), ' '), char(13), ' ')\n"
                + "from todo where coalesce(plain_text, '') <> ''\n"
                + "order by id desc limit " + Math.max(1, limit) + ";\n";

            final String sqlPath;
            try {
                File f = new File(ctx.getCacheDir(), "pickup_import.sql");
                writeText(f, sql);
                sqlPath = f.getAbsolutePath();
            } catch (Throwable t) {
                res.message = "写入查询文件失败：" + t.getMessage();
                return res;
            }

            final String dbPath = NotesBackend.dbPath(ctx);
            // The end marker is echoed after the query, so shell output still ends recognisably
            // even when sqlite3 itself fails; stderr is merged into the read output.
            final String[] r = Diagnostics.suExecPublic(
                "LD_LIBRARY_PATH=/data/data/io.github.zalritro.pickupcode/files/rt/lib "
                + "/data/data/io.github.zalritro.pickupcode/files/rt/sqlite3 " + dbPath
                + " < " + sqlPath + " 2>&1; echo __PICKUP_PROBE_END__", 30);
            if (!Diagnostics.suRan(r)) {
                res.message = "读取小米笔记失败：root 未授权或 sqlite3 未部署";
                return res;
            }
            String out = Diagnostics.suStdout(r);

            PickupRepository repo = PickupRepository.get(ctx);
            for (String line : out.split("\n")) {
                String ln = line.trim();
                // With stderr merged, sqlite3 error lines arrive among the rows and must not be
                // counted as scanned.
                if (ln.isEmpty() || ln.startsWith("Error:")) continue;
                // Limit -1 keeps trailing empty fields, so a row whose content is empty still has
                // five fields.
                String[] f = ln.split(Pattern.quote(SEP), -1);
                if (f.length < 5) continue;
                res.scanned++;
                try {
                    long id = Long.parseLong(f[0].trim());
                    boolean finished = "1".equals(f[1].trim());
                    // A blank or non-numeric time becomes 0 instead of dropping the row.
                    long createTime = parseLong(f[2]);
                    long markTime = parseLong(f[3]);
                    String content = f[4].trim();

                    List<String> codes = PickupExtractor.extract(content);
                    if (codes == null || codes.isEmpty()) {
                        // No pickup code in this todo.
                        res.skipped++;
                        continue;
                    }
                    String place = PickupExtractor.extractPlace(content);
                    String source = sourceOf(content);  // 通用【发件人】；自建格式覆盖为「取件码…｜发件人｜地点」的字段
                    String[] own = ownFormatFields(content);
                    if (own[0] != null && !own[0].isEmpty()) {
                        source = own[0];
                    }
                    if (own[1] != null && !own[1].isEmpty()) {
                        place = own[1];
                    }

                    // A finished todo uses its mark-finish time when present, otherwise the create time.
                    long finishTime = finished ? (markTime > 0 ? markTime : createTime) : 0L;
                    long createAt = finished && finishTime > 0 ? finishTime : createTime;

                    // One row per code, keyed notes:<todoId>:<code>.
                    String base = "notes:" + id;
                    boolean any = false;
                    for (String code : codes) {
                        if (repo.insertImported(source, code, place, createAt, finished,
                                base + ":" + code)) {
                            any = true;
                        }
                    }
                    if (any) res.imported++; else res.skipped++;
                } catch (Throwable e) {
                    // Per-row failures, such as a non-numeric id, only skip that row; the loop
                    // continues with the rest.
                    res.skipped++; // tolerate the odd corrupt/truncated row
                }
            }
            Log.i(TAG, "IMPORT: scanned=" + res.scanned
                    + " imported=" + res.imported + " skipped=" + res.skipped);
        } catch (Throwable t) {
            Log.w(TAG, "IMPORT failed: " + t);
            res.message = "导入异常：" + t.getMessage();
        }
        return res;
    }

    // NotesFormat.ownFormatFields()/sourceOf() 的别名。

    static String[] ownFormatFields(String body) { return NotesFormat.ownFormatFields(body); }

    static String sourceOf(String body) { return NotesFormat.sourceOf(body); }

    /**
     * Any parse failure, including a null string, yields 0, which the finish-time logic treats as
     * absent.
     */
    private static long parseLong(String s) {
        try { return Long.parseLong(s.trim()); } catch (Throwable t) { return 0; }
    }

    private static void writeText(File f, String text) throws Exception {
        File d = f.getParentFile();
        if (d != null) d.mkdirs();
        Writer w = new OutputStreamWriter(new FileOutputStream(f), "UTF-8");
        try { w.write(text); } finally { w.close(); }
    }

}
