// Stand-in of the host platform (kd.bos): the style of a report column. Not the real API.
package kd.bos.entity.report;

public class ColumnStyle {
    private String textAlign;

    public void setTextAlign(String textAlign) {
        this.textAlign = textAlign;
    }
}
