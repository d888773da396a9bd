package io.github.zalritro.pickupcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** 导出 → parseAuto 往返，以及坏行计数与无法识别的输入。 */
public class PickupExportTest {

    /**
     * The second row's place holds a comma, quotes and a CRLF, so CSV has to quote the field and
     * double its inner quotes. pickedAt is 0 while a row is pending.
     */
    private static final List<PickupRow> ROWS = Arrays.asList(
            new PickupRow("12-3-4567", "菜鸟驿站", "东门快递柜", 1700000000000L, "PENDING", 0L),
            new PickupRow("A88", "丰巢", "3号楼, \"北\"侧\r\n二层", 1700000100000L,
                    "PICKED_UP", 1700000200000L));

    /**
     * Compares every field of every row in order, so the round trip must keep both the values and
     * the row order.
     */
    private static void assertRows(List<PickupRow> exp, List<PickupRow> got) {
        assertEquals(exp.size(), got.size());
        for (int i = 0; i < exp.size(); i++) {
            PickupRow e = exp.get(i), g = got.get(i);
            assertEquals(e.code, g.code);
            assertEquals(e.source, g.source);
            assertEquals(e.place, g.place);
            assertEquals(e.receivedAt, g.receivedAt);
            assertEquals(e.status, g.status);
            assertEquals(e.pickedAt, g.pickedAt);
        }
    }

    @Test
    public void jsonAndCsvRoundTrip() {
        // The export time is passed in and is never compared after parsing.
        String json = PickupExport.toJson(ROWS, 1700000300000L);
        PickupExport.ParseResult pj = PickupExport.parseAuto(json);
        assertTrue(pj.ok());
        assertEquals(0, pj.skipped);
        assertRows(ROWS, pj.rows);

        String csv = PickupExport.toCsv(ROWS);
        // The CSV starts with a BOM and the header, and lines end in CRLF.
        assertTrue(csv.startsWith("\uFEFFcode,source,place,receivedAt,status,pickedAt\r\n"));
        // The quoted field keeps its CRLF inside the quotes, and each inner quote is doubled.
        assertTrue(csv.contains("\"3号楼, \"\"北\"\"侧\r\n二层\""));
        PickupExport.ParseResult pc = PickupExport.parseAuto(csv);
        assertTrue(pc.ok());
        assertEquals(0, pc.skipped);
        assertRows(ROWS, pc.rows);
    }

    @Test
    public void badRowsAreSkippedAndStatusDefaultsToPending() {
        // Of five data rows, three are skipped: X2 has three fields, the code is only a space, and
        // X3 has a non-numeric time. X1 and X4 are kept with status PENDING.
        PickupExport.ParseResult c = PickupExport.parseAuto(
                "code,source,place,receivedAt,status,pickedAt\r\n"
                        + "X1,s,p,5,,0\r\n"         // empty status → PENDING
                        + "X2,s,p\r\n"              // wrong field count
                        + " ,s,p,5,PENDING,0\r\n"   // empty code
                        + "X3,s,p,abc,PENDING,0\r\n" // non-numeric time
                        + "X4,s,p,0,DONE,0\r\n");   // unknown status → PENDING, time 0 kept
        assertTrue(c.ok());
        assertEquals(3, c.skipped);
        assertRows(Arrays.asList(new PickupRow("X1", "s", "p", 5, "PENDING", 0),
                new PickupRow("X4", "s", "p", 0, "PENDING", 0)), c.rows);

        // J1 keeps its defaults: empty source and place, times of 0, and PENDING for a null
        // status. The object without a code, the bare 7 and the string receivedAt count as the
        // three skipped.
        PickupExport.ParseResult j = PickupExport.parseAuto("{\"format\":\"pickupcode-export\","
                + "\"version\":1,\"rows\":[{\"code\":\"J1\",\"status\":null},"
                + "{\"source\":\"no code\"},7,{\"code\":\"J2\",\"receivedAt\":\"x\"}]}");
        assertTrue(j.ok());
        assertEquals(3, j.skipped);
        assertRows(Arrays.asList(new PickupRow("J1", "", "", 0, "PENDING", 0)), j.rows);
    }

    @Test
    public void unrecognisedTextIsAnError() {
        // Null, empty, BOM with spaces, comma text without the header, JSON of another shape, and
        // broken JSON must all fail with no rows.
        for (String s : new String[]{null, "", " \uFEFF ", "随便一段文字\n1,2,3",
                "{\"foo\":1}", "{broken"}) {
            PickupExport.ParseResult r = PickupExport.parseAuto(s);
            assertFalse(String.valueOf(s), r.ok());
            assertTrue(r.rows.isEmpty());
        }
    }
}
