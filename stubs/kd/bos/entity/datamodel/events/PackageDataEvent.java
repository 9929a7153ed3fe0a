// Stand-in of the host platform (kd.bos): the event that formats one report cell; the source is its column. Not the real API.
package kd.bos.entity.datamodel.events;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;

public class PackageDataEvent extends EventObject {
    private final DynamicObject rowData;
    private Object formatValue;
    private final Collection<String> noLinkKey = new ArrayList<>();

    public PackageDataEvent(Object column, DynamicObject rowData, Object formatValue) {
        super(column);
        this.rowData = rowData;
        this.formatValue = formatValue;
    }

    public DynamicObject getRowData() {
        return rowData;
    }

    public Object getFormatValue() {
        return formatValue;
    }

    public void setFormatValue(Object formatValue) {
        this.formatValue = formatValue;
    }

    /** Keys of the cells of this row shown without a hyperlink. */
    public Collection<String> getNoLinkKey() {
        return noLinkKey;
    }
}
