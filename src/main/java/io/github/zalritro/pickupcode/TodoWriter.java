package io.github.zalritro.pickupcode;

import android.content.Context;
import android.util.Log;

import java.util.List;

/**
 * 把新取件码写成待办（自建格式「取件码 …｜发件人｜地点」，NotesFormat 能读回），并按码标记完成。
 *
 * <p>小米笔记：经 root shell 用本应用的 sqlite3 改 todo 表（值一律用 sqlite3 的 .parameter 传入）；
 * 荣耀日历：经 HonorSql 探测表结构后写入。仅本应用记录时什么也不写。
 * 同步执行、会阻塞在 root shell 上：调用方须在子线程调用。
 */
public final class TodoWriter {

    private static final String TAG = "PICKUPDEBUG";
    private static final String EMPTY_MARK = "—";
    /** Here-doc delimiter; no script line can equal it (values are flattened to one line). */
    private static final String EOF = "__PICKUP_SQL__";
    private static final int TIMEOUT_S = 30;

    private TodoWriter() {}

    /** 把 codes 中还没有未完成待办的码写入当前后端，返回写入条数。 */
    public static int writeAll(Context c, List<String> codes, String source, String place) {
        if (codes == null || codes.isEmpty()) return 0;
        String backend = NotesBackend.detect(c);
        int n = 0;
        if (NotesBackend.XIAOMI.equals(backend)) {
            // .timeout makes sqlite3 wait up to 5 s on a locked database instead of failing at
            // once.
            StringBuilder sql = new StringBuilder(".timeout 5000\n");
            for (String code : codes) {
                if (code == null || code.trim().isEmpty()) continue;
                // Each code gets its own parameters, insert and changes() line, so the output
                // holds one 0/1 line per code.
                sql.append(param("@text", todoText(code.trim(), source, place)))
                        .append(param("@code", code.trim()))
                        .append("INSERT INTO todo (content, plain_text, is_finish, create_time, mark_finish_time)\n"
                                + "SELECT @text, @text, 0, strftime('%s','now') * 1000, 0\n"
                                + "WHERE NOT EXISTS (SELECT 1 FROM todo WHERE is_finish = 0"
                                + " AND instr(coalesce(plain_text, content), @code) > 0);\n"
                                + "SELECT changes();\n");
            }
            // The whole batch runs in one sqlite3 call. Example: three codes with one already
            // present print 1, 0, 1, giving 2.
            n = sumLines(run(sqliteOn(NotesBackend.dbPath(c), sql.toString())));
        } else if (NotesBackend.HONOR.equals(backend)) {
            HonorTarget h = probeHonor();
            // This early return skips the summary log.
            if (h == null) { Log.w(TAG, "TODO honor: no todo table found"); return 0; }
            for (String code : codes) {
                if (code == null || code.trim().isEmpty()) continue;
                String exists = HonorSql.existsSql(h.schema, code.trim());
                String insert = HonorSql.insertSql(h.schema, todoText(code.trim(), source, place), Honor.PKG_CALENDAR);
                // A null statement means the schema cannot express it, and that code is skipped.
                if (exists == null || insert == null) continue;
                // Only a clean "0" lets the insert go: an unreadable answer must not duplicate a todo.
                String[] r = run(sqliteOn(h.db, ".timeout 5000\n" + exists));
                if (!Diagnostics.suRan(r) || !"0".equals(Diagnostics.suStdout(r).trim())) continue;
                r = run(sqliteOn(h.db, ".timeout 5000\n" + insert));
                // A write counts only when the output carries HonorSql.OK.
                if (Diagnostics.suStdout(r).contains(HonorSql.OK)) n++;
            }
        }
        Log.i(TAG, "TODO write: backend=" + backend + " codes=" + codes.size() + " written=" + n);
        return n;
    }

    /** 把正文含 code 的未完成待办标为完成，返回标记条数。 */
    public static int markDoneAll(Context c, String code) {
        if (code == null || code.trim().isEmpty()) return 0;
        String backend = NotesBackend.detect(c);
        int n = 0;
        if (NotesBackend.XIAOMI.equals(backend)) {
            n = sumLines(run(sqliteOn(NotesBackend.dbPath(c), ".timeout 5000\n"
                    + param("@code", code.trim())
                    + "UPDATE todo SET is_finish = 1, mark_finish_time = strftime('%s','now') * 1000\n"
                    + "WHERE is_finish = 0 AND instr(coalesce(plain_text, content), @code) > 0;\n"
                    + "SELECT changes();\n")));
        } else if (NotesBackend.HONOR.equals(backend)) {
            HonorTarget h = probeHonor();
            String done = h == null ? null : HonorSql.doneSql(h.schema, code.trim());
            if (done != null) {
                // changes() reports how many rows the done statement touched.
                n = sumLines(run(sqliteOn(h.db, ".timeout 5000\n" + done + "SELECT changes();\n")));
            }
        }
        Log.i(TAG, "TODO done: backend=" + backend + " code=" + code + " marked=" + n);
        return n;
    }

    /** 自建格式：取件码 code｜发件人｜地点（空字段写 —）。 */
    static String todoText(String code, String source, String place) {
        // Example: ("1234", null, "Gate 3") gives "取件码 1234｜—｜Gate 3".
        return "取件码 " + code + "｜" + orMark(source) + "｜" + orMark(place);
    }

    /** The Honor todo database and the table that the probe found in it. */
    static final class HonorTarget {
        final String db;
        final HonorSql.Schema schema;
        HonorTarget(String db, HonorSql.Schema schema) { this.db = db; this.schema = schema; }
    }

    /** PROBE_SQL on each of Honor.todoDbCandidates() until one holds a usable todo table. */
    static HonorTarget probeHonor() {
        for (String db : Honor.todoDbCandidates()) {
            // The first candidate that yields any schema wins, and its first schema is used.
            List<HonorSql.Schema> all = HonorSql.parseAll(Diagnostics.suStdout(run(sqliteOn(db, HonorSql.PROBE_SQL))));
            if (!all.isEmpty()) return new HonorTarget(db, all.get(0));
        }
        return null;
    }

    /**
     * Shell command that feeds script to the app's sqlite3 on db through a here-doc with a quoted
     * delimiter (the shell expands nothing in it). A missing db is left alone: sqlite3 would create
     * an empty file. sqlite3's errors go to stderr, which RootShell logs.
     */
    static String sqliteOn(String db, String script) {
        // When db is not a regular file nothing runs and stdout is empty, so the counts come out
        // as 0.
        return "[ -f " + shQuote(db) + " ] && " + RuntimePaths.ld() + RuntimePaths.SQLITE + " "
                + shQuote(db) + " <<'" + EOF + "'\n" + script + (script.endsWith("\n") ? "" : "\n") + EOF;
    }

    /**
     * A sqlite3 {@code .parameter set} line. The shell evaluates its value as an SQL expression, so
     * the value is given as an SQL text literal ('' for '), wrapped in a double-quoted dot-command
     * argument (\\ and \" escaped); line breaks and NULs are flattened so the value stays one line.
     */
    static String param(String name, String value) {
        // Backslashes are doubled before quotes are escaped; the other order would double the
        // backslash added before each ". Example: it's becomes 'it''s'.
        String v = (value == null ? "" : value).replace("\r", " ").replace("\n", " ").replace("\0", "")
                .replace("'", "''").replace("\\", "\\\\").replace("\"", "\\\"");
        return ".parameter set " + name + " \"'" + v + "'\"\n";
    }

    private static String[] run(String cmd) {
        return Diagnostics.suExecPublic(cmd, TIMEOUT_S);
    }

    /** Sum of the output's numeric lines (one changes() answer per statement). */
    private static int sumLines(String[] r) {
        int n = 0;
        for (String l : Diagnostics.suStdout(r).split("\n")) {
            // Lines that are not purely digits, such as blanks or messages, are ignored.
            if (l.trim().matches("\\d+")) n += Integer.parseInt(l.trim());
        }
        return n;
    }

    private static String shQuote(String s) {
        // POSIX single-quote escaping: a'b becomes 'a'\''b'.
        return "'" + s.replace("'", "'\\''") + "'";
    }

    private static String orMark(String s) {
        String t = s == null ? "" : s.replace("\r", " ").replace("\n", " ").trim();
        return t.isEmpty() ? EMPTY_MARK : t;
    }
}
