package io.github.zalritro.pickupcode;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;
import android.widget.TextView;
import java.io.File;
import java.time.Duration;
import java.util.Collections;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The home-screen widget, its settings screen, adding it from the shortcut, measuring it. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    private Application ctx;
    private ShadowAppWidgetManager widgets;

    @Before public void setUp() {
        TestDb.reset();
        ctx = RuntimeEnvironment.getApplication();
        widgets = shadowOf(AppWidgetManager.getInstance(ctx));
    }

    @After public void tearDown() { TestDb.reset(); }

    @Test public void widgetListsPendingAndAll_copyAndDoneOnARow() throws Exception {
        seed(1, "11-1-1111", "22-2-2222", "33-3-3333");
        int id = place();
        waitFor(() -> text(id, R.id.widget_count).equals("2 个待取"));
        assertEquals(View.VISIBLE, view(id, R.id.widget_row_2).getVisibility());
        assertEquals(View.GONE, view(id, R.id.widget_row_3).getVisibility());

        WidgetPrefs.setShowMode(ctx, WidgetPrefs.SHOW_ALL);
        PickupWidgetProvider.refreshAsync(ctx);
        waitFor(() -> text(id, R.id.widget_count).equals("2 待取 · 1 已取"));
        assertEquals("取件记录", text(id, R.id.widget_title));
        assertTrue("picked row struck through", text(id, R.id.widget_code_3).contains("\u0336"));
        assertEquals(View.INVISIBLE, view(id, R.id.widget_done_3).getVisibility());

        String code = text(id, R.id.widget_code_1);
        view(id, R.id.widget_code_1).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        ClipboardManager cm = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(code, cm.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("已复制取件码：" + code, ShadowToast.getTextOfLatestToast());

        view(id, R.id.widget_done_1).performClick();
        waitFor(() -> text(id, R.id.widget_count).equals("1 待取 · 2 已取"));
    }

    @Test public void rowLimitHonoured_otherBackendClosesTheWidget() throws Exception {
        seed(0, "41-1-1111", "42-2-2222", "43-3-3333", "44-4-4444");
        WidgetPrefs.setMaxRows(ctx, 2);
        int id = place();
        waitFor(() -> text(id, R.id.widget_count).equals("4 个待取"));
        assertEquals(View.VISIBLE, view(id, R.id.widget_row_2).getVisibility());
        assertEquals(View.GONE, view(id, R.id.widget_row_3).getVisibility());
        WidgetPrefs.setMaxRows(ctx, 0); // follow the height: a tall widget shows all four
        PickupWidgetProvider.refreshAsync(ctx);
        waitFor(() -> view(id, R.id.widget_row_4).getVisibility() == View.VISIBLE);

        NotesBackend.set(ctx, NotesBackend.XIAOMI);
        waitFor(() -> text(id, R.id.widget_title).equals("取件记录已关闭"));
        assertEquals(View.GONE, view(id, R.id.widget_row_1).getVisibility());
        assertEquals("点这里重新打开「软件内部记录」", text(id, R.id.widget_empty));
    }

    @Test public void settingsRowsChangeWidgetAndPreview() throws Exception {
        seed(0, "51-1-1111", "52-2-2222", "53-3-3333");
        int id = place();
        waitFor(() -> text(id, R.id.widget_count).equals("3 个待取"));
        WidgetSettingsActivity a = Robolectric.buildActivity(WidgetSettingsActivity.class).setup().get();
        View screen = a.getWindow().getDecorView();
        waitFor(() -> find(screen, "51-1-1111") != null);   // the preview shows the real records

        pick(screen, "行数上限", "最多 1 行");
        waitFor(() -> view(id, R.id.widget_row_2).getVisibility() == View.GONE);
        assertEquals(1, WidgetPrefs.maxRows(ctx));

        pick(screen, "主题", "浅色");
        waitFor(() -> ((TextView) view(id, R.id.widget_title)).getCurrentTextColor() == 0xFF1C1C1E);

        pick(screen, "显示范围", "全部（已取的变灰）");
        waitFor(() -> text(id, R.id.widget_title).equals("取件记录"));

        assertTrue(row(screen, "显示地点").isShown());
        row(screen, "显示取件码").performClick();
        waitFor(() -> text(id, R.id.widget_empty).equals("3 个待取 · 0 个已取"));
        assertFalse("places only while codes show", row(screen, "显示地点").isShown());
        waitFor(() -> find(screen, "3 个待取 · 0 个已取") != null);  // and so does the preview

        row(screen, "启用小部件").performClick();
        assertFalse(WidgetPresence.isEnabled(ctx));
    }

    @Test public void shortcutWithoutPinSupportOpensGuide_pinCallbackConfirms() throws Exception {
        widgets.setRequestPinAppWidgetSupported(false);
        shadowOf(ctx).checkActivities(true); // as on a phone: no launcher widget page to start
        Activity add = Robolectric.buildActivity(WidgetAddActivity.class,
                new Intent(WidgetPin.ACTION_ADD_WIDGET)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(add.isFinishing());
        Intent next = shadowOf(add).getNextStartedActivity();
        assertEquals(WidgetSettingsActivity.class.getName(), next.getComponent().getClassName());
        WidgetSettingsActivity s = Robolectric.buildActivity(WidgetSettingsActivity.class, next).setup().get();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNotNull(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "添加到桌面"));

        widgets.setRequestPinAppWidgetSupported(true);
        row(s.getWindow().getDecorView(), "添加到桌面").performClick();
        waitFor(() -> "已添加到桌面".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(WidgetPresence.has(ctx));
    }

    @Test public void a11yServiceMeasuresTheWidgetForPlacement() {
        RuntimeEnvironment.setQualifiers("w360dp-h800dp-xxhdpi"); // 1080 x 2400 px
        WidgetA11yService svc = Robolectric.setupService(WidgetA11yService.class);
        AccessibilityNodeInfo root = node(null, "com.miui.home", null, 0, 0, 1080, 2400);
        AccessibilityNodeInfo host = node(root, "com.miui.home", null, 40, 800, 1040, 1260);
        host.setContentDescription(ctx.getString(R.string.app_name));
        node(host, "com.miui.home", "待取件", 64, 824, 1016, 1236);
        for (int i = 0; i < 4; i++) node(root, "com.miui.home", "App" + i, 40 + 250 * i, 300, 280 + 250 * i, 540);
        AccessibilityWindowInfo w = AccessibilityWindowInfo.obtain();
        shadowOf(w).setRoot(root);
        shadowOf((AccessibilityService) svc).setWindows(Collections.singletonList(w));
        svc.onServiceConnected();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertTrue(new File(ctx.getFilesDir(), WidgetA11yService.FILE_NAME).exists());
        WidgetPlacement p = WidgetPlacement.cached(ctx);
        assertTrue(p.fromA11y);
        assertEquals(64 / 1080f, p.left, 1e-4);
        assertEquals(1236 / 2400f, p.bottom, 1e-4);
        assertEquals(4, p.spanX);
        assertEquals(2, p.spanY);
        assertTrue(p.hasHost());
        // Read back from the saved placement (as after a restart): the measured frame stays.
        WidgetPlacement saved = WidgetPlacement.cached(ctx);
        assertArrayEquals(p.frameRatios(ctx), saved.frameRatios(ctx), 1e-4f);
        assertArrayEquals(p.cardInset(ctx), saved.cardInset(ctx), 1e-4f);
    }

    @GraphicsMode(GraphicsMode.Mode.NATIVE) // as StartApp draws the screen
    @Test public void backdropCapturedThroughTheRootShell() throws Exception {
        File tmp = new File("/data/local/tmp");   // the phone's scratch folder, where screencap writes
        tmp.mkdirs();
        Activity cap = Robolectric.buildActivity(BackdropCaptureActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        waitFor(cap::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(cap).getResultCode());
        assertTrue(WidgetBackdrop.file(ctx).exists());
        assertNotNull(WidgetBackdrop.load(ctx));
        assertFalse(new File("/data/local/tmp/pickup_bd.png").exists());
    }

    // ---- helpers ----

    /** Stores the codes as received SMS; the first {@code picked} of them are then marked picked. */
    private void seed(int picked, String... codes) throws Exception {
        Thread t = new Thread(() -> {
            PickupRepository repo = PickupRepository.get(ctx);
            for (String c : codes) {
                repo.ingest("10690000", "取件码" + c, Collections.singletonList(c), "菜鸟驿站", "西门驿站", false);
            }
            for (int i = 0; i < picked; i++) repo.markDoneByCodeSync(codes[i]);
        });
        t.start();
        t.join();
    }

    /** Places a tall widget (400 dp) on the home screen. */
    private int place() {
        int id = widgets.createWidget(PickupWidgetProvider.class, R.layout.widget_pickup_v6);
        Bundle o = new Bundle();
        o.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 400);
        o.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 250);
        AppWidgetManager.getInstance(ctx).updateAppWidgetOptions(id, o);
        return id;
    }

    private View view(int id, int viewId) { return widgets.getViewFor(id).findViewById(viewId); }

    private String text(int id, int viewId) { return ((TextView) view(id, viewId)).getText().toString(); }

    private static void waitFor(BooleanSupplier ok) throws InterruptedException {
        for (int i = 0; i < 250; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (ok.getAsBoolean()) return;
            Thread.sleep(20);
        }
        fail("condition not reached");
    }

    private static TextView find(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return (TextView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = find(((ViewGroup) v).getChildAt(i), text);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** The clickable row that holds the title. */
    private static View row(View screen, String title) {
        View v = find(screen, title);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        return v;
    }

    /** Taps a settings row, then the label in the chooser that opens. */
    private static void pick(View screen, String title, String label) {
        row(screen, title).performClick();
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), label).performClick();
    }

    private static AccessibilityNodeInfo node(AccessibilityNodeInfo parent, String pkg, String text,
                                              int l, int t, int r, int b) {
        AccessibilityNodeInfo n = AccessibilityNodeInfo.obtain();
        n.setPackageName(pkg);
        n.setText(text);
        n.setBoundsInScreen(new android.graphics.Rect(l, t, r, b));
        if (parent != null) shadowOf(parent).addChild(n);
        return n;
    }
}
