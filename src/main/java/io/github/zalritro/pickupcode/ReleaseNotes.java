/*
 * Holds constant release data for the current version: a display name, a numeric code and a table
 * of highlights. The private constructor prevents instantiation.
 */
package io.github.zalritro.pickupcode;

/**
 * 版本更新记录的数据源。
 *
 * 这个文件只管数据，展示在哪由宿主决定。
 */
final class ReleaseNotes {

    private ReleaseNotes() {}

    /** 展示用的版本名。*/
    static final String CURRENT_VERSION = "V4.2.0";

    /** 版本号的数值形式。*/
    static final int CURRENT_CODE = 420;

    static final String QQ_GROUP = "123456789";

    /** 当前版本的亮点。 */
    static final String[][] HIGHLIGHTS = {
            {"桌面小组件",
                 "待取件直接显示在桌面，一眼就能看到；长按图标添加，配色、透明度、字号都能按喜好调"},
            {"取件记录",
                 "可切换「时间倒序」和「地点聚拢」：同地点的件归在一起，新消息整组置顶；点「完整信息」看原文"},
            {"取件更准",
                 "规则集 v13：单段字母-数字码不再被拆错，运单尾号不算码，混排码也能认"},
            {"提醒不晚点",
                 "精确闹钟到点就响；一条短信多个码时，通知按码分成多条"},
            {"小地方",
                 "已取地址划线、配色试过再存、自检能复制诊断信息等"},
    };
}
