/*
 * Holds one versioned set of pickup-code extraction rules as static constants: a rule-set version,
 * a minimum app version code, a description string, two regular-expression sources for code
 * shapes, and word lists for features, anchors, place parsing, rejection and exclusion. There is
 * no logic here; every member is a compile-time value for other code to read. PLACE_PREFIXES
 * entries are regex fragments (the first carries a character class), while the other arrays hold
 * plain literals.
 */
package io.github.zalritro.pickupcode;

/**
 * As a worked case, ALNUM_PATTERN accepts "A12345" through its first branch (one letter and five
 * digits) and "12A34" through its second, because the lookahead finds "2A3" and the length is 5.
 * DASH_PATTERN accepts "A-12-345": "A-12" is a letter-dash-digits head and "-345" is one repeated
 * tail segment.
 */
public final class GeneratedRules {
    /**
     * The private constructor keeps this constants-only class from being instantiated.
     */
    private GeneratedRules(){}

    /**
     * The rule-set number, which matches the "v13" named inside DESCRIPTION; keep the two in step
     * when the rules change.
     */
    public static final int VERSION = 13;
    /**
     * The lowest app version code that these rules declare they need.
     */
    public static final int MIN_APP_VERSION_CODE = 405;
    public static final String DESCRIPTION = "取件码提取规则集 v13（① 把地点成色的词表判定从代码搬进规则：否决词 / 噪声前缀 / 尾部动词 / 泛称词 / 尾段噪声词，以后调这些词不必发版；② v12 的单段「字母-数字」码形与承运商尾号排除照旧）";

    /** 字母数字码形：可选单字母 + 3~9 位数字，或含「数字-字母-数字」交错的 4~8 位字母数字串。 */
    public static final String ALNUM_PATTERN = "(?:[A-Za-z]?\\d{3,9}|(?=[A-Za-z0-9]*\\d[A-Za-z]\\d)[A-Za-z0-9]{4,8})";

    /** 用「-」连接的多段码形（如 A-12-345、12-3-4567）。 */
    public static final String DASH_PATTERN = "(?:[A-Za-z]{1,2}-\\d{1,6})(?:-(?:[A-Za-z]{1,2}-\\d{1,6}|[A-Za-z]{0,2}\\d{1,6})){0,3}|(?:[A-Za-z]{1,2}-\\d{1,6}|[A-Za-z]{0,2}\\d{1,6})(?:-(?:[A-Za-z]{1,2}-\\d{1,6}|[A-Za-z]{0,2}\\d{1,6})){1,3}|(?:[A-Za-z]{1,2}-\\d{1,6}|[A-Za-z]{0,2}\\d{1,6})(?:-[A-Za-z]{1,2})(?:-(?:[A-Za-z]{1,2}-\\d{1,6}|[A-Za-z]{0,2}\\d{1,6})){1,2}";

    /** 取件业务特征词（驿站、快递柜、快递品牌等）。 */
    public static final String[] FEATURE_WORDS = {"驿站", "快递柜", "丰巢", "菜鸟", "包裹", "取件", "取货", "自提", "到站", "送达", "兔喜", "妈妈驿站", "中邮", "熊猫快收", "收发室", "快递", "代收", "欢猫驿站", "驿收发", "驿小哥", "快宝", "小兵驿站", "邻里驿站", "菜鸟驿站"};

    /** 取件动作/场景词。 */
    public static final String[] ACTION_WORDS = {"领取", "取出", "凭", "取件", "取货", "及时", "尽快", "速取", "凭码", "出示"};

    /** 关键词锚定用的「取件码类词」清单。 */
    public static final String[] KEYWORD_ANCHORS = {"取件码", "取货码", "提货码", "提取码", "自提码", "凭码", "动态取件码", "取件号", "凭取件码", "取货号", "提货号", "收货码", "取件密码"};

    /** 「凭」「出示」这类引出取件码的词。 */
    public static final String[] BY_WORDS = {"凭", "出示"};

    /** 紧跟在「凭」「出示」之后、表示动作而非取件码的字。 */
    public static final String[] BY_LOOKAHEAD_WORDS = {"到", "至", "去", "取", "领", "票", "免", "可", "即", "立", "自", "请", "务"};

    /**
     * PLACE_PREFIXES：地点前的引导词。
     * PLACE_SUFFIXES：地点名常见的后缀词。
     */
    public static final String[] PLACE_PREFIXES = {"已到站[，,包到至\\s]*", "已到达", "到达", "已送达", "送达", "已到", "到", "在", "至"};
    /**
     * Unlike the prefixes, these are plain words with no regex syntax. Several of them ("店", "站",
     * "柜", "点", "驿站", "快递") also appear in PLACE_GENERIC_WORDS, so a suffix word on its own can
     * also count as a generic place name.
     */
    public static final String[] PLACE_SUFFIXES = {"店", "站", "柜", "点", "自提", "快递", "门面房", "小平房", "中心", "驿站", "服务", "广场", "速递", "格口", "门店"};

    /** 地点否决词：地点串含这些词则不当作地点。 */
    public static final String[] PLACE_REJECT_WORDS = {"包裹", "快件", "您的", "取件码", "取货码", "找店员", "找工作人员", "找店长", "问店员", "咨询店员", "找店"};

    /** 地点噪声前缀。 */
    public static final String[] PLACE_NOISE_PREFIXES = {"请"};

    /** 地点尾部动词。 */
    public static final String[] PLACE_TAIL_VERBS = {"领", "取", "出", "拿", "收", "寄"};

    /** 泛称地点词。 */
    public static final String[] PLACE_GENERIC_WORDS = {"店", "站", "柜", "点", "门店", "驿站", "站点", "快递", "快递点", "快递站", "服务点"};

    /** 地点尾段噪声词。 */
    public static final String[] PLACE_TAIL_NOISE_WORDS = {"号码保护", "已加密", "加密", "点击查看", "详情", "退订", "回复", "客服", "咨询", "如有疑问", "谢谢", "红包", "免单", "券", "详情页"};

    /** 否决词：含这些词的文本不作为取件短信处理。 */
    public static final String[] NEGATIVE_KEYWORDS = {"卡券", "话费券", "红包", "积分", "商城", "兑换", "充值", "话费", "流量", "账户", "余额", "验证码", "银行", "信用卡", "贷款", "骑手", "外卖", "闪购", "免单", "客服", "退订", "实验室", "激光共聚焦", "生物", "已超", "滞留", "损坏", "延期", "保管费"};

    /** 单位后缀：候选 token 紧跟这些词则排除（"15元" "3天"）。 */
    public static final String[] EXCLUDE_TAIL_WORDS = {"号", "栋", "楼", "室", "层", "格", "元", "折", "天", "小时", "分钟", "秒", "岁", "次", "个", "件", "单", "米", "折券"};

    /** 候选 token 之后出现则排除的物流状态短语。 */
    public static final String[] EXCLUDE_TAIL_PHRASES = {"暂未", "已发货", "已发出", "已寄出", "已揽收", "已签收", "派送中", "运输中"};

    /** 候选 token 之前出现则排除的词（数量词 / 单号字样 / 快递公司名）。 */
    public static final String[] EXCLUDE_HEAD_WORDS = {"超", "满", "过", "低至", "高达", "第", "共", "计", "约", "近", "余", "剩", "单号", "订单号", "订单", "运单", "快递单", "尾号", "韵达", "中通", "圆通", "申通", "顺丰", "邮政", "EMS", "极兔", "德邦", "京东", "百世", "天天", "优速", "宅急送", "丰网", "速尔", "全峰", "国通"};

    /** 附加特征词（当前为空）。 */
    public static final String[] EXTRA_FEATURE_WORDS = { };

    /** 仅为电商/物流通知、不含取件码的短语。 */
    public static final String[] NOTIFY_ONLY_PHRASES = {"商品待取件提醒", "订单发货通知", "商品派送通知", "订单签收提醒", "订单物流", "订单已送达", "包裹已寄出", "骑士正在配送", "骑士已接单", "商家已接单", "商品退货提醒", "上门取件", "在途快递", "物流状态已更新", "客户拒收", "退货退款"};
}
