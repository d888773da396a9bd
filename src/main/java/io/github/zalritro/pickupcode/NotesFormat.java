/*
 * Extracts sender and place fields from note text using two regexes. Both methods return empty
 * strings, never null, for null or non-matching input.
 */
package io.github.zalritro.pickupcode;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 笔记格式解析 —— 纯函数，不依赖 Android / root。
 *
 * <p>覆盖两类：自建「取件码…｜发件人｜地点」、通用【发件人】。
 */
public final class NotesFormat {

    /** 自建格式里的空字段占位。 */
    private static final String EMPTY_MARK = "—";

    /**
     * Skips to the first full-width or ASCII bar after 取件码, then captures the next two fields; 取件码
     * 12｜某店｜门口 yields 某店 and 门口.
     */
    private static final Pattern P_OWN_FORMAT =
            Pattern.compile("取件码\\s*[^｜|]*[｜|]\\s*([^｜|]*)\\s*[｜|]\\s*([^｜|]*)");
    private static final Pattern P_BRACKET =
            Pattern.compile("【([^】]{1,20})】");

    private NotesFormat() {}

    /**
     * 自建格式「取件码…｜发件人｜地点」的 [发件人, 地点]。非自建 / 暂无 → 两个 ""。
     * 占位 "—" 按空处理。
     */
    public static String[] ownFormatFields(String body) {
        String[] r = new String[]{"", ""};
        if (body == null) return r;
        Matcher m = P_OWN_FORMAT.matcher(body);
        if (!m.find()) return r;
        String sender = m.group(1) == null ? "" : m.group(1).trim();
        String place = m.group(2) == null ? "" : m.group(2).trim();
        // Only an exact — left after trimming is treated as empty; —门口 is kept as is.
        r[0] = EMPTY_MARK.equals(sender) ? "" : sender;
        r[1] = EMPTY_MARK.equals(place) ? "" : place;
        return r;
    }

    /** 通用【发件人】→ 发件人；否则 ""。 */
    public static String sourceOf(String body) {
        if (body == null) return "";
        Matcher m = P_BRACKET.matcher(body);
        // find() skips 【】 and brackets holding over 20 characters, so a later valid pair can
        // match.
        return m.find() ? m.group(1) : "";
    }
}
