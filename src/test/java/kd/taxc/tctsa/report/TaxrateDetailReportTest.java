/*
 * Drives the tax rate detail report form through ReportRuntime against rows that StandInDb loads
 * from example/data.json. The tests cover defaults on open, picker contents, query refusals,
 * computed rates with prior-year and reference columns, grouped subtotals, declaration links, the
 * filter summary and levy-type filtering. Each test opens the form, sets filter fields as text,
 * runs query, then reads cells, shown column keys or messages. Helpers turn rows into id lists or
 * pipe-joined strings, so each whole row is compared in one assertion. Some tests change the
 * StandInDb context (user, org) or rows partway through to reach other branches.
 */
package kd.taxc.tctsa.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.StandInDb;
import kd.bos.report.ReportRuntime;

import org.junit.Before;
import org.junit.Test;
import static kd.taxc.tctsa.report.ReportTestSupport.open;

/** Tax rate detail report (tctsa_taxrate_detail_rpt) through the stand-in runtime on example/data.json. */
public class TaxrateDetailReportTest {

    /**
     * Form id handed to every ReportRuntime.open and open call in this class.
     */
    private static final String FORM = "tctsa_taxrate_detail_rpt";
    /**
     * Default column set for row(): the per-row cells the long expected strings list in this
     * order, ending with the declaration id under sbbid.
     */
    private static final String[] ROW_KEYS = {"orgcol", "taxtypecol", "skssqqzcol", "ynsecol", "ynsrcol", "sflcol",
            "sntqynsecol", "sntqsrcol", "sntqsflcol", "tbbdlcol", "pjsflcol", "pcfdcol", "ckqjcol", "sbbid"};

    /**
     * Runs before every test, so each test begins with its own load of example/data.json.
     */
    @Before
    public void load() {
        StandInDb.load("example/data.json");
    }

    /** The ids of basedata rows (or of the rows under "fbasedataid" of a multi-basedata value). */
    private static List<Long> ids(List<DynamicObject> rows, String key) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : rows) {
            // The key is fbasedataid for multi-basedata entries and id for picker rows.
            ids.add(row.getLong(key));
        }
        return ids;
    }

    private static List<Long> ids(ReportRuntime rt, String field) {
        // A multi-basedata field's model value is a DynamicObjectCollection whose entries hold the
        // chosen basedata under fbasedataid, so an empty selection gives an empty list.
        return ids((DynamicObjectCollection) rt.model().getValue(field), "fbasedataid");
    }

    /** The cells of row i under keys (ROW_KEYS when none) joined by "|". */
    private static String row(ReportRuntime rt, int i, String... keys) {
        StringBuilder sb = new StringBuilder();
        // An empty varargs array falls back to ROW_KEYS, so row(rt, i) compares the full default
        // row.
        for (String key : keys.length == 0 ? ROW_KEYS : keys) {
            // The separator goes before every cell but the first, and empty cells still add
            // theirs, which is why expected strings contain runs like "||||".
            sb.append(sb.length() == 0 ? "" : "|").append(rt.cell(i, key));
        }
        return sb.toString();
    }

    /** The first shown column key, then the cell under key of every row. */
    private static List<String> cells(ReportRuntime rt, String key) {
        List<String> list = new ArrayList<>();
        // Leading with the first shown column lets one assertion check both which dimension column
        // the report put first and the order of values down the column.
        list.add(rt.shownColumnKeys().get(0));
        for (int i = 0; i < rt.rows().size(); i++) {
            list.add(rt.cell(i, key));
        }
        return list;
    }

    @Test
    public void openSetsPreviousMonthOrgAndSystem() {
        ReportRuntime rt = ReportRuntime.open(FORM);
        // Expected default period: the first to the last day of the month before today.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MONTH, -1);
        c.set(Calendar.DAY_OF_MONTH, 1);
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
        assertEquals(f.format(c.getTime()), f.format(rt.model().getValue("startdate")));
        // getActualMaximum gives 28 to 31 depending on the month, matching the end date the report
        // sets.
        c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
        assertEquals(f.format(c.getTime()), f.format(rt.model().getValue("enddate")));
        assertEquals(Arrays.asList(101L), ids(rt, "orgs"));
        assertEquals(Arrays.asList(1L), ids(rt, "taxsystems"));
        StandInDb.context().put("orgId", 105L); // not permitted: first permitted org
        rt = ReportRuntime.open(FORM);
        // With org 105 refused, the report falls back to org 100, the first of the permitted orgs
        // 100 to 103 the picker test lists.
        assertEquals(Arrays.asList(100L), ids(rt, "orgs"));
        assertEquals(Arrays.asList(1L), ids(rt, "taxsystems"));
        StandInDb.context().put("orgId", 104L); // tax org without system 1: its first system
        assertEquals(Arrays.asList(2L), ids(ReportRuntime.open(FORM), "taxsystems"));
        StandInDb.rows("bastax_taxorg").get(4).put("entryentity", new ArrayList<>()); // tax org 104 with no system
        rt = ReportRuntime.open(FORM);
        assertEquals(Arrays.asList(104L), ids(rt, "orgs"));
        // With its system entries cleared, org 104 is still chosen but the tax system field stays
        // empty.
        assertTrue(ids(rt, "taxsystems").isEmpty());
        StandInDb.context().put("userId", 2L); // no permitted org
        rt = ReportRuntime.open(FORM);
        assertTrue(ids(rt, "orgs").isEmpty() && ids(rt, "taxsystems").isEmpty());
    }

    @Test
    public void pickersOfferPermittedOrgsOfSystemAndRateTaxTypes() {
        ReportRuntime rt = ReportRuntime.open(FORM);
        // With the default system 1, the picker offers only the permitted orgs having that system;
        // 104 appears once the system filter is cleared.
        assertEquals(Arrays.asList(100L, 101L, 102L, 103L), ids(rt.pick("orgs"), "id"));
        // Switching to system 2 narrows the org picker to 104 alone.
        rt.set("taxsystems", "2");
        assertEquals(Arrays.asList(104L), ids(rt.pick("orgs"), "id"));
        rt.set("taxsystems", "");
        assertEquals(Arrays.asList(100L, 101L, 102L, 103L, 104L), ids(rt.pick("orgs"), "id"));
        StandInDb.rows("bd_taxationsys").add(new HashMap<>(Collections.singletonMap("id", 3L))); // a system no org has
        rt.set("taxsystems", "3");
        // A system no tax org carries gives an empty picker, not the full org list.
        assertEquals(Collections.emptyList(), ids(rt.pick("orgs"), "id"));
        // With system 3 still set, the tax type picker lists types 1, 3, 7, 101 and 102.
        assertEquals(Arrays.asList(1L, 3L, 7L, 101L, 102L), ids(rt.pick("taxtypes"), "id"));
    }

    @Test
    public void queryChecksRefuseWithTheirError() {
        // Each case is a list of settings for open, where "key=" clears a field; the empty case
        // keeps the defaults, and that alone draws the tax type error.
        String[][] cases = {{"taxtypes=1", "taxsystems="}, {"taxtypes=1", "orgs="}, {}, {"taxtypes=1", "enddate="},
                {"taxtypes=1", "startdate=2026-12-01", "enddate=2026-11-30"},
                {"taxtypes=1", "startdate=2025-11-01", "enddate=2026-11-30"}};
        // errors[i] is the one message expected for cases[i]; the last two cases start after they
        // end, or span 2025-11 to 2026-11 across two years.
        String[] errors = {"税收制度不能为空", "税务组织不能为空", "税种不能为空。", "起止日期必须同时维护。",
                "开始月份不能大于结束月份，请重新选择。", "不支持跨年度查询，请重新选择查询范围。"};
        for (int i = 0; i < cases.length; i++) {
            ReportRuntime rt = open(FORM, cases[i]);
            // A refused query returns false and leaves exactly one error message.
            assertFalse(rt.query());
            assertEquals(Collections.singletonList("error: " + errors[i]), rt.messages());
        }
    }

    @Test
    public void queryGivesRatesPriorYearAndReferenceRates() {
        ReportRuntime rt = open(FORM, "taxtypes=1,3,7", "startdate=2026-11-01", "enddate=2026-11-30", "showsntq=true", "showcksfl=true");
        assertTrue(rt.query());
        assertEquals(Arrays.asList("orgcol", "taxpayer", "taxsystemcol", "taxareagroupcol", "taxtypecol", "skssqqzcol",
                "ynsecol", "ynsrcol", "sflcol", "sntqynsecol", "sntqsrcol", "sntqsflcol", "tbbdlcol", "pjsflcol", "pcfdcol",
                "ckqjcol", "managareascol", "industrynamecol", "sbbnocol", "tabletype", "sbbid"), rt.shownColumnKeys());
        // Three tax type rows for org 101 in November, then the total row.
        assertEquals(4, rt.rows().size());
        // VAT rate 35000 / 1000000 = 3.50%, prior 24000 / 800000 = 3.00%, change (3.50 - 3.00) /
        // 3.00 = 16.67%; against the 3.00% reference the deviation is also 16.67%.
        assertEquals("华东公司|增值税|2026-11-01~2026-11-30|35000.00|1000000.00|3.50%|24000.00|800000.00|3.00%|16.67%|3.00%|16.67%|2.00%~5.00%|3101", row(rt, 0));
        assertEquals("华东公司|企业所得税|2026-11-01~2026-11-30|25000.00|1000000.00|2.50%|18000.00|900000.00|2.00%|25.00%|2.00%|25.00%|1.00%~3.00%|3601", row(rt, 1));
        // property tax: (12000 - 2000) / 1000000, prior (10000 - 2000) / 1000000
        assertEquals("华东公司|房产税|2026-11-01~2026-11-30|12000.00|1000000.00|1.00%|10000.00|1000000.00|0.80%|25.00%|1.00%|0.00%|0.50%~1.50%|3701", row(rt, 2));
        // The total subtracts the type-7 reduction: (72000 - 2000) / 3000000 = 2.33%, prior (52000
        // - 2000) / 2700000 = 1.85%. The change uses the rounded rates: (2.33 - 1.85) / 1.85 =
        // 25.95%. Reference cells stay empty and sbbid is -1.
        assertEquals("合计|||72000.00|3000000.00|2.33%|52000.00|2700000.00|1.85%|25.95%||||-1", row(rt, 3));
        assertEquals("一般纳税人|华东区|制造业|ZZS-202611-0101|zzsybnsr", row(rt, 0, "taxpayer", "managareascol", "industrynamecol", "sbbnocol", "tabletype"));
        rt = open(FORM, "taxtypes=7", "startdate=2026-11-01", "enddate=2026-11-30");
        rt.query();
        // Selecting type 7 inserts jnsecol between ynsecol and ynsrcol, at positions 6 to 8 of the
        // shown keys.
        assertEquals("ynsecol|jnsecol|ynsrcol", String.join("|", rt.shownColumnKeys().subList(6, 9)));
        // Row 1 carries the 2000.00 reduction that the total rates subtract.
        assertEquals("2000.00", rt.cell(1, "jnsecol"));
    }

    @Test
    public void showtotalGroupsByDimensionWithOverseasRows() {
        // dimension=02 groups by management area, so managareascol becomes the first shown column
        // and each group ends in a subtotal row with sbbid 0.
        ReportRuntime rt = open(FORM, "taxsystems=1,2", "orgs=101,102,103,104", "taxtypes=1,3,7,101,102", "startdate=2026-07-01",
                "enddate=2026-11-30", "showsntq=true", "showcksfl=true", "showtotal=true", "dimension=02");
        rt.query();
        assertEquals("managareascol", rt.shownColumnKeys().get(0));
        assertEquals(13, rt.rows().size());
        // Quarter-period CIT: 25500 / 500000 = 5.10%, prior 20250 / 450000 = 4.50%, change (5.10 -
        // 4.50) / 4.50 = 13.33%; the reference cells are empty.
        assertEquals("新加坡公司|Corporate Income Tax|2026-07-01~2026-09-30|25500.00|500000.00|5.10%|20250.00|450000.00|4.50%|13.33%||||9002", row(rt, 0));
        // GST: 9000 / 100000 = 9.00%, prior 7600 / 95000 = 8.00%, change 12.50%; against the 8.50%
        // reference, (9.00 - 8.50) / 8.50 = 5.88%.
        assertEquals("新加坡公司|GST|2026-11-01~2026-11-30|9000.00|100000.00|9.00%|7600.00|95000.00|8.00%|12.50%|8.50%|5.88%|7.00%~9.00%|9001", row(rt, 1));
        assertEquals("GST registered|海外区|批发业", row(rt, 1, "taxpayer", "managareascol", "industrynamecol"));
        // Area subtotal: 34500 / 600000 = 5.75%, prior 27850 / 545000 = 5.11%, so the change is
        // (5.75 - 5.11) / 5.11 = 12.52%.
        assertEquals("海外区|34500.00|600000.00|5.75%|12.52%|0", row(rt, 2, "managareascol", "ynsecol", "ynsrcol", "sflcol", "tbbdlcol", "sbbid"));
        // 华东区: 101 Oct+Nov VAT, CIT, property tax and 102 VAT, CIT; only type 7 reduces: (124000 - 2000) / 4900000
        assertEquals("华东区|124000.00|4900000.00|2.49%|97500.00|4300000.00|2.22%|12.16%", row(rt, 9, "managareascol", "ynsecol", "ynsrcol", "sflcol", "sntqynsecol", "sntqsrcol", "sntqsflcol", "tbbdlcol"));
        // The VAT rate of 华南公司 falls from 4500 / 150000 = 3.00% to 2000 / 200000 = 1.00%, giving
        // -66.67%, and sits at (1.00 - 1.50) / 1.50 = -33.33% against its reference.
        assertEquals("华南公司|增值税|2026-11-01~2026-11-30|2000.00|200000.00|1.00%|4500.00|150000.00|3.00%|-66.67%|1.50%|-33.33%|1.00%~3.00%|3301", row(rt, 10));
        // Grand total: (160500 - 2000) / 5700000 = 2.78%, prior (129850 - 2000) / 4995000 = 2.56%,
        // change (2.78 - 2.56) / 2.56 = 8.59%.
        assertEquals("合计|160500.00|5700000.00|2.78%|129850.00|4995000.00|2.56%|8.59%|-1", row(rt, 12, "managareascol", "ynsecol", "ynsrcol", "sflcol", "sntqynsecol", "sntqsrcol", "sntqsflcol", "tbbdlcol", "sbbid"));
        rt.set("dimension", "04");
        rt.query();
        // Groups by tabletype follow one another, each closed by a 0 subtotal, with the -1 total
        // last.
        assertEquals(Arrays.asList("tabletype", "9002", "0", "3102", "3101", "3201", "0", "3601", "3602", "0", "3701", "0",
                "3301", "0", "9001", "0", "-1"), cells(rt, "sbbid"));
        // zzsybnsr: 101 Oct, Nov and 102 Nov; 3.21% against 60500 / 1950000 = 3.10%
        assertEquals("zzsybnsr|77000.00|2400000.00|3.21%|3.55%", row(rt, 5, "tabletype", "ynsecol", "ynsrcol", "sflcol", "tbbdlcol"));
        // The total row puts its label under the dimension column and leaves orgcol empty.
        assertEquals("合计|", row(rt, 15, "tabletype", "orgcol"));
        rt.set("taxareagroups", "1");
        rt.set("industryname", "1");
        rt.set("dimension", "03");
        rt.query();
        // The tax area group and industry filters drop the 9001 and 9002 rows; grouping by
        // industry with dimension=03 then leaves a single subtotal before the total.
        assertEquals(Arrays.asList("industrynamecol", "3102", "3101", "3601", "3701", "3201", "3602", "0", "-1"), cells(rt, "sbbid"));
    }

    @Test
    public void clickSbbnoOpensDeclarationOrRefusesOverseas() {
        ReportRuntime rt = open(FORM, "taxsystems=1,2", "orgs=101,104", "taxtypes=1,8,101", "startdate=2026-07-01", "enddate=2026-11-30");
        rt.query();
        // Without showtotal, detail rows are followed only by the -1 total; sbbid ties each row to
        // its declaration.
        assertEquals(Arrays.asList("orgcol", "8201", "3102", "3101", "9001", "-1"), cells(rt, "sbbid"));
        // Row 2 (3101) is clicked before row 0 (8201), so shownForms holds the VAT list first.
        rt.click("sbbnocol", 2);
        rt.click("sbbnocol", 0);
        ListShowParameter zzs = (ListShowParameter) rt.shownForms().get(0);
        // The 3101 declaration opens tcvat_zzs_declare_list, linked by its own id.
        assertEquals("tcvat_zzs_declare_list" + Arrays.asList(3101L), zzs.getBillFormId() + zzs.getLinkQueryPkIdCollection());
        ListShowParameter tysb = (ListShowParameter) rt.shownForms().get(1);
        // The 8201 declaration opens totf_tysb_declare_main instead.
        assertEquals("totf_tysb_declare_main" + Arrays.asList(8201L), tysb.getBillFormId() + tysb.getLinkQueryPkIdCollection());
        // Row 3 holds overseas declaration 9001: the click opens no form and leaves only an error
        // message.
        rt.click("sbbnocol", 3);
        assertEquals(2, rt.shownForms().size());
        assertEquals(Collections.singletonList("error: 暂不支持海外税超链接。"), rt.messages());
    }

    @Test
    public void filterSummaryDimensionRefreshAndClearingSystems() {
        ReportRuntime rt = open(FORM, "taxtypes=1,3", "startdate=2026-11-01", "enddate=2026-11-30");
        rt.query();
        // Each filled filter shows as "caption: value", separated by a semicolon and two spaces;
        // multi-valued fields join names with a bare semicolon, and dates show as year-month.
        assertEquals("税收制度: 中国;  税务组织: 华东公司;  税种: 增值税;企业所得税;  开始日期: 2026-11;  结束日期: 2026-11;  分类维度: 组织",
                rt.filterSummary());
        rt.set("dimension", "02");
        // Changing only the dimension asks the view to refresh.
        assertTrue(rt.viewCalls().contains("refresh"));
        rt.set("taxsystems", "");
        // Clearing the tax system also clears the chosen orgs.
        assertTrue(ids(rt, "orgs").isEmpty());
    }

    @Test
    public void ratesNeedIncomeAndPriorYearKeyMatchesPeriod() {
        // October and November both fall in the range, so VAT has one row per month; type 4 has
        // tax in the data but no income.
        ReportRuntime rt = open(FORM, "taxtypes=1,3,4", "startdate=2026-10-01", "enddate=2026-11-30", "showsntq=true");
        rt.query();
        // VAT Oct finds its own prior month; IIT has no income: no rate, no change
        assertEquals("华东公司|增值税|2026-10-01~2026-10-31|27000.00|900000.00|3.00%|22500.00|750000.00|3.00%|0.00%||||3102", row(rt, 0));
        // With 0.00 income the rate, the prior rate and every change cell stay empty, while the
        // amounts still show.
        assertEquals("华东公司|个人所得税|2026-11-01~2026-11-30|5600.00|0.00||5100.00|0.00||||||3801", row(rt, 3));
        // no type-7 row: the total's reduction stays empty
        assertNull(rt.rows().get(4).get("jnsecol"));
        // Row 4 is the total: the amounts still add up when no type-7 row is present.
        assertEquals("92600.00", rt.cell(4, "ynsecol"));
    }

    @Test
    public void referenceRateMatchesValidityAndIndustry() {
        // rows 401-403 of tdm_ref_taxrate miss the period or the industry; 404 covers 2026-07-01~2026-09-30 exactly
        ReportRuntime rt = open(FORM, "taxtypes=8", "startdate=2026-07-01", "enddate=2026-09-30", "showcksfl=true");
        rt.query();
        // Rate 0.03% against the 0.04% reference gives (0.03 - 0.04) / 0.04 = -25.00%; the range
        // comes from row 404.
        assertEquals("0.03%|0.04%|-25.00%|0.02%~0.06%", row(rt, 0, "sflcol", "pjsflcol", "pcfdcol", "ckqjcol"));
    }

    @Test
    public void thirdPartyRowsOnlyWithSelfDeclaredLevyType() {
        ReportRuntime rt = open(FORM, "taxsystems=2", "orgs=104", "taxtypes=101", "startdate=2026-11-01", "enddate=2026-11-30",
                "levytype=dkdj,hdzs");
        rt.query();
        // With levy types dkdj and hdzs, declaration 9001 of org 104 yields no rows at all, not
        // even a total.
        assertEquals(0, rt.rows().size());
        rt.set("levytype", "zxsb");
        rt.query();
        assertEquals(Arrays.asList("orgcol", "9001", "-1"), cells(rt, "sbbid"));
        // An empty levy type gives the same rows as zxsb here.
        rt.set("levytype", "");
        rt.query();
        assertEquals(Arrays.asList("orgcol", "9001", "-1"), cells(rt, "sbbid"));
    }
}
