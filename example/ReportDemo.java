/*
 * Runs a report form from the command line: it loads the data file through StandInDb, opens the
 * form by id, prints the model's field values, then runs each further argument as a command
 * against the ReportRuntime. After the opening and after every command, printNew prints only the
 * messages, view calls and shown forms added since the last print, and main keeps those three
 * counts between commands. printResult gets column captions from captions, which flattens column
 * groups, then prints each row indented by its tree level. show turns model values into short
 * text.
 */
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.StandInDb;
import kd.bos.report.ReportRuntime;

/**
 * Opens a report form on the stand-in runtime and runs the commands of the command line:
 * ReportDemo &lt;form id&gt; &lt;data file&gt; [field=value | pick:field | query | click:field:row | reset] ...
 */
public class ReportDemo {
    public static void main(String[] args) {
        // The form id and the data file are required; commands are optional.
        if (args.length < 2) {
            System.out.println("usage: ReportDemo <form id> <data file> [field=value | pick:field | query | click:field:row | reset] ...");
            return;
        }
        StandInDb.load(args[1]);
        ReportRuntime rt = ReportRuntime.open(args[0]);
        System.out.println("== open " + args[0]);
        printModel(rt);
        // The counts start at zero so that whatever opening the form produced is printed; the
        // returned message count and the current form and call sizes become the baseline for the
        // first command.
        int messages = printNew(rt, 0, 0, 0);
        int forms = rt.shownForms().size();
        int calls = rt.viewCalls().size();
        // Commands start at index 2 because args[0] and args[1] are the form id and the data file.
        for (int i = 2; i < args.length; i++) {
            String cmd = args[i];
            System.out.println("== " + cmd);
            if ("query".equals(cmd)) {
                if (rt.query()) {
                    printResult(rt);
                } else {
                    System.out.println("  query refused");
                }
            } else if ("reset".equals(cmd)) {
                rt.reset();
                printModel(rt);
            } else if (cmd.startsWith("pick:")) {
                // substring(5) drops the "pick:" prefix, so "pick:org" lists the candidate rows of
                // field org.
                for (DynamicObject row : rt.pick(cmd.substring(5))) {
                    System.out.println("  " + row.get("id") + "  " + row.get("number") + "  " + row.get("name"));
                }
            } else if (cmd.startsWith("click:")) {
                // "click:amount:3" splits into ["click", "amount", "3"]; with no row part parts[2]
                // throws, and a non-numeric row makes parseInt throw.
                String[] parts = cmd.split(":");
                int row = Integer.parseInt(parts[2]);
                // A row at or past the current row count is rejected here instead of being passed
                // to click.
                if (row < rt.rows().size()) {
                    rt.click(parts[1], row);
                } else {
                    System.out.println("  no row " + row);
                }
            } else if (cmd.contains("=")) {
                // The split is at the first '=', so "name=a=b" sets name to "a=b".
                rt.set(cmd.substring(0, cmd.indexOf('=')), cmd.substring(cmd.indexOf('=') + 1));
            } else {
                System.out.println("  unknown command");
            }
            // printNew must run before the counts are refreshed, or this command's output would be
            // counted as already printed.
            messages = printNew(rt, messages, forms, calls);
            forms = rt.shownForms().size();
            calls = rt.viewCalls().size();
        }
    }

    private static void printModel(ReportRuntime rt) {
        for (Map.Entry<String, Object> e : rt.model().getDataEntity().getValues().entrySet()) {
            System.out.println("  " + e.getKey() + " = " + show(e.getValue()));
        }
    }

    private static void printResult(ReportRuntime rt) {
        // Maps field key to caption; a shown key missing from the map prints as "null" in the
        // header.
        Map<String, String> captions = new HashMap<>();
        captions(rt.columns(), "", captions);
        List<String> keys = rt.shownColumnKeys();
        List<String> line = new ArrayList<>();
        for (String key : keys) {
            line.add(captions.get(key));
        }
        System.out.println("  columns: " + String.join(" | ", line));
        for (int row = 0; row < rt.rows().size(); row++) {
            line.clear();
            for (String key : keys) {
                line.add(rt.cell(row, key));
            }
            // Each tree level adds two spaces, so a row at level 2 is indented by four.
            String indent = String.join("", Collections.nCopies(rt.level(row), "  "));
            System.out.println("  " + row + ": " + indent + String.join(" | ", line));
        }
        System.out.println("  filter: " + (rt.filterSummary() == null ? "(none)" : rt.filterSummary()));
    }

    /**
     * Group captions build up a prefix: a column "Amount" under group "Tax" is stored as
     * "Tax/Amount", and nested groups add one more "Name/" each.
     */
    private static void captions(List<AbstractReportColumn> columns, String group, Map<String, String> out) {
        for (AbstractReportColumn c : columns) {
            if (c instanceof ReportColumnGroup) {
                captions(((ReportColumnGroup) c).getChildren(), group + c.getCaption() + "/", out);
            } else {
                out.put(((ReportColumn) c).getFieldKey(), group + c.getCaption());
            }
        }
    }

    /** Prints the messages, view calls and forms that came since the counts given; returns the message count. */
    private static int printNew(ReportRuntime rt, int messages, int forms, int calls) {
        // The saved counts must not be above the current sizes, or subList throws; with 3 printed
        // and 5 now, messages 3 and 4 are printed.
        for (String m : rt.messages().subList(messages, rt.messages().size())) {
            System.out.println("  " + m);
        }
        for (String c : rt.viewCalls().subList(calls, rt.viewCalls().size())) {
            System.out.println("  view: " + c);
        }
        for (FormShowParameter f : rt.shownForms().subList(forms, rt.shownForms().size())) {
            StringBuilder sb = new StringBuilder("  form shown: formId=" + f.getFormId());
            if (f instanceof ListShowParameter) {
                ListShowParameter list = (ListShowParameter) f;
                sb.append(", billFormId=").append(list.getBillFormId());
                // The QFilters are copied so that adding the single filter below leaves the
                // parameter's own list unchanged.
                List<Object> filters = new ArrayList<>(list.getListFilterParameter().getQFilters());
                if (list.getListFilterParameter().getFilter() != null) {
                    filters.add(list.getListFilterParameter().getFilter());
                }
                sb.append(", filters=").append(filters).append(", pkIds=").append(list.getLinkQueryPkIdCollection());
            }
            sb.append(", caption=").append(f.getCaption()).append(", params=").append(f.getCustomParams());
            System.out.println(sb);
        }
        return rt.messages().size();
    }

    /**
     * Dates print as yyyy-MM-dd; an object with an fbasedataid property prints that nested object,
     * and any other object prints as "id name"; collections print their items recursively in
     * brackets; null prints as "".
     */
    private static String show(Object v) {
        if (v instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd").format((Date) v);
        }
        if (v instanceof DynamicObject) {
            DynamicObject o = (DynamicObject) v;
            return o.containsProperty("fbasedataid") ? show(o.get("fbasedataid")) : o.get("id") + " " + o.get("name");
        }
        if (v instanceof Collection) {
            List<String> list = new ArrayList<>();
            for (Object o : (Collection<?>) v) {
                list.add(show(o));
            }
            return "[" + String.join(", ", list) + "]";
        }
        return v == null ? "" : v.toString();
    }
}
