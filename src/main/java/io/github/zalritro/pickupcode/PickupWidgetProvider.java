/*
 * Renders a home-screen widget that lists pickup records from PickupRepository and handles taps on
 * its rows. Each refresh stores the application context, loads a snapshot asynchronously, builds
 * RemoteViews for every widget instance, and records the ids it showed so the next animated
 * refresh can find rows that moved up. Those rows are drawn faded and offset, then redrawn in
 * place shortly after by settle. Non-animated refreshes queue one delayed follow-up pass on a
 * main-thread handler. Appearance comes from WidgetPrefs, and row taps send broadcasts to
 * WidgetActionReceiver, which reloads the record by id and either copies its code or marks it
 * done.
 */
package io.github.zalritro.pickupcode;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * All rendering and refresh state is static, so the provider instance itself holds nothing between
 * callbacks.
 */
public class PickupWidgetProvider extends AppWidgetProvider {

    static final String KEY_THEME = "widget_theme";
    static final String KEY_ALPHA = "widget_alpha";

    /**
     * These action strings and the extra key are used both to build the row PendingIntents and to
     * dispatch them in WidgetActionReceiver, so the two sides must stay in step.
     */
    static final String ACTION_COPY = "io.github.zalritro.pickupcode.widget.COPY";
    static final String ACTION_DONE = "io.github.zalritro.pickupcode.widget.DONE";
    static final String EXTRA_ID = "record_id";

    static final float ROW_HEIGHT_DP = 40f;
    /**
     * Matches the twelve entries in each of ROW_IDS, CODE_IDS, PLACE_IDS and DONE_IDS. Loops index
     * those arrays up to this value, so raising it needs more layout ids.
     */
    static final int MAX_ROWS = 12;

    private static final String TAG = "PICKUPDEBUG";

    /** Delay of the quiet follow-up refresh after a non-animated refresh. */
    private static final long SECOND_PASS_DELAY = 600L;
    /** Delay before shifted rows are redrawn in their final position. */
    private static final long SHIFT_SETTLE_DELAY = 90L;
    /**
     * A single handler on the main looper runs the follow-up pass, the settle redraw and the copy
     * toast.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * Set by refresh. It exists because SECOND_PASS has no context of its own when it runs later.
     */
    private static volatile Context appContext;
    /**
     * Ids in display order from the last finished refresh. It starts empty, so the first refresh
     * never reports shifted rows. It is volatile because it is written inside the repository
     * callback and read on a later refresh.
     */
    private static volatile List<Long> lastShownIds = Collections.emptyList();
    private static volatile PickupRepository.PendingSnapshot lastSnapshot;
    /**
     * One shared instance, so removeCallbacks in refresh can cancel a pass that is still queued.
     * It calls doRefresh directly with shift detection off, so it never reschedules itself.
     */
    private static final Runnable SECOND_PASS = new Runnable() {
        @Override
        public void run() {
            Context context = appContext;
            if (context != null) {
                doRefresh(context, false);
            }
        }
    };

    /**
     * The same index in all four arrays refers to the same visual row, counted from the top.
     */
    private static final int[] ROW_IDS = {R.id.widget_row_1, R.id.widget_row_2, R.id.widget_row_3, R.id.widget_row_4,
            R.id.widget_row_5, R.id.widget_row_6, R.id.widget_row_7, R.id.widget_row_8, R.id.widget_row_9,
            R.id.widget_row_10, R.id.widget_row_11, R.id.widget_row_12};
    private static final int[] CODE_IDS = {R.id.widget_code_1, R.id.widget_code_2, R.id.widget_code_3, R.id.widget_code_4,
            R.id.widget_code_5, R.id.widget_code_6, R.id.widget_code_7, R.id.widget_code_8, R.id.widget_code_9,
            R.id.widget_code_10, R.id.widget_code_11, R.id.widget_code_12};
    private static final int[] PLACE_IDS = {R.id.widget_place_1, R.id.widget_place_2, R.id.widget_place_3, R.id.widget_place_4,
            R.id.widget_place_5, R.id.widget_place_6, R.id.widget_place_7, R.id.widget_place_8, R.id.widget_place_9,
            R.id.widget_place_10, R.id.widget_place_11, R.id.widget_place_12};
    private static final int[] DONE_IDS = {R.id.widget_done_1, R.id.widget_done_2, R.id.widget_done_3, R.id.widget_done_4,
            R.id.widget_done_5, R.id.widget_done_6, R.id.widget_done_7, R.id.widget_done_8, R.id.widget_done_9,
            R.id.widget_done_10, R.id.widget_done_11, R.id.widget_done_12};

    /* Per-row color ramps as RRGGBB; the alpha byte is added where the color is used. */
    private static final int[] PAL_RAINBOW = {0xFF9EC4, 0xFFD98E, 0x9BE7C4, 0x8FC7FF, 0xC6A8FF};
    private static final int[] PAL_SUNSET = {0xFFB067, 0xFF8A80, 0xFF9EC4, 0xC9A2FF, 0xFFD54A};
    private static final int[] PAL_AURORA = {0x7BE0A6, 0x6FE3D2, 0x8FC7FF, 0xA9A2FF, 0xC9A2FF};
    private static final int[] PAL_SAKURA = {0xFFC2D8, 0xFFD9E6, 0xF0E2F5, 0xDCC6EC, 0xFFC2D8};

    /**
     * The given ids are ignored, because doRefresh looks up and redraws every instance of this
     * provider.
     */
    @Override
    public void onUpdate(Context c, AppWidgetManager mgr, int[] ids) {
        refreshAsync(c);
    }

    @Override
    public void onAppWidgetOptionsChanged(Context c, AppWidgetManager mgr, int appWidgetId, Bundle newOptions) {
        // The row count is derived from the reported widget size, so a resize needs a full
        // rebuild.
        refreshAsync(c);
    }

    @Override
    public void onDeleted(Context c, int[] ids) {
        super.onDeleted(c, ids);
        Log.i(TAG, "WIDGET deleted: n=" + (ids == null ? 0 : ids.length));
    }

    @Override
    public void onDisabled(Context c) {
        super.onDisabled(c);
        Log.i(TAG, "WIDGET disabled (last instance removed)");
    }

    /** Refreshes all widgets; the data is loaded asynchronously. */
    public static void refreshAsync(Context c) {
        refresh(c, false);
    }

    /**
     * Refreshes all widgets. Non-animated refreshes schedule one delayed second pass;
     * animated ones do not.
     */
    static void refresh(Context c, boolean animateChanges) {
        // A null context ends the call before any state changes or scheduling.
        if (c == null) return;
        // Keeping the application context means a short-lived receiver or activity context is not
        // held by the static field or the queued pass.
        appContext = c.getApplicationContext();
        doRefresh(appContext, animateChanges);
        if (!animateChanges) {
            // Removing the pass before posting it collapses a burst of refreshes into a single
            // follow-up, 600 ms after the last one.
            MAIN.removeCallbacks(SECOND_PASS);
            MAIN.postDelayed(SECOND_PASS, SECOND_PASS_DELAY);
        }
    }

    /**
     * When detectShifts is true, rows whose record moved up since the previous refresh are
     * rendered faded and offset, and a settle redraw is scheduled.
     */
    private static void doRefresh(final Context app, boolean detectShifts) {
        try {
            // The show-all flag is read before the load and passed to the repository, which
            // returns it on the snapshot that build later checks.
            final boolean showAll = WidgetPrefs.showAll(app);
            PickupRepository.get(app).pendingSnapshotAsync(MAX_ROWS, showAll, snap -> {
                lastSnapshot = snap;
                AppWidgetManager mgr = AppWidgetManager.getInstance(app);
                ComponentName cn = new ComponentName(app, PickupWidgetProvider.class);
                int[] ids;
                try {
                    // If the instance ids cannot be read, the callback returns before lastShownIds
                    // is updated, so the next comparison still uses the older list.
                    ids = mgr.getAppWidgetIds(cn);
                } catch (Throwable t) {
                    Log.w(TAG, "widget ids failed: " + t);
                    return;
                }

                // This must run before lastShownIds is overwritten below, because it compares the
                // new snapshot against the previous order.
                List<Integer> shiftedRows = detectShifts
                        ? detectShiftedRows(snap)
                        : Collections.emptyList();
                for (int id : ids) {
                    try {
                        // A failure on one instance is logged and the loop moves on to the rest.
                        mgr.updateAppWidget(id, build(app, id, snap, shiftedRows));
                    } catch (Throwable t) {
                        Log.w(TAG, "widget update failed id=" + id + ": " + t);
                    }
                }
                // Stored after all instances are drawn, so the next refresh compares against what
                // was just shown.
                lastShownIds = shownIds(snap);

                if (!shiftedRows.isEmpty()) {
                    // The captured ids and snapshot let settle redraw the same data without a new
                    // load. It passes an empty shift list, so the moved rows return to full
                    // opacity and zero offset.
                    MAIN.postDelayed(() -> settle(app, ids, snap), SHIFT_SETTLE_DELAY);
                }
                Log.i(TAG, "WIDGET refresh: n=" + ids.length
                        + " pending=" + (snap == null ? 0 : snap.pendingTotal)
                        + (snap != null && snap.showAll ? " all" : "")
                        + (shiftedRows.isEmpty() ? "" : " shifted=" + shiftedRows));
            });
        } catch (Throwable t) {
            Log.w(TAG, "widget refresh failed: " + t);
        }
    }

    /**
     * Rebuilds each given instance from the given snapshot with no shifted rows. Failures are
     * logged per instance, and a failure outside the loop is logged once.
     */
    private static void settle(Context app, int[] ids, PickupRepository.PendingSnapshot snap) {
        try {
            AppWidgetManager mgr = AppWidgetManager.getInstance(app);
            for (int id : ids) {
                try {
                    mgr.updateAppWidget(id, build(app, id, snap, Collections.emptyList()));
                } catch (Throwable t) {
                    Log.w(TAG, "widget settle failed id=" + id + ": " + t);
                }
            }
        } catch (Throwable t) {
            Log.w(TAG, "widget settle failed: " + t);
        }
    }

    /**
     * A null snapshot or null item list gives an empty list, which detectShiftedRows treats as
     * nothing to compare.
     */
    private static List<Long> shownIds(PickupRepository.PendingSnapshot snap) {
        List<Long> ids = new ArrayList<>();
        if (snap == null || snap.items == null) return ids;
        for (PickupRecord r : snap.items) ids.add(r.id);
        return ids;
    }

    /** Rows whose record was shown further down on the previous refresh, i.e. rows that moved up. */
    private static List<Integer> detectShiftedRows(PickupRepository.PendingSnapshot snap) {
        List<Integer> shiftedRows = new ArrayList<>();
        List<Long> now = shownIds(snap);
        List<Long> before = lastShownIds;
        if (before.isEmpty() || now.isEmpty()) return shiftedRows;
        for (int row = 0; row < now.size(); row++) {
            int oldIndex = before.indexOf(now.get(row));
            if (oldIndex > row) shiftedRows.add(row);
        }
        return shiftedRows;
    }

    /** Diagnostic view; falls back to a sample snapshot and bypasses the closed-state gate. */
    static android.widget.RemoteViews buildForDiag(Context c, PickupRepository.PendingSnapshot snap) {
        // Widget id -1 does not match a placed instance, so the row count comes from whatever
        // options that lookup yields, with height and width read as 0 when no bundle comes back.
        return build(c, -1, snap == null ? sampleSnapshot() : snap, Collections.emptyList(), true);
    }

    /** Shows the closed state on every widget instance. */
    static void showClosedState(Context c) {
        if (c == null) return;
        try {
            AppWidgetManager mgr = AppWidgetManager.getInstance(c);
            int[] ids = mgr.getAppWidgetIds(new ComponentName(c, PickupWidgetProvider.class));
            if (ids == null || ids.length == 0) return;
            android.widget.RemoteViews closed = buildClosed(c);
            for (int id : ids) {
                try {
                    mgr.updateAppWidget(id, closed);
                } catch (Throwable t) {
                    Log.w(TAG, "widget closed-state update failed id=" + id + ": " + t);
                }
            }
            Log.i(TAG, "WIDGET closed state applied: n=" + ids.length);
        } catch (Throwable t) {
            Log.w(TAG, "widget closed state failed: " + t);
        }
    }

    // ---- theme / alpha ----

    static boolean isLightTheme(Context c) {
        // The stored theme "light" or "dark" wins. Any other value follows the system night mode:
        // light unless night mode is on, and dark if the configuration cannot be read.
        String t = WidgetPrefs.theme(c);
        if ("light".equals(t)) return true;
        if ("dark".equals(t)) return false;
        try {
            return (c.getResources().getConfiguration().uiMode
                    & Configuration.UI_MODE_NIGHT_MASK) != Configuration.UI_MODE_NIGHT_YES;
        } catch (Throwable t2) {
            return false;
        }
    }

    static String alphaKey(Context c) { return WidgetPrefs.alpha(c); }

    static int layoutId(Context c) {
        return isLightTheme(c)
                ? R.layout.widget_pickup_v6_light
                : R.layout.widget_pickup_v6;
    }

    /**
     * Only the six listed percentages map to a tinted background. Any other value, such as 0 or
     * 50, falls through to the a0 drawable of the current theme.
     */
    static int backgroundRes(Context c) {
        boolean light = isLightTheme(c);
        int a = WidgetPrefs.alphaPct(c);
        switch (a) {
            case 30:
                return light ? R.drawable.widget_bg_light_a30 : R.drawable.widget_bg_dark_a30;
            case 48:
                return light ? R.drawable.widget_bg_light_a48 : R.drawable.widget_bg_dark_a48;
            case 62:
                return light ? R.drawable.widget_bg_light_a62 : R.drawable.widget_bg_dark_a62;
            case 76:
                return light ? R.drawable.widget_bg_light_a76 : R.drawable.widget_bg_dark_a76;
            case 84:
                return light ? R.drawable.widget_bg_light_a84 : R.drawable.widget_bg_dark_a84;
            case 92:
                return light ? R.drawable.widget_bg_light_a92 : R.drawable.widget_bg_dark_a92;
            default:
                return light ? R.drawable.widget_bg_light_a0 : R.drawable.widget_bg_dark_a0;
        }
    }

    /** Base foreground color at the given alpha byte; flips to dark text for the light theme. */
    static int fg(Context c, int alphaByte) {
        boolean light = isLightTheme(c);
        int base = light ? 0x1C1C1E : 0xFFFFFF;
        return (alphaByte << 24) | base;
    }

    /** Active palette ramp, or null for a single color. */
    static int[] paletteOf(Context c) {
        return rampOf(WidgetPrefs.palette(c), WidgetPrefs.customColor(c));
    }

    /** Ramp lookup by palette key. */
    static int[] rampOf(String key, int customBase) {
        // The named ramps are returned as the shared arrays themselves, so callers must not write
        // into them.
        if ("rainbow".equals(key)) return PAL_RAINBOW;
        if ("sunset".equals(key)) return PAL_SUNSET;
        if ("aurora".equals(key)) return PAL_AURORA;
        if ("sakura".equals(key)) return PAL_SAKURA;
        // Custom: derive a five-step ramp from the chosen base color.
        if ("custom".equals(key)) return customRamp(customBase);
        return null; // one color for all rows
    }

    /** Five colors of the base hue at varied brightness and saturation, as RRGGBB. */
    static int[] customRamp(int base) {
        float[] hsv = new float[3];
        Color.colorToHSV(0xFF000000 | (base & 0xFFFFFF), hsv);
        // Per-step multipliers for value (brightness) and saturation, clamped below.
        float[] vMul = {1.00f, 0.84f, 0.94f, 0.64f, 0.74f};
        float[] sMul = {1.00f, 0.92f, 0.72f, 1.00f, 0.86f};
        int[] cols = new int[5];
        for (int i = 0; i < 5; i++) {
            float[] c = hsv.clone();
            c[2] = Math.max(0.30f, Math.min(1.0f, hsv[2] * vMul[i]));
            c[1] = Math.max(0.15f, Math.min(1.0f, hsv[1] * sMul[i]));
            cols[i] = Color.HSVToColor(c) & 0xFFFFFF;
        }
        return cols;
    }

    /**
     * Row N takes palette[N mod length] when a palette is active, else one color for every row.
     */
    static int rowColor(Context c, int row, int alphaByte) {
        int[] pal = paletteOf(c);
        int rgb = pal != null
                ? pal[(row % pal.length + pal.length) % pal.length] & 0xFFFFFF
                : (fg(c, 0xFF) & 0xFFFFFF);
        return (alphaByte << 24) | rgb;
    }

    /**
     * Null and empty input are returned unchanged. Example: "AB" becomes A, two U+0336, B, two
     * U+0336, six chars in all, which is why the builder starts at three times the length.
     */
    static CharSequence strikeText(String text) {
        if (text == null || text.isEmpty()) return text;
        // Non-ASCII text gets a strikethrough span; ASCII text gets two combining long stroke
        // overlays (U+0336) after each character.
        boolean plain = true;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) >= 0x80) {
                plain = false;
                break;
            }
        }
        if (!plain) {
            android.text.SpannableString s = new android.text.SpannableString(text);
            s.setSpan(new android.text.style.StrikethroughSpan(), 0, text.length(),
                    android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            return s;
        }
        StringBuilder out = new StringBuilder(text.length() * 3);
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            out.append(ch).append("\u0336\u0336");
        }
        return out.toString();
    }

    /** Closed state: all rows hidden; title and message open the app. */
    private static android.widget.RemoteViews buildClosed(Context c) {
        android.widget.RemoteViews views = new android.widget.RemoteViews(c.getPackageName(), layoutId(c));
        views.setInt(R.id.widget_root_v2, "setBackgroundResource", backgroundRes(c));
        // The header colors follow the palette's first entry, the same as the normal render.
        views.setTextColor(R.id.widget_title, rowColor(c, 0, 0xFF));
        views.setTextColor(R.id.widget_count, rowColor(c, 0, 0xB3));
        views.setTextViewText(R.id.widget_title, "取件记录已关闭");
        views.setTextViewTextSize(R.id.widget_title, TypedValue.COMPLEX_UNIT_SP, 18);
        views.setTextViewText(R.id.widget_count, "");
        for (int i = 0; i < MAX_ROWS; i++) views.setViewVisibility(ROW_IDS[i], View.GONE);
        views.setViewVisibility(R.id.widget_empty, View.VISIBLE);
        views.setTextViewText(R.id.widget_empty, "点这里重新打开「软件内部记录」");
        views.setTextViewTextSize(R.id.widget_empty, TypedValue.COMPLEX_UNIT_SP, 13);
        PendingIntent pi = openApp(c);
        views.setOnClickPendingIntent(R.id.widget_title, pi);
        views.setOnClickPendingIntent(R.id.widget_empty, pi);
        return views;
    }

    /**
     * Timestamps are offset from the current time, so the preview always shows recent records. Two
     * records are pending and one is picked up, which exercises both row styles.
     */
    private static PickupRepository.PendingSnapshot sampleSnapshot() {
        long now = System.currentTimeMillis();
        List<PickupRecord> items = new ArrayList<>();
        items.add(sample(1, "12-3-4567", "菜鸟驿站", "江南绿城西门", now - 60_000L, true));
        items.add(sample(2, "58-2-9041", "顺丰速运", "望江路驿站", now - 120_000L, true));
        items.add(sample(3, "09-8-7654", "中通快递", "锦绣路 18 号", now - 240_000L, false));
        return new PickupRepository.PendingSnapshot(items, 3, 2, true);
    }

    private static PickupRecord sample(long id, String code, String source, String place,
                                       long at, boolean pending) {
        PickupRecord r = new PickupRecord();
        r.id = id;
        r.code = code;
        r.source = source;
        r.place = place;
        r.receivedAt = at;
        r.createdAt = at;
        r.lastSeenAt = at;
        r.status = pending ? "PENDING" : "PICKED_UP";
        // Pending samples keep pickedAt at 0. Picked-up ones reuse their receive time.
        r.pickedAt = pending ? 0L : at;
        return r;
    }

    private static android.widget.RemoteViews build(Context c, int widgetId, PickupRepository.PendingSnapshot snap, List<Integer> shiftedRows) {
        return build(c, widgetId, snap, shiftedRows, false);
    }

    /** Render body. {@code diag=true} bypasses the closed-state gate for the diagnostic preview. */
    private static android.widget.RemoteViews build(Context c, int widgetId, PickupRepository.PendingSnapshot snap, List<Integer> shiftedRows, boolean diag) {
        // The same gate applies on every refresh and settle. Only the diagnostic path skips it.
        if (!diag && !NotesBackend.localSelected(c)) return buildClosed(c);
        android.widget.RemoteViews views = new android.widget.RemoteViews(c.getPackageName(), layoutId(c));
        views.setInt(R.id.widget_root_v2, "setBackgroundResource", backgroundRes(c));
        views.setTextColor(R.id.widget_title, rowColor(c, 0, 0xFF));
        views.setTextColor(R.id.widget_count, rowColor(c, 0, 0xB3));

        int[] metrics = widgetMetrics(c, widgetId);
        int rows = metrics[0];
        boolean showCodes = WidgetPrefs.showCode(c);
        // Places are shown only when codes are shown, so turning codes off hides both.
        boolean showPlaces = showCodes && WidgetPrefs.showPlace(c);
        boolean showAll = snap != null && snap.showAll;
        float scale = WidgetPrefs.fontScale(c);
        int pendingTotal = snap == null ? 0 : snap.pendingTotal;
        List<PickupRecord> items = snap == null ? null : snap.items;
        // Clamped so a total smaller than the pending count never yields a negative picked-up
        // figure.
        int completedTotal = Math.max(0, (snap == null ? 0 : snap.total) - pendingTotal);

        if (showAll) {
            views.setTextViewText(R.id.widget_title, "取件记录");
            // The pending figure is the overall total, but the picked-up figure counts only the
            // loaded items. Example: five items with three pending and a pendingTotal of 8 gives 8
            // pending and 2 picked up.
            int shownPending = pendingShown(items, items == null ? 0 : items.size());
            views.setTextViewText(R.id.widget_count, pendingTotal + " 待取 · "
                    + ((items == null ? 0 : items.size()) - shownPending) + " 已取");
        } else {
            views.setTextViewText(R.id.widget_title, "待取件");
            views.setTextViewText(R.id.widget_count, pendingTotal + " 个待取");
        }
        views.setTextViewTextSize(R.id.widget_title, TypedValue.COMPLEX_UNIT_SP, 18);
        views.setTextViewTextSize(R.id.widget_count, TypedValue.COMPLEX_UNIT_SP, 12);

        boolean empty = items == null || items.isEmpty();
        // Codes hidden: no rows, only the counts in the empty text.
        if (!showCodes) {
            // This branch returns early, so none of the per-row settings below are applied. The
            // counts move into the empty text, and the count line is blanked.
            for (int i = 0; i < MAX_ROWS; i++) views.setViewVisibility(ROW_IDS[i], View.GONE);
            String msg = showAll
                    ? pendingTotal + " 个待取 · " + completedTotal + " 个已取"
                    : pendingTotal + " 个待取";
            views.setViewVisibility(R.id.widget_empty, View.VISIBLE);
            views.setTextViewText(R.id.widget_empty, msg);
            views.setTextViewTextSize(R.id.widget_empty, TypedValue.COMPLEX_UNIT_SP, 16);
            views.setTextViewText(R.id.widget_count, "");
            PendingIntent pi = openApp(c);
            views.setOnClickPendingIntent(R.id.widget_title, pi);
            views.setOnClickPendingIntent(R.id.widget_empty, pi);
            return views;
        }
        views.setViewVisibility(R.id.widget_empty, empty ? View.VISIBLE : View.GONE);
        // The empty text scales with the font preference here, but the title and count sizes stay
        // fixed.
        views.setTextViewTextSize(R.id.widget_empty, TypedValue.COMPLEX_UNIT_SP, 12 * scale);

        // The row height is converted from dp to pixels, so a shifted row starts exactly one row
        // lower and appears to slide up when settle clears the offset.
        float shiftDistance = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, metrics[2], c.getResources().getDisplayMetrics());
        for (int i = 0; i < MAX_ROWS; i++) {
            // A row is filled only if it fits both the row count (height-derived, capped by the
            // user's row limit) and the number of items. Every other row, up to 12, is set to
            // GONE, so stale rows from an earlier render never stay visible.
            if (!empty && i < rows && items != null && i < items.size()) {
                PickupRecord r = items.get(i);
                boolean pending = r.isPending();
                views.setViewVisibility(ROW_IDS[i], View.VISIBLE);
                // Picked-up rows are dimmed and struck through only in show-all mode. In
                // pending-only mode every loaded row is drawn at full strength.
                boolean dimRow = showAll && !pending;

                if (!showCodes) {
                    views.setTextViewText(CODE_IDS[i], "");
                } else if (dimRow) {
                    views.setTextViewText(CODE_IDS[i], strikeText(r.code));
                } else {
                    views.setTextViewText(CODE_IDS[i], r.code);
                }
                views.setTextViewTextSize(CODE_IDS[i], TypedValue.COMPLEX_UNIT_SP, 17 * scale);
                if (dimRow) views.setTextColor(CODE_IDS[i], rowColor(c, i, 0x99));
                else views.setTextColor(CODE_IDS[i], rowColor(c, i, 0xFF));

                views.setViewVisibility(PLACE_IDS[i], View.VISIBLE);
                // A blank or whitespace-only place shows a dash, so the place line never looks
                // missing while places are enabled.
                String placeText = !showPlaces ? ""
                        : (r.place == null || r.place.trim().isEmpty() ? "—" : r.place);
                views.setTextViewText(PLACE_IDS[i], dimRow ? strikeText(placeText) : placeText);
                views.setTextViewTextSize(PLACE_IDS[i], TypedValue.COMPLEX_UNIT_SP, 11 * scale);
                if (dimRow) {
                    views.setTextColor(PLACE_IDS[i], rowColor(c, i, 0x80));
                } else {
                    views.setTextColor(PLACE_IDS[i], rowColor(c, i, 0xB3));
                }

                // Alpha and offset are set on every rendered row, either way, so each row carries
                // a defined state rather than depending on an earlier render.
                if (shiftedRows.contains(Integer.valueOf(i))) {
                    views.setFloat(ROW_IDS[i], "setAlpha", 0.40f);
                    views.setFloat(ROW_IDS[i], "setTranslationY", shiftDistance);
                } else {
                    views.setFloat(ROW_IDS[i], "setAlpha", 1f);
                    views.setFloat(ROW_IDS[i], "setTranslationY", 0f);
                }

                if (pending) {
                    views.setViewVisibility(DONE_IDS[i], View.VISIBLE);
                    views.setOnClickPendingIntent(DONE_IDS[i], doneAction(c, r.id));
                } else {
                    // INVISIBLE keeps the button's layout space, unlike GONE. The click intent is
                    // cleared so a picked-up row has no done action.
                    views.setViewVisibility(DONE_IDS[i], View.INVISIBLE);
                    views.setOnClickPendingIntent(DONE_IDS[i], null);
                }

                // Tapping either the code or the place copies the code.
                views.setOnClickPendingIntent(CODE_IDS[i], copyAction(c, r.id));
                views.setOnClickPendingIntent(PLACE_IDS[i], copyAction(c, r.id));
            } else {
                views.setViewVisibility(ROW_IDS[i], View.GONE);
            }
        }

        PendingIntent pi = openApp(c);
        views.setOnClickPendingIntent(R.id.widget_title, pi);
        views.setOnClickPendingIntent(R.id.widget_count, pi);
        views.setOnClickPendingIntent(R.id.widget_empty, pi);
        return views;
    }

    /**
     * Counts pending records among the first shown items, bounded by the list size. A null list
     * counts as 0.
     */
    private static int pendingShown(List<PickupRecord> items, int shown) {
        if (items == null) return 0;
        int result = 0;
        for (int i = 0, n = Math.min(shown, items.size()); i < n; i++) {
            if (items.get(i).isPending()) result++;
        }
        return result;
    }

    private static String escapeHtml(String s) {
        if (s == null) return "";
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static int rowsFor(Context c, int widgetId) {
        return widgetMetrics(c, widgetId)[0];
    }

    /** Returns {rows, minHeightDp, rowHeightDp}; rows are derived from the reported minimum
     *  height and width via WidgetPrefs, capped by the user's row limit (0 = follow the height). */
    private static int[] widgetMetrics(Context c, int widgetId) {
        int h = 0;
        int w = 0;
        try {
            Bundle o = AppWidgetManager.getInstance(c).getAppWidgetOptions(widgetId);
            if (o != null) {
                h = o.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 0);
                w = o.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 0);
            }
        } catch (Throwable t) {
            Log.w(TAG, "widget options failed: " + t);
        }
        int limit = WidgetPrefs.maxRows(c);
        int rows = WidgetPrefs.rowsForHeight(h, w, limit > 0 ? limit : MAX_ROWS);
        Log.i(TAG, "WIDGET size: h=" + h + "dp w=" + w + "dp -> rows="
                + rows + " rowH=" + WidgetPrefs.ROW_DP + "dp");
        // Dump all option bundle keys to the log.
        try {
            // The options are fetched a second time only to log every key and value. A failure
            // here does not affect the row count already computed.
            Bundle o = AppWidgetManager.getInstance(c).getAppWidgetOptions(widgetId);
            if (o != null) {
                StringBuilder sb = new StringBuilder("WIDGET opts: ");
                for (String k : o.keySet()) {
                    sb.append(k).append("=").append(o.get(k)).append("  ");
                }
                Log.i(TAG, sb.toString());
            }
        } catch (Throwable t) {
            Log.w(TAG, "widget options dump failed: " + t);
        }
        // The row height reported here is a fixed WidgetPrefs.ROW_DP (36 dp). ROW_HEIGHT_DP is not
        // used in this calculation.
        return new int[] {rows, h, WidgetPrefs.ROW_DP};
    }

    /**
     * The fixed request code and FLAG_UPDATE_CURRENT make every caller share one PendingIntent. It
     * is immutable, so the target and flags cannot be altered by the widget host.
     */
    private static PendingIntent openApp(Context c) {
        Intent i = new Intent(c, PickupListActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return PendingIntent.getActivity(c, 9001, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static PendingIntent doneAction(Context c, long id) {
        return broadcast(c, ACTION_DONE, id, 2);
    }

    private static PendingIntent copyAction(Context c, long id) {
        return broadcast(c, ACTION_COPY, id, 1);
    }

    /**
     * The data URI differs for each id and kind, so PendingIntent identity, which compares intent
     * data, keeps copy and done separate for each record. Example request code: id 123456 with
     * kind 2 gives 23456 * 10 + 2 = 234562.
     */
    private static PendingIntent broadcast(Context c, String action, long id, int kind) {
        Intent i = new Intent(c, WidgetActionReceiver.class);
        i.setAction(action);
        i.putExtra(EXTRA_ID, id);
        i.setData(android.net.Uri.parse("pickup://widget/" + id + "/" + kind));
        int requestCode = (int) (id % 100000L) * 10 + kind;
        return PendingIntent.getBroadcast(c, requestCode, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * The action string is captured before the asynchronous lookup, and the record is reloaded by
     * id so the latest stored code and state are used.
     */
    public static class WidgetActionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (context == null || intent == null) return;
            final String action = intent.getAction();
            final long id = intent.getLongExtra(EXTRA_ID, -1L);
            // A missing extra reads as -1, so it is rejected along with any non-positive id.
            if (id <= 0L) return;
            final Context app = context.getApplicationContext();
            PickupRepository.get(app).getByIdAsync(id, r -> {
                // A record that no longer exists is silently ignored.
                if (r == null) return;
                if (ACTION_COPY.equals(action)) {
                    copy(app, r.code);
                } else if (ACTION_DONE.equals(action)) {
                    markDone(app, r);
                }
            });
        }

        private void copy(Context c, String code) {
            try {
                ClipboardManager cm = (ClipboardManager) c.getSystemService(Context.CLIPBOARD_SERVICE);
                if (cm != null) cm.setPrimaryClip(ClipData.newPlainText("pickupcode", code));
                // The toast is posted to the main-thread handler, so it is shown from the main
                // looper whatever thread the repository callback runs on.
                MAIN.post(() -> Toast.makeText(c, "已复制取件码：" + code, Toast.LENGTH_SHORT).show());
            } catch (Throwable t) {
                Log.w(TAG, "widget copy failed: " + t);
            }
        }

        private void markDone(Context c, PickupRecord r) {
            // The result callback is empty, so success or failure is not reported back from the
            // widget.
            PickupActions.markDone(c, r, (ok, msg) -> { }, true);
        }
    }
}
