/*
 * Checks the tax refund report: previous-month defaults and a default org that follows the context
 * org id, and the checks that refuse a query. Rows come per org and whole month, set against the
 * same month a year earlier with a growth rate, and showzlldtse adds extra columns. Both plug-ins
 * also run without a form: beforeQuery fills an empty org filter, and the query plug-in narrows
 * org ids given as text.
 */
package kd.taxc.tctsa.report.taxrefund;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.StandInDb;
import kd.bos.report.ReportRuntime;
import static kd.taxc.tctsa.report.ReportTestSupport.date;
import static kd.taxc.tctsa.report.ReportTestSupport.lines;
import static kd.taxc.tctsa.report.ReportTestSupport.open;
import static kd.taxc.tctsa.report.ReportTestSupport.param;
import static kd.taxc.tctsa.report.ReportTestSupport.values;

/** Report tctsa_taxrefund_rpt on example/data.json (2026-11 against 2025-11). */
public class TaxRefundReportTest {
    private static final String FORM = "tctsa_taxrefund_rpt";
    private static final SimpleDateFormat DAY = new SimpleDateFormat("yyyy-MM-dd");

    @BeforeClass
    public static void load() {
        StandInDb.load("example/data.json");
    }

    /**
     * Reads one long per row at path, keeping row order so id lists compare in order.
     */
    private static List<Long> ids(List<DynamicObject> rows, String path) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : rows) {
            ids.add(row.getLong(path));
        }
        return ids;
    }

    @Test
    public void openSetsPreviousMonthAndPermittedOrg() {
        ReportRuntime rt = ReportRuntime.open(FORM);
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MONTH, -1);
        c.set(Calendar.DAY_OF_MONTH, 1);
        assertEquals(DAY.format(c.getTime()), DAY.format(rt.model().getValue("startdate")));
        c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
        assertEquals(DAY.format(c.getTime()), DAY.format(rt.model().getValue("enddate")));
        // The default org list holds only 101, the context org, while the picker offers 100 to
        // 104.
        assertEquals(Arrays.asList(101L), ids((List<DynamicObject>) rt.model().getValue("orgs"), "fbasedataid.id"));
        assertEquals(Arrays.asList(100L, 101L, 102L, 103L, 104L), ids(rt.pick("orgs"), "id"));
        // With context org id 105 the default falls to 100. The context outlives this test, so
        // finally puts 101 back; otherwise later tests would open under org 105.
        StandInDb.context().put("orgId", 105L);
        try {
            rt = ReportRuntime.open(FORM);
            assertEquals(Arrays.asList(100L), ids((List<DynamicObject>) rt.model().getValue("orgs"), "fbasedataid.id"));
        } finally {
            StandInDb.context().put("orgId", 101L);
        }
    }

    @Test
    public void checksRefuseTheQuery() {
        ReportRuntime rt = open(FORM, "orgs=101", "startdate=", "enddate=2026-11-30");
        // An empty start date refuses the query without any message, while an empty end date below
        // adds one.
        assertFalse(rt.query());
        assertTrue(rt.messages().isEmpty());
        rt.set("startdate", "2026-11-01");
        rt.set("enddate", "");
        assertFalse(rt.query());
        assertEquals(Arrays.asList("error: 查询范围结束日期不能为空。"), rt.messages());
        rt.set("startdate", "2026-11-18");
        rt.set("enddate", "2026-11-02");
        // Start after end adds the second message.
        assertFalse(rt.query());
        assertEquals("error: 查询开始日期不能晚于结束日期。", rt.messages().get(1));
        rt.set("startdate", "2026-11-02");
        rt.set("orgs", "");
        // Empty orgs refuse the query silently: the count stays at two.
        assertFalse(rt.query());
        assertEquals(2, rt.messages().size());
    }

    @Test
    public void queryShowsRowsAndHidesIncrementColumns() {
        ReportRuntime rt = open(FORM, "orgs=101", "startdate=2026-11-01", "enddate=2026-11-30");
        assertTrue(rt.query());
        // Six columns show by default; radio 25.00% is (1850000 - 1480000) / 1480000.
        assertEquals(Arrays.asList("taxorg", "taxoffice", "skssqqz", "qmldse", "sntqqmldse", "radio"), rt.shownColumnKeys());
        assertEquals(Arrays.asList("华东公司|国家税务总局上海市税务局|2026-11-01~2026-11-30|1850000.00|1480000.00|25.00%"), lines(rt));
        // showzlldtse appends two more amount columns to each row.
        rt.set("showzlldtse", "true");
        assertTrue(rt.query());
        assertEquals(Arrays.asList("华东公司|国家税务总局上海市税务局|2026-11-01~2026-11-30|1850000.00|1480000.00|25.00%|1100000.00|620000.00"), lines(rt));
    }

    /** Whole months 2026-10..2026-11; 102 falls, 103's prior year is 0 (no rate), 105 has no tax main data. */
    @Test
    public void monthWideningPriorYearRateAndMissingTaxOffice() {
        ReportRuntime rt = open(FORM, "orgs=101,102,103,105", "startdate=2026-10-18", "enddate=2026-11-02");
        // 10-18 to 11-02 widens to the whole months October and November. 101's October has no
        // prior-year row, so its prior and rate are blank, and 102's -20.00% is (560000 - 700000)
        // / 700000. 103's prior 0.00 gives no rate, and 105 shows with a blank tax office.
        assertTrue(rt.query());
        assertEquals(Arrays.asList(
                "华东公司|国家税务总局上海市税务局|2026-10-01~2026-10-31|1700000.00||",
                "华东公司|国家税务总局上海市税务局|2026-11-01~2026-11-30|1850000.00|1480000.00|25.00%",
                "上海分公司|国家税务总局上海市税务局|2026-11-01~2026-11-30|560000.00|700000.00|-20.00%",
                "华南公司|国家税务总局广州市税务局|2026-11-01~2026-11-30|320000.00|0.00|",
                "未授权公司||2026-11-01~2026-11-30|999000.00||"), lines(rt));
    }

    /** Orgs left empty become the permitted orgs (beforeQuery); the query plug-in run directly. */
    @Test
    public void queryPluginOnExampleData() throws Exception {
        ReportQueryParam param = new ReportQueryParam();
        // The orgs item has no value and compare type "67"; the dates are parsed to Date.
        String[][] items = {{"orgs", null}, {"startdate", "2026-11-01"}, {"enddate", "2026-11-30"}};
        for (String[] it : items) {
            FilterItemInfo item = new FilterItemInfo();
            item.setPropName(it[0]);
            item.setValue(it[1] == null ? null : DAY.parse(it[1]));
            item.setCompareType(it[1] == null ? "67" : null);
            param.getFilter().getFilterItems().add(item);
        }
        // beforeQuery replaces the empty org value with the permitted orgs 100 to 104.
        new TaxRefundRptPlugin().beforeQuery(param);
        assertEquals(Arrays.asList(100L, 101L, 102L, 103L, 104L), param.getFilter().getFilterItems().get(0).getValue());
        DataSet ds = new TaxRefundRptQueryPlugin().query(param, null);
        List<String> got = new ArrayList<>();
        for (Row r : ds) {
            got.add(r.getString("taxorg") + "|" + plain(r.getBigDecimal("qmldse")) + "|"
                    + plain(r.getBigDecimal("sntqqmldse")) + "|" + r.getString("radio"));
        }
        // Org 103's prior amount is 0, so its radio is null and prints as "null".
        assertEquals(Arrays.asList("华东公司|1850000|1480000|25.00%", "上海分公司|560000|700000|-20.00%",
                "华南公司|320000|0|null"), got);

        // Org ids handed on as text are narrowed to the permitted orgs too (105 is not).
        assertEquals(Collections.singleton("华东公司"), values(new TaxRefundRptQueryPlugin().query(param("orgs",
                Arrays.asList("101", "105"), "startdate", date("2026-11-01"), "enddate", date("2026-11-30")), null), "taxorg"));
    }

    private static String plain(BigDecimal v) {
        // null becomes "null" so a missing amount still shows; stripTrailingZeros with
        // toPlainString turns 1850000.00 into "1850000" rather than "1.85E+6".
        return v == null ? "null" : v.stripTrailingZeros().toPlainString();
    }
}
