/*
 * Holds four light-mode accent hex strings and derives a full dark palette from an accent color.
 * darkOf keeps only the accent's hue, from PureColor.argbToHsl, and builds each dark color from
 * that hue with fixed saturation and lightness. The warning colors are the exception and use a
 * fixed hue of their own. inkOn picks WHITE or DARK_INK for a background by comparing PureColor
 * contrast ratios, so text stays readable on any derived color.
 */
package io.github.zalritro.pickupcode;

/** 4 种主题强调色，以及由强调色推导深色调色板。 */
public final class PaletteMath {

    private PaletteMath() {}

    /** 浅色模式下的强调色 */
    public static final String ACCENT_TEAL = "#2F7F6F";
    public static final String ACCENT_MIST = "#4A6FA5";
    public static final String ACCENT_ROSE = "#A65D78";
    public static final String ACCENT_SAND = "#A8813C";

    /** 深色前景色 */
    public static final int DARK_INK = 0xFF1F1F1F;
    public static final int WHITE    = 0xFFFFFFFF;

    /** 取在底色上对比度更高的前景：WHITE 与 DARK_INK 二选一 */
    public static int inkOn(int bg) {
        double wc = PureColor.contrastRatio(bg, WHITE);
        double dc = PureColor.contrastRatio(bg, DARK_INK);
        // On equal contrast, WHITE is returned.
        return wc >= dc ? WHITE : DARK_INK;
    }



    /**
     * 深色调色板：胶囊/核心区在深色下用同色相、低饱和、极低亮度的深底。
     */
    public static final class Dark {
        /**
         * All fields are ARGB ints set once by the package-private constructor, which darkOf
         * calls.
         */
        public final int bg, card, cardSoft, track;
        public final int hero, heroWarn;
        public final int heroInk, heroSubInk, heroWarnInk, heroWarnSubInk;
        public final int accent, accentDeep, accentInk;
        public final int accentSoft, accentTint, label, muteBg, muteInk, navInk;
        public final int chipBg;   // 深色 chip 背景
        public final int line;     // 深色分隔线

        Dark(int bg, int card, int cardSoft, int track,
             int hero, int heroWarn,
             int heroInk, int heroSubInk, int heroWarnInk, int heroWarnSubInk,
             int accent, int accentDeep, int accentInk,
             int accentSoft, int accentTint, int label, int muteBg, int muteInk, int navInk,
             int chipBg, int line) {
            this.bg = bg; this.card = card; this.cardSoft = cardSoft; this.track = track;
            this.hero = hero; this.heroWarn = heroWarn;
            this.heroInk = heroInk; this.heroSubInk = heroSubInk;
            this.heroWarnInk = heroWarnInk; this.heroWarnSubInk = heroWarnSubInk;
            this.accent = accent; this.accentDeep = accentDeep; this.accentInk = accentInk;
            this.accentSoft = accentSoft; this.accentTint = accentTint;
            this.label = label; this.muteBg = muteBg; this.muteInk = muteInk; this.navInk = navInk;
            this.chipBg = chipBg; this.line = line;
        }
    }

    /** 由浅色 accent 的色相生成一套深色调色板（同色相，极低亮度）。 */
    public static Dark darkOf(int accentArgb) {
        // The accent's saturation and lightness are discarded, so two accents with the same hue
        // give identical palettes.
        final float h = PureColor.argbToHsl(accentArgb)[0]; // 品牌色相
        // The warning entries ignore the brand hue, so they look the same under every theme.
        final int warnH = 16;                               // 预警固定为暖橙色相
        // Arguments are positional and must keep the constructor's order; swapping two lines would
        // silently swap two colors.
        return new Dark(
                hsl(h, 0.08f, 0.060f),      // bg：近黑带一点品牌色相
                hsl(h, 0.08f, 0.115f),      // card
                hsl(h, 0.09f, 0.145f),      // cardSoft
                hsl(h, 0.10f, 0.185f),      // track
                hsl(h, 0.30f, 0.185f),      // hero：深色胶囊底
                hsl(warnH, 0.34f, 0.165f),  // heroWarn：深橙胶囊底
                hsl(h, 0.28f, 0.930f),      // heroInk
                hsl(h, 0.16f, 0.700f),      // heroSubInk
                hsl(warnH, 0.50f, 0.820f),  // heroWarnInk：预警主字
                hsl(warnH, 0.34f, 0.660f),  // heroWarnSubInk：预警副字
                hsl(h, 0.44f, 0.630f),      // accent：随品牌色相变化
                hsl(h, 0.48f, 0.750f),      // accentDeep
                hsl(h, 0.55f, 0.820f),      // accentInk
                hsl(h, 0.34f, 0.185f),      // accentSoft：品牌色相深底
                hsl(h, 0.30f, 0.135f),      // accentTint：品牌色相中深底
                hsl(h, 0.10f, 0.620f),      // label
                hsl(h, 0.10f, 0.165f),      // muteBg：深底
                hsl(h, 0.09f, 0.550f),      // muteInk
                hsl(h, 0.06f, 0.930f),      // navInk：深底上的浅字
                hsl(h, 0.13f, 0.205f),      // chipBg：深色 chip 底
                hsl(h, 0.10f, 0.235f)       // line：深色分隔线
        );
    }

    private static int hsl(float h, float s, float l) {
        return PureColor.hslToArgb(h, s, l);
    }
}
