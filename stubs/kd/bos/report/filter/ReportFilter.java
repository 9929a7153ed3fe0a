// Stand-in of the host platform (kd.bos): the filter panel of a report form. Not the real API.
package kd.bos.report.filter;

import kd.bos.form.control.Control;

public class ReportFilter extends Control {
    private final String showFilterFields;

    public ReportFilter(String key, String showFilterFields) {
        super(key);
        this.showFilterFields = showFilterFields;
    }

    /** JSON array text of the field keys shown in the filter summary. */
    public String getShowFilterFields() {
        return showFilterFields;
    }
}
