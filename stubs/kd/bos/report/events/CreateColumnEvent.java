// Stand-in of the host platform (kd.bos): the event after the report columns are made. Not the real API.
package kd.bos.report.events;

import java.util.List;

import kd.bos.entity.report.AbstractReportColumn;

public class CreateColumnEvent {
    private final List<AbstractReportColumn> columns;

    public CreateColumnEvent(List<AbstractReportColumn> columns) {
        this.columns = columns;
    }

    /** The live list. */
    public List<AbstractReportColumn> getColumns() {
        return columns;
    }
}
