// Stand-in of the host platform (kd.bos): a control of a form view. Not the real API.
package kd.bos.form.control;

public class Control {
    private final String key;

    public Control(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
