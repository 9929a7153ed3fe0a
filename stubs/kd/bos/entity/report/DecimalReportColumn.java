// Stand-in of the host platform (kd.bos): a decimal column of a report list. Not the real API.
package kd.bos.entity.report;

public class DecimalReportColumn extends ReportColumn {
}
