/*
 * Checks the export tax refund report: previous-month defaults and the org picker on open, and the
 * checks that refuse a query. It also covers rows per org with a subtotal each and a grand total
 * whose rates come from summed amounts, and the query plug-in called directly with org ids as
 * text. Clicks on a period cell open either one declaration form or a list of several. Expected
 * rows are cell texts joined by "|".
 */
package kd.taxc.tctsa.report.taxrefund;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.StandInDb;
import kd.bos.report.ReportRuntime;
import static kd.taxc.tctsa.report.ReportTestSupport.date;
import static kd.taxc.tctsa.report.ReportTestSupport.lines;
import static kd.taxc.tctsa.report.ReportTestSupport.open;
import static kd.taxc.tctsa.report.ReportTestSupport.param;

/** Report tctsa_exporttaxrefund_rpt on example/data.json (2026-11 against 2025-11). */
public class ExportTaxRefundReportTest {
    private static final String FORM = "tctsa_exporttaxrefund_rpt";
    /**
     * Dates are compared as day text, so the time of day does not matter.
     */
    private static final SimpleDateFormat DAY = new SimpleDateFormat("yyyy-MM-dd");

    @BeforeClass
    public static void load() {
        StandInDb.load("example/data.json");
    }

    @Test
    public void openDefaultsPickerAndChecks() {
        ReportRuntime rt = ReportRuntime.open(FORM);
        Calendar c = Calendar.getInstance();
        // Back one month, then day 1; opened in January 2027 this gives 2026-12-01 to 2026-12-31.
        c.add(Calendar.MONTH, -1);
        c.set(Calendar.DAY_OF_MONTH, 1);
        assertEquals(DAY.format(c.getTime()), DAY.format(rt.model().getValue("startdate")));
        // c is still in the previous month here, so its actual maximum is that month's last day.
        c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
        assertEquals(DAY.format(c.getTime()), DAY.format(rt.model().getValue("enddate")));
        List<DynamicObject> orgs = (List<DynamicObject>) rt.model().getValue("orgs");
        assertEquals(1, orgs.size());
        assertEquals(101L, orgs.get(0).getLong("fbasedataid.id"));
        List<Long> offered = new ArrayList<>();
        for (DynamicObject row : rt.pick("orgs")) {
            offered.add(row.getLong("id"));
        }
        // The picker offers orgs 100 to 104 in id order; 105 is not among them.
        assertEquals(Arrays.asList(100L, 101L, 102L, 103L, 104L), offered);

        rt = open(FORM, "orgs=101", "startdate=2026-11-20", "enddate=2026-11-10");
        assertFalse(rt.query());
        assertEquals(Arrays.asList("error: 查询开始日期不能晚于结束日期。"), rt.messages());
        rt.set("enddate", "");
        // An empty end date refuses the query without a message, as does an empty org list below:
        // the count stays at one.
        assertFalse(rt.query());
        rt.set("enddate", "2026-11-20");
        rt.set("orgs", "");
        assertFalse(rt.query());
        assertEquals(1, rt.messages().size());
        rt.set("orgs", "101");
        assertTrue(rt.query());
        // The type and org columns stay hidden after a query, leaving 13 shown.
        assertFalse(rt.shownColumnKeys().contains("type"));
        assertFalse(rt.shownColumnKeys().contains("org"));
        assertEquals(13, rt.shownColumnKeys().size());
    }

    /**
     * 101 etrscsum from lines 15/18/19/1; 102 drawback, two declarations added up; 103 drawback
     * without its undeclared 64008; subtotal and total rates from the summed amounts.
     */
    @Test
    public void queryRowsSubtotalsAndTotal() {
        // A one-day range still finds the declarations whose period is 2026-11; each org's
        // subtotal writes 0.00 where its data row left a cell empty.
        ReportRuntime rt = open(FORM, "orgs=101,102,103", "startdate=2026-11-15", "enddate=2026-11-15");
        // The total's 26.87% is (136000 - 107200) / 107200 and its 22.70% is (2000000 - 1630000) /
        // 1630000, both from summed amounts rather than an average of the org rates.
        assertTrue(rt.query());
        String p = "|2026-11-01~2026-11-30|";
        assertEquals(Arrays.asList(
                "华东公司|国家税务总局上海市税务局" + p + "160000.00|45000.00|115000.00|128000.00|36000.00|92000.00|25.00%|1250000.00|1000000.00|25.00%",
                "华东公司|||160000.00|45000.00|115000.00|128000.00|36000.00|92000.00|25.00%|1250000.00|1000000.00|25.00%",
                "上海分公司|国家税务总局上海市税务局" + p + "|39000.00|||31200.00||25.00%|300000.00|250000.00|20.00%",
                "上海分公司|||0.00|39000.00|0.00|0.00|31200.00|0.00|25.00%|300000.00|250000.00|20.00%",
                "华南公司|国家税务总局广州市税务局" + p + "|52000.00|||40000.00||30.00%|450000.00|380000.00|18.42%",
                "华南公司|||0.00|52000.00|0.00|0.00|40000.00|0.00|30.00%|450000.00|380000.00|18.42%",
                "合计|||160000.00|136000.00|115000.00|128000.00|107200.00|92000.00|26.87%|2000000.00|1630000.00|22.70%"), lines(rt));
    }

    /** Org ids handed on as text are narrowed to the permitted orgs (105 is not). */
    @Test
    public void queryPluginTakesOrgIdsAsText() throws Exception {
        DataSet ds = new ExportTaxRefundRptQueryPlugin().query(param("orgs", Arrays.asList("101", "105"),
                "startdate", date("2026-11-01"), "enddate", date("2026-11-30")), null);
        List<String> got = new ArrayList<>();
        for (Row row : ds) {
            // stripTrailingZeros with toPlainString makes the text independent of scale, so
            // 45000.00 reads 45000.
            got.add(row.getString("taxorg") + "|" + row.getBigDecimal("bqytse").stripTrailingZeros().toPlainString());
        }
        // Only 101 remains: its data row, its subtotal and the total, each 45000.
        assertEquals(Arrays.asList("华东公司|45000", "华东公司|45000", "合计|45000"), got);
    }

    @Test
    public void clickPeriodOpensDeclarationOrList() {
        ReportRuntime rt = open(FORM, "orgs=101,102,103", "startdate=2026-11-01", "enddate=2026-11-30");
        assertTrue(rt.query());
        // Row 0 holds a single declaration of org 101, so the click opens that declaration's form.
        // Its custom params carry the declaration id, org, number, period and a JSON request with
        // operation read.
        rt.click("skssqqz", 0);
        FormShowParameter show = rt.shownForms().get(0);
        assertEquals("tcetr_etrscsum_show", show.getFormId());
        assertEquals("生产企业出口退税申报", show.getCaption());
        Map<String, Object> params = show.getCustomParams();
        assertEquals("64001", params.get("sbbid"));
        assertEquals("101", params.get("orgid"));
        assertEquals("CKTS20261110101", params.get("declarenumber"));
        assertEquals("2026-11", params.get("taxperiod"));
        assertEquals("{\"orgId\":101,\"templateType\":\"etrscsum\",\"id\":64001,\"skssqq\":\"2026-11-01\","
                + "\"skssqz\":\"2026-11-30\",\"operation\":\"read\",\"refresh\":false}", params.get("declareRequestData"));

        // Row 2 is org 102's data row, built from two declarations, so the click opens the
        // declaration list limited to both ids in order.
        rt.click("skssqqz", 2);
        ListShowParameter list = (ListShowParameter) rt.shownForms().get(1);
        assertEquals("tcetr_declare_main", list.getBillFormId());
        assertEquals("退税申报查询", list.getCaption());
        assertEquals(Arrays.asList(64003L, 64004L), list.getLinkQueryPkIdCollection());
        assertEquals("102", list.getCustomParams().get("orgId"));

        // With row 4's period changed to one none of its declarations has, the click opens
        // nothing; neither do the org cell nor the subtotal, so only two forms were shown.
        rt.rows().get(4).set("skssqqz", "2025-10-01~2025-10-31");
        rt.click("skssqqz", 4);
        rt.click("taxorg", 0);
        // The subtotal row's period cell is empty, so it carries no link.
        rt.click("skssqqz", 1);
        assertEquals(2, rt.shownForms().size());
    }
}
