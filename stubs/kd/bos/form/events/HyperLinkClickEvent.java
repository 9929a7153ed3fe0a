// Stand-in of the host platform (kd.bos): a hyperlink click on a list cell; the source is the list. Not the real API.
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;

public class HyperLinkClickEvent extends EventObject {
    private final DynamicObject rowData;
    private final String fieldName;
    private final int rowIndex;

    public HyperLinkClickEvent(Object source, DynamicObject rowData, String fieldName, int rowIndex) {
        super(source);
        this.rowData = rowData;
        this.fieldName = fieldName;
        this.rowIndex = rowIndex;
    }

    public DynamicObject getRowData() {
        return rowData;
    }

    public String getFieldName() {
        return fieldName;
    }

    public int getRowIndex() {
        return rowIndex;
    }
}
