/*
 * Accessibility service that finds this app's home-screen widget in a listed launcher's node tree
 * whenever that launcher's windows change. It records the card's on-screen rectangle, plus a grid
 * cell size and span estimated from icon nodes, in a text file in app-private storage. Connection
 * and events only schedule probeSafely on the main-thread handler. probe fills the shared
 * cellW/cellH/spanX/spanY, lastHost and status fields, and write then serializes those fields next
 * to the rectangle, so write must follow probe. lastRect and lastStatus stop the file from being
 * rewritten when neither the rectangle nor the status has changed.
 */
package io.github.zalritro.pickupcode;

import android.accessibilityservice.AccessibilityService;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 用无障碍服务在桌面窗口中测出小组件的真实矩形，连同网格与校验状态写入文件。
 */
public class WidgetA11yService extends AccessibilityService {
    private static final String TAG = "PICKUPDEBUG";
    /**
     * Package-visible name of the file written under getFilesDir().
     */
    static final String FILE_NAME = "a11y_widget_rect.txt";

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single Runnable instance, so removeCallbacks in scheduleProbe cancels every pending probe
     * at once.
     */
    private final Runnable probeTask = this::probeSafely;

    /**
     * Last rectangle and status written to the file; probeSafely compares against them to skip
     * redundant writes.
     */
    private Rect lastRect;
    private String lastStatus;
    /**
     * Grid cell size in pixels and widget span, set by probe; all four are zero when no icon grid
     * could be measured.
     */
    private int cellW, cellH, spanX, spanY;
    /**
     * Host node bounds from the latest successful probe, written as the HOST line.
     */
    private Rect lastHost;
    private String status = "SUSPECT"; // OK=根中找到小组件标题文字，否则 SUSPECT

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        Log.i(TAG, "a11y service connected");
        // First probe is delayed so the launcher has time to lay out before its windows are read.
        handler.postDelayed(probeTask, 800);
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        if (event == null) return;
        int type = event.getEventType();
        // Only window state, window list and content changes can move or reveal the widget; every
        // other event type is ignored.
        if (type != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED
                && type != AccessibilityEvent.TYPE_WINDOWS_CHANGED
                && type != AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED) return;
        CharSequence pkg = event.getPackageName();
        // Window-list changes and events without a package always schedule a probe; the rest must
        // come from a listed launcher.
        if (type != AccessibilityEvent.TYPE_WINDOWS_CHANGED && pkg != null) {
            Log.i(TAG, "a11y event type=" + type + " pkg=" + pkg);
            if (!isLauncher(pkg.toString())) return;
        }
        scheduleProbe();
    }

    private void scheduleProbe() {
        // Clearing first collapses a burst of events into one set of three probes at 0.6 s, 1.6 s
        // and 3.2 s after the latest event, so a layout that settles late is still caught.
        handler.removeCallbacks(probeTask);
        handler.postDelayed(probeTask, 600);
        handler.postDelayed(probeTask, 1600);
        handler.postDelayed(probeTask, 3200);
    }

    private void probeSafely() {
        // Everything runs inside a catch-all, so a failure while reading nodes is only logged and
        // later scheduled probes still run.
        try {
            Rect r = probe();
            if (r == null) {
                Log.i(TAG, "a11y probe: no widget node");
                return;
            }
            // Rewrite only when the rectangle or the status differs from what was last written.
            if (!r.equals(lastRect) || !status.equals(lastStatus)) {
                lastRect = new Rect(r);
                lastStatus = status;
                write(r);
            }
        } catch (Throwable t) {
            Log.w(TAG, "a11y probe err: " + t);
        }
    }

    /** 在桌面窗口中找小组件宿主节点，返回卡片矩形，并更新网格与校验状态。 */
    private Rect probe() {
        Rect best = null;
        List<AccessibilityWindowInfo> ws = getWindows();
        if (ws == null) {
            return null;
        }
        // Windows are checked in the order getWindows returns them; the first launcher window
        // containing a host node wins and the loop stops.
        for (AccessibilityWindowInfo w : ws) {
            AccessibilityNodeInfo root = w.getRoot();
            if (root == null) continue;
            CharSequence rootPkg = root.getPackageName();
            if (rootPkg == null || !isLauncher(rootPkg.toString())) continue;
            AccessibilityNodeInfo found = findHostNode(root, 0);
            if (found == null) continue;
            Rect host = new Rect();
            found.getBoundsInScreen(host);
            // 宿主 bounds 可能比卡片大，取最大可见子节点作卡片
            Rect card = largestChild(found, host);
            // Falls back to the host bounds when no child is smaller in at least one dimension.
            if (card == null) card = host;
            // 由图标测出网格单元，换算 spanX/spanY
            int[] mc = measureIcon(root, host);
            if (mc != null) {
                cellW = mc[0]; cellH = mc[1];
                // Span is the host size divided by the cell size, rounded and clamped to 1..12
                // columns and 1..14 rows; e.g. a 1000 px wide host with 250 px cells gives spanX
                // 4.
                spanX = Math.max(1, Math.min(12, Math.round((float) host.width() / cellW)));
                spanY = Math.max(1, Math.min(14, Math.round((float) host.height() / cellH)));
            } else { cellW = cellH = spanX = spanY = 0; }
            lastHost = new Rect(host);
            // status is shared with probeSafely, which compares it against lastStatus.
            status = verify(root, card);
            Log.i(TAG, "a11y card=" + card + " host=" + host + " cell=" + cellW + "x" + cellH
                    + " span=" + spanX + "x" + spanY + " status=" + status);
            best = card;
            break;
        }
        return best;
    }

    /** 找宿主节点：contentDescription 等于应用名且 bounds 合理，或由标题文字向上找。 */
    private AccessibilityNodeInfo findHostNode(AccessibilityNodeInfo n, int depth) {
        if (n == null || depth > 40) return null;
        Rect rr = new Rect(); n.getBoundsInScreen(rr);
        CharSequence desc = n.getContentDescription();
        // Checked before the title path, so in this pre-order walk a labelled host node is
        // returned directly instead of being reached by climbing from its title.
        if (desc != null && getString(R.string.app_name).contentEquals(desc) && plausible(rr)) {
            return n;
        }
        // 标题文字也标识宿主：向上找大小合理的祖先
        CharSequence t = n.getText();
        if (t != null && isWidgetTitle(t.toString())) {
            AccessibilityNodeInfo host = walkUpNode(n);
            if (host != null) return host;
        }
        // Depth-first over children; the first subtree that yields a host wins.
        for (int i = 0; i < n.getChildCount(); i++) {
            AccessibilityNodeInfo f = findHostNode(n.getChild(i), depth + 1);
            if (f != null) return f;
        }
        return null;
    }

    /**
     * Matches the title strings by substring, so extra text in the same node still matches.
     */
    private boolean isWidgetTitle(String t) {
        return t.contains("\u5f85\u53d6\u4ef6") || t.contains("取件记录");
    }

    /**
     * Climbs at most 14 levels starting from the node itself and returns the outermost node in the
     * first run of plausible sizes; once one plausible node is seen, the first implausible one
     * ends the climb, so an oversized container above the widget is not chosen.
     */
    private AccessibilityNodeInfo walkUpNode(AccessibilityNodeInfo n) {
        AccessibilityNodeInfo parent = n, best = null;
        for (int i = 0; i < 14 && parent != null; i++, parent = parent.getParent()) {
            Rect rr = new Rect(); parent.getBoundsInScreen(rr);
            if (plausible(rr)) best = parent;
            else if (best != null) break;
        }
        return best;
    }

    /** 收集桌面图标，按宽度取中位数作为网格单元大小。 */
    private int[] measureIcon(AccessibilityNodeInfo n, Rect host) {
        List<Rect> icons = new ArrayList<>();
        collectIcons(n, icons, 0, host);
        Log.i(TAG, "a11y icons=" + icons.size());
        // Fewer than three candidates give no usable median; null makes probe zero the grid
        // fields.
        if (icons.size() < 3) return null;
        // Sorted by width only; with widths 150, 160, 170, 180, 300 the median is index 2, width
        // 170, and its height is used as cellH.
        Collections.sort(icons, (a, b) -> a.width() - b.width());
        Rect med = icons.get(icons.size() / 2);
        if (med.width() < 80 || med.height() < 80) return null;
        return new int[]{med.width(), med.height()};
    }

    /**
     * Candidates are labelled nodes with at most one child, near-square (sides within 8 px), 120
     * to 320 px wide, and not enclosing the widget host; the search stops once the list exceeds 40
     * entries or depth exceeds 40.
     */
    private void collectIcons(AccessibilityNodeInfo n, List<Rect> out, int depth, Rect host) {
        if (n == null || depth > 40 || out.size() > 40) return;
        Rect rr = new Rect(); n.getBoundsInScreen(rr);
        CharSequence desc = n.getContentDescription(), txt = n.getText();
        if ((desc != null && desc.length() > 0) || (txt != null && txt.length() > 0)) {
            if (n.getChildCount() <= 1 && Math.abs(rr.width() - rr.height()) <= 8
                    && rr.width() >= 120 && rr.width() <= 320 && !rr.contains(host)) {
                out.add(new Rect(rr));
            }
        }
        for (int i = 0; i < n.getChildCount(); i++) collectIcons(n.getChild(i), out, depth + 1, host);
    }

    /** 宿主的最大可见子节点 bounds（排除虚大容器）。 */
    private Rect largestChild(AccessibilityNodeInfo host, Rect hostRect) {
        Rect best = null;
        for (int i = 0; i < host.getChildCount(); i++) {
            AccessibilityNodeInfo c = host.getChild(i);
            if (c == null) continue;
            Rect cr = new Rect(); c.getBoundsInScreen(cr);
            // Zero-sized or inverted bounds are skipped.
            if (cr.width() <= 0 || cr.height() <= 0) continue;
            if (cr.width() > hostRect.width() || cr.height() > hostRect.height()) continue;
            // 必须至少一维小于宿主
            if (cr.width() >= hostRect.width() && cr.height() >= hostRect.height()) continue;
            // Ties keep the earlier child, because only a strictly larger area replaces best.
            if (best == null || cr.width() * cr.height() > best.width() * best.height()) best = new Rect(cr);
        }
        return best;
    }

    /**
     * A host must be at least 400 px wide and 200 px tall, no wider than the screen and no taller
     * than 92% of its height; e.g. on a 1080x2400 display the height limit is 2208 px.
     */
    private boolean plausible(Rect r) {
        int w = r.width(), h = r.height();
        int screenW = getResources().getDisplayMetrics().widthPixels;
        int screenH = getResources().getDisplayMetrics().heightPixels;
        return w >= 400 && w <= screenW && h >= 200 && h <= screenH * 0.92f;
    }

    /**
     * Overwrites the file with one pipe-separated RECT line holding a fixed 0 field, the card's
     * left, top, right and bottom, screen width and height, cell width and height, spanX, spanY
     * and status, then a HOST line when lastHost is set.
     */
    private void write(Rect r) {
        try {
            File src = new File(getFilesDir(), FILE_NAME);
            try (FileWriter w = new FileWriter(src, false)) {
                int[] sz = screenSize();
                w.write("RECT|0|" + r.left + "|" + r.top + "|" + r.right + "|" + r.bottom
                        + "|" + sz[0] + "|" + sz[1] + "|" + cellW + "|" + cellH + "|" + spanX + "|" + spanY + "|" + status);
                if (lastHost != null) w.write("\nHOST|" + lastHost.left + "|" + lastHost.top + "|" + lastHost.right + "|" + lastHost.bottom);
            }
            Log.i(TAG, "a11y rect written: " + r);
        } catch (Throwable t) { Log.w(TAG, "a11y write err: " + t); }
    }

    /** 根中有标题文字即 OK；另用小组件尺寸选项比对卡片大小，只记日志。 */
    private String verify(AccessibilityNodeInfo root, Rect card) {
        boolean pillOk = containsText(root, "\u5f85\u53d6\u4ef6") || containsText(root, "取件记录");
        // minWidth/minHeight 与实际卡片宽高比对
        boolean optOk = true;
        try {
            AppWidgetManager mgr = AppWidgetManager.getInstance(this);
            ComponentName cn = new ComponentName(this, PickupWidgetProvider.class);
            int[] ids = mgr.getAppWidgetIds(cn);
            // Only the first widget id is compared when several instances exist.
            if (ids.length > 0) {
                Bundle opts = mgr.getAppWidgetOptions(ids[0]);
                int minW = opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 0);
                int minH = opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 0);
                float d = getResources().getDisplayMetrics().density;
                if (minW > 0 && minH > 0) {
                    // Card pixels over the option's minimum size converted from dp; e.g. a 900 px
                    // card with minWidth 300 dp at density 3 gives rx 1.0, inside the accepted
                    // 0.75 to 1.3 band.
                    float rx = card.width() / (minW * d), ry = card.height() / (minH * d);
                    optOk = rx > 0.75f && rx < 1.3f && ry > 0.75f && ry < 1.3f;
                    Log.i(TAG, "a11y verify opt=" + minW + "x" + minH + "dp ratio=" + rx + "/" + ry);
                }
            }
        } catch (Throwable t) { Log.w(TAG, "a11y verify err: " + t); }
        if (!optOk) Log.w(TAG, "a11y verify: options mismatch (stale?)");
        // The result depends only on the title text, not on optOk.
        return (pillOk) ? "OK" : "SUSPECT";
    }

    /**
     * Searches the text and content description of the whole subtree depth-first, with no depth
     * limit.
     */
    private boolean containsText(AccessibilityNodeInfo n, String kw) {
        if (n == null) return false;
        CharSequence t = n.getText();
        if (t != null && t.toString().contains(kw)) return true;
        CharSequence d = n.getContentDescription();
        if (d != null && d.toString().contains(kw)) return true;
        for (int i = 0; i < n.getChildCount(); i++) {
            if (containsText(n.getChild(i), kw)) return true;
        }
        return false;
    }

    private int[] screenSize() {
        try {
            WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
            // From API 30 the maximum window bounds are used; below that, or if the call fails,
            // display metrics are used instead.
            if (wm != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Rect b = wm.getMaximumWindowMetrics().getBounds();
                return new int[]{b.width(), b.height()};
            }
        } catch (Throwable ignore) { }
        DisplayMetrics dm = getResources().getDisplayMetrics();
        return new int[]{dm.widthPixels, dm.heightPixels};
    }

    @Override
    public void onInterrupt() {
    }

    /**
     * Exact match against a fixed package list; any other home app is ignored by both event
     * filtering and probing.
     */
    private static boolean isLauncher(String pkg) {
        for (String p : new String[]{
                "com.miui.home", "com.hihonor.home", "com.android.launcher3",
                "com.google.android.apps.nexuslauncher", "com.coloros.launcher",
                "com.oppo.launcher", "com.bbk.launcher2", "com.sec.android.app.launcher"}) {
            if (p.equals(pkg)) return true;
        }
        return false;
    }
}
