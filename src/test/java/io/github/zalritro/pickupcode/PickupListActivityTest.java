package io.github.zalritro.pickupcode;

import static io.github.zalritro.pickupcode.StartApp.click;
import static io.github.zalritro.pickupcode.StartApp.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ClipboardManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PickupListActivityTest {
    /**
     * SEED[0] yields one code and SEED[1] two, which gives the toast counts below.
     */
    static final String CAINIAO = StartApp.SEED[0], TUXI = StartApp.SEED[1];
    final Application app = RuntimeEnvironment.getApplication();

    /**
     * Resetting both before and after keeps records from leaking between tests.
     */
    @Before
    public void setUp() { TestDb.reset(); }

    @After
    public void tearDown() { TestDb.reset(); }

    PickupListActivity start() throws Exception {
        PickupListActivity a = Robolectric.buildActivity(PickupListActivity.class).setup().get();
        settle();
        return a;
    }

    static String text(View root) {
        StringBuilder sb = new StringBuilder();
        for (TextView t : StartApp.texts(root, new ArrayList<>())) sb.append(t.getText()).append('\n');
        return sb.toString();
    }

    static String screen(PickupListActivity a) { return text(a.getWindow().getDecorView()); }

    static View dialog() { return ShadowDialog.getLatestDialog().getWindow().getDecorView(); }

    /**
     * Runs the block on a new thread and waits, so repository writes finish before the activity
     * starts and never run on the main looper thread.
     */
    void db(Runnable r) throws InterruptedException {
        Thread t = new Thread(r);
        t.start();
        t.join();
    }

    /**
     * Opens the paste dialog, fills its first EditText and confirms. settle lets the insert and
     * its toast complete.
     */
    void paste(PickupListActivity a, String msg) throws Exception {
        click(a.getWindow().getDecorView(), "粘贴短信添加");
        ((EditText) StartApp.find(dialog(), EditText.class)).setText(msg);
        click(dialog(), "添加");
        settle();
    }

    @Test
    public void opensWithPendingFirstCountsAndAllMode() throws Exception {
        UiMode.set(app, UiMode.ADVANCED);
        PickupRepository repo = PickupRepository.get(app);
        db(() -> {
            repo.ingest(null, TUXI, PickupExtractor.extract(TUXI), "兔喜生活", "锦绣路18号兔喜超市", false);
            // Received 3 days and one minute ago, so the row shows "滞留 3 天" without landing
            // exactly on the day boundary.
            repo.insertImported("菜鸟驿站", "12-3-4567", "西门驿站",
                    System.currentTimeMillis() - 3 * 86_400_000L - 60_000, false, "e1");
            // Picks up A-12-345, so the pending view hides it and shows 2 pending.
            repo.markDoneByCodeSync("A-12-345");
        });
        PickupListActivity a = start();
        String s = screen(a);
        assertTrue(s, s.contains("取件码助手") && s.contains("V4.2.0") && s.contains("2 件待取"));
        assertTrue(s, s.contains("B-3-6789") && s.contains("菜鸟驿站 · 西门驿站") && s.contains("滞留 3 天"));
        assertFalse(s, s.contains("A-12-345"));

        click(a.getWindow().getDecorView(), "全部");
        settle();
        s = screen(a);
        // "共 3 条" counts picked rows too.
        assertTrue(s, s.contains("2 件待取 · 共 3 条") && s.contains("已取 · 兔喜生活"));
        // In 全部 mode pending rows come before picked ones.
        assertTrue(s, s.indexOf("B-3-6789") < s.indexOf("A-12-345"));

        List<List<PickupRow>> export = new ArrayList<>();
        repo.exportRowsAsync(export::add);
        // The export callback arrives later. Wait up to 100 settle rounds, each at least 0.6 s,
        // for the first list.
        for (int i = 0; i < 100 && export.isEmpty(); i++) settle();
        assertEquals(3, export.get(0).size());
    }

    @Test
    public void pasteAddsCodesAndMerges() throws Exception {
        UiMode.set(app, UiMode.SIMPLE);
        PickupListActivity a = start();
        assertTrue(screen(a).contains("0 件待取"));
        paste(a, CAINIAO);
        assertEquals("已添加 1 个取件码", ShadowToast.getTextOfLatestToast());
        paste(a, TUXI);
        assertEquals("已添加 2 个取件码", ShadowToast.getTextOfLatestToast());
        paste(a, "【中通快递】您的快递单号75312345678901已发出。");
        assertEquals("没有找到取件码", ShadowToast.getTextOfLatestToast());
        // Whitespace-only text counts as empty.
        paste(a, "  ");
        assertEquals("没有粘贴内容", ShadowToast.getTextOfLatestToast());
        String s = screen(a);
        assertTrue(s, s.contains("3 件待取") && s.contains("菜鸟驿站 · 江南绿城西门驿站")
                && s.contains("A-12-345") && s.contains("B-3-6789"));
        // Same pending code again from a message naming a better source: one row, new source.
        paste(a, "您的包裹已到小区驿站，凭3-2-1101取件。");
        // The same pending code from a message with a 【】 source becomes one row with the new
        // source. Across both pastes the count rises from 3 to 4 only once.
        paste(a, "【妈妈驿站】您的包裹已到小区驿站，凭3-2-1101取件。");
        s = screen(a);
        assertTrue(s, s.contains("4 件待取") && s.contains("妈妈驿站 · 小区驿站"));
    }

    @Test
    public void actsOnRecord() throws Exception {
        UiMode.set(app, UiMode.SIMPLE);
        PickupListActivity a = start();
        paste(a, TUXI);
        click(a.getWindow().getDecorView(), "A-12-345");
        click(dialog(), "复制");
        ClipboardManager cm = a.getSystemService(ClipboardManager.class);
        assertEquals("A-12-345", cm.getPrimaryClip().getItemAt(0).getText().toString());

        click(a.getWindow().getDecorView(), "A-12-345");
        click(dialog(), "标记已取");
        settle();
        assertTrue(screen(a).contains("1 件待取"));
        assertFalse(screen(a).contains("A-12-345"));
        click(a.getWindow().getDecorView(), "全部");
        settle();
        click(a.getWindow().getDecorView(), "A-12-345");
        click(dialog(), "恢复待取");
        settle();
        assertTrue(screen(a).contains("2 件待取 · 共 2 条"));
        click(a.getWindow().getDecorView(), "B-3-6789");
        click(dialog(), "删除");
        settle();
        assertTrue(screen(a).contains("1 件待取 · 共 1 条"));
        assertFalse(screen(a).contains("B-3-6789"));
    }

    @Test
    public void ordersByTimeOrPlaceAndShowsFullText() throws Exception {
        UiMode.set(app, UiMode.SIMPLE);
        PickupListActivity a = start();
        String east = "【菜鸟驿站】您的包裹已到站，凭取件码11-1-1111到东门驿站取件。";
        paste(a, east);
        paste(a, "【菜鸟驿站】您的包裹已到站，凭取件码22-2-2222到西门驿站取件。");
        paste(a, "【菜鸟驿站】您的包裹已到站，凭取件码33-3-3333到东门驿站取件。");
        String s = screen(a);
        // The default order puts the newest first, so the last paste comes first.
        assertTrue(s, s.matches("(?s).*33-3-3333.*22-2-2222.*11-1-1111.*"));
        click(a.getWindow().getDecorView(), "地点聚拢");
        settle();
        // A fresh activity reads back the saved order.
        s = screen(start()); // the choice is kept for the next start
        // Place grouping puts both 东门驿站 codes next to each other, ahead of 西门驿站.
        assertTrue(s, s.matches("(?s).*33-3-3333.*11-1-1111.*22-2-2222.*"));

        click(a.getWindow().getDecorView(), "11-1-1111");
        // The record dialog shows the raw message only after 完整信息 is tapped.
        assertFalse(text(dialog()).contains(east));
        click(dialog(), "完整信息");
        assertTrue(text(dialog()).contains("短信 · ") && text(dialog()).contains(east));
    }

    @Test
    public void modesReleaseNotesAccentAndNight() throws Exception {
        // With no mode chosen yet, the first start shows the mode picker.
        PickupListActivity a = start();
        assertTrue(text(dialog()).contains("选择界面模式"));
        click(dialog(), "简洁模式");
        View root = a.getWindow().getDecorView();
        assertFalse(text(root).contains("自检"));
        assertFalse(text(root).contains("写入后端"));
        click(root, "界面模式");
        click(dialog(), "高级界面");
        assertTrue(text(root).contains("自检") && text(root).contains("通知读取") && text(root).contains("写入后端"));

        click(root, "更新记录");
        String notes = text(dialog());
        assertTrue(notes, notes.contains("更新记录 V4.2.0") && notes.contains("桌面小组件"));
        click(dialog(), "知道了");

        click(root, "主题色");
        click(dialog(), "玫瑰");
        int rose = Color.parseColor(PaletteMath.ACCENT_ROSE);
        assertEquals(rose, UiKit.palette(a).accent);

        // In night mode the accent and the content background come from darkOf of the chosen rose
        // accent.
        RuntimeEnvironment.setQualifiers("+night");
        PickupListActivity night = start();
        PaletteMath.Dark d = PaletteMath.darkOf(rose);
        assertEquals(d.accent, UiKit.palette(night).accent);
        View sv = ((android.view.ViewGroup) night.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(d.bg, ((ColorDrawable) sv.getBackground()).getColor());
    }
}
