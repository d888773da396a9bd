package io.github.zalritro.pickupcode;

import static io.github.zalritro.pickupcode.StartApp.click;
import static io.github.zalritro.pickupcode.StartApp.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

/** 管理本地记录 on the main screen — retention, export, import, purge, clear. */
@RunWith(RobolectricTestRunner.class)
public class RecordManagerTest {
    private static final long DAY = 86_400_000L;
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private PickupListActivity a;

    @Before public void setUp() throws Exception {
        TestDb.reset();
        UiMode.set(app, UiMode.SIMPLE);
        // All rows are 40 days old. The boolean marks picked rows: two picked and one pending.
        long old = System.currentTimeMillis() - 40 * DAY;
        db(() -> {
            PickupRepository r = PickupRepository.get(app);
            r.insertImported("菜鸟驿站", "12-3-4567", "西门驿站", old, true, "h1");
            // This place contains a comma, so CSV export must quote it.
            r.insertImported("丰巢", "58290411", "望江路丰巢快递柜, 2号柜", old, false, "h2");
            // Returns the last insert result so the callable has a value.
            return r.insertImported("兔喜生活", "A-12-345", "兔喜超市", old + DAY, true, "h3");
        });
        a = start();
    }

    @After public void tearDown() { TestDb.reset(); }

    @Test public void retentionPurgeAndClear() throws Exception {
        manage("记录保留期");
        click(dialog(), "30 天");
        assertEquals("保留期已设为 30 天", ShadowToast.getTextOfLatestToast());
        assertEquals(30, PickupRepository.retentionDays(app));
        // The next start applies the retention: old picked records go, the pending one stays.
        a = start();
        assertEquals(1, (int) db(() -> PickupRepository.get(app).countAllSync()));
        assertEquals(1, (int) db(() -> PickupRepository.get(app).countPendingSync()));

        manage("立即清理所有已取件记录");
        // After retention no picked rows are left to purge.
        assertEquals("没有已取件记录需要清理", ShadowToast.getTextOfLatestToast());
        manage("清空全部记录");
        assertTrue(StartApp.texts(dialog(), new java.util.ArrayList<>()).stream()
                .anyMatch(t -> t.getText().toString().contains("全部 1 条记录")));
        click(dialog(), "确认清空");
        settle();
        assertEquals("已清空 1 条记录", ShadowToast.getTextOfLatestToast());
        assertEquals(0, (int) db(() -> PickupRepository.get(app).countAllSync()));
    }

    @Test public void exportThenImportBack() throws Exception {
        File json = exportAs("JSON");
        File csv = exportAs("CSV");
        String j = read(json), c = read(csv);
        // JSON export carries the status but no rawSources field.
        assertTrue(j, j.contains("\"58290411\"") && j.contains("PICKED_UP") && !j.contains("rawSources"));
        assertTrue(c, c.contains("58290411,丰巢,\"望江路丰巢快递柜, 2号柜\""));

        // For each format: clear, import 3 new rows, then import again and skip all 3 as
        // duplicates.
        for (File f : new File[] {json, csv}) {
            db(() -> PickupRepository.get(app).clearAllSync());
            importFile(f);
            assertEquals("导入完成：新增 3 条", ShadowToast.getTextOfLatestToast());
            importFile(f);
            assertEquals("导入完成：新增 0 条，跳过重复 3 条", ShadowToast.getTextOfLatestToast());
        }
        // After the round trip a fresh export matches the first one except for exportedAt.
        assertEquals(read(json).replaceAll("\"exportedAt\": *\\d+", ""),
                read(exportAs("JSON")).replaceAll("\"exportedAt\": *\\d+", ""));

        db(() -> PickupRepository.get(app).clearAllSync());
        File bad = tmp.newFile("bad.csv");
        // Reuses the exported header, then adds one good row and one line with the wrong field
        // count: 1 added, 1 bad.
        Files.write(bad.toPath(), (c.split("\r\n")[0] + "\r\n1-1-1,x,y,0,PENDING,0\r\nbroken line\r\n")
                .getBytes(StandardCharsets.UTF_8));
        importFile(bad);
        assertEquals("导入完成：新增 1 条，跳过坏行 1 条", ShadowToast.getTextOfLatestToast());
        File none = tmp.newFile("none.txt");
        Files.write(none.toPath(), "hello".getBytes(StandardCharsets.UTF_8));
        importFile(none);
        // A plain-text file is not recognised as either format.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("无法识别的文件"));
    }

    private File exportAs(String format) throws Exception {
        manage("导出记录");
        click(dialog(), format);
        File f = tmp.newFile();
        answer(RecordManager.REQ_EXPORT, f);
        assertEquals("已导出 3 条记录", ShadowToast.getTextOfLatestToast());
        return f;
    }

    private void importFile(File f) throws Exception {
        manage("导入记录");
        click(dialog(), "从文件导入");
        answer(RecordManager.REQ_IMPORT, f);
    }

    /** The document picker returns the chosen file. */
    private void answer(int request, File f) throws Exception {
        // Takes the picker intent the activity started and answers it with the file's URI.
        Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
        int toasts = ShadowToast.shownToastCount();
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        // A new toast marks the end of the background work. Wait up to 100 settle rounds for it.
        for (int i = 0; i < 100 && ShadowToast.shownToastCount() == toasts; i++) settle();
    }

    private void manage(String row) throws Exception {
        click(a.getWindow().getDecorView(), "管理本地记录");
        click(dialog(), row);
        settle();
    }

    private static View dialog() { return ShadowDialog.getLatestDialog().getWindow().getDecorView(); }

    private PickupListActivity start() throws Exception {
        PickupListActivity act = Robolectric.buildActivity(PickupListActivity.class).setup().get();
        settle();
        return act;
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Runs the callable on a new thread, waits for it and returns its value. The caller picks T.
     */
    private static <T> T db(Callable<T> c) throws Exception {
        Object[] out = new Object[1];
        Thread t = new Thread(() -> { try { out[0] = c.call(); } catch (Exception e) { throw new RuntimeException(e); } });
        t.start();
        t.join();
        @SuppressWarnings("unchecked") T r = (T) out[0];
        return r;
    }
}
