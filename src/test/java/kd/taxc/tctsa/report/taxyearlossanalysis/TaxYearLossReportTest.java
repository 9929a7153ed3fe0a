/*
 * Checks the annual loss report: the checks on open and on switching display, and loss columns for
 * up to eleven years ending at the chosen year. A five- or ten-year limit hides the oldest columns
 * and leaves them out of the totals. The carry-forward totals are checked in tile and step
 * display, as is that two query plug-ins keep their captions apart. Queries through the helper use
 * orgs 101 to 103 and the year 2025.
 */
package kd.taxc.tctsa.report.taxyearlossanalysis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.orm.StandInDb;
import kd.bos.report.ReportRuntime;
import static kd.taxc.tctsa.report.ReportTestSupport.date;
import static kd.taxc.tctsa.report.ReportTestSupport.line;
import static kd.taxc.tctsa.report.ReportTestSupport.param;

public class TaxYearLossReportTest {

    private static final String FORM = "tctsa_taxyearloss_rpt";

    /**
     * Column keys oldest first; a five-year limit shows only indexes 5 to 10, a ten-year limit all
     * eleven.
     */
    private static final List<String> YEARS = Arrays.asList("pretenyear", "prenineyear", "preeightyear", "presevenyear",
            "presixyear", "prefiveyear", "prefouryear", "prethreeyear", "pretwoyear", "preoneyear", "thisyear");

    @BeforeClass
    public static void loadData() {
        StandInDb.load("example/data.json");
    }

    /**
     * Opens a fresh form, fills the filters and requires the query to pass, so each caller starts
     * from the same state.
     */
    private static ReportRuntime query(String yearlimit, String showtype) {
        ReportRuntime rt = ReportRuntime.open(FORM);
        rt.set("orgs", "101,102,103");
        rt.set("startdate", "2025-01-01");
        rt.set("yearlimit", yearlimit);
        rt.set("showtype", showtype);
        assertTrue(rt.query());
        return rt;
    }

    /**
     * Captions of the columns not hidden, in column order, joined by "|".
     */
    private static String captions(ReportRuntime rt) {
        List<String> captions = new ArrayList<>();
        for (AbstractReportColumn c : rt.columns()) {
            if (!((ReportColumn) c).isHide()) {
                captions.add(c.getCaption().toString());
            }
        }
        return String.join("|", captions);
    }

    @Test
    public void checksShowtypeChangeAndPicker() {
        ReportRuntime rt = ReportRuntime.open(FORM);
        // With nothing chosen, the missing period is reported first.
        assertFalse(rt.query());
        assertEquals("error: 请先选择查询期间。", rt.messages().get(0));
        rt.set("startdate", "2025-01-01");
        assertFalse(rt.query());
        assertEquals("error: 展示方式为平铺时，税务组织必填。", rt.messages().get(1));
        // Step display triggers a refresh and no other view call.
        rt.set("showtype", "2");
        assertEquals(Arrays.asList("refresh"), rt.viewCalls());
        // Back to tile without orgs is refused and undone: showtype stays "2".
        rt.set("showtype", "1");
        assertEquals("error: 展示方式为平铺时，税务组织必填。", rt.messages().get(2));
        assertEquals("2", rt.model().getValue("showtype"));
        // Step with no org runs and gives an empty result.
        assertTrue(rt.query());
        assertEquals(0, rt.rows().size());

        List<Long> offered = new ArrayList<>();
        for (DynamicObject row : rt.pick("orgs")) {
            offered.add(row.getLong("id"));
        }
        assertEquals(Arrays.asList(100L, 101L, 102L, 103L, 104L), offered);
    }

    /** Five-year limit: the five oldest columns hidden and left out of the totals; tile rows flat, 合计 last. */
    @Test
    public void tileFiveYears() {
        // yearlimit "1" is the five-year limit, showtype "1" tile.
        ReportRuntime rt = query("1", "1");
        List<String> shown = new ArrayList<>(YEARS.subList(5, 11));
        shown.add(0, "orgcol");
        shown.addAll(Arrays.asList("nextyearloss", "currentyearloss"));
        assertEquals(shown, rt.shownColumnKeys());
        // Captions count back from the query year: 2025 gives 2020 to 2025.
        assertEquals("税务组织|2020年|2021年|2022年|2023年|2024年|2025年|年末可结转以后年度弥补的亏损额|当年可弥补的亏损额", captions(rt));
        assertEquals(4, rt.rows().size());
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            assertEquals(0, rt.level(i));
            lines.add(line(rt, i));
        }
        // Tile row order is not asserted, so rows are matched with contains; 101's 600000 is
        // 200000 + 300000 + 100000 over the shown years.
        assertTrue(lines.contains("华东公司|200000.00|0.00|300000.00|0.00|100000.00|0.00|600000.00|0.00"));
        // Line 10 of 上海分公司: kjz 0, so |-60000| - 0 - 20000 = 40000 can still be made up.
        assertTrue(lines.contains("上海分公司|0.00|80000.00|0.00|0.00|0.00|90000.00|170000.00|40000.00"));
        assertTrue(lines.contains("华南公司|0.00|0.00|0.00|0.00|0.00|150000.00|150000.00|0.00"));
        // The total adds the org rows: 600000 + 170000 + 150000 = 920000, and it sits at level 0
        // like them.
        assertEquals("合计|200000.00|80000.00|300000.00|0.00|100000.00|240000.00|920000.00|40000.00", line(rt, 3));
        assertEquals(0, rt.level(3));

        // A period chosen mid-year finds the same annual declarations.
        rt.set("startdate", "2025-06-01");
        assertTrue(rt.query());
        assertEquals(4, rt.rows().size());
        assertEquals("合计|200000.00|80000.00|300000.00|0.00|100000.00|240000.00|920000.00|40000.00", line(rt, 3));
    }

    /** Ten years: every column shown and totalled; step nests 上海分公司 under 华东公司 with summed nodes. */
    @Test
    public void tenYearsStepTree() {
        ReportRuntime rt = query("2", "1");
        assertEquals("税务组织|2015年|2016年|2017年|2018年|2019年|2020年|2021年|2022年|2023年|2024年|2025年|"
                + "年末可结转以后年度弥补的亏损额|当年可弥补的亏损额", captions(rt));
        // Ten years add the 30000 and 50000 of 2016 and 2017, lifting the total from 920000 to
        // 1000000.
        assertEquals("合计|0.00|30000.00|50000.00|0.00|0.00|200000.00|80000.00|300000.00|0.00|100000.00|240000.00|1000000.00|40000.00", line(rt, 3));

        rt = query("2", "2");
        // A node and an own row per org, with 102 nested in 101's node, then the total.
        assertEquals(7, rt.rows().size());
        String[] orgs = {"华东公司", "华东公司", "上海分公司", "上海分公司", "华南公司", "华南公司", "合计"};
        int[] levels = {0, 1, 1, 2, 0, 1, 0};
        for (int i = 0; i < 7; i++) {
            assertEquals(orgs[i], rt.cell(i, "orgcol"));
            assertEquals(levels[i], rt.level(i));
        }
        // 101's node is its own 650000 plus 102's 170000 = 820000, and its 40000 is 102's; the
        // total adds the nodes, 820000 + 180000 = 1000000.
        assertEquals("820000.00", rt.cell(0, "nextyearloss"));
        assertEquals("40000.00", rt.cell(0, "currentyearloss"));
        assertEquals("650000.00", rt.cell(1, "nextyearloss"));
        assertEquals("170000.00", rt.cell(2, "nextyearloss"));
        assertEquals("180000.00", rt.cell(4, "nextyearloss"));
        assertEquals("1000000.00", rt.cell(6, "nextyearloss"));
    }

    /** Two queries at once: each shows its own year and statistics years in its captions. */
    @Test
    public void queriesAtOnceKeepTheirOwnYear() throws Throwable {
        TaxYearLossAnalysisRptQueryPlugin first = new TaxYearLossAnalysisRptQueryPlugin();
        first.query(param("orgs", Arrays.asList(101L), "startdate", date("2025-01-01"), "yearlimit", "2",
                "showtype", "1", "showFlag", true), null);
        // The second plug-in queries org 102 for 2020 with the five-year limit, under which
        // pretenyear would be hidden.
        new TaxYearLossAnalysisRptQueryPlugin().query(param("orgs", Arrays.asList(102L), "startdate", date("2020-01-01"),
                "yearlimit", "1", "showtype", "1", "showFlag", true), null);
        ReportColumn column = new ReportColumn();
        column.setFieldKey("pretenyear");
        // The first plug-in must still label pretenyear 2015, ten years before its 2025, and keep
        // it shown; the second query's year and limit would break both.
        first.getColumns(Collections.singletonList(column));
        assertEquals("2015年", column.getCaption().toString());
        assertFalse(column.isHide());
    }
}
