/*
 * Generates SQLite script text for a to-do table whose layout is only known at run time, and
 * parses the output of a probe script. PROBE_SQL is run first, and its output goes to parseAll,
 * which returns Schema objects in TABLE_CANDIDATES order. A chosen Schema then drives insertSql,
 * doneSql, existsSql and countSql. Each of these names only columns that the Schema reports, and
 * each returns null when the schema cannot support the statement. Nothing is executed here and no
 * mutable state is kept: callers run the text and read back the OK/NOOP marker or a count.
 */
package io.github.zalritro.pickupcode;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

/**
 * 荣耀日程的 SQL 拼接 + 表结构探测输出解析。
 *
 * <p>本类不依赖 Android，纯 Java：只负责生成 SQL 文本和解析 sqlite 的输出。
 */
public final class HonorSql {

    /** 写入成功哨兵：INSERT 后 changes()>0 才认定真写入了。 */
    public static final String OK = "PICKUP_OK";
    /** 写入无效（changes()==0）哨兵。 */
    public static final String NOOP = "PICKUP_NOOP";

    /** 探测时依次尝试的候选表名。顺序决定优先级：Tasks 优先。 */
    public static final String[] TABLE_CANDIDATES = {
            "Tasks", "task", "tasks", "Task", "todo_task", "todo", "todos"
    };

    /** 日历表名：存在时 calendar_id / _sync_account 从这张表取值。 */
    public static final String CALENDARS = "Calendars";

    /** 探测输出里的分隔标签，供 parse 区分“表名清单”和“字段列表”。 */
    public static final String MARK_TABLES = "@@@TABLES@@@";
    /**
     * A section header line has the form MARK_BEGIN + table + "@@@". parseAll takes the table name
     * from between this prefix and the next "@@@".
     */
    public static final String MARK_BEGIN = "@@@BEGIN:";

    /**
     * Holds only static members, so it is never instantiated.
     */
    private HonorSql() {}

    /**
     * 一次性执行的探测脚本：先列出所有表名，再对每个候选表用 PRAGMA table_info 列出字段，
     * 输出里逐段标记方便解析。
     */
    public static final String PROBE_SQL = buildProbeSql();

    private static String buildProbeSql() {
        StringBuilder b = new StringBuilder();
        // A sqlite3 shell dot-command that sets a 5000 ms busy timeout, so a locked database is
        // waited on rather than failing at once.
        b.append(".timeout 5000\n");
        b.append("SELECT name FROM sqlite_master WHERE type='table';\n");
        b.append("SELECT '").append(MARK_TABLES).append("';\n");
        for (String table : TABLE_CANDIDATES) {
            b.append("SELECT '").append(MARK_BEGIN).append(table).append("@@@';\n");
            b.append("PRAGMA table_info(").append(table).append(");\n");
        }
        return b.toString();
    }

    /** 在 SQL 里生成随机 v4 UUID（带连字符）的表达式。 */
    private static final String UUID_SQL =
            "lower(hex(randomblob(4))) || '-' || lower(hex(randomblob(2))) || '-4' || "
                    + "substr(lower(hex(randomblob(2))),2) || '-' || substr('89ab', abs(random()) % 4 + 1, 1) || "
                    + "substr(lower(hex(randomblob(2))),2) || '-' || lower(hex(randomblob(6)))";

    /**
     * 一张候选表的 schema。
     *
     * <p>{@code columns} 是 PRAGMA 输出里的列名集合（不带类型等信息）。
     */
    public static final class Schema {
        /**
         * The candidate name this section was probed for.
         */
        public final String table;
        public final Set<String> columns;
        /** 当前库里所有表名（来自 sqlite_master）。 */
        public final Set<String> tables;

        public Schema(String table, Set<String> columns, Set<String> tables) {
            this.table = table;
            this.columns = columns;
            this.tables = tables;
        }

        /**
         * A null column answers false without looking in the set.
         */
        public boolean has(String col) {
            return col != null && columns.contains(col);
        }

        /**
         * Requires a non-empty name and at least one column. parse's fallback schema has no
         * columns and fails here, so every builder returns null for it.
         */
        public boolean usable() {
            return table != null && !table.isEmpty() && !columns.isEmpty();
        }

        /** 按优先顺序返回 schema 上第一个存在的“正文”列。 */
        public String textColumn() {
            // The first match in this list wins. A table with both title and note gives title, and
            // that column is what existsSql and doneSql search with LIKE.
            for (String c : new String[]{ "content", "title", "text", "description",
                    "plain_text", "note", "summary_content", "body" }) {
                if (columns.contains(c)) return c;
            }
            return null;
        }

        /** 标记完成的字段：优先 finish_time → completed → complete → status。 */
        public String doneColumn() {
            // Besides choosing the column, this decides how doneSql marks a row: finish_time gets
            // a timestamp, while the others get a flag or status value.
            if (columns.contains("finish_time")) return "finish_time";
            if (columns.contains("completed"))   return "completed";
            if (columns.contains("complete"))    return "complete";
            if (columns.contains("status"))      return "status";
            return null;
        }

        /** 软删除列：deleted 或 delete_flag，二选一。 */
        public String deleteColumn() {
            if (columns.contains("deleted")) return "deleted";
            if (columns.contains("delete_flag")) return "delete_flag";
            return null;
        }

        /** 修改时间列：update_time 或 modify_time，二选一。 */
        public String updateColumn() {
            if (columns.contains("update_time")) return "update_time";
            if (columns.contains("modify_time")) return "modify_time";
            return null;
        }

        /** schema 自描述：表名＋全部列（或库里的表清单），给 UI 当诊断展示。 */
        public String describe() {
            if (columns.isEmpty()) return table + " 表不存在（库里的表：" + (tables.isEmpty() ? "读不到" : join(tables)) + "）";
            return table + " " + columns.size() + " 列：" + join(columns);
        }

        /**
         * Comma-separated with no spaces, in the set's iteration order.
         */
        private static String join(Set<String> s) {
            StringBuilder x = new StringBuilder();
            for (String c : s) { if (x.length() > 0) x.append(','); x.append(c); }
            return x.toString();
        }
    }

    /**
     * 把 PROBE_SQL 的输出拆成 {@link Schema} 列表。
     * 只有列出了字段的候选表才算存在，没见到字段的段就忽略。
     */
    public static List<Schema> parseAll(String out) {
        List<Schema> result = new ArrayList<>();
        Set<String> allTables = new LinkedHashSet<String>();
        String current = null;
        Set<String> cols = null;
        boolean inTables = false;
        if (out == null) {
            // 没有输出：没有段可解析
        } else {
            // Splits on LF or CRLF, so output from either line ending parses the same.
            for (String l : out.split("\r?\n")) {
                if (l == null) continue;
                l = l.trim();
                // The MARK_TABLES line itself changes nothing; the switch to column mode happens
                // at the first begin marker.
                if (l.isEmpty() || MARK_TABLES.equals(l)) continue;
                if (l.startsWith(MARK_BEGIN)) {
                    // 保存上一段
                    if (current != null && cols != null && !cols.isEmpty()) {
                        result.add(new Schema(current, cols, new LinkedHashSet<String>(allTables)));
                    }
                    // The search for the closing "@@@" starts after the prefix. For
                    // "@@@BEGIN:Tasks@@@", end is 14 and the name is substring(9, 14), "Tasks".
                    // With no closing marker, end is -1, current becomes null, and that section is
                    // never saved.
                    int end = l.indexOf("@@@", MARK_BEGIN.length());
                    current = end > 0 ? l.substring(MARK_BEGIN.length(), end) : null;
                    cols = new LinkedHashSet<String>();
                    inTables = true;
                    continue;
                }
                if (!inTables) {
                    // Before the first marker, each line is one table name from sqlite_master.
                    allTables.add(l); // sqlite_master 的 name 一行一个
                } else {
                    // The -1 limit keeps trailing empty fields. Field 1 is the column name, so
                    // "0|_id|INTEGER|0||1" yields "_id". Lines with fewer than two fields are
                    // skipped.
                    String[] sp = l.split("\\|", -1);
                    // 行格式：cid|name|type|notnull|dflt_value|pk
                    if (sp.length < 2 || cols == null) continue;
                    String col = sp[1].trim();
                    if (!col.isEmpty()) cols.add(col);
                }
            }
        }
        // Flushes the last section, which has no following marker to trigger the save.
        if (current != null && cols != null && !cols.isEmpty()) {
            result.add(new Schema(current, cols, new LinkedHashSet<String>(allTables)));
        }
        // 只保留“有正文列”的表
        List<Schema> usable = new ArrayList<>();
        for (Schema s : result) {
            // Every builder needs a text column, so schemas without one are dropped here.
            if (s.textColumn() != null) usable.add(s);
        }
        // 按 TABLE_CANDIDATES 顺序排（保 Tasks 优先）
        final List<String> order = Arrays.asList(TABLE_CANDIDATES);
        Collections.sort(usable, new Comparator<Schema>() {
            @Override public int compare(Schema a, Schema b) {
                int ia = order.indexOf(a.table), ib = order.indexOf(b.table);
                return Integer.compare(ia, ib);
            }
        });
        return usable;
    }

    /** 兼容老入口：只返回第一张可用表；没有时返回空列的 Tasks。 */
    @Deprecated
    public static Schema parse(String out) {
        List<Schema> all = parseAll(out);
        // With no usable table, the fallback is Tasks with empty columns and an empty table list.
        // usable() is false for it, so the builders return null.
        if (all.isEmpty()) return new Schema(TABLE_CANDIDATES[0], new LinkedHashSet<String>(), new LinkedHashSet<String>());
        return all.get(0);
    }

    /**
     * 通用添加：仅当字段存在时追加到 cols + vals，返回是否真的填了（1/0）。
     */
    private static int add(StringBuilder cols, StringBuilder vals, int n,
                           Schema s, String column, String expr) {
        // n counts the columns already added, so a separator goes before every column except the
        // first. The first call gives "uuid", the next ", content". The caller adds the returned 1
        // to n.
        if (s.has(column)) {
            if (n > 0) { cols.append(", "); vals.append(", "); }
            cols.append(column);
            vals.append(expr);
            return 1;
        }
        return 0;
    }

    /**
     * 构造“新增一条待办”的 SQL：字段不在 Schema 上就跳过，一个字段都没填时返回 null。
     * INSERT 后追加一行哨兵查询；若有 uuid、due_date 且库里有 Instances 表，再补一行 Instances。
     *
     * @param mutator 写入 mutators / create_package 等字段的包名；为空时用 com.hihonor.calendar。
     */
    public static String insertSql(Schema s, String content, String mutator) {
        if (s == null || !s.usable()) return null;
        String txt = s.textColumn();
        if (txt == null) return null;

        // Escaped once and reused for every text column.
        String esc = escape(content);
        // Falls back to the default package when the mutator is null or empty.
        String mut = escape(mutator == null || mutator.isEmpty()
                ? "com.hihonor.calendar" : mutator);
        // Generated in Java rather than in SQL so that the Instances insert below can find the new
        // row by this same value.
        String uuid = dollarUuid();

        boolean hasUuid = s.has("uuid");
        StringBuilder cols = new StringBuilder();
        StringBuilder vals = new StringBuilder();
        int n = 0;
        // The content is written to every text column the table has, not only to textColumn.
        if (hasUuid) n += add(cols, vals, n, s, "uuid",        "'" + uuid + "'");
        n += add(cols, vals, n, s, "content",                  "'" + esc + "'");
        n += add(cols, vals, n, s, "title",                    "'" + esc + "'");
        n += add(cols, vals, n, s, "body",                     "'" + esc + "'");
        n += add(cols, vals, n, s, "text",                     "'" + esc + "'");
        n += add(cols, vals, n, s, "description",              "'" + esc + "'");
        n += add(cols, vals, n, s, "plain_text",               "'" + esc + "'");
        n += add(cols, vals, n, s, "search_content",           "'" + esc + "'");
        // When note or summary_content is the text column, existsSql and doneSql search it, so
        // the text goes there too.
        if (txt.equals("note") || txt.equals("summary_content")) n += add(cols, vals, n, s, txt, "'" + esc + "'");
        // html_content gets the text wrapped in an HTML page, and message gets a derived summary
        // string rather than the raw text.
        if (s.has("html_content")) n += add(cols, vals, n, s, "html_content", "'" + escape(htmlOf(content)) + "'");
        if (s.has("message"))      n += add(cols, vals, n, s, "message",      "'" + escape(messageOf(content)) + "'");

        // GUID/同步键
        n += add(cols, vals, n, s, "local_id",        UUID_SQL);
        // UUID_SQL is evaluated separately for each of these three columns, so each gets its own
        // random hyphenated value.
        n += add(cols, vals, n, s, "global_id",       UUID_SQL);
        n += add(cols, vals, n, s, "local_global_id", UUID_SQL);

        // Uses the lowest _id in Calendars when that table exists, otherwise the literal 1.
        if (s.has("calendar_id")) n += add(cols, vals, n, s, "calendar_id",
                s.tables.contains(CALENDARS)
                        ? "(SELECT _id FROM Calendars ORDER BY _id LIMIT 1)"
                        : "1");
        // folder_uuid and account_uuid are set only when the source table exists. Otherwise the
        // column is left to the table's default.
        if (s.has("folder_uuid") && s.tables.contains("Folders"))
            n += add(cols, vals, n, s, "folder_uuid", "(SELECT uuid FROM Folders LIMIT 1)");
        if (s.has("account_uuid") && s.tables.contains("Accounts"))
            n += add(cols, vals, n, s, "account_uuid", "(SELECT uuid FROM Accounts ORDER BY _id LIMIT 1)");
        if (s.has("_sync_account") && s.tables.contains(CALENDARS))
            n += add(cols, vals, n, s, "_sync_account", "(SELECT _sync_account FROM Calendars ORDER BY _id LIMIT 1)");
        // New rows are flagged dirty, the same flags doneSql sets when a row changes.
        if (s.has("dirty"))        n += add(cols, vals, n, s, "dirty",           "1");
        if (s.has("_sync_dirty"))  n += add(cols, vals, n, s, "_sync_dirty",     "1");
        if (s.has("deleted"))      n += add(cols, vals, n, s, "deleted",         "0");
        if (s.has("delete_flag"))  n += add(cols, vals, n, s, "delete_flag",     "0");
        if (s.has("delete_time"))  n += add(cols, vals, n, s, "delete_time",     "0");
        // The completion columns start at 0, which matches the completed=0 and complete=0 filters
        // used by existsSql and doneSql.
        if (s.has("completed"))    n += add(cols, vals, n, s, "completed",       "0");
        if (s.has("complete"))     n += add(cols, vals, n, s, "complete",        "0");
        if (s.has("date_completed")) n += add(cols, vals, n, s, "date_completed", "0");
        if (s.has("status"))       n += add(cols, vals, n, s, "status",          "0");
        if (s.has("has_attachment")) n += add(cols, vals, n, s, "has_attachment","0");
        if (s.has("importance"))   n += add(cols, vals, n, s, "importance",      "0");
        if (s.has("time_type"))    n += add(cols, vals, n, s, "time_type",       "0");
        if (s.has("reminder_type"))n += add(cols, vals, n, s, "reminder_type",   "1");
        if (s.has("allDay"))       n += add(cols, vals, n, s, "allDay",          "1");
        if (s.has("isAllDay"))     n += add(cols, vals, n, s, "isAllDay",        "1");
        if (s.has("star"))         n += add(cols, vals, n, s, "star",            "0");
        if (s.has("color"))        n += add(cols, vals, n, s, "color",           "2");
        if (s.has("timezone"))     n += add(cols, vals, n, s, "timezone",        "'UTC'");
        if (s.has("sys_version"))  n += add(cols, vals, n, s, "sys_version",     "1");
        if (s.has("force_reminder")) n += add(cols, vals, n, s, "force_reminder", "0");
        if (s.has("canPartiallyUpdate")) n += add(cols, vals, n, s, "canPartiallyUpdate", "0");
        if (s.has("mutators"))     n += add(cols, vals, n, s, "mutators",     "'" + mut + "'");
        if (s.has("create_package")) n += add(cols, vals, n, s, "create_package", "'" + mut + "'");
        if (s.has("custom_app_package")) n += add(cols, vals, n, s, "custom_app_package",
                "'isMainUser:true,original:" + mut + "'");
        // strftime('%s','now') gives seconds since the epoch, and the multiplication by 1000 turns
        // them into milliseconds, the unit every time column here uses.
        if (s.has("create_time"))  n += add(cols, vals, n, s, "create_time",  "(strftime('%s','now')*1000)");
        if (s.has("update_time"))  n += add(cols, vals, n, s, "update_time",  "(strftime('%s','now')*1000)");
        if (s.has("modify_time"))  n += add(cols, vals, n, s, "modify_time",  "(strftime('%s','now')*1000)");
        if (s.has("sort_time"))    n += add(cols, vals, n, s, "sort_time",    "(strftime('%s','now')*1000)");
        if (s.has("dtstart"))      n += add(cols, vals, n, s, "dtstart",      "(strftime('%s','now')*1000)");
        // 截止时间取“现在”的毫秒值
        if (s.has("due"))          n += add(cols, vals, n, s, "due",          "(strftime('%s','now')*1000)");
        // The modifiers apply left to right: local time, the start of that day, then back to UTC,
        // so due_date is local midnight, the day that startDay in Instances names.
        if (s.has("due_date"))     n += add(cols, vals, n, s, "due_date",     "(strftime('%s','now','localtime','start of day','utc')*1000)");
        if (s.has("_sync_time"))   n += add(cols, vals, n, s, "_sync_time",   "(strftime('%s','now')*1000)");

        // Returns null when no column was filled.
        if (n == 0) return null;
        StringBuilder b = new StringBuilder();
        // Each statement ends with ";\n" so the script runs as separate statements.
        b.append("INSERT INTO ").append(s.table)
                .append(" (").append(cols).append(") VALUES (").append(vals).append(");\n");
        // 哨兵：changes()>0 说明真的写入了一行；changes()==0 说明行被跳过。
        b.append("SELECT CASE WHEN changes() > 0 THEN '").append(OK)
                .append("' ELSE '").append(NOOP).append("' END;\n");
        // 有 uuid、due_date 且库里有 Instances 表：按刚写入的 uuid 在 Instances 里补一行。
        if (hasUuid && s.has("due_date") && s.tables.contains("Instances")) {
            // Runs after the marker SELECT, so the OK/NOOP result reflects only the task insert.
            // begin copies due_date. startDay is the local date's Julian day number: julianday at
            // local midnight is X.5, and adding 0.5 and truncating gives the same integer for the
            // whole local day.
            b.append("INSERT INTO Instances (task_id, task_uuid, begin, end, startDay, endDay, startMinute, endMinute)\n");
            b.append("SELECT _id, uuid, due_date, 0, "
                    + "CAST(julianday('now','localtime') + 0.5 AS INTEGER), 0, 0, 0\n"
                    + "FROM ").append(s.table).append(" WHERE uuid='").append(uuid).append("';\n");
        }
        return b.toString();
    }

    /**
     * 标记完成 SQL：按 doneColumn 写 finish_time / completed / complete / status，
     * 只更新未删除、未完成且正文包含 code 的行。
     *
     * @return null 表示这张表无法标完成（没有正文列或没有 done 列）
     */
    public static String doneSql(Schema s, String code) {
        // Returns null when there is no text column or no completion column.
        if (s == null || !s.usable()) return null;
        String txt = s.textColumn();
        String done = s.doneColumn();
        if (txt == null || done == null) return null;
        StringBuilder set = new StringBuilder();
        // finish_time gets the current milliseconds, completed and complete get 1, and status gets
        // 2.
        if ("finish_time".equals(done)) set.append("finish_time=(strftime('%s','now')*1000)");
        else if ("completed".equals(done)) set.append("completed=1");
        else if ("complete".equals(done))  {
            set.append("complete=1");
            // date_completed is stamped only together with complete.
            if (s.has("date_completed")) set.append(", date_completed=(strftime('%s','now')*1000)");
        }
        else set.append("status=2");

        // 同时刷新修改时间与脏标记
        String ut = s.updateColumn();
        // Also bumps the modify-time column and the dirty flags, so the change looks like a local
        // edit.
        if (ut != null) set.append(", ").append(ut).append("=(strftime('%s','now')*1000)");
        if (s.has("dirty")) set.append(", dirty=1");
        if (s.has("_sync_dirty")) set.append(", _sync_dirty=1");

        StringBuilder where = new StringBuilder();
        String del = s.deleteColumn();
        // Only non-deleted, not-yet-finished rows are targeted. The status column gets no
        // completion filter here.
        if (del != null) where.append(del).append("=0 AND ");
        if ("finish_time".equals(done))      where.append("finish_time IS NULL AND ");
        else if ("completed".equals(done))   where.append("completed=0 AND ");
        else if ("complete".equals(done))    where.append("complete=0 AND ");
        String like = likeClause(txt, code);
        if (like == null) return null;
        // Example: for Tasks with content, finish_time, deleted and update_time, code "A1_2" gives
        // UPDATE Tasks SET finish_time=..., update_time=... WHERE deleted=0 AND finish_time IS
        // NULL AND content LIKE '%A1\_2%' ESCAPE '\'.
        return "UPDATE " + s.table + " SET " + set + " WHERE " + where + like + ";\n";
    }

    /** 去重探测 SQL：返回未软删/未完成且正文包含 code 的行数。 */
    public static String existsSql(Schema s, String code) {
        if (s == null || !s.usable()) return null;
        String txt = s.textColumn();
        if (txt == null) return null;
        StringBuilder where = new StringBuilder();
        String del = s.deleteColumn();
        if (del != null) where.append(del).append("=0 AND ");
        // The completion filter is chosen by which column is present, with finish_time checked
        // before completed and complete. Status is not filtered.
        if (s.has("finish_time")) where.append("finish_time IS NULL AND ");
        else if (s.has("completed")) where.append("completed=0 AND ");
        else if (s.has("complete"))  where.append("complete=0 AND ");
        String like = likeClause(txt, code);
        if (like == null) return null;
        return "SELECT COUNT(*) FROM " + s.table + " WHERE " + where + like + ";\n";
    }

    /** 计数 SQL：当前表行数。 */
    public static String countSql(Schema s) {
        // Needs only a usable schema, with no text column required.
        if (s == null || !s.usable()) return null;
        return "SELECT COUNT(*) FROM " + s.table + ";";
    }

    /** 随机 UUID，各段之间用 $ 分隔。 */
    static String dollarUuid() {
        // The 32 hex digits are split 8-4-4-4-12 and joined with '$' instead of hyphens.
        String u = UUID.randomUUID().toString().replace("-", "");
        return u.substring(0, 8) + "$" + u.substring(8, 12) + "$" + u.substring(12, 16)
                + "$" + u.substring(16, 20) + "$" + u.substring(20);
    }

    /** 把正文（HTML 转义后）包进一个 UTF-8 HTML 页面。 */
    static String htmlOf(String text) {
        // A null text gives an empty body.
        return "<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; "
                + "charset=UTF-8\"></head><body>" + htmlEscape(text) + "</body></html>";
    }

    private static String htmlEscape(String s) {
        if (s == null) return "";
        // & is replaced first so the & in the later &lt; and &gt; is not escaped again. For
        // example, "a<b&c" becomes "a&lt;b&amp;c".
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** message 字段：others_<正文前 40 字，_ 换成 -><日期>_10FF03FF。 */
    static String messageOf(String text) {
        // Underscores in the text become '-', so '_' appears only as a field separator. The text
        // is cut to 40 UTF-16 units, and the date is today in yyyy-MM-dd form. For example, "ab_c"
        // becomes "others_ab-c_<date>_10FF03FF".
        String t = text == null ? "" : text.replace('_', '-');
        if (t.length() > 40) t = t.substring(0, 40);
        return "others_" + t + "_"
                + new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)
                .format(new Date())
                + "_10FF03FF";
    }

    /**
     * Quotes are doubled first, then LIKE wildcards are escaped. For example, "50%_off" becomes
     * "50\%\_off". A null code becomes LIKE '%%', which matches every row whose text column is not
     * NULL.
     */
    private static String likeClause(String col, String code) {
        if (col == null) return null;
        // code 可能含 _ 或 %，要转义并声明 ESCAPE。
        return col + " LIKE '%" + likeEscape(escape(code)) + "%' ESCAPE '\\'";
    }

    /** 把字符串转成安全的 SQL 字符串字面（单引号 doubled、剥 \0）。 */
    public static String escape(String s) {
        // A null string becomes an empty string, and NUL characters are removed.
        if (s == null) return "";
        return s.replace("'", "''").replace("\0", "");
    }

    /** LIKE 中的 % / _ / \ 转义，配 ESCAPE '\\' 使用。 */
    public static String likeEscape(String s) {
        if (s == null) return "";
        // Backslashes are doubled first, so the backslashes added before % and _ are not doubled
        // again.
        return s.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
    }
}
