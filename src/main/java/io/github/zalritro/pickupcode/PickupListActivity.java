package io.github.zalritro.pickupcode;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** 主界面：取件码列表、粘贴添加，以及各项设置的入口。 */
public class PickupListActivity extends Activity {

    private static final int MAX_ROWS = 200;
    private static final int REQ_CALENDAR = 4201;
    private static final String STATE_SHOW_ALL = "show_all";
    /** 与 {@link UiMode}、主题色同一个偏好文件。 */
    private static final String PREFS_UI = "pickup_ui";
    private static final String KEY_BY_PLACE = "list_by_place";

    private UiKit.Palette p;
    private RecordManager recordManager;
    private boolean showAll, byPlace;
    private TextView countView;
    private TextView tabPending, tabAll, tabTime, tabPlace;
    private LinearLayout listCard, rowsCard;
    /**
     * The listener is kept in one field so onDestroy removes the same object that was added;
     * evaluating this::reload again would create a new instance, and removing that would leave
     * this one registered.
     */
    private final PickupRepository.ChangeListener listener = this::reload;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate so the window and every view built below use
        // it.
        UiKit.applyTheme(this, false);
        super.onCreate(savedInstanceState);
        p = UiKit.palette(this);
        // The pending/all tab survives only recreation through the saved bundle; a fresh start
        // always opens on pending. The ordering choice below is stored in preferences instead, so
        // it survives restarts.
        showAll = savedInstanceState != null && savedInstanceState.getBoolean(STATE_SHOW_ALL);
        byPlace = getSharedPreferences(PREFS_UI, MODE_PRIVATE).getBoolean(KEY_BY_PLACE, false);
        recordManager = new RecordManager(this);
        recordManager.restoreState(savedInstanceState);
        // The record manager's changes reuse the same reload path as repository changes.
        recordManager.setOnChanged(this::reload);
        getWindow().setStatusBarColor(p.bg);
        getWindow().setNavigationBarColor(p.bg);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = UiKit.dp(this, 16);
        root.setPadding(pad, UiKit.dp(this, 24), pad, pad);

        LinearLayout head = new LinearLayout(this);
        head.setGravity(Gravity.BOTTOM);
        head.addView(UiKit.text(this, getString(R.string.app_name), 26, p.text, true));
        TextView ver = UiKit.text(this, AppVersion.label(this), 13, p.sub, false);
        ver.setPadding(UiKit.dp(this, 8), 0, 0, UiKit.dp(this, 4));
        head.addView(ver);
        root.addView(head);
        countView = UiKit.text(this, "", 15, p.accent, true);
        countView.setPadding(0, UiKit.dp(this, 4), 0, UiKit.dp(this, 12));
        root.addView(countView);

        LinearLayout tabs = new LinearLayout(this);
        tabPending = tab("待取", !showAll, () -> showAll = false);
        tabAll = tab("全部", showAll, () -> showAll = true);
        tabs.addView(tabPending);
        tabs.addView(tabAll);
        root.addView(tabs);
        LinearLayout order = new LinearLayout(this);
        order.setPadding(0, UiKit.dp(this, 8), 0, 0);
        tabTime = tab("时间倒序", !byPlace, () -> setByPlace(false));
        tabPlace = tab("地点聚拢", byPlace, () -> setByPlace(true));
        order.addView(tabTime);
        order.addView(tabPlace);
        root.addView(order);

        listCard = card();
        root.addView(listCard);
        rowsCard = card();
        root.addView(rowsCard);

        ScrollView sv = new ScrollView(this);
        sv.setBackgroundColor(p.bg);
        sv.setFillViewport(true);
        sv.addView(root);
        setContentView(sv);

        buildRows();
        PickupRepository.addChangeListener(listener);
        // Runs only on a fresh start, so rotation or the recreate() after a theme colour change
        // does not purge again or reopen the mode chooser.
        if (savedInstanceState == null) {
            PickupRepository.get(this).autoPurgeAsync(this);
            if (UiMode.get(this) == null) chooseUiMode();
        }
        // The count line and list stay empty until this first snapshot arrives.
        reload();
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        out.putBoolean(STATE_SHOW_ALL, showAll);
        recordManager.saveState(out);
    }

    @Override
    protected void onDestroy() {
        PickupRepository.removeChangeListener(listener);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        recordManager.onActivityResult(requestCode, resultCode, data);
    }

    // ── 列表 ──

    private void reload() {
        PickupRepository.get(this).pendingSnapshotAsync(MAX_ROWS, showAll, snap -> {
            // The snapshot arrives asynchronously and may come after the activity has closed; its
            // views must not be touched then.
            if (isFinishing() || isDestroyed()) return;
            showList(snap);
        });
    }

    private void showList(PickupRepository.PendingSnapshot snap) {
        countView.setText(snap.showAll
                ? snap.pendingTotal + " 件待取 · 共 " + snap.total + " 条"
                : snap.pendingTotal + " 件待取");
        // The pending/all tab highlight follows snap.showAll rather than the field, so it always
        // matches the data actually shown.
        styleTab(tabPending, !snap.showAll);
        styleTab(tabAll, snap.showAll);
        styleTab(tabTime, !byPlace);
        styleTab(tabPlace, byPlace);
        listCard.removeAllViews();
        if (snap.items.isEmpty()) {
            TextView empty = UiKit.text(this, snap.showAll ? "还没有记录" : "没有待取的件",
                    15, p.sub, false);
            empty.setGravity(Gravity.CENTER);
            empty.setPadding(0, UiKit.dp(this, 28), 0, UiKit.dp(this, 28));
            listCard.addView(empty, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return;
        }
        // The time is read once so every row's stale badge is measured against the same instant.
        long now = System.currentTimeMillis();
        List<PickupRecord> items = byPlace ? groupByPlace(snap.items) : snap.items;
        for (int i = 0; i < items.size(); i++) {
            if (i > 0) listCard.addView(UiKit.divider(this, p));
            listCard.addView(recordRow(items.get(i), now));
        }
    }

    /**
     * This only stores the choice; the tab click that calls it runs reload() afterwards.
     */
    private void setByPlace(boolean on) {
        byPlace = on;
        getSharedPreferences(PREFS_UI, MODE_PRIVATE).edit().putBoolean(KEY_BY_PLACE, on).apply();
    }

    /** 地点聚拢：同地点的件归在一起，含最新一件的组在前；组内保持列表原有顺序。 */
    private static List<PickupRecord> groupByPlace(List<PickupRecord> items) {
        // LinkedHashMap keeps groups in first-seen order. List.sort is stable, so groups with
        // equal newest times keep that order. Example: A@5, B@9, A@7 gives newest A=7 and B=9, so
        // the output is B@9, A@5, A@7.
        Map<String, List<PickupRecord>> groups = new LinkedHashMap<>();
        Map<String, Long> newest = new HashMap<>();
        for (PickupRecord r : items) {
            // A null place and an empty place fall into the same group.
            String place = r.place == null ? "" : r.place;
            groups.computeIfAbsent(place, k -> new ArrayList<>()).add(r);
            newest.merge(place, r.receivedAt, Math::max);
        }
        List<String> places = new ArrayList<>(groups.keySet());
        places.sort((a, b) -> Long.compare(newest.get(b), newest.get(a)));
        List<PickupRecord> out = new ArrayList<>();
        for (String place : places) out.addAll(groups.get(place));
        return out;
    }

    private View recordRow(PickupRecord r, long now) {
        // An empty badge means no chip. Picked-up rows never get one and show the chevron instead.
        String badge = Retention.staleBadge(Retention.staleDays(r.receivedAt, now));
        TextView chip = null;
        if (r.isPending() && !badge.isEmpty()) {
            chip = UiKit.text(this, badge, 12, p.accent, false);
            chip.setPadding(UiKit.dp(this, 8), UiKit.dp(this, 2), UiKit.dp(this, 8), UiKit.dp(this, 2));
            chip.setBackground(UiKit.rounded(p.soft, UiKit.dp(this, 10)));
        }
        String sub = (r.isPending() ? "" : "已取 · ") + r.source + " · " + r.place;
        LinearLayout row = UiKit.row(this, p, R.drawable.ic_notebook, r.code, sub,
                chip != null ? chip : UiKit.chevron(this, p));
        ((TextView) ((LinearLayout) row.getChildAt(1)).getChildAt(0)).setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        String pkg = notificationPkg(r.rawSources);
        if (pkg != null) {
            ImageView icon = (ImageView) row.getChildAt(0);
            // The tint is cleared so the bound app icon keeps its own colours.
            icon.setImageTintList(null);
            AppIcons.bind(icon, this, pkg);
        }
        if (!r.isPending()) row.setAlpha(0.5f);
        row.setOnClickListener(v -> openRecord(r));
        return row;
    }

    /** 来自通知的记录：原文里第一条通知的来源包名；否则 null。 */
    private static String notificationPkg(String rawSources) {
        for (RawSources.Item x : RawSources.parse(rawSources)) {
            // The package name is whatever follows the first three characters of x.from, trimmed.
            // Only the first notification source counts.
            if ("通知".equals(RawSources.typeOf(x.from))) return x.from.substring(3).trim();
        }
        return null;
    }

    private void openRecord(PickupRecord r) {
        PickupRepository repo = PickupRepository.get(this);
        UiKit.Action state = r.isPending()
                ? UiKit.ghost("标记已取", () -> PickupActions.markDone(this, r, (local, backend) ->
                        toast(local > 0 ? "已标记为已取" : "标记失败")))
                : UiKit.ghost("恢复待取", () -> repo.restorePendingAsync(r.id, n ->
                        toast(n > 0 ? "已恢复为待取" : "恢复失败")));
        UiKit.dialog(this, p, R.drawable.ic_notebook, r.code,
                r.source + " · " + r.place + (r.isPending() ? "" : " · 已取"), null,
                UiKit.primary("复制", () -> copy(r.code, "已复制取件码 " + r.code)),
                state,
                UiKit.ghost("完整信息", () -> showFullText(r)),
                UiKit.ghost("删除", () -> {
                    // The toast appears without waiting for the delete to finish or checking its
                    // result.
                    repo.deleteAsync(r.id);
                    toast("已删除");
                }));
    }

    private void showFullText(PickupRecord r) {
        String full = RawSources.fullText(r.rawSources);
        TextView body = UiKit.text(this, full.isEmpty() ? "没有保存原文" : full, 14, p.text, false);
        body.setTextIsSelectable(true);
        UiKit.dialog(this, p, R.drawable.ic_notebook, "完整信息", null, body, UiKit.ghost("关闭", null));
    }

    // ── 粘贴添加 ──

    private void showPasteDialog() {
        EditText input = new EditText(this);
        input.setHint("把取件短信粘贴到这里");
        input.setMinLines(4);
        input.setGravity(Gravity.TOP);
        input.setTextColor(p.text);
        input.setHintTextColor(p.sub);
        UiKit.dialog(this, p, R.drawable.ic_download, "粘贴短信添加",
                "可一次粘贴一条短信；一条里有几个取件码就添加几个。", input,
                UiKit.ghost("取消", null),
                UiKit.primary("添加", () -> addPasted(input.getText().toString())));
    }

    void addPasted(String text) {
        // Null and whitespace-only input both count as empty, and the trimmed text is what gets
        // stored.
        final String t = text == null ? "" : text.trim();
        if (t.isEmpty()) { toast("没有粘贴内容"); return; }
        final List<String> codes = PickupExtractor.extract(t);
        if (codes.isEmpty()) { toast("没有找到取件码"); return; }
        String[] own = NotesFormat.ownFormatFields(t);
        final String place = own[1].isEmpty() ? PickupExtractor.extractPlace(t) : own[1];
        final String source = own[0].isEmpty() ? NotesFormat.sourceOf(t) : own[0];
        // The background thread holds the application context, not the activity.
        final Context app = getApplicationContext();
        new Thread(() -> {
            PickupRepository.IngestResult res =
                    PickupRepository.get(app).ingest(null, t, codes, source, place, true);
            if (!NotesBackend.localSelected(app)) TodoWriter.writeAll(app, codes, source, place);
            runOnUiThread(() -> {
                // An insert count of zero means every code already existed, so the message reports
                // touched rows instead.
                toast(res.inserted > 0 ? "已添加 " + res.inserted + " 个取件码"
                        : "取件码已在列表中，已更新 " + res.touched + " 条");
            });
        }, "pickup-paste").start();
    }

    // ── 设置入口 ──

    private void buildRows() {
        // Cleared first because buildRows runs again after a UI mode change.
        rowsCard.removeAllViews();
        boolean simple = UiMode.isSimple(this);
        addRow(R.drawable.ic_download, "粘贴短信添加", "从复制的短信里找出取件码", v -> showPasteDialog());
        addRow(R.drawable.ic_notebook, "管理本地记录", "保留期、导出、导入、清理",
                v -> recordManager.showManageDialog());
        addRow(R.drawable.ic_grid, "桌面小部件", "外观、透明度、添加到桌面",
                v -> startActivity(new Intent(this, WidgetSettingsActivity.class)));
        // A one-element array lets the click lambda reach the row that addRow returns. The row
        // does not exist yet when the lambda is created.
        LinearLayout[] reminder = new LinearLayout[1];
        reminder[0] = addRow(R.drawable.ic_refresh, "每日提醒", reminderSub(), v -> showReminder(reminder[0]));
        if (!simple) {
            LinearLayout[] backend = new LinearLayout[1];
            backend[0] = addRow(R.drawable.ic_upload, "写入后端", backendSub(), v -> chooseBackend(backend[0]));
            Switch sw = new Switch(this);
            // The switch only displays state; the whole row handles the click and toggles the flag
            // file.
            sw.setClickable(false);
            sw.setFocusable(false);
            // The flag file's existence is the on/off state of notification capture.
            sw.setChecked(new File(RuntimePaths.FLAG_FILE).exists());
            LinearLayout noti = UiKit.row(this, p, R.drawable.ic_download, "通知读取",
                    "从快递 App 的通知里读取取件码（需要 root）", sw);
            noti.setOnClickListener(v -> toggleNotiCapture(sw));
            rowsCard.addView(UiKit.divider(this, p));
            rowsCard.addView(noti);
            addRow(R.drawable.ic_ban, "自检", "检查 root、数据库与小部件，可复制报告", v -> selfCheck());
        }
        addRow(R.drawable.ic_grid, "界面模式", simple ? "简洁模式" : "高级界面", v -> chooseUiMode());
        addRow(R.drawable.ic_refresh, "主题色", UiKit.ACCENT_NAMES[UiKit.accentIndex(this)], v -> chooseAccent());
        addRow(R.drawable.ic_notebook, "更新记录", ReleaseNotes.CURRENT_VERSION, v -> showReleaseNotes());
    }

    private LinearLayout addRow(int icon, String title, String sub, View.OnClickListener click) {
        // A divider goes in only between rows, never above the first.
        if (rowsCard.getChildCount() > 0) rowsCard.addView(UiKit.divider(this, p));
        LinearLayout r = UiKit.row(this, p, icon, title, sub, UiKit.chevron(this, p));
        r.setOnClickListener(click);
        rowsCard.addView(r);
        return r;
    }

    private void chooseUiMode() {
        String m = UiMode.get(this);
        // -1 leaves nothing preselected when no mode has ever been chosen.
        int checked = m == null ? -1 : (UiMode.SIMPLE.equals(m) ? 0 : 1);
        UiKit.chooser(this, p, R.drawable.ic_grid, "选择界面模式", new CharSequence[]{
                "简洁模式 · 只显示常用功能", "高级界面 · 另有写入后端、通知读取、自检"}, checked, i -> {
            UiMode.set(this, i == 0 ? UiMode.SIMPLE : UiMode.ADVANCED);
            buildRows();
        });
    }

    private void chooseAccent() {
        UiKit.chooser(this, p, R.drawable.ic_refresh, "主题色", UiKit.ACCENT_NAMES,
                UiKit.accentIndex(this), i -> {
            UiKit.setAccent(this, i);
            // recreate() is required because the palette is read once in onCreate.
            recreate();
        });
    }

    private void showReleaseNotes() {
        StringBuilder sb = new StringBuilder();
        for (String[] h : ReleaseNotes.HIGHLIGHTS) {
            if (sb.length() > 0) sb.append("\n\n");
            sb.append("• ").append(h[0]).append('\n').append(h[1]);
        }
        UiKit.dialog(this, p, R.drawable.ic_notebook, "更新记录 " + ReleaseNotes.CURRENT_VERSION,
                sb.toString(), null, UiKit.ghost("知道了", null));
    }

    // ── 每日提醒 ──

    private String reminderSub() {
        return (Reminder.isEnabled(this) ? "已开启" : "已关闭") + " · 每天 " + Reminder.timeLabel(this);
    }

    private void showReminder(LinearLayout row) {
        boolean on = Reminder.isEnabled(this);
        UiKit.Action toggle = UiKit.primary(on ? "关闭提醒" : "开启提醒", () -> {
            // `on` is the state when the dialog opened. Tapping twice in one dialog sets the same
            // value twice.
            Reminder.setEnabled(this, !on);
            UiKit.setRowSub(row, reminderSub());
        });
        UiKit.Action time = UiKit.ghost("设置时间", () -> new TimePickerDialog(this, (tp, h, m) -> {
            Reminder.setTime(this, h, m);
            UiKit.setRowSub(row, reminderSub());
        }, Reminder.hour(this), Reminder.minute(this), true).show());
        String msg = "每天 " + Reminder.timeLabel(this) + " 提醒还有几件没取；没有待取件时不打扰。";
        if (Reminder.exactAllowed(this)) {
            UiKit.dialog(this, p, R.drawable.ic_refresh, "每日提醒", msg, null, toggle, time);
        } else {
            UiKit.dialog(this, p, R.drawable.ic_refresh, "每日提醒",
                    msg + "\n\n未允许精确闹钟时，提醒可能晚几分钟。", null, toggle, time,
                    UiKit.ghost("允许精确闹钟", () -> Reminder.requestExactPermission(this)));
        }
    }

    // ── 高级 ──

    private static final String[] BACKENDS = {NotesBackend.LOCAL, NotesBackend.XIAOMI, NotesBackend.HONOR};
    private static final String[] BACKEND_NAMES = {"软件内部记录", "小米笔记", "荣耀日历"};

    private String backendSub() {
        String b = NotesBackend.detect(this);
        for (int i = 0; i < BACKENDS.length; i++) if (BACKENDS[i].equals(b)) return BACKEND_NAMES[i];
        // An unrecognised backend is shown as the first name.
        return BACKEND_NAMES[0];
    }

    private void chooseBackend(LinearLayout row) {
        // indexOf gives -1 when the detected backend is not in the list, so nothing is
        // preselected.
        int checked = java.util.Arrays.asList(BACKENDS).indexOf(NotesBackend.detect(this));
        UiKit.chooser(this, p, R.drawable.ic_upload, "写入后端", BACKEND_NAMES, checked, i -> {
            NotesBackend.set(this, BACKENDS[i]);
            if (NotesBackend.HONOR.equals(BACKENDS[i])) Honor.requestCalendarPermission(this, REQ_CALENDAR);
            UiKit.setRowSub(row, backendSub());
        });
    }

    private void toggleNotiCapture(Switch sw) {
        // The desired state is the opposite of the file's current existence.
        boolean want = !new File(RuntimePaths.FLAG_FILE).exists();
        new Thread(() -> {
            RootShell.exec(want
                    ? "mkdir -p " + RuntimePaths.SYNC_DIR + " && touch " + RuntimePaths.FLAG_FILE
                    : "rm -f " + RuntimePaths.FLAG_FILE);
            // The file is checked again after the command. A result different from the requested
            // state means the root command did not take effect.
            boolean now = new File(RuntimePaths.FLAG_FILE).exists();
            runOnUiThread(() -> {
                sw.setChecked(now);
                toast(now != want ? "切换失败：需要 root 权限" : now ? "通知读取已开启" : "通知读取已关闭");
            });
        }, "pickup-noti-flag").start();
    }

    private void selfCheck() {
        toast("正在自检…");
        final Context app = getApplicationContext();
        new Thread(() -> {
            String report = Diagnostics.report(app);
            runOnUiThread(() -> {
                // The report can take a while, and the activity may have closed before it
                // finishes.
                if (isFinishing() || isDestroyed()) return;
                TextView t = UiKit.text(this, report, 12, p.text, false);
                t.setTypeface(Typeface.MONOSPACE);
                t.setTextIsSelectable(true);
                ScrollView sv = new ScrollView(this);
                sv.addView(t);
                UiKit.dialog(this, p, R.drawable.ic_ban, "自检", null, sv,
                        UiKit.ghost("关闭", null),
                        UiKit.primary("复制", () -> copy(report, "已复制")));
            });
        }, "pickup-selfcheck").start();
    }

    // ── 小工具 ──

    private TextView tab(String label, boolean selected, Runnable select) {
        TextView t = UiKit.text(this, label, 14, p.text, true);
        t.setGravity(Gravity.CENTER);
        t.setPadding(UiKit.dp(this, 18), UiKit.dp(this, 7), UiKit.dp(this, 18), UiKit.dp(this, 7));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.rightMargin = UiKit.dp(this, 8);
        t.setLayoutParams(lp);
        t.setOnClickListener(v -> {
            // The selection changes first so reload() fetches and orders with the new setting.
            select.run();
            reload();
        });
        styleTab(t, selected);
        return t;
    }

    private void styleTab(TextView t, boolean selected) {
        t.setTextColor(selected ? p.onAccent : p.accent);
        t.setBackground(UiKit.rounded(selected ? p.accent : p.soft, UiKit.dp(this, 16)));
    }

    private LinearLayout card() {
        LinearLayout c = new LinearLayout(this);
        c.setOrientation(LinearLayout.VERTICAL);
        c.setBackground(UiKit.rounded(p.card, UiKit.dp(this, 16)));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = UiKit.dp(this, 12);
        c.setLayoutParams(lp);
        return c;
    }

    private void copy(String text, String done) {
        ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm != null) cm.setPrimaryClip(ClipData.newPlainText("取件码", text));
        toast(done);
    }

    private void toast(String s) {
        // The application context lets toasts from background callbacks outlive the activity.
        Toast.makeText(getApplicationContext(), s, Toast.LENGTH_SHORT).show();
    }
}
