/*
 * Drives the tax analysis report through ReportRuntime on the example data and checks what a user
 * would see. That covers default filters on open, the checks that refuse a query, amounts per org
 * and tax for the range and the same range a year earlier, growth rates, the step tree of orgs,
 * the shown columns and the filter summary. Each test opens its own runtime with open(FORM, ...),
 * whose "key=value" strings fill filter fields, then calls query() and reads cells as formatted
 * text. Messages collect on one runtime across calls, so later checks pick them by position.
 */
package kd.taxc.tctsa.report.taxanalysis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.StandInDb;
import kd.bos.report.ReportRuntime;
import static kd.taxc.tctsa.report.ReportTestSupport.open;
import static kd.taxc.tctsa.report.ReportTestSupport.set;

public class TaxAnalysisReportTest {

    private static final String FORM = "tctsa_taxanalysis_rpt";

    /**
     * Calendar year 2026 as varargs for open(FORM, YEAR_2026); most expected amounts below assume
     * this range.
     */
    private static final String[] YEAR_2026 = {"startdate=2026-01-01", "enddate=2026-12-31"};

    /**
     * Loaded once before any test in the class, so every test reads the same example data.
     */
    @BeforeClass
    public static void load() {
        StandInDb.load("example/data.json");
    }

    /** The date as yyyy-MM-dd. */
    private static String day(Object date) {
        // Comparing as yyyy-MM-dd text ignores the time of day, so a default date that carries a
        // time still matches; a value that is not a Date fails the cast.
        return new SimpleDateFormat("yyyy-MM-dd").format((Date) date);
    }

    /** startdate the first day of this year, enddate the last day of this month. */
    private static void assertDefaultDates(ReportRuntime rt) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.DAY_OF_YEAR, 1);
        assertEquals(day(c.getTime()), day(rt.model().getValue("startdate")));
        // Reset to today before the second check, since c was moved to 1 January; without it the
        // expected end would be January 31. For example, opened in February 2028 the end must be
        // 2028-02-29.
        c.setTime(new Date());
        c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
        assertEquals(day(c.getTime()), day(rt.model().getValue("enddate")));
    }

    /** Asserts the cells of a row: key, text, key, text, ... */
    private static void assertRow(ReportRuntime rt, int row, String... keyTexts) {
        // Steps through key/text pairs; an odd-length list throws on keyTexts[i + 1] rather than
        // skipping the last key.
        for (int i = 0; i < keyTexts.length; i += 2) {
            assertEquals(keyTexts[i] + " of row " + row, keyTexts[i + 1], rt.cell(row, keyTexts[i]));
        }
    }

    @SuppressWarnings("unchecked")
    @Test
    public void openDefaultsOrgAndDatesAndHidesPanelUntilQuery() {
        ReportRuntime rt = open(FORM);
        // orgs is a multi-select value: each entry holds the picked org's id under fbasedataid.id.
        List<DynamicObject> orgs = (List<DynamicObject>) rt.model().getValue("orgs");
        assertEquals(1, orgs.size());
        assertEquals(101L, orgs.get(0).getLong("fbasedataid.id"));
        assertDefaultDates(rt);
        // On open the panel is hidden and no other view call is made; only a successful query
        // makes it visible.
        assertEquals(Arrays.asList("setVisible:false:flexpanelap"), rt.viewCalls());
        assertTrue(rt.query());
        assertTrue(rt.viewCalls().contains("setVisible:true:flexpanelap"));
    }

    @Test
    public void checksRefuseTileWithoutOrgAndBadDates() {
        // "orgs=" empties the org field, which the default tile display refuses.
        ReportRuntime rt = open(FORM, "orgs=");
        assertFalse(rt.query());
        set(rt, "showtype=2");
        assertTrue(rt.viewCalls().contains("refresh"));
        set(rt, "showtype=1");
        // Switching back to tile with no org is refused and undone: showtype stays "2" and the
        // same error is added a second time.
        assertEquals("2", rt.model().getValue("showtype"));
        assertEquals(Arrays.asList("error: 展示方式为平铺时，税务组织必填。", "error: 展示方式为平铺时，税务组织必填。"), rt.messages());
        set(rt, "orgs=101", "startdate=");
        assertFalse(rt.query());
        set(rt, "startdate=2026-12-05", "enddate=2026-11-30");
        assertFalse(rt.query());
        assertEquals(Arrays.asList("error: 起止日期必须同时维护。", "error: 开始月份不能大于结束月份，请重新选择。"),
                rt.messages().subList(2, 4));
        set(rt, "enddate=2026-12-01");
        // Start 2026-12-05 and end 2026-12-01 fall in the same month, so the query passes: the
        // check compares months, not days.
        assertTrue(rt.query());
    }

    @Test
    public void queryByPaymentDateTileWithPriorYearAndTotal() {
        ReportRuntime rt = open(FORM, YEAR_2026);
        set(rt, "isshow=true");
        // isshow=true adds the prior-year and growth columns for each tax.
        assertTrue(rt.query());
        assertEquals(2, rt.rows().size());
        // VAT paid in 2026 includes the 2025-12 period paid 2026-01-15; 2025: 24000 + 22500 + 28500.
        assertRow(rt, 0, "orgcol", "华东公司", "taxpayer", "一般纳税人", "authority", "国家税务总局上海市税务局",
                "bq_zzs", "95000.00", "sntq_zzs", "75000.00", "zzl_zzs", "26.67%", "bq_qysds", "25000.00",
                "sntq_qysds", "18000.00", "zzl_qysds", "38.89%", "bq_xfs", "", "subtotalcol", "144600.00",
                "managareas", "华东区", "industryname", "制造业", "segment", "制造板块");
        // Growth in row 0 is (95000 - 75000) / 75000 = 26.67% and (25000 - 18000) / 18000 =
        // 38.89%; an empty bq_xfs shows that a tax with no rows for the org prints nothing, not
        // 0.00. The total row repeats the amounts but leaves growth and subtotal empty.
        assertRow(rt, 1, "orgcol", "合计", "bq_zzs", "95000.00", "sntq_zzs", "75000.00", "zzl_zzs", "", "subtotalcol", "");
        assertEquals(0, rt.level(1));

        // Step with no org: an empty result with every tax's column.
        rt = open(FORM, "showtype=2", "orgs=");
        // Step display lifts the tile rule that an org is required.
        assertTrue(rt.query());
        assertEquals(0, rt.rows().size());
        assertEquals(35, rt.shownColumnKeys().size());
    }

    /** Both payment-date bounds hold on one entry: a row paid 2025-06-10 and 2027-01-10 was not paid in 2026. */
    @Test
    public void paymentDateBoundsHoldOnOneEntry() {
        ReportRuntime rt = open(FORM, YEAR_2026);
        set(rt, "orgs=103", "taxtype=7");
        assertTrue(rt.query());
        assertEquals(0, rt.rows().size());
        set(rt, "startdate=2025-01-01", "enddate=2025-12-31");
        // Over 2025 an entry falls inside the range, so the row returns with 777.00.
        assertTrue(rt.query());
        assertRow(rt, 0, "orgcol", "华南公司", "bq_fcs", "777.00");
    }

    @Test
    public void periodTypeSwitchesDateFieldAndAmount() {
        ReportRuntime rt = open(FORM, YEAR_2026);
        set(rt, "orgs=101,102", "taxtype=1,3", "periodtype=2", "isshow=true");
        // periodtype=2 selects rows by tax period and sums the owed amount; periodtype=1 selects
        // by payment date and sums the paid amount.
        assertTrue(rt.query());
        // By tax period: 2026 periods 21000 + 14000 + 27000 against 2025 periods 33000 + 24000 + 22500.
        assertRow(rt, 0, "orgcol", "华东公司", "bq_zzs", "62000.00", "sntq_zzs", "79500.00", "zzl_zzs", "-22.01%",
                "subtotalcol", "87000.00");
        // 102 owes 15000 (bqybtse) but paid 14800 (sjsj).
        assertRow(rt, 1, "orgcol", "上海分公司", "bq_zzs", "15000.00");
        set(rt, "periodtype=1");
        // The -22.01% above is (62000 - 79500) / 79500; back on payment date, org 102's cell
        // changes to the paid 14800.
        assertTrue(rt.query());
        assertRow(rt, 1, "orgcol", "上海分公司", "bq_zzs", "14800.00");
    }

    @Test
    public void priorYearFilterShiftsOneYearAndZeroPriorHasNoGrowth() {
        ReportRuntime rt = open(FORM, "startdate=2026-11-01", "enddate=2026-11-30", "taxtype=1,3", "isshow=true");
        assertTrue(rt.query());
        // Paid in 2026-11: 27000; paid in 2025-11: 22500. No CIT was paid in either November.
        assertRow(rt, 0, "bq_zzs", "27000.00", "sntq_zzs", "22500.00", "zzl_zzs", "20.00%", "bq_qysds", "",
                "subtotalcol", "27000.00");
        set(rt, "startdate=2025-12-01", "enddate=2025-12-31");
        // The 20.00% above is (27000 - 22500) / 22500; a prior amount of 0.00 leaves the growth
        // cell empty instead of dividing by zero.
        assertTrue(rt.query());
        // Nothing was paid in 2024-12; the subtotal leaves the prior year out.
        assertRow(rt, 0, "bq_zzs", "24000.00", "sntq_zzs", "0.00", "zzl_zzs", "", "bq_qysds", "18000.00",
                "sntq_qysds", "0.00", "zzl_qysds", "", "subtotalcol", "42000.00");
    }

    @Test
    public void stepTreeSumsChildOrgsUnderOrgNodes() {
        ReportRuntime rt = open(FORM, YEAR_2026);
        set(rt, "orgs=101,102,103", "showtype=2", "taxtype=1,3,6", "isshow=true");
        assertTrue(rt.query());
        // A node and an own row per org, with 102 nested under 101, plus the total.
        assertEquals(7, rt.rows().size());
        // 101's node 0, 101's own row 1, 102's node 1, 102's row 2, 103's node 0, its row 1, total
        // 0.
        int[] levels = {0, 1, 1, 2, 0, 1, 0};
        String[] orgs = {"华东公司", "华东公司", "上海分公司", "上海分公司", "华南公司", "华南公司", "合计"};
        for (int i = 0; i < 7; i++) {
            assertEquals(levels[i], rt.level(i));
            assertEquals(orgs[i], rt.cell(i, "orgcol"));
        }
        // The child row points at its parent node through pid equal to the parent's rowid; this
        // link, not the level alone, builds the tree.
        assertEquals(rt.rows().get(2).getString("rowid"), rt.rows().get(3).getString("pid"));
        // 101's node: its own row plus 102's.
        assertRow(rt, 0, "bq_zzs", "109800.00", "sntq_zzs", "89000.00", "zzl_zzs", "", "bq_cswhjsf", "3500.00",
                "subtotalcol", "148300.00", "taxpayer", "");
        // 102's growth 5.71% is (14800 - 14000) / 14000, its prior 14000 being 89000 less 101's
        // 75000; the node in row 0 shows no growth rate and no taxpayer type.
        assertRow(rt, 3, "bq_zzs", "14800.00", "zzl_zzs", "5.71%", "subtotalcol", "25850.00");
        // A node sums every listed field, so a tax with no rows shows 0.00 there.
        assertRow(rt, 4, "bq_qysds", "0.00", "bq_zzs", "2000.00", "subtotalcol", "2140.00");
        // 103's growth is (2000 - 4500) / 4500 = -55.56%, with 4500 the total's 93500 less 89000;
        // its own row leaves a tax without rows empty, while its node shows 0.00.
        assertRow(rt, 5, "bq_qysds", "", "zzl_zzs", "-55.56%", "taxpayer", "小规模纳税人");
        // The total adds the top-level nodes only: 109800 + 2000 = 111800 and 3500 + 140 = 3640;
        // adding 102's node again would count it twice.
        assertRow(rt, 6, "bq_zzs", "111800.00", "sntq_zzs", "93500.00", "bq_cswhjsf", "3640.00");
    }

    @Test
    public void columnsShowSelectedTaxesAndHideSumLine() {
        ReportRuntime rt = open(FORM, YEAR_2026);
        assertTrue(rt.query());
        // No tax selected: the 本期 column of all 28 taxes and no other tax column.
        assertEquals(35, rt.shownColumnKeys().size());
        // 35 is 28 current-period tax columns plus seven fixed ones: orgcol, taxpayer, authority,
        // subtotalcol, managareas, industryname and segment.
        assertEquals(28, rt.shownColumnKeys().stream().filter(k -> k.startsWith("bq_")).count());
        set(rt, "taxtype=3,1");
        assertTrue(rt.query());
        // Columns follow the layout order, not the selection order "3,1": bq_zzs comes before
        // bq_qysds.
        assertEquals(Arrays.asList("orgcol", "taxpayer", "authority", "bq_zzs", "bq_qysds", "subtotalcol", "managareas",
                "industryname", "segment"), rt.shownColumnKeys());
        set(rt, "isshow=true");
        // With isshow each selected tax gets its sntq_ and zzl_ columns right after its bq_
        // column.
        assertTrue(rt.query());
        assertEquals(Arrays.asList("orgcol", "taxpayer", "authority", "bq_zzs", "sntq_zzs", "zzl_zzs", "bq_qysds",
                "sntq_qysds", "zzl_qysds", "subtotalcol", "managareas", "industryname", "segment"), rt.shownColumnKeys());
    }

    @Test
    public void filterSummaryAndResetRestoresDates() {
        ReportRuntime rt = open(FORM, YEAR_2026);
        set(rt, "taxtype=1,3");
        assertTrue(rt.query());
        // Dates are summarised as yyyy-MM, and period type and display by their labels.
        assertEquals("税务组织: 华东公司;  税种: 增值税;企业所得税;  开始日期: 2026-01;  结束日期: 2026-12;  期间类型: 入库日期;  展示方式: 平铺",
                rt.filterSummary());
        set(rt, "startdate=2025-05-01", "enddate=2025-06-30");
        // reset() puts the default dates back over the 2025 ones set just above.
        rt.reset();
        assertDefaultDates(rt);
    }
}
