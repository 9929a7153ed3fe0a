// Stand-in of the host platform (kd.bos): the rows behind a report list. Not the real API.
package kd.bos.report;

import kd.bos.dataentity.entity.DynamicObject;

public interface IReportListModel {
    DynamicObject getRowData(int rowIndex);
}
