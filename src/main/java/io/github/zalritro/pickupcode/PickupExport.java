package io.github.zalritro.pickupcode;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 记录的导出 / 导入格式：JSON（可再导入）与 CSV（Excel 可直接打开）。
 * Only code, source, place, status and the two times are written; message bodies never are.
 */
final class PickupExport {

    /** JSON 导出的格式标记与版本，parseAuto 据此认出本应用的导出文件。 */
    private static final String FORMAT = "pickupcode-export";
    /**
     * Import checks only the format string, not this version number.
     */
    private static final int VERSION = 1;

    /** 六列，JSON 键名与 CSV 表头共用，顺序即 CSV 列序。 */
    private static final String[] COLS = {"code", "source", "place", "receivedAt", "status", "pickedAt"};

    /**
     * The BOM lets Excel read the file as UTF-8.
     */
    private static final String BOM = "\uFEFF";
    private static final String ERR_UNKNOWN = "无法识别的文件：不是本应用导出的 JSON 或 CSV";

    private PickupExport() {}

    /** 解析结果：error 为 null 表示成功；rows 永不为 null；skipped 为读不了的行/元素数。 */
    public static final class ParseResult {
        public String error;
        public List<PickupRow> rows = new ArrayList<>();
        public int skipped;

        private ParseResult() {}

        public boolean ok() { return error == null; }
    }

    // ── 导出 ─────────────────────────────────────────────────────────────

    public static String toJson(List<PickupRow> rows, long now) {
        try {
            JSONArray a = new JSONArray();
            if (rows != null) {
                for (PickupRow r : rows) {
                    if (r == null) continue;
                    JSONObject o = new JSONObject();
                    o.put("code", nz(r.code));
                    o.put("source", nz(r.source));
                    o.put("place", nz(r.place));
                    o.put("receivedAt", r.receivedAt);
                    // The status is normalised, so only "PICKED_UP" or "PENDING" is ever written.
                    o.put("status", status(r.status));
                    o.put("pickedAt", r.pickedAt);
                    a.put(o);
                }
            }
            JSONObject doc = new JSONObject();
            doc.put("format", FORMAT);
            doc.put("version", VERSION);
            doc.put("exportedAt", now);
            doc.put("rows", a);
            return doc.toString(2);
        } catch (JSONException e) {
            // Only a null key or a non-finite double can throw here, so this is unreachable.
            throw new IllegalStateException(e);
        }
    }

    /** UTF-8 BOM + 表头 + 每行一条，行尾 "\r\n"；时间写成毫秒数。 */
    public static String toCsv(List<PickupRow> rows) {
        // The header comes from COLS, and the value appends below must keep the same column order.
        StringBuilder sb = new StringBuilder(BOM).append(String.join(",", COLS)).append("\r\n");
        if (rows != null) {
            for (PickupRow r : rows) {
                if (r == null) continue;
                sb.append(csv(nz(r.code))).append(',')
                        .append(csv(nz(r.source))).append(',')
                        .append(csv(nz(r.place))).append(',')
                        .append(r.receivedAt).append(',')
                        .append(status(r.status)).append(',')
                        .append(r.pickedAt).append("\r\n");
            }
        }
        return sb.toString();
    }

    // ── 导入 ─────────────────────────────────────────────────────────────

    /** 按内容判断 JSON 或 CSV（与扩展名、MIME 无关）。 */
    public static ParseResult parseAuto(String text) {
        ParseResult res = new ParseResult();
        String s = text == null ? "" : text.trim();
        // The text is trimmed again after the BOM is removed: trim() does not drop U+FEFF, so
        // whitespace after the BOM would otherwise remain.
        if (s.startsWith(BOM)) s = s.substring(1).trim();
        if (s.isEmpty()) {
            res.error = "文件是空的，没有可导入的内容";
        } else if (s.startsWith("{") || s.startsWith("[")) {
            parseJson(s, res);
        } else {
            parseCsv(s, res);
        }
        return res;
    }

    private static void parseJson(String s, ParseResult res) {
        JSONArray a;
        try {
            if (s.startsWith("[")) {
                // A bare array of row objects is accepted as the rows list itself.
                a = new JSONArray(s);
            } else {
                JSONObject doc = new JSONObject(s);
                a = doc.optJSONArray("rows");
                // A missing format defaults to FORMAT, so an object with "rows" but no "format" is
                // accepted. A different format string is rejected.
                String fmt = doc.optString("format", FORMAT);
                if (a == null || !FORMAT.equals(fmt)) { res.error = ERR_UNKNOWN; return; }
            }
        } catch (JSONException e) {
            res.error = "无法识别的文件：JSON 格式已损坏";
            return;
        }
        for (int i = 0; i < a.length(); i++) {
            try {
                JSONObject o = a.getJSONObject(i);
                PickupRow r = row(str(o, "code"), str(o, "source"), str(o, "place"),
                        o.isNull("receivedAt") ? 0L : o.getLong("receivedAt"),
                        o.isNull("status") ? null : o.optString("status"),
                        o.isNull("pickedAt") ? 0L : o.getLong("pickedAt"));
                if (r == null) res.skipped++;
                else res.rows.add(r);
            } catch (JSONException e) {
                // Not an object, or a time that is not a number.
                res.skipped++;
            }
        }
    }

    private static void parseCsv(String s, ParseResult res) {
        List<List<String>> recs = csvRecords(s);
        // csvRecords always returns at least one record, so get(0) cannot fail on non-empty text.
        if (!isHeader(recs.get(0))) { res.error = ERR_UNKNOWN; return; }
        for (int i = 1; i < recs.size(); i++) {
            List<String> f = recs.get(i);
            // Blank lines are not records and are not counted as bad lines.
            if (f.size() == 1 && f.get(0).trim().isEmpty()) continue;
            PickupRow r = null;
            // A line with more or fewer than six fields is counted as skipped.
            if (f.size() == COLS.length) {
                try {
                    // Only the status and time fields are trimmed; code, source and place are kept
                    // as written.
                    r = row(f.get(0), f.get(1), f.get(2), num(f.get(3)), f.get(4).trim(), num(f.get(5)));
                } catch (NumberFormatException ignored) {
                }
            }
            if (r == null) res.skipped++;
            else res.rows.add(r);
        }
    }

    /** 组装一行；码为空返回 null（记为坏行）。状态只认 "PICKED_UP"，其余一律 "PENDING"。 */
    private static PickupRow row(String code, String source, String place, long receivedAt,
                                 String status, long pickedAt) {
        // A code made only of whitespace counts as empty.
        if (code == null || code.trim().isEmpty()) return null;
        // receivedAt <= 0 is kept as read; the repository substitutes the import time.
        return new PickupRow(code, nz(source), nz(place), receivedAt, status(status), pickedAt);
    }

    private static boolean isHeader(List<String> first) {
        if (first.size() != COLS.length) return false;
        for (int i = 0; i < COLS.length; i++) {
            // The header match ignores case and surrounding spaces, so " CODE ,Source,…" is
            // accepted.
            if (!COLS[i].equalsIgnoreCase(first.get(i).trim())) return false;
        }
        return true;
    }

    /**
     * RFC 4180 风格拆分：引号内可含逗号、换行，"" 表示一个引号；行尾可为 CRLF、LF 或 CR。
     * An unterminated quote swallows the rest of the text into one field, which then fails the
     * field-count check.
     */
    private static List<List<String>> csvRecords(String s) {
        List<List<String>> out = new ArrayList<>();
        List<String> rec = new ArrayList<>();
        StringBuilder f = new StringBuilder();
        boolean quoted = false;
        for (int i = 0, n = s.length(); i < n; i++) {
            char c = s.charAt(i);
            if (quoted) {
                // Inside quotes, commas and line breaks are kept as field text.
                if (c != '"') f.append(c);
                else if (i + 1 < n && s.charAt(i + 1) == '"') { f.append('"'); i++; }
                else quoted = false;
            } else if (c == '"') {
                // A quote opens quoting wherever it appears, not only at the start of a field.
                quoted = true;
            } else if (c == ',') {
                rec.add(f.toString());
                f.setLength(0);
            } else if (c == '\r' || c == '\n') {
                // CRLF counts as one line break, so Windows files produce no blank records between
                // lines.
                if (c == '\r' && i + 1 < n && s.charAt(i + 1) == '\n') i++;
                rec.add(f.toString());
                f.setLength(0);
                out.add(rec);
                rec = new ArrayList<>();
            } else {
                f.append(c);
            }
        }
        // The last field and record are always added, even when empty, so the list is never empty.
        rec.add(f.toString());
        out.add(rec);
        return out;
    }

    // ── 工具 ─────────────────────────────────────────────────────────────

    /** 含逗号、引号或换行时加引号，内部引号双写。 */
    private static String csv(String v) {
        // Only values that need it are quoted, e.g. a"b is written as "a""b".
        if (v.indexOf(',') < 0 && v.indexOf('"') < 0 && v.indexOf('\r') < 0 && v.indexOf('\n') < 0) {
            return v;
        }
        return '"' + v.replace("\"", "\"\"") + '"';
    }

    /** 空字段记为 0；非数字抛 NumberFormatException（整行记为坏行）。 */
    private static long num(String v) {
        String t = v.trim();
        // " 12 " reads as 12 and "" as 0, while "1.5" or "abc" throws.
        return t.isEmpty() ? 0L : Long.parseLong(t);
    }

    private static String str(JSONObject o, String key) {
        // isNull also covers an explicit JSON null, which optString would turn into "null".
        return o.isNull(key) ? "" : o.optString(key, "");
    }

    private static String status(String s) {
        // Any other value, null included, becomes "PENDING".
        return "PICKED_UP".equals(s) ? "PICKED_UP" : "PENDING";
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }
}
