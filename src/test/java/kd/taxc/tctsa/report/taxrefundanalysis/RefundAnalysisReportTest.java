/*
 * Checks the refund analysis report: defaults and checks on open, and one row per refund
 * declaration joined to the prior-year row of its own period. Each org gets a 小计 subtotal and a 合计
 * total comes last. Declare type and tax type filter the rows, an org without data gives an empty
 * result, and the query plug-in refuses a param with no filter items. Rows are compared as
 * "|"-joined cell texts built by line.
 */
package kd.taxc.tctsa.report.taxrefundanalysis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.orm.StandInDb;
import kd.bos.report.ReportRuntime;
import static kd.taxc.tctsa.report.ReportTestSupport.open;

public class RefundAnalysisReportTest {

    private static final String FORM = "tctsa_refundanalysis_rpt";

    @BeforeClass
    public static void loadData() {
        StandInDb.load("example/data.json");
    }

    /** The row as "id|org|declare type|tax|period|amount|actual|account|prior|prior actual|prior account|growth". */
    private static String line(ReportRuntime rt, int row) {
        // Fixed cell order; taxoffice is left out and checked on its own.
        List<String> cells = new ArrayList<>();
        for (String key : Arrays.asList("id", "orgname", "declaretype", "taxcategory", "skssqqz", "refundableamount",
                "actualrefundamount", "accountdate", "sntqrefundableamount", "sntqactualrefundamount", "sntqaccountdate", "tbzzl")) {
            cells.add(rt.cell(row, key));
        }
        return String.join("|", cells);
    }

    @Test
    public void openDefaultsPickerAndChecks() {
        ReportRuntime rt = ReportRuntime.open(FORM);
        List<DynamicObject> orgs = (List<DynamicObject>) rt.model().getValue("orgs");
        assertEquals(1, orgs.size());
        assertEquals(101L, orgs.get(0).getLong("fbasedataid.id"));
        Calendar c = Calendar.getInstance();
        // Times are zeroed because the defaults are compared as exact Dates, so they must be at
        // midnight.
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        // End: last day of the current month.
        c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
        assertEquals(c.getTime(), rt.model().getValue("enddate"));
        // Start: 1 January of the same year. January has 31 days, so moving the month before the
        // day cannot roll into February.
        c.set(Calendar.MONTH, Calendar.JANUARY);
        c.set(Calendar.DAY_OF_MONTH, 1);
        assertEquals(c.getTime(), rt.model().getValue("startdate"));

        List<Long> offered = new ArrayList<>();
        for (DynamicObject row : rt.pick("orgs")) {
            offered.add(row.getLong("id"));
        }
        assertEquals(Arrays.asList(100L, 101L, 102L, 103L, 104L), offered);

        rt.set("orgs", "");
        // Empty orgs refuse the query silently; the message list stays empty.
        assertFalse(rt.query());
        assertEquals(Collections.emptyList(), rt.messages());
        rt.set("orgs", "101");
        rt.set("startdate", "");
        assertFalse(rt.query());
        assertEquals("error: 起止日期必须同时维护。", rt.messages().get(0));
        rt.set("startdate", "2026-12-01");
        // Month 12 against month 11: the start month is after the end month, which gives the
        // second message.
        rt.set("enddate", "2026-11-30");
        assertFalse(rt.query());
        assertEquals("error: 月份选择不符合要求，开始月份不能大于结束月份。", rt.messages().get(1));
        assertEquals(2, rt.messages().size());
    }

    /** Empty tax type and declare type query every category and the three declare types; a subtotal per org, total last. */
    @Test
    public void queryThreeOrgsWithSubtotalsAndTotal() {
        ReportRuntime rt = open(FORM, "orgs=101,102,103", "startdate=2026-11-01", "enddate=2026-11-30");
        // Nine rows: 102's row and subtotal, 101's two rows and subtotal, 103's two rows and
        // subtotal, then the total; in this data the orgs come as 102, 101, 103.
        assertTrue(rt.query());
        assertEquals(9, rt.rows().size());
        String p = "2026-11-01~2026-11-30|";
        assertEquals("65008|上海分公司|外贸企业出口退税|增值税|" + p + "39000.00|39000.00|2026-12-15|31200.00|31200.00|2025-12-16|25.00%", line(rt, 0));
        assertEquals("0|小计||||39000.00|39000.00||31200.00|31200.00||", line(rt, 1));
        assertEquals("65001|华东公司|生产企业出口退税|增值税|" + p + "45000.00|45000.00|2026-12-10|36000.00|36000.00|2025-12-09|25.00%", line(rt, 2));
        // 28.13% is (82000 - 64000) / 64000 = 28.125% rounded up; the actual refund 80000 here
        // differs from the refundable 82000.
        assertEquals("65003|华东公司|即征即退|增值税|" + p + "82000.00|80000.00|2026-12-12|64000.00|64000.00|2025-12-11|28.13%", line(rt, 3));
        // Subtotal and total rows have id 0 and no texts, dates or rate: 127000 = 45000 + 82000
        // and 125000 = 45000 + 80000.
        assertEquals("0|小计||||127000.00|125000.00||100000.00|100000.00||", line(rt, 4));
        assertEquals("65010|华南公司|外贸企业出口退税|增值税|" + p + "52000.00|52000.00|2026-12-16|40000.00|40000.00|2025-12-17|30.00%", line(rt, 5));
        // The prior year refunded 0: no growth rate.
        assertEquals("65012|华南公司|外贸企业出口退税|消费税|" + p + "18000.00|18000.00|2026-12-16|0.00|0.00|2025-12-17|", line(rt, 6));
        assertEquals("0|小计||||70000.00|70000.00||40000.00|40000.00||", line(rt, 7));
        // 236000 = 39000 + 127000 + 70000 and 171200 = 31200 + 100000 + 40000.
        assertEquals("0|合计||||236000.00|234000.00||171200.00|171200.00||", line(rt, 8));
        assertEquals("国家税务总局广州市税务局", rt.cell(6, "taxoffice"));
        // The summary lists the chosen orgs and the dates as yyyy-MM; with no tax or declare type
        // set, neither appears.
        assertEquals("税务组织: 华东公司;上海分公司;华南公司;  开始日期: 2026-11;  结束日期: 2026-11", rt.filterSummary());
    }

    /** Each row matches the prior-year row of its own period; a row without one leaves the prior columns blank. */
    @Test
    public void priorYearMatchFiltersAndEmptyResult() {
        ReportRuntime rt = open(FORM, "orgs=101", "startdate=2026-08-01", "enddate=2026-11-30");
        assertTrue(rt.query());
        assertEquals(6, rt.rows().size());
        // -18.00% is (41000 - 50000) / 50000.
        assertEquals("65005|华东公司|生产企业出口退税|增值税|2026-08-01~2026-08-31|41000.00|41000.00|2026-09-10|50000.00|50000.00|2025-09-10|-18.00%", line(rt, 0));
        // 65007 has no prior-year row and nothing refunded yet, so its prior cells and rate are
        // blank.
        assertEquals("65007|华东公司|即征即退|增值税|2026-10-01~2026-10-31|75000.00|0.00|||||", line(rt, 1));
        assertEquals("0|小计||||243000.00|166000.00||150000.00|150000.00||", line(rt, 4));
        assertEquals("0|合计||||243000.00|166000.00||150000.00|150000.00||", line(rt, 5));

        // The range overlaps its prior-year range: 65006, 65002 and 65004 come once (7 records).
        rt = open(FORM, "orgs=101", "startdate=2025-01-01", "enddate=2026-12-31");
        assertTrue(rt.query());
        // Nine rows: the seven records, the subtotal and the total.
        assertEquals(9, rt.rows().size());
        assertEquals("0|小计||||393000.00|316000.00||150000.00|150000.00||", line(rt, 7));
        assertEquals("0|合计||||393000.00|316000.00||150000.00|150000.00||", line(rt, 8));

        rt = open(FORM, "orgs=101,103", "startdate=2026-11-01", "enddate=2026-11-30");
        // Declare type drawback with taxtype 2 keeps only 103's 65012; org 101 adds nothing,
        // leaving the data row, 103's subtotal and the total.
        rt.set("declaretype", "drawback");
        rt.set("taxtype", "2");
        assertTrue(rt.query());
        assertEquals(3, rt.rows().size());
        assertEquals("65012", rt.cell(0, "id"));
        assertEquals("0|合计||||18000.00|18000.00||0.00|0.00||", line(rt, 2));

        rt = open(FORM, "orgs=104", "startdate=2026-11-01", "enddate=2026-11-30");
        assertTrue(rt.query());
        // Org 104 has no refund rows, yet all thirteen columns, taxoffice included, stay shown.
        assertEquals(0, rt.rows().size());
        assertEquals(Arrays.asList("id", "orgname", "declaretype", "taxcategory", "taxoffice", "skssqqz", "refundableamount",
                "actualrefundamount", "accountdate", "sntqrefundableamount", "sntqactualrefundamount", "sntqaccountdate", "tbzzl"),
                rt.shownColumnKeys());
    }

    @Test
    public void noFilterItemIsAnError() throws Throwable {
        try {
            // An empty ReportQueryParam has no filter items, so the plug-in must throw
            // KDBizException; fail() catches it returning instead.
            new RefundAnalysisRptQueryPlugin().query(new ReportQueryParam(), null);
            fail();
        } catch (KDBizException e) {
            assertEquals("过滤条件不能为空", e.getMessage());
        }
    }
}
