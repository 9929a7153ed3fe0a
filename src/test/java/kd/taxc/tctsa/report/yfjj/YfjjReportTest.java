/*
 * Drives the report as a user would: open it, set filter fields, query, then check the shown
 * column keys and the rendered rows as text. The data is loaded once before any test, and all
 * tests share the StandInDb context. For that reason the user switch in
 * orgListNarrowedToPermittedOrgs is undone in a finally block, so later tests still run as user 1.
 * One test bypasses the runtime and calls YfjjRptQueryPlugin.genDataset directly with a parameter
 * built by param().
 */
package kd.taxc.tctsa.report.yfjj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.StandInDb;
import kd.bos.report.ReportRuntime;
import static kd.taxc.tctsa.report.ReportTestSupport.date;
import static kd.taxc.tctsa.report.ReportTestSupport.line;
import static kd.taxc.tctsa.report.ReportTestSupport.param;
import static kd.taxc.tctsa.report.ReportTestSupport.values;

/** Report tctsa_yfjj_rpt (R&D super deduction, one column per org) on example/data.json. */
public class YfjjReportTest {

    @BeforeClass
    public static void load() {
        StandInDb.load("example/data.json");
    }

    @Test
    public void openDefaultsAndPickPermittedOrgs() {
        ReportRuntime rt = ReportRuntime.open("tctsa_yfjj_rpt");
        Calendar c = Calendar.getInstance();
        // The expected default is the last day of the previous calendar year, for example
        // 2024-12-31 when run in 2025.
        c.set(c.get(Calendar.YEAR) - 1, Calendar.DECEMBER, 31);
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
        // Only the yyyy-MM-dd text is compared, so any time-of-day part of the default value does
        // not affect the check.
        assertEquals(f.format(c.getTime()), f.format((Date) rt.model().getValue("date")));
        List<Object> ids = new ArrayList<>();
        for (DynamicObject org : rt.pick("orgs")) {
            ids.add(org.getLong("id"));
        }
        // The picker lists orgs 100 to 104 in id order for the default user, and the list equality
        // checks that order too.
        assertEquals(Arrays.<Object>asList(100L, 101L, 102L, 103L, 104L), ids);
    }

    @Test
    public void noDateRefusedAndEmptyOrgsCoverPermitted() {
        ReportRuntime rt = ReportRuntime.open("tctsa_yfjj_rpt");
        // An empty date makes query() return false, so the same runtime is then reused with a
        // valid date.
        rt.set("date", "");
        assertFalse(rt.query());
        rt.set("date", "2025-12-31");
        assertTrue(rt.query());
        // 62107 of org 105 (not permitted) is left out; 62102 has status B
        assertEquals(Arrays.asList("item", "101", "102", "103"), rt.shownColumnKeys());
    }

    /** Org ids handed on as text keep the permitted ones; a user with no permitted org sees no declaration. */
    @Test
    public void orgListNarrowedToPermittedOrgs() throws Exception {
        // Of the ids "101" and "105" passed as text, only "101" reaches the orgid values, because
        // 105 is not permitted.
        assertEquals(Collections.singleton("101"), values(new YfjjRptQueryPlugin().genDataset(
                param("orgs", Arrays.asList("101", "105"), "date", date("2025-12-31"))), "orgid"));

        // User 2 has no permitted org, so the query still succeeds but shows no org column.
        StandInDb.context().put("userId", 2L);
        try {
            ReportRuntime rt = ReportRuntime.open("tctsa_yfjj_rpt");
            rt.set("date", "2025-12-31");
            assertTrue(rt.query());
            assertTrue(rt.shownColumnKeys().isEmpty());
        } finally {
            StandInDb.context().put("userId", 1L);
        }
    }

    @Test
    public void annualQueryShowsMethodRow() {
        ReportRuntime rt = ReportRuntime.open("tctsa_yfjj_rpt");
        rt.set("date", "2025-12-05");
        // The orgs are given as comma-separated text out of order, yet the columns come back as
        // 101 then 103.
        rt.set("orgs", "103,101");
        assertTrue(rt.query());
        assertEquals(Arrays.asList("item", "101", "103"), rt.shownColumnKeys());
        assertEquals(55, rt.rows().size());
        assertEquals("本年可享受研发费用加计扣除项目数量|3|4", line(rt, 0));
        assertEquals("一、自主研发、合作研发、集中研发（3+7+16+19+23+34）|4,610,000.00|2,766,000.00", line(rt, 1));
        assertEquals("3.外聘研发人员的劳务费用|0.00|0.00", line(rt, 5));
        // In a December query the ratio row carries two cells per org: the ratio, an empty cell,
        // and then the method text.
        assertEquals("八、加计扣除比例及计算方法（%）|100||按100%加计扣除|120||集成电路和工业母机企业按120%加计扣除",
                line(rt, 49));
        assertEquals("九、本年研发费用加计扣除总额（47-48-49）×50|4,730,000.00|3,405,600.00", line(rt, 53));
    }

    @Test
    public void otherMonthShowsPlainRatio() {
        ReportRuntime rt = ReportRuntime.open("tctsa_yfjj_rpt");
        rt.set("date", "2026-09-15");
        assertTrue(rt.query());
        assertEquals(Arrays.asList("item", "101", "103"), rt.shownColumnKeys());
        assertEquals(55, rt.rows().size());
        assertEquals("（一）人员人工费用（4+5+6）|2,368,000.00|1,480,000.00", line(rt, 2));
        assertEquals("七、允许扣除的研发费用抵减特殊收入后的金额(45-46)|0.00|0.00", line(rt, 46));
        // In this non-December query, row 49 shows only one plain ratio per org, with no method
        // cells.
        assertEquals("八、加计扣除比例（%）|100|100", line(rt, 49));

        // A date of 2026-11-30 gives neither columns nor rows, although the query still returns
        // true.
        rt.set("date", "2026-11-30");
        assertTrue(rt.query());
        assertTrue(rt.shownColumnKeys().isEmpty());
        assertTrue(rt.rows().isEmpty());
    }
}
