package io.github.zalritro.pickupcode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 取件码 / 取件地点提取 —— 纯函数，不依赖 Android，全部词表来自 {@link GeneratedRules}。
 */
public final class PickupExtractor {

    /** 否决词或「仅通知」短语：命中即不是取件短信。 */
    private static final Pattern NOT_PICKUP = Pattern.compile(
            alt(GeneratedRules.NEGATIVE_KEYWORDS, GeneratedRules.NOTIFY_ONLY_PHRASES));
    /** 取件业务特征词（含附加特征词）。 */
    private static final Pattern FEATURE = Pattern.compile(
            alt(GeneratedRules.FEATURE_WORDS, GeneratedRules.EXTRA_FEATURE_WORDS));

    /**
     * 一个码形 token（group 1）：两端都不挨着 [A-Za-z0-9-]，不被排除头词引出，后面也不跟单位词 /
     * 物流状态短语。
     */
    private static final String TOKEN =
            "(?<![A-Za-z0-9-])(?<!(?:" + alt(GeneratedRules.EXCLUDE_HEAD_WORDS) + ")\\s{0,2})"
            + "((?:" + GeneratedRules.DASH_PATTERN + ")|(?:" + GeneratedRules.ALNUM_PATTERN + "))"
            + "(?![A-Za-z0-9-])(?!\\s*(?:" + alt(GeneratedRules.EXCLUDE_TAIL_WORDS,
                    GeneratedRules.EXCLUDE_TAIL_PHRASES) + "))";

    /** 不跨标点的一段正文（「、」只分隔多个码，不断句）。 */
    private static final String CLAUSE_CHAR = "[^，。,.;；!！?？\\n]";

    /**
     * 锚定的码：group 1 = 取件码类词之后（可隔空格 / 冒号）；group 2 = 「凭」「出示」之后（下一字不是
     * 动作字，中间可隔几个非字母数字的字，且同一分句里码后还有取件动作词）。
     */
    private static final Pattern ANCHORED = Pattern.compile(
            "(?:" + alt(GeneratedRules.KEYWORD_ANCHORS) + ")[\\s:：]*" + TOKEN
            + "|(?:" + alt(GeneratedRules.BY_WORDS) + ")(?!" + alt(GeneratedRules.BY_LOOKAHEAD_WORDS) + ")"
            + "[^A-Za-z0-9\\-，。,.;；!！?？\\n]{0,8}?" + TOKEN
            + "(?=" + CLAUSE_CHAR + "*?(?:" + alt(GeneratedRules.ACTION_WORDS) + "))");
    /** 紧接上一个码、以分隔符列出的下一个码（「A-12-345、B-3-6789」）。 */
    private static final Pattern NEXT = Pattern.compile("[\\s、，,/和及]+" + TOKEN);

    /** 地点：引导词（正则片段）之后、不跨标点与数字、以后缀词结尾的最长一段（group 1）。 */
    private static final Pattern PLACE = Pattern.compile(
            "(?:" + join(GeneratedRules.PLACE_PREFIXES) + ")"
            + "([^\\s\\d，。,.;；:：!！?？、（）()【】\\[\\]《》“”\"'|｜/\\\\-]{0,20}"
            + "(?:" + alt(GeneratedRules.PLACE_SUFFIXES) + "))");
    /** 开头的噪声前缀（连同其后再出现的引导词，如「请到」）。 */
    private static final Pattern PLACE_LEAD = Pattern.compile(
            "^(?:" + alt(GeneratedRules.PLACE_NOISE_PREFIXES) + ")+(?:"
            + join(GeneratedRules.PLACE_PREFIXES) + ")?");
    /** 尾段噪声词：从它起截掉。 */
    private static final Pattern PLACE_TAIL_NOISE = Pattern.compile(
            alt(GeneratedRules.PLACE_TAIL_NOISE_WORDS));
    /** 后缀词紧跟尾部动词（「驿站取快递」）：截到后缀词为止。 */
    private static final Pattern PLACE_TAIL_VERB = Pattern.compile(
            "(?:" + alt(GeneratedRules.PLACE_SUFFIXES) + ")(?=" + alt(GeneratedRules.PLACE_TAIL_VERBS) + ")");
    private static final Pattern PLACE_END = Pattern.compile(
            "(?:" + alt(GeneratedRules.PLACE_SUFFIXES) + ")$");
    private static final Pattern PLACE_REJECT = Pattern.compile(
            alt(GeneratedRules.PLACE_REJECT_WORDS));
    private static final List<String> PLACE_GENERIC = Arrays.asList(GeneratedRules.PLACE_GENERIC_WORDS);

    private PickupExtractor() {}

    /** 文本里的取件码，去重、按出现顺序；非取件短信 / 空文本 → 空表。 */
    public static List<String> extract(String text) {
        List<String> codes = new ArrayList<>();
        // Either check alone returns the empty list: a veto word, or no feature word anywhere.
        if (text == null || text.isEmpty()
                || NOT_PICKUP.matcher(text).find() || !FEATURE.matcher(text).find()) {
            return codes;
        }
        Matcher m = ANCHORED.matcher(text);
        Matcher next = NEXT.matcher(text);
        int from = 0;
        while (from < text.length() && m.find(from)) {
            // Exactly one of the two alternatives matched, so exactly one group is set.
            int g = m.group(1) != null ? 1 : 2;
            add(codes, m.group(g));
            // The search resumes right after the code, so NEXT can pick up codes listed after it.
            from = m.end(g);
            // 同一锚点后用分隔符列出的其余码。
            while (next.region(from, text.length()).lookingAt()) {
                add(codes, next.group(1));
                from = next.end();
            }
        }
        return codes;
    }

    /** 取件地点；找不到（或 text 为 null）→ ""。 */
    public static String extractPlace(String text) {
        if (text == null) return "";
        Matcher m = PLACE.matcher(text);
        int from = 0;
        while (from < text.length() && m.find(from)) {
            // The text from the candidate's start to the end of the body lets clean() see noise
            // words that run past the candidate.
            String place = clean(m.group(1), text.substring(m.start(1)));
            if (!place.isEmpty()) return place;
            // The search restarts one character after this match's start, so an overlapping or
            // later prefix still gets its chance.
            from = m.start() + 1;
        }
        return "";
    }

    /**
     * 去掉噪声前缀 / 尾段噪声 / 尾部动词；否决词、泛称词或不以后缀结尾 → ""。from 是从候选开头起的
     * 原文，用来认出跨出候选末尾的噪声词（「驿站点击查看」里的「点」）。
     */
    private static String clean(String s, String from) {
        Matcher noise = PLACE_TAIL_NOISE.matcher(from);
        // Noise is cut only when its first occurrence starts inside the candidate; an occurrence
        // further on is ignored.
        if (noise.find() && noise.start() < s.length()) s = s.substring(0, noise.start());
        s = PLACE_LEAD.matcher(s).replaceFirst("");
        Matcher verb = PLACE_TAIL_VERB.matcher(s);
        // The text is cut at the end of the first suffix word that is followed by a tail verb.
        if (verb.find()) s = s.substring(0, verb.end());
        // After trimming, the place must still end in a suffix word, and it must not be a bare
        // generic word.
        if (!PLACE_END.matcher(s).find() || PLACE_REJECT.matcher(s).find()
                || PLACE_GENERIC.contains(s)) {
            return "";
        }
        return s;
    }

    private static void add(List<String> codes, String code) {
        // A repeated code keeps its first position.
        if (!codes.contains(code)) codes.add(code);
    }

    /** 纯词表 → 正则或式，长词在前；空表 → 永不匹配。 */
    private static String alt(String[]... lists) {
        List<String> words = new ArrayList<>();
        for (String[] list : lists) words.addAll(Arrays.asList(list));
        if (words.isEmpty()) return "(?!)";
        // With the longest words first, an alternation such as "ab|a" prefers "ab" where both fit.
        // Pattern.quote keeps regex characters in the words literal.
        words.sort(Comparator.comparingInt(String::length).reversed());
        StringBuilder sb = new StringBuilder();
        for (String w : words) {
            if (sb.length() > 0) sb.append('|');
            sb.append(Pattern.quote(w));
        }
        return sb.toString();
    }

    /** 本身就是正则片段的词表（PLACE_PREFIXES）→ 或式，保持原顺序。 */
    private static String join(String[] fragments) {
        StringBuilder sb = new StringBuilder();
        for (String f : fragments) {
            if (sb.length() > 0) sb.append('|');
            // Each fragment is wrapped in a group, so a "|" inside one fragment stays local to it.
            sb.append("(?:").append(f).append(')');
        }
        return sb.toString();
    }
}
