package io.github.zalritro.pickupcode;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

/**
 * 桌面小部件设置：外观与内容的每一项偏好、叠在桌面背景上的实时预览、刷新背景、
 * 启用与添加到桌面。带 {@link WidgetAddActivity#EXTRA_SHOW_GUIDE} 打开时先显示手动添加引导。
 */
public class WidgetSettingsActivity extends Activity {

    static final int REQ_BACKDROP = 7301;

    static final String[] THEME_KEYS = {"system", "light", "dark"};
    static final String[] THEME_NAMES = {"跟随系统", "浅色", "深色"};
    static final String[] PALETTE_KEYS = {"single", "rainbow", "sunset", "aurora", "sakura", "custom"};
    static final String[] PALETTE_NAMES = {"单色", "彩虹", "日落", "极光", "樱花", "自定义颜色"};
    static final int[] CUSTOM_COLORS = {0xFF845EF7, 0xFF4C8DFF, 0xFF22B8CF, 0xFF40C057,
            0xFFFF922B, 0xFFFA5252, 0xFFF06595};
    static final String[] CUSTOM_NAMES = {"紫", "蓝", "青", "绿", "橙", "红", "粉"};
    static final String[] FONT_NAMES = {"小", "标准", "大"};
    static final String[] MODE_NAMES = {"只看待取", "全部（已取的变灰）"};
    static final int MAX_ROW_LIMIT = 12;

    private UiKit.Palette p;
    private FrameLayout stage;
    private ImageView backdrop;
    private FrameLayout widgetBox;
    private LinearLayout themeRow, alphaRow, paletteRow, colorRow, fontRow, codeRow, placeRow,
            modeRow, rowsRow, backdropRow, enableRow, pinRow;
    private Switch codeSwitch, placeSwitch, enableSwitch;
    /** 刚从截屏页回来的那次 onResume 不再因「过期」重截，免得截屏失败时来回循环。 */
    private boolean backFromCapture;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        UiKit.applyTheme(this, false);
        super.onCreate(savedInstanceState);
        p = UiKit.palette(this);

        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(16);
        list.setPadding(pad, pad, pad, pad);

        TextView title = new TextView(this);
        title.setText("桌面小部件");
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        title.setPadding(0, 0, 0, dp(12));
        list.addView(title);

        stage = new FrameLayout(this);
        stage.setClipChildren(true);
        backdrop = new ImageView(this);
        backdrop.setScaleType(ImageView.ScaleType.FIT_XY);
        stage.addView(backdrop, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        widgetBox = new FrameLayout(this);
        stage.addView(widgetBox);
        list.addView(stage);

        // ── 外观 ──
        themeRow = addRow(list, R.drawable.ic_grid, "主题", v -> UiKit.chooser(this, p,
                R.drawable.ic_grid, "主题", THEME_NAMES, indexOf(THEME_KEYS, themeKey()), i -> {
                    WidgetPrefs.setTheme(this, THEME_KEYS[i]);
                    changed();
                }), UiKit.chevron(this, p));
        alphaRow = addRow(list, R.drawable.ic_grid, "背景不透明度", v -> {
            CharSequence[] labels = new CharSequence[WidgetPrefs.ALPHA_STEPS.length];
            for (int i = 0; i < labels.length; i++) labels[i] = alphaName(i);
            UiKit.chooser(this, p, R.drawable.ic_grid, "背景不透明度", labels,
                    WidgetPrefs.alphaIndex(this), i -> {
                        WidgetPrefs.setAlphaPct(this, WidgetPrefs.ALPHA_STEPS[i]);
                        changed();
                    });
        }, UiKit.chevron(this, p));
        paletteRow = addRow(list, R.drawable.ic_grid, "配色", v -> UiKit.chooser(this, p,
                R.drawable.ic_grid, "配色", PALETTE_NAMES,
                indexOf(PALETTE_KEYS, WidgetPrefs.palette(this)), i -> {
                    WidgetPrefs.setPalette(this, PALETTE_KEYS[i]);
                    changed();
                }), UiKit.chevron(this, p));
        colorRow = addRow(list, R.drawable.ic_grid, "自定义颜色", v -> UiKit.chooser(this, p,
                R.drawable.ic_grid, "自定义颜色", CUSTOM_NAMES, customIndex(), i -> {
                    WidgetPrefs.setCustomColor(this, CUSTOM_COLORS[i]);
                    changed();
                }), UiKit.chevron(this, p));
        fontRow = addRow(list, R.drawable.ic_grid, "字号", v -> UiKit.chooser(this, p,
                R.drawable.ic_grid, "字号", FONT_NAMES, WidgetPrefs.fontLevel(this), i -> {
                    WidgetPrefs.setFontLevel(this, i);
                    changed();
                }), UiKit.chevron(this, p));

        // ── 内容 ──
        codeSwitch = new Switch(this);
        codeRow = addSwitchRow(list, R.drawable.ic_notebook, "显示取件码", codeSwitch,
                WidgetPrefs.showCode(this), on -> WidgetPrefs.setShowCode(this, on));
        placeSwitch = new Switch(this);
        placeRow = addSwitchRow(list, R.drawable.ic_notebook, "显示地点", placeSwitch,
                WidgetPrefs.showPlace(this), on -> WidgetPrefs.setShowPlace(this, on));
        modeRow = addRow(list, R.drawable.ic_notebook, "显示范围", v -> UiKit.chooser(this, p,
                R.drawable.ic_notebook, "显示范围", MODE_NAMES, WidgetPrefs.showMode(this), i -> {
                    WidgetPrefs.setShowMode(this, i == 1 ? WidgetPrefs.SHOW_ALL : WidgetPrefs.SHOW_PENDING);
                    changed();
                }), UiKit.chevron(this, p));
        rowsRow = addRow(list, R.drawable.ic_notebook, "行数上限", v -> {
            CharSequence[] labels = new CharSequence[MAX_ROW_LIMIT + 1];
            for (int i = 0; i < labels.length; i++) labels[i] = rowsName(i);
            UiKit.chooser(this, p, R.drawable.ic_notebook, "行数上限", labels,
                    Math.min(MAX_ROW_LIMIT, WidgetPrefs.maxRows(this)), i -> {
                        WidgetPrefs.setMaxRows(this, i);
                        changed();
                    });
        }, UiKit.chevron(this, p));

        // ── 桌面 ──
        backdropRow = addRow(list, R.drawable.ic_refresh, "刷新背景", v -> refreshBackdrop(),
                UiKit.chevron(this, p));
        enableSwitch = new Switch(this);
        enableRow = addSwitchRow(list, R.drawable.ic_ban, "启用小部件", enableSwitch,
                WidgetPresence.isEnabled(this), on -> {
                    if (!WidgetPresence.setEnabled(this, on)) {
                        Toast.makeText(this, "切换失败", Toast.LENGTH_SHORT).show();
                    }
                });
        pinRow = addRow(list, R.drawable.ic_grid, "添加到桌面", v -> WidgetPin.quickPin(this),
                UiKit.chevron(this, p));

        ScrollView sv = new ScrollView(this);
        sv.addView(list);
        setContentView(sv);

        updateRows();
        layoutStage();
        renderPreview();
        if (getIntent() != null
                && getIntent().getBooleanExtra(WidgetAddActivity.EXTRA_SHOW_GUIDE, false)) {
            WidgetPin.showGuideFor(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 从权限编辑页回来：再试一次添加
        if (WidgetPin.consumePermissionRetry()) WidgetPin.quickPin(this);
        if (backFromCapture) {
            backFromCapture = false;
        } else if (WidgetBackdrop.exists(this) && WidgetBackdrop.isStale(this)) {
            // 壁纸换过了：旧背景不再可信，重截一次
            refreshBackdrop();
        }
        updateRows();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQ_BACKDROP) return;
        backFromCapture = true;
        if (resultCode == RESULT_OK) {
            layoutStage();
            renderPreview();
            Toast.makeText(this, "背景已刷新", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, "截取背景失败：需要 root 权限", Toast.LENGTH_SHORT).show();
        }
    }

    /** 先重测小部件位置（root 查询，放在后台线程），再打开透明截屏页。 */
    private void refreshBackdrop() {
        Toast.makeText(this, "正在截取桌面背景…", Toast.LENGTH_SHORT).show();
        final android.content.Context app = getApplicationContext();
        new Thread(() -> {
            WidgetPlacement pl = null;
            try { pl = WidgetPlacement.remeasure(app); } catch (Throwable ignored) {}
            WidgetBackdrop.setPending(pl);
            runOnUiThread(() -> {
                if (isFinishing() || isDestroyed()) return;
                startActivityForResult(new Intent(this, BackdropCaptureActivity.class), REQ_BACKDROP);
                overridePendingTransition(0, 0);
            });
        }, "widget-remeasure").start();
    }

    /** 一项设置变了：刷新桌面上的小部件和预览。 */
    private void changed() {
        PickupWidgetProvider.refreshAsync(this);
        updateRows();
        renderPreview();
    }

    private void updateRows() {
        String theme = themeKey();
        UiKit.setRowSub(themeRow, "system".equals(theme)
                ? "跟随系统（现在是" + (PickupWidgetProvider.isLightTheme(this) ? "浅色" : "深色") + "）"
                : THEME_NAMES[indexOf(THEME_KEYS, theme)]);
        UiKit.setRowSub(alphaRow, alphaName(WidgetPrefs.alphaIndex(this)));
        String pal = WidgetPrefs.palette(this);
        UiKit.setRowSub(paletteRow, PALETTE_NAMES[indexOf(PALETTE_KEYS, pal)]);
        colorRow.setVisibility("custom".equals(pal) ? View.VISIBLE : View.GONE);
        int ci = customIndex();
        UiKit.setRowSub(colorRow, ci >= 0 ? CUSTOM_NAMES[ci]
                : String.format("#%06X", WidgetPrefs.customColor(this) & 0xFFFFFF));
        UiKit.setRowSub(fontRow, FONT_NAMES[WidgetPrefs.fontLevel(this)]);
        boolean codes = WidgetPrefs.showCode(this);
        UiKit.setRowSub(codeRow, codes ? "每行显示取件码，点一下复制" : "只显示待取数量");
        // 地点附着在取件码下面：不显示取件码时这一项没有意义
        placeRow.setVisibility(codes ? View.VISIBLE : View.GONE);
        UiKit.setRowSub(placeRow, WidgetPrefs.showPlace(this) ? "取件码下面写上驿站位置" : "不显示位置");
        UiKit.setRowSub(modeRow, MODE_NAMES[WidgetPrefs.showAll(this) ? 1 : 0]);
        UiKit.setRowSub(rowsRow, rowsName(WidgetPrefs.maxRows(this)));
        UiKit.setRowSub(backdropRow, WidgetBackdrop.exists(this)
                ? (WidgetBackdrop.isStale(this) ? "壁纸已更换，背景需要刷新" : "预览用的是桌面截图")
                : "还没有截取背景（需要 root）");
        boolean enabled = WidgetPresence.isEnabled(this);
        UiKit.setRowSub(enableRow, enabled ? "已启用" : "已停用，桌面的小部件列表里不再出现");
        UiKit.setRowSub(pinRow, WidgetPresence.has(this) ? "桌面上已经有了，可以再加一个" : "一键放到桌面");
    }

    /** 按小部件在桌面上的位置摆放背景与预览：背景是预览框的截图，小部件按比例内缩。 */
    private void layoutStage() {
        WidgetPlacement pl = WidgetPlacement.cached(this);
        if (pl == null) pl = WidgetPlacement.fallback(this);
        Bitmap bd = WidgetBackdrop.load(this);
        if (bd != null) backdrop.setImageBitmap(bd);
        else backdrop.setImageResource(R.drawable.widget_preview_placeholder);

        DisplayMetrics dm = getResources().getDisplayMetrics();
        int sw = pl.screenW > 0 ? pl.screenW : dm.widthPixels;
        int sh = pl.screenH > 0 ? pl.screenH : dm.heightPixels;
        float[] box = pl.previewCropRatios(this);
        if (box == null) box = new float[]{0f, pl.top, 1f, pl.bottom};
        float bw = Math.max(0.01f, box[2] - box[0]), bh = Math.max(0.01f, box[3] - box[1]);
        int w = Math.max(1, dm.widthPixels - 2 * dp(16));
        int h = Math.round(w * (bh * sh) / (bw * sw));
        h = Math.max(dp(120), Math.min(h, Math.round(dm.heightPixels * 0.6f)));
        stage.setLayoutParams(new LinearLayout.LayoutParams(w, h));
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        lp.setMargins(Math.round(Math.max(0f, (pl.left - box[0]) / bw) * w),
                Math.round(Math.max(0f, (pl.top - box[1]) / bh) * h),
                Math.round(Math.max(0f, (box[2] - pl.right) / bw) * w),
                Math.round(Math.max(0f, (box[3] - pl.bottom) / bh) * h));
        widgetBox.setLayoutParams(lp);
    }

    /** 用小部件自己的渲染画预览；还没有记录时用示例记录。 */
    private void renderPreview() {
        PickupRepository.get(this).pendingSnapshotAsync(PickupWidgetProvider.MAX_ROWS,
                WidgetPrefs.showAll(this), snap -> {
                    if (isFinishing() || isDestroyed()) return;
                    boolean none = snap == null || snap.items == null || snap.items.isEmpty();
                    RemoteViews rv = PickupWidgetProvider.buildForDiag(this, none ? null : snap);
                    widgetBox.removeAllViews();
                    try {
                        widgetBox.addView(rv.apply(this, widgetBox));
                    } catch (Throwable t) {
                        android.util.Log.w("PICKUPDEBUG", "widget preview failed: " + t);
                    }
                });
    }

    private interface OnToggle { void set(boolean on); }

    private LinearLayout addRow(LinearLayout list, int icon, String title,
                                View.OnClickListener click, View trailing) {
        if (list.getChildCount() > 2) list.addView(UiKit.divider(this, p));
        LinearLayout r = UiKit.row(this, p, icon, title, "", trailing);
        r.setOnClickListener(click);
        list.addView(r);
        return r;
    }

    private LinearLayout addSwitchRow(LinearLayout list, int icon, String title, Switch sw,
                                      boolean checked, OnToggle toggle) {
        sw.setChecked(checked);
        sw.setOnCheckedChangeListener((b, on) -> {
            toggle.set(on);
            changed();
        });
        return addRow(list, icon, title, v -> sw.toggle(), sw);
    }

    private String themeKey() {
        String t = WidgetPrefs.theme(this);
        return "light".equals(t) || "dark".equals(t) ? t : "system";
    }

    private int customIndex() {
        int c = WidgetPrefs.customColor(this);
        for (int i = 0; i < CUSTOM_COLORS.length; i++) {
            if ((CUSTOM_COLORS[i] & 0xFFFFFF) == (c & 0xFFFFFF)) return i;
        }
        return -1;
    }

    private static String alphaName(int i) {
        return WidgetPrefs.ALPHA_NAMES[i] + "（" + WidgetPrefs.ALPHA_STEPS[i] + "%）";
    }

    private static String rowsName(int n) {
        return n <= 0 ? "跟随高度" : "最多 " + n + " 行";
    }

    private static int indexOf(String[] keys, String key) {
        for (int i = 0; i < keys.length; i++) if (keys[i].equals(key)) return i;
        return 0;
    }

    private int dp(float v) {
        return Math.round(v * getResources().getDisplayMetrics().density);
    }
}
