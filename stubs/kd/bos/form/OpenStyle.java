// Stand-in of the host platform (kd.bos): the open style of a form. Not the real API.
package kd.bos.form;

public class OpenStyle {
    private ShowType showType;

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }
}
