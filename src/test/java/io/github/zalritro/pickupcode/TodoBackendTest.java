package io.github.zalritro.pickupcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Todo backends, Xiaomi Notes import and self-check against the phone's /data laid out on this
 * machine. Needs the root-shell stand-in on PATH: {@code PATH=$PWD/stubs/bin:$PATH mvn test},
 * root (to write /data) and Debian's sqlite3.
 */
@RunWith(RobolectricTestRunner.class)
public class TodoBackendTest {

    private static final String XIAOMI_DIR = "/data/data/com.miui.notes";
    private static final String CAL_DIR = "/data/user/0/com.android.providers.calendar";
    private static final String NOTES = NotesBackend.XIAOMI_DB;
    private static final String CAL_DB = CAL_DIR + "/databases/calendar.db";

    private Context app;

    @Before
    public void layOutPhone() throws Exception {
        assertTrue("run with PATH=$PWD/stubs/bin:$PATH (the root-shell stand-in)",
                String.valueOf(System.getenv("PATH")).contains("stubs/bin"));
        TestDb.reset();
        app = RuntimeEnvironment.getApplication();
        Path sq = Paths.get(RuntimePaths.SQLITE);
        Files.createDirectories(sq.getParent());
        Files.copy(Paths.get("/usr/bin/sqlite3"), sq, StandardCopyOption.REPLACE_EXISTING);
        assertTrue(sq.toFile().setExecutable(true));
        Files.createDirectories(Paths.get(NOTES).getParent());
        sqlite(NOTES, "CREATE TABLE todo (id INTEGER PRIMARY KEY AUTOINCREMENT, content TEXT,"
                + " plain_text TEXT, is_finish INTEGER NOT NULL DEFAULT 0, create_time INTEGER,"
                + " mark_finish_time INTEGER NOT NULL DEFAULT 0);");
        // Only calendar.db: the probe passes over the missing task.db first.
        Files.createDirectories(Paths.get(CAL_DB).getParent());
        sqlite(CAL_DB, "CREATE TABLE Calendars (_id INTEGER PRIMARY KEY, _sync_account TEXT);"
                + " INSERT INTO Calendars VALUES (7, 'honor');"
                + " CREATE TABLE Tasks (_id INTEGER PRIMARY KEY, title TEXT, calendar_id INTEGER,"
                + " completed INTEGER DEFAULT 0, deleted INTEGER DEFAULT 0, dirty INTEGER,"
                + " create_time INTEGER, update_time INTEGER);");
    }

    @After
    public void removePhone() throws Exception {
        TestDb.reset();
        for (String p : new String[]{XIAOMI_DIR, CAL_DIR, RuntimePaths.SQLITE}) deleteTree(Paths.get(p));
        // Parents only where nothing else lives in them.
        for (String p : new String[]{RuntimePaths.RT_DIR, "/data/data/" + RuntimePaths.PKG + "/files",
                "/data/data/" + RuntimePaths.PKG, "/data/data", "/data/user/0", "/data/user", "/data"}) {
            String[] left = new File(p).list();
            if (left != null && left.length == 0) new File(p).delete();
        }
    }

    @Test
    public void xiaomiNotes_pastedCodeBecomesTodo_pickingFinishesIt() throws Exception {
        NotesBackend.set(app, NotesBackend.XIAOMI);
        assertEquals("com.miui.notes", NotesBackend.targetPkg(app));
        assertFalse(NotesBackend.localSelected(app));
        assertEquals(1, TodoWriter.writeAll(app, Collections.singletonList("12-3-4567"), "菜鸟驿站", "西门驿站"));
        assertEquals("取件码 12-3-4567｜菜鸟驿站｜西门驿站|取件码 12-3-4567｜菜鸟驿站｜西门驿站|0",
                sqlite(NOTES, "SELECT content, plain_text, is_finish FROM todo;"));
        // A code that already has an unfinished todo is not written again.
        assertEquals(0, TodoWriter.writeAll(app, Collections.singletonList("12-3-4567"), "菜鸟驿站", ""));

        pickThroughApp("12-3-4567");
        assertEquals("1|1", sqlite(NOTES, "SELECT is_finish, mark_finish_time > 0 FROM todo;"));
    }

    @Test
    public void honorCalendar_pastedCodeBecomesTask_pickingCompletesIt() throws Exception {
        NotesBackend.set(app, NotesBackend.HONOR);
        assertEquals(Honor.PKG_CALENDAR, NotesBackend.targetPkg(app));
        assertEquals(1, TodoWriter.writeAll(app, Arrays.asList("A-12-345"), "兔喜生活", null));
        assertEquals(0, TodoWriter.writeAll(app, Arrays.asList("A-12-345"), "兔喜生活", null));
        assertEquals("取件码 A-12-345｜兔喜生活｜—|7|0|0",
                sqlite(CAL_DB, "SELECT title, calendar_id, completed, deleted FROM Tasks;"));

        pickThroughApp("A-12-345");
        assertEquals("1", sqlite(CAL_DB, "SELECT completed FROM Tasks;"));
        assertFalse(new File(Honor.DB_TASK).exists());
    }

    @Test
    public void honorCalendar_noteOnlyTask_dueAtLocalMidnight() throws Exception {
        sqlite(CAL_DB, "DROP TABLE Tasks; CREATE TABLE Tasks (_id INTEGER PRIMARY KEY, note TEXT,"
                + " completed INTEGER DEFAULT 0, due_date INTEGER);");
        NotesBackend.set(app, NotesBackend.HONOR);
        assertEquals(1, TodoWriter.writeAll(app, Arrays.asList("A-12-345"), "兔喜生活", null));
        // note is the only text column: the code is found there, so it is not written twice.
        assertEquals(0, TodoWriter.writeAll(app, Arrays.asList("A-12-345"), "兔喜生活", null));
        pickThroughApp("A-12-345");
        assertEquals("取件码 A-12-345｜兔喜生活｜—|1", sqlite(CAL_DB, "SELECT note, completed FROM Tasks;"));

        // On a phone at UTC+8 the task is due at that day's local midnight.
        HonorSql.Schema s = new HonorSql.Schema("Tasks", new LinkedHashSet<>(Arrays.asList("note", "due_date")),
                new LinkedHashSet<>());
        String out = sqliteIn("CST-8", CAL_DB, HonorSql.insertSql(s, "取件码 B-1", null)
                + "SELECT due_date FROM Tasks WHERE note = '取件码 B-1';");
        ZoneOffset east = ZoneOffset.ofHours(8);
        assertEquals(HonorSql.OK + "\n" + LocalDate.now(east).atStartOfDay(east).toInstant().toEpochMilli(), out);
    }

    @Test
    public void recordManager_importsXiaomiNotesHistory() throws Exception {
        sqlite(NOTES, "INSERT INTO todo (content, plain_text, is_finish, create_time, mark_finish_time) VALUES"
                + " ('x', '取件码 A-12-345｜兔喜生活｜锦绣路18号兔喜超市', 0, 1700000000000, 0),"
                + " ('x', '【菜鸟驿站】您的包裹已到站，凭取件码12-3-4567到江南绿城西门驿站取件。', 0, 1700000100000, 0),"
                + " ('x', '【丰巢】您的快递已存入望江路丰巢快递柜，取件码58290411，请及时取件。', 1, 1700000200000, 1700000300000),"
                + " ('x', '买牛奶', 0, 1700000400000, 0);");
        // In-app backend: refused.
        assertEquals("当前写入后端不是小米笔记，暂不支持导入历史", NotesImporter.importHistory(app, 300).message);
        NotesBackend.set(app, NotesBackend.XIAOMI);

        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        new RecordManager(act).importHistoryNow();
        String toast = waitFor(() -> {
            CharSequence t = ShadowToast.getTextOfLatestToast();
            return t != null && t.toString().startsWith("扫描") ? t.toString() : null;
        });
        assertEquals("扫描 4 条待办，导入 3 条取件记录\n（跳过 1 条非取件待办）", toast);

        PickupRecord own = byCode("A-12-345"), bracket = byCode("12-3-4567"), done = byCode("58290411");
        assertEquals("兔喜生活|锦绣路18号兔喜超市|PENDING|1700000000000",
                own.source + "|" + own.place + "|" + own.status + "|" + own.receivedAt);
        assertEquals("菜鸟驿站|江南绿城西门驿站|PENDING", bracket.source + "|" + bracket.place + "|" + bracket.status);
        assertEquals("丰巢|PICKED_UP|1700000300000", done.source + "|" + done.status + "|" + done.pickedAt);
        // A second import finds every code already there.
        NotesImporter.Result again = NotesImporter.importHistory(app, 300);
        assertEquals("4/0/4", again.scanned + "/" + again.imported + "/" + again.skipped);
    }

    @Test
    public void newSqlKeepsQuotesAndShellTextAsData() throws Exception {
        NotesBackend.set(app, NotesBackend.XIAOMI);
        String source = "O'Brien \"驿站\" \\n '; DROP TABLE todo; --";
        String place = "$(touch /tmp/pickup_injected) `touch /tmp/pickup_injected`\n__PICKUP_SQL__\n"
                + "touch /tmp/pickup_injected";
        assertEquals(1, TodoWriter.writeAll(app, Collections.singletonList("8A3B9"), source, place));
        String text = sqlite(NOTES, "SELECT plain_text FROM todo;");
        assertEquals(TodoWriter.todoText("8A3B9", source, place), text);
        assertEquals("O'Brien \"驿站\" \\n '; DROP TABLE todo; --", NotesFormat.ownFormatFields(text)[0]);
        assertFalse(new File("/tmp/pickup_injected").exists());
        // A code that is an expression or SQL marks nothing.
        assertEquals(0, TodoWriter.markDoneAll(app, "' OR 1=1 --"));
        assertEquals(0, TodoWriter.markDoneAll(app, "1+1"));
        assertEquals("1|0", sqlite(NOTES, "SELECT COUNT(*), is_finish FROM todo;"));
    }

    @Test
    public void selfCheckReport_onThisMachine() throws Exception {
        NotesBackend.set(app, NotesBackend.XIAOMI);
        // Output that ends without a newline still ends the command at once.
        assertEquals("uid", RootShell.exec("printf uid", 5000));
        String r = Diagnostics.report(app);
        assertTrue(r, r.contains("Root shell：OK（uid "));
        assertTrue(r, r.contains("sqlite3：已部署 " + RuntimePaths.SQLITE));
        assertTrue(r, r.contains("小米笔记数据库：存在，todo 0 条"));
        assertTrue(r, r.contains("小部件预览：取件记录 · 2 待取 · 1 已取"));
        assertTrue(r, r.contains("配置 " + RuntimePaths.FLAG_FILE + "："));
        assertTrue(r, r.contains("版本：V"));

        NotesBackend.set(app, NotesBackend.HONOR);
        r = Diagnostics.report(app);
        assertTrue(r, r.contains("待办库：" + CAL_DB + "\n待办表：Tasks 8 列："));
        assertTrue(r, r.contains(Honor.dbHint()));

        Files.delete(Paths.get(RuntimePaths.SQLITE));
        NotesBackend.set(app, NotesBackend.XIAOMI);
        r = Diagnostics.report(app);
        assertTrue(r, r.contains("sqlite3：未部署 "));
        assertFalse(r, r.contains("存在，todo"));
    }

    /** Ingests the code as the paste path does, then marks it picked through PickupActions. */
    private void pickThroughApp(String code) throws Exception {
        onWorker(() -> PickupRepository.get(app).ingest(null, "取件码" + code, Collections.singletonList(code),
                "", "", true));
        PickupRecord r = onWorker(() -> PickupRepository.get(app).findPendingByCodeSync(code));
        assertNotNull(r);
        AtomicReference<String> res = new AtomicReference<>();
        PickupActions.markDone(app, r, (local, backend) -> res.set(local + "/" + backend));
        assertEquals("1/0", waitFor(res::get));
    }

    private PickupRecord byCode(String code) throws Exception {
        return onWorker(() -> PickupDatabase.get(app).pickupDao().findAnyByCode(code));
    }

    private static <T> T waitFor(Supplier<T> s) throws Exception {
        for (int i = 0; i < 1500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T v = s.get();
            if (v != null) return v;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    private static <T> T onWorker(Supplier<T> s) throws Exception {
        AtomicReference<T> out = new AtomicReference<>();
        Thread t = new Thread(() -> out.set(s.get()));
        t.start();
        t.join();
        return out.get();
    }

    private static String sqlite(String db, String sql) throws Exception {
        return sqliteIn(null, db, sql);
    }

    /** sqlite3 in the time zone {@code tz} (POSIX form), or in this machine's when null. */
    private static String sqliteIn(String tz, String db, String sql) throws Exception {
        ProcessBuilder b = new ProcessBuilder("sqlite3", db, sql).redirectErrorStream(true);
        if (tz != null) b.environment().put("TZ", tz);
        Process p = b.start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        assertEquals(out, 0, p.waitFor());
        return out;
    }

    private static void deleteTree(Path p) throws Exception {
        if (!Files.exists(p)) return;
        try (Stream<Path> s = Files.walk(p)) {
            s.sorted(Comparator.reverseOrder()).forEach(x -> x.toFile().delete());
        }
    }
}
