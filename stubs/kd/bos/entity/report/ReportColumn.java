// Stand-in of the host platform (kd.bos): a leaf column of a report list. Not the real API.
package kd.bos.entity.report;

import kd.bos.dataentity.entity.LocaleString;

public class ReportColumn extends AbstractReportColumn {
    private String fieldKey = "";
    private String fieldType;
    private ColumnStyle style;
    private boolean hide;
    private LocaleString width;

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public void setStyle(ColumnStyle style) {
        this.style = style;
    }

    public boolean isHide() {
        return hide;
    }

    public void setHide(boolean hide) {
        this.hide = hide;
    }

    public void setWidth(LocaleString width) {
        this.width = width;
    }
}
