package kd.taxc.tctsa.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.report.ReportRuntime;

/** The shown cells of report rows as text, for the report tests. */
public final class ReportLines {

    private ReportLines() {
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
}
