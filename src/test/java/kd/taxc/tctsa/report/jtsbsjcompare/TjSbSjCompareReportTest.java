/*
 * Exercises the report comparing provision, declared and paid amounts through ReportRuntime, on
 * data loaded once per class from example/data.json. query() opens the form, sets orgs, the date
 * range and any key=value extras, then asserts the query passed. line, column and find read
 * formatted cells, and click checks that exactly one new list form opened and describes it. The
 * tests cover defaults and refusals, per-org subtotals and the total, currency conversion,
 * regrouping by dimension, drill-down links from each amount, and the filter summary with reset.
 */
package kd.taxc.tctsa.report.jtsbsjcompare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.StandInDb;
import kd.bos.report.ReportRuntime;
import kd.taxc.tctsa.common.json.JsonUtil;
import static kd.taxc.tctsa.report.ReportTestSupport.date;
import static kd.taxc.tctsa.report.ReportTestSupport.param;

/** Report tctsa_tjsbsjcompare_rpt (provision, declared and paid compared) on example/data.json. */
public class TjSbSjCompareReportTest {
    private static final String FORM = "tctsa_tjsbsjcompare_rpt";
    /**
     * Used to compare dates without their time of day.
     */
    private static final SimpleDateFormat DAY = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * The three amounts, then two differences: sbdiffamount = sbamount - jtamount and sjdiffamount
     * = sjamount - sbamount, e.g. 14800 - 15000 = -200.
     */
    private static final String AMOUNTS = "jtamount,sbamount,sjamount,sbdiffamount,sjdiffamount";

    @BeforeClass
    public static void load() {
        StandInDb.load("example/data.json");
    }

    private static ReportRuntime query(String orgs, String start, String end, String... more) {
        ReportRuntime rt = ReportRuntime.open(FORM);
        rt.set("orgs", orgs);
        rt.set("startdate", start);
        rt.set("enddate", end);
        for (String m : more) {
            // Each extra is split at its first '=', so a multi-valued setting such as taxtype=1,3
            // reaches set whole.
            rt.set(m.substring(0, m.indexOf('=')), m.substring(m.indexOf('=') + 1));
        }
        // Fails the test at once if the report refuses the settings.
        assertTrue(rt.query());
        return rt;
    }

    /** The cells of a row for the comma-separated keys, joined by "|". */
    private static String line(ReportRuntime rt, int row, String keys) {
        List<String> out = new ArrayList<>();
        for (String key : keys.split(",")) {
            out.add(rt.cell(row, key));
        }
        return String.join("|", out);
    }

    private static List<String> column(ReportRuntime rt, String key) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rt.rows().size(); i++) {
            out.add(rt.cell(i, key));
        }
        return out;
    }

    private static List<Long> ids(List<DynamicObject> rows, String path) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject o : rows) {
            ids.add(o.getLong(path));
        }
        return ids;
    }

    private static int find(ReportRuntime rt, String org, String taxType) {
        for (int i = 0; i < rt.rows().size(); i++) {
            if (rt.cell(i, "orgcol").equals(org) && rt.cell(i, "taxtypecol").equals(taxType)) {
                return i;
            }
        }
        // When no row matches, the test fails with the org and tax type in the message instead of
        // returning an index.
        throw new AssertionError(org + " " + taxType);
    }

    /** Clicks and describes the list opened: bill form, pk ids and list filter. */
    private static String click(ReportRuntime rt, String field, int row) {
        // The form count before the click is the index the new form will take.
        int forms = rt.shownForms().size();
        rt.click(field, row);
        // Exactly one form must open, so a click that only leaves a tip fails here.
        assertEquals(forms + 1, rt.shownForms().size());
        ListShowParameter p = (ListShowParameter) rt.shownForms().get(forms);
        // The filter part prints null when the list opens by pk ids alone.
        return p.getBillFormId() + " " + p.getLinkQueryPkIdCollection() + " " + p.getListFilterParameter().getFilter();
    }

    private static String lastMessage(ReportRuntime rt) {
        return rt.messages().get(rt.messages().size() - 1);
    }

    @Test
    public void openDefaultsPermittedOrgsAndRefusals() {
        ReportRuntime rt = ReportRuntime.open(FORM);
        Calendar c = Calendar.getInstance();
        // Default end date: last day of the current month; default start date: 1 January of the
        // same year.
        c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
        assertEquals(DAY.format(c.getTime()), DAY.format(rt.model().getValue("enddate")));
        c.set(Calendar.MONTH, Calendar.JANUARY);
        c.set(Calendar.DAY_OF_MONTH, 1);
        assertEquals(DAY.format(c.getTime()), DAY.format(rt.model().getValue("startdate")));
        // orgs holds multi-basedata entries, so the id is read through fbasedataid.id.
        assertEquals(Arrays.asList(101L), ids((List<DynamicObject>) rt.model().getValue("orgs"), "fbasedataid.id"));
        // The org picker here offers all five permitted orgs, 104 included.
        assertEquals(Arrays.asList(100L, 101L, 102L, 103L, 104L), ids(rt.pick("orgs"), "id"));

        rt.set("orgs", "");
        // With no org the query is refused without leaving any message.
        assertFalse(rt.query());
        assertTrue(rt.messages().isEmpty());
        rt.set("orgs", "101");
        rt.set("startdate", "");
        assertFalse(rt.query());
        assertEquals("error: 起止日期必须同时维护。", lastMessage(rt));
        rt.set("startdate", "2026-12-01");
        rt.set("enddate", "2026-11-30");
        assertFalse(rt.query());
        assertEquals("error: 月份选择不符合要求，开始月份不能大于结束月份。", lastMessage(rt));
        rt.set("enddate", "2026-12-31");
        rt.set("convertcurrency", "2");
        assertFalse(rt.query());
        // A convert currency without a rate table is refused with a tip rather than an error.
        assertEquals("tip: 汇率表必填。", lastMessage(rt));
    }

    @Test
    public void queryComparesPerOrgWithSubtotalsAndTotal() {
        ReportRuntime rt = query("102,103", "2026-11-01", "2026-11-30");
        String keys = "orgcol,taxpayer,taxationsyscol,taxtypecol,taxareagroupcol,currencycol," + AMOUNTS;
        assertEquals(Arrays.asList(keys.split(",")), rt.shownColumnKeys());
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < rt.rows().size(); i++) {
            lines.add(line(rt, i, keys));
        }
        // Per org come detail rows, then a subtotal, e.g. provision 15000 + 3000 = 18000 for
        // 上海分公司; the total adds both subtotals, 18000 + 2000 = 20000.
        assertEquals(Arrays.asList(
                "上海分公司|一般纳税人|中国|企业所得税|华东税区|人民币|0.00|10000.00|10000.00|10000.00|0.00",
                "上海分公司|一般纳税人|中国|城市维护建设税|华东税区|人民币|0.00|1050.00|1050.00|1050.00|0.00",
                "上海分公司|一般纳税人|中国|增值税|华东税区|人民币|15000.00|15000.00|14800.00|0.00|-200.00",
                "上海分公司|一般纳税人|中国|房产税|华东税区|人民币|3000.00|0.00|0.00|-3000.00|0.00",
                "小计||||||18000.00|26050.00|25850.00|8050.00|-200.00",
                "华南公司|小规模纳税人|中国|城市维护建设税|华南税区|人民币|0.00|140.00|140.00|140.00|0.00",
                "华南公司|小规模纳税人|中国|增值税|华南税区|人民币|2000.00|2000.00|2000.00|0.00|0.00",
                "小计||||||2000.00|2140.00|2140.00|140.00|0.00",
                "合计||||||20000.00|28190.00|27990.00|8190.00|-200.00"), lines);
        // Only the chosen levy types: 个人所得税 of 101 is 代扣代缴.
        rt = query("101", "2026-11-01", "2026-11-30", "levytype=zxsb");
        // The 代扣代缴 row is excluded, and the org's totals leave out its amounts.
        assertFalse(column(rt, "taxtypecol").contains("个人所得税"));
        assertEquals("69500.00|74200.00|74200.00|4700.00|0.00", line(rt, rt.rows().size() - 1, AMOUNTS));
    }

    @Test
    public void conversionWithAndWithoutRate() throws Exception {
        ReportRuntime rt = query("101,104", "2026-10-01", "2026-11-30", "convertcurrency=1", "exratetable=1");
        String keys = AMOUNTS + ",convertcurrencycol,convertjtamount,convertsbamount,convertsjamount";
        // Org 101 amounts are already in the target currency, so the converted amounts equal the
        // originals.
        assertEquals("64000.00|62000.00|62000.00|-2000.00|0.00|人民币|64000.00|62000.00|62000.00", line(rt, find(rt, "华东公司", "增值税"), keys));
        // The GST of org 104 converts at 63900 / 9000 = 7.1 per unit.
        assertEquals("9000.00|9000.00|9000.00|0.00|0.00|人民币|63900.00|63900.00|63900.00", line(rt, find(rt, "新加坡公司", "GST"), keys));
        // Converted total = 108500 - 9000 + 63900 = 163400, since only the GST row changes value.
        assertEquals("108500.00|115800.00|115800.00|7300.00|0.00|人民币|163400.00|170700.00|170700.00", line(rt, rt.rows().size() - 1, keys));
        // 104's 2025 GST is declared only: currency 0 has no rate, the converted cells stay empty.
        rt = query("104", "2025-11-01", "2025-11-30", "convertcurrency=1", "exratetable=1");
        assertEquals("0.00|7600.00|7600.00|7600.00|0.00|人民币|||", line(rt, 0, keys));
        // The subtotal shows 0.00 converted amounts, although its one detail row has none.
        assertEquals("0.00|7600.00|7600.00|7600.00|0.00|人民币|0.00|0.00|0.00", line(rt, 1, keys));

        // A target currency without a rate table fails the query instead of showing an empty report.
        DynamicObject rmb = new DynamicObject();
        rmb.set("id", 1L);
        List<FilterItemInfo> items = param("startdate", date("2026-11-01"), "endDate", date("2026-11-30"),
                "dimension", "1", "convertcurrency", rmb).getFilter().getFilterItems();
        // selectData is called directly with filter items that carry no exratetable.
        assertThrows(RuntimeException.class, () -> new TjSbSjCompareRptQueryPlugin().selectData(items));
    }

    @Test
    public void dimensionMovesItsColumnFirstAndGroupsSubtotals() {
        ReportRuntime rt = ReportRuntime.open(FORM);
        rt.set("dimension", "2");
        // Changing the dimension asks the view to refresh.
        assertTrue(rt.viewCalls().contains("refresh"));
        rt = query("102,103", "2026-11-01", "2026-11-30", "dimension=2");
        // dimension=2 moves taxtypecol to the front and orgcol to fourth place.
        assertEquals(Arrays.asList("taxtypecol", "taxpayer", "taxationsyscol", "orgcol"), rt.shownColumnKeys().subList(0, 4));
        assertEquals(Arrays.asList("城市维护建设税", "城市维护建设税", "小计", "企业所得税", "小计", "增值税", "增值税", "小计", "房产税", "小计", "合计"),
                column(rt, "taxtypecol"));
        // Subtotals per tax type: 1050 + 140 = 1190 and 15000 + 2000 = 17000; the total is 28190.
        assertEquals(Arrays.asList("1050.00", "140.00", "1190.00", "10000.00", "10000.00", "15000.00", "2000.00", "17000.00", "0.00", "0.00", "28190.00"),
                column(rt, "sbamount"));
        rt = query("102,104", "2026-11-01", "2026-11-30", "dimension=3");
        assertEquals("taxationsyscol", rt.shownColumnKeys().get(0));
        // dimension=3 groups by taxation system; here the 新加坡 group comes first.
        assertEquals(Arrays.asList("新加坡", "小计", "中国", "中国", "中国", "中国", "小计", "合计"), column(rt, "taxationsyscol"));
        rt = query("102,103", "2026-11-01", "2026-11-30", "dimension=4");
        assertEquals("taxareagroupcol", rt.shownColumnKeys().get(0));
        assertEquals(Arrays.asList("华南税区", "华南税区", "小计", "华东税区", "华东税区", "华东税区", "华东税区", "小计", "合计"), column(rt, "taxareagroupcol"));
    }

    @Test
    public void clicksOpenTheDetailLists() {
        ReportRuntime rt = query("101,102,103,104", "2026-01-01", "2026-12-31");
        int vat = find(rt, "华东公司", "增值税");
        // Each detail row keeps its drill-down filter as JSON in filtejson: org, tax type, system,
        // area group and currency ids, plus the period start skssqq.
        Map<String, Object> json = JsonUtil.fromJson(rt.rows().get(vat).getString("filtejson"), Map.class);
        assertEquals(Arrays.asList(101L, 1L, 1L, 1L, 1L), Arrays.asList(json.get("org"), json.get("taxtype"), json.get("taxationsys"),
                json.get("taxareagroup"), json.get("currency")));
        assertEquals("2026-01-01", DAY.format(json.get("skssqq")));
        // The provision link opens tctsa_provision_tjsjb by the ids of the rows behind the amount.
        assertEquals("tctsa_provision_tjsjb [6001, 6002] null", click(rt, "jtamount", vat));
        // Declared VAT opens the VAT declaration list, with 3101 twice among the pk ids and a
        // filter limiting entries to tax type 1.
        assertEquals("tcvat_zzs_declare_list [3101, 3101, 3102] entryentity.taxtypes = 1", click(rt, "sbamount", vat));
        assertEquals("bdtaxr_pay_record [7001, 7005] null", click(rt, "sjamount", vat));
        int stamp = find(rt, "华东公司", "印花税");
        rt.click("jtamount", stamp);
        // Stamp tax has no provision link, only this tip.
        assertEquals("tip: 暂不支持固定填报事项超链接跳转。", lastMessage(rt));
        // Its declared amount opens the general declaration list, filtered by item name and the
        // query period.
        assertEquals("totf_tysb_declare_main [8201] ((entryentity.zspm in ('印花税') and entryentity.startdate >= '2026-01-01 00:00:00')"
                + " and entryentity.enddate <= '2026-12-31 00:00:00')", click(rt, "sbamount", stamp));
        assertEquals("bdtaxr_pay_record [7008] null", click(rt, "sjamount", stamp));
        int ccs = find(rt, "华东公司", "车船税");
        rt.click("jtamount", ccs);
        // Vehicle tax has no provision details, so only a tip appears.
        assertEquals("tip: 无详细数据", lastMessage(rt));
        // Its declared amount opens tcret_query_report, filtered by tax type 11 and the period.
        assertEquals("tcret_query_report [8101] ((entryentity.taxtype = 11 and entryentity.startdate >= '2026-01-01 00:00:00')"
                + " and entryentity.enddate <= '2026-12-31 00:00:00')", click(rt, "sbamount", ccs));
        assertEquals("bdtaxr_pay_record [7009] null", click(rt, "sjamount", ccs));
        rt.click("sjamount", find(rt, "华南公司", "增值税"));
        // A paid amount with no payment record behind it leaves a tip instead of a form.
        assertEquals("tip: 无缴纳单详细数据", lastMessage(rt));
        // Overseas paid amounts open the refund bill list gtcp_taxpay_refund_bill.
        assertEquals("gtcp_taxpay_refund_bill [7501] null", click(rt, "sjamount", find(rt, "新加坡公司", "GST")));
        // 小计 and 合计 rows carry "0" and no link: a click opens nothing.
        int shownAndMessages = rt.shownForms().size() + rt.messages().size();
        int total = rt.rows().size() - 1;
        // Total and subtotal rows hold the string "0" in filtejson.
        assertEquals("0", rt.rows().get(total).getString("filtejson"));
        rt.click("jtamount", total);
        rt.click("sbamount", total - 1);
        assertEquals(shownAndMessages, rt.shownForms().size() + rt.messages().size());
    }

    @Test
    public void filterSummaryAndReset() {
        ReportRuntime rt = query("101,102", "2026-11-01", "2026-11-30", "taxationsys=1", "taxtype=1,3", "taxarea=1",
                "dimension=2", "convertcurrency=1", "exratetable=1");
        // Ids such as taxtype=1,3 and dimension=2 come back as names; the convert currency caption
        // ends the summary.
        assertEquals("税务组织: 华东公司;上海分公司;  开始日期: 2026-11;  结束日期: 2026-11;  税收制度: 中国;  税种: 增值税;企业所得税;"
                + "  税区分组: 华东税区;  分类维度: 税种;  折算币种: 人民币", rt.filterSummary());
        // reset restores the defaults: one org, dimension "1", no convert currency and a start
        // date of 1 January.
        rt.reset();
        assertEquals(1, ((List<?>) rt.model().getValue("orgs")).size());
        assertEquals("1", rt.model().getValue("dimension"));
        assertNull(rt.model().getValue("convertcurrency"));
        Calendar c = Calendar.getInstance();
        c.set(Calendar.MONTH, Calendar.JANUARY);
        c.set(Calendar.DAY_OF_MONTH, 1);
        assertEquals(DAY.format(c.getTime()), DAY.format(rt.model().getValue("startdate")));
    }
}
