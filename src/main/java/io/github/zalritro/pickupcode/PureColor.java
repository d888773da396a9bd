package io.github.zalritro.pickupcode;

/** 纯 Java 颜色运算（不依赖 Android）：WCAG 对比度与 ARGB ⇄ HSL 互转。 */
public final class PureColor {

    private PureColor() {}

    /**
     * WCAG 2.x 对比度：(亮者 + 0.05) / (暗者 + 0.05)，范围 1..21。
     * Alpha is ignored; both colours are treated as opaque.
     */
    public static double contrastRatio(int argb1, int argb2) {
        double l1 = luminance(argb1), l2 = luminance(argb2);
        double hi = Math.max(l1, l2), lo = Math.min(l1, l2);
        // Example: black against white gives (1 + 0.05) / (0 + 0.05) = 21. Identical colours give
        // 1.
        return (hi + 0.05) / (lo + 0.05);
    }

    /** ARGB → {h 0..360（度）, s 0..1, l 0..1}；灰色的色相记为 0。 */
    public static float[] argbToHsl(int argb) {
        float r = ((argb >> 16) & 0xFF) / 255f;
        float g = ((argb >> 8) & 0xFF) / 255f;
        float b = (argb & 0xFF) / 255f;
        float max = Math.max(r, Math.max(g, b));
        float min = Math.min(r, Math.min(g, b));
        float d = max - min;
        float l = (max + min) / 2f;
        float h = 0f, s = 0f;
        if (d > 0f) {
            // d > 0 means max and min differ, so l is strictly between 0 and 1 and the denominator
            // is never zero.
            s = d / (1f - Math.abs(2f * l - 1f));
            // Java's % keeps the sign of (g - b), so a negative hue is brought into range below.
            if (max == r) h = ((g - b) / d) % 6f;
            else if (max == g) h = (b - r) / d + 2f;
            else h = (r - g) / d + 4f;
            h *= 60f;
            if (h < 0f) h += 360f;
        }
        return new float[]{h, clamp01(s), clamp01(l)};
    }

    /** HSL → 不透明 ARGB；h 按 360 取模，s / l 越界时夹到 0..1。 */
    public static int hslToArgb(float h, float s, float l) {
        // Example: h = -30 gives (-30 + 360) % 360 = 330, and h = 400 gives 40.
        h = ((h % 360f) + 360f) % 360f;
        s = clamp01(s);
        l = clamp01(l);
        float c = (1f - Math.abs(2f * l - 1f)) * s;
        float x = c * (1f - Math.abs((h / 60f) % 2f - 1f));
        float m = l - c / 2f;
        float r, g, b;
        // h is in [0, 360), so the sector is 0..5; default handles sector 5.
        switch ((int) (h / 60f)) {
            case 0:  r = c; g = x; b = 0; break;
            case 1:  r = x; g = c; b = 0; break;
            case 2:  r = 0; g = c; b = x; break;
            case 3:  r = 0; g = x; b = c; break;
            case 4:  r = x; g = 0; b = c; break;
            default: r = c; g = 0; b = x; break;
        }
        // Alpha is always 0xFF, whatever colour the HSL came from.
        return 0xFF000000 | (channel(r + m) << 16) | (channel(g + m) << 8) | channel(b + m);
    }

    /** 相对亮度：先做 sRGB 线性化，再按 0.2126 / 0.7152 / 0.0722 加权。 */
    private static double luminance(int argb) {
        return 0.2126 * linear((argb >> 16) & 0xFF)
                + 0.7152 * linear((argb >> 8) & 0xFF)
                + 0.0722 * linear(argb & 0xFF);
    }

    private static double linear(int c8) {
        double c = c8 / 255.0;
        // Example: channel 0 gives 0 and channel 255 gives 1.0, the ends of the linear range.
        return c <= 0.03928 ? c / 12.92 : Math.pow((c + 0.055) / 1.055, 2.4);
    }

    private static int channel(float v) {
        return Math.max(0, Math.min(255, Math.round(v * 255f)));
    }

    private static float clamp01(float v) {
        return v < 0f ? 0f : (v > 1f ? 1f : v);
    }
}
