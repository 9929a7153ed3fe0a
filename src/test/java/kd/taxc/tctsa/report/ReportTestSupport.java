package kd.taxc.tctsa.report;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.report.ReportRuntime;

/** Opening a report form with field values, its rows' shown cells as text, and a query plug-in's param, for the report tests. */
public final class ReportTestSupport {

    private ReportTestSupport() {
    }

    /** Opens the form and sets field=value pairs in order. */
    public static ReportRuntime open(String form, String... sets) {
        ReportRuntime rt = ReportRuntime.open(form);
        set(rt, sets);
        return rt;
    }

    /** Sets field=value pairs in order. */
    public static void set(ReportRuntime rt, String... sets) {
        for (String s : sets) {
            rt.set(s.substring(0, s.indexOf('=')), s.substring(s.indexOf('=') + 1));
        }
    }

    /** The shown cells of a row, joined by "|". */
    public static String line(ReportRuntime rt, int row) {
        List<String> cells = new ArrayList<>();
        for (String key : rt.shownColumnKeys()) {
            cells.add(rt.cell(row, key));
        }
        return String.join("|", cells);
    }

    /** line() of every row. */
    public static List<String> lines(ReportRuntime rt) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rt.rows().size(); i++) {
            out.add(line(rt, i));
        }
        return out;
    }

    /** A query param with one filter item per name, value pair, as a form plug-in hands it on. */
    public static ReportQueryParam param(Object... pairs) {
        ReportQueryParam param = new ReportQueryParam();
        for (int i = 0; i < pairs.length; i += 2) {
            FilterItemInfo item = new FilterItemInfo();
            item.setPropName((String) pairs[i]);
            item.setValue(pairs[i + 1]);
            param.getFilter().getFilterItems().add(item);
        }
        return param;
    }

    /** The distinct values of a field in a query's rows, sorted. */
    public static Set<String> values(DataSet ds, String field) {
        Set<String> values = new TreeSet<>();
        for (Row row : ds) {
            values.add(row.getString(field));
        }
        return values;
    }

    /** A yyyy-MM-dd date. */
    public static Date date(String day) throws ParseException {
        return new SimpleDateFormat("yyyy-MM-dd").parse(day);
    }
}
