/*
 * Tests the deferred income tax report, which has one row per item and one column per org, through
 * ReportRuntime on data loaded once for the class. open sets key=value fields on a fresh form. The
 * tests check the previous-month default, that picking orgs needs a taxation system, and narrowing
 * to permitted orgs, also through SdsjtRptQueryPlugin.genDataset directly. They also check the
 * group and local account sets with their field choice, and which declarations full-year,
 * single-day and month ranges pick.
 */
package kd.taxc.tctsa.report.sdsjt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.StandInDb;
import kd.bos.report.ReportRuntime;
import static kd.taxc.tctsa.report.ReportTestSupport.date;
import static kd.taxc.tctsa.report.ReportTestSupport.line;
import static kd.taxc.tctsa.report.ReportTestSupport.param;
import static kd.taxc.tctsa.report.ReportTestSupport.values;

/** Report tctsa_sdsjt_rpt (deferred income tax, one column per org) on example/data.json. */
public class SdsjtReportTest {

    @BeforeClass
    public static void load() {
        StandInDb.load("example/data.json");
    }

    private static ReportRuntime open(String... settings) {
        ReportRuntime rt = ReportRuntime.open("tctsa_sdsjt_rpt");
        for (String s : settings) {
            // Split at the first '=' so a value like 101,103 reaches set whole.
            rt.set(s.substring(0, s.indexOf('=')), s.substring(s.indexOf('=') + 1));
        }
        return rt;
    }

    private static List<Object> ids(List<DynamicObject> rows) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject row : rows) {
            // The ids are collected as Object so they compare with Arrays.<Object>asList lists.
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    @Test
    public void openDefaultsToPreviousMonth() {
        ReportRuntime rt = open();
        Calendar c = Calendar.getInstance();
        // Expected default: first to last day of the previous month.
        c.add(Calendar.MONTH, -1);
        c.set(Calendar.DAY_OF_MONTH, 1);
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
        assertEquals(f.format(c.getTime()), f.format((Date) rt.model().getValue("startdate")));
        c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
        assertEquals(f.format(c.getTime()), f.format((Date) rt.model().getValue("enddate")));
    }

    @Test
    public void pickOrgsNeedsTaxationSystemAndChangeClearsOrgs() {
        ReportRuntime rt = open();
        // Without a system the picker returns nothing and leaves an error message.
        assertTrue(rt.pick("orgs").isEmpty());
        assertEquals(Arrays.asList("error: 请先选择税收制度。"), rt.messages());
        rt.set("taxationsys", "1");
        assertEquals(Arrays.<Object>asList(100L, 101L, 102L, 103L), ids(rt.pick("orgs")));
        rt.set("orgs", "101,103");
        // Changing the system empties orgs chosen under the old one; the picker then offers only
        // org 104.
        rt.set("taxationsys", "2");
        assertTrue(((Collection<?>) rt.model().getValue("orgs")).isEmpty());
        assertEquals(Arrays.<Object>asList(104L), ids(rt.pick("orgs")));
    }

    @Test
    public void queryNeedsTaxationSystemAndEmptyOrgsCoverPermitted() {
        ReportRuntime rt = open("startdate=2026-11-01", "enddate=2026-11-30");
        // The query is refused while the taxation system is empty.
        assertFalse(rt.query());
        rt.set("taxationsys", "1");
        // Empty orgs cover every permitted org, so the columns are item, then 101, 102 and 103.
        assertTrue(rt.query());
        // 62012 of org 105 (not permitted) is left out
        assertEquals(Arrays.asList("item", "101", "102", "103"), rt.shownColumnKeys());
    }

    /** Org ids handed on as text keep the permitted ones; a user with no permitted org sees no declaration. */
    @Test
    public void orgListNarrowedToPermittedOrgs() throws Exception {
        DynamicObject system = new DynamicObject();
        system.set("id", 1L);
        // Org ids arrive as strings; 105 is dropped and the orgid values come back as the string
        // "101".
        assertEquals(Collections.singleton("101"), values(new SdsjtRptQueryPlugin().genDataset(param("taxationsys", system,
                "orgs", Arrays.asList("101", "105"), "startdate", date("2026-11-01"), "enddate", date("2026-11-30"),
                "accountsettype", "sdsjt_jt")), "orgid"));

        // User 2 has no permitted org: the query still passes but shows no column.
        StandInDb.context().put("userId", 2L);
        try {
            ReportRuntime rt = open("taxationsys=1", "startdate=2026-11-01", "enddate=2026-11-30");
            assertTrue(rt.query());
            assertTrue(rt.shownColumnKeys().isEmpty());
        } finally {
            // Restored in finally, even after a failed assertion, because the data is loaded only
            // once for the whole class.
            StandInDb.context().put("userId", 1L);
        }
    }

    @Test
    public void queryGroupAccountSet() {
        ReportRuntime rt = open("taxationsys=1", "startdate=2026-11-01", "enddate=2026-11-30");
        assertTrue(rt.query());
        // 14 rows for the group account set, with items indented by five spaces under their
        // headings.
        assertEquals(14, rt.rows().size());
        assertEquals("项目|华东公司|上海分公司|华南公司", rt.columns().stream()
                .map(c -> String.valueOf(c.getCaption())).collect(Collectors.joining("|")));
        // Amounts show thousands separators and two decimals.
        assertEquals("税前利润（集团）|11,910,000.00|5,359,500.00|3,573,000.00", line(rt, 0));
        assertEquals("     商誉减值（集团口径）|300,000.00|135,000.00|90,000.00", line(rt, 2));
        // 62007 (adjustment period of org 101, 12,100,000.00) is left out
        assertEquals("税前利润（本地）|12,000,000.00|5,400,000.00|3,600,000.00", line(rt, 5));
        assertEquals("     税收滞纳金及罚款|50,000.00|0.00|15,000.00", line(rt, 8));
        // 62003 holds its items in the other order of index
        assertEquals("     资产减值准备|1,200,000.00|540,000.00|360,000.00", line(rt, 10));
        assertEquals("递延所得税|200,000.00|90,000.00|60,000.00", line(rt, 13));

        // Orgs typed as 103,101 still show in the order 101, 103.
        rt.set("orgs", "103,101");
        assertTrue(rt.query());
        assertEquals(Arrays.asList("item", "101", "103"), rt.shownColumnKeys());
    }

    @Test
    public void localAccountSetWithYearChange() {
        // sdsjt_bd selects the local account set; field picks which declaration amounts fill the
        // cells, bnbd here and qmye below.
        ReportRuntime rt = open("taxationsys=1", "startdate=2026-11-01", "enddate=2026-11-30",
                "accountsettype=sdsjt_bd", "field=bnbd");
        assertTrue(rt.query());
        assertEquals(Arrays.asList("item", "101", "102"), rt.shownColumnKeys());
        // 9 rows in this set, against 14 in the group set.
        assertEquals(9, rt.rows().size());
        assertEquals("税前利润（本地）|12,000,000.00|5,400,000.00", line(rt, 0));
        assertEquals("永久性差异|80,000.00|13,500.00", line(rt, 1));
        assertEquals("     固定资产折旧年限差异|-80,000.00|-36,000.00", line(rt, 6));
        assertEquals("递延所得税|30,000.00|13,500.00", line(rt, 8));
        rt.set("field", "qmye"); // same declarations 62004/62005: the 期末余额 cells
        assertTrue(rt.query());
        assertEquals("永久性差异|230,000.00|81,000.00", line(rt, 1));
        assertEquals("     固定资产折旧年限差异|-400,000.00|-180,000.00", line(rt, 6));
        assertEquals("递延所得税|200,000.00|90,000.00", line(rt, 8));
    }

    @Test
    public void annualAndAdjustmentPeriods() {
        // A full-year 2025 range gives columns for 101 and 102.
        ReportRuntime rt = open("taxationsys=1", "startdate=2025-01-01", "enddate=2025-12-31");
        assertTrue(rt.query());
        assertEquals(Arrays.asList("item", "101", "102"), rt.shownColumnKeys());
        assertEquals("税前利润（集团）|13,101,000.00|5,955,000.00", line(rt, 0));

        // Narrowing to the single day 2025-12-31 leaves only org 101, showing a different amount,
        // 13,339,200.00.
        rt.set("startdate", "2025-12-31");
        assertTrue(rt.query());
        assertEquals(Arrays.asList("item", "101"), rt.shownColumnKeys());
        assertEquals("税前利润（集团）|13,339,200.00", line(rt, 0));

        // November 2025 matches no declaration, so there are no columns and no rows.
        rt.set("startdate", "2025-11-01");
        rt.set("enddate", "2025-11-30");
        assertTrue(rt.query());
        assertTrue(rt.shownColumnKeys().isEmpty());
        assertTrue(rt.rows().isEmpty());
    }
}
