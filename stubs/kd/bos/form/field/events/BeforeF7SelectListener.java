// Stand-in of the host platform (kd.bos): listener called before an F7 picker opens. Not the real API.
package kd.bos.form.field.events;

@FunctionalInterface
public interface BeforeF7SelectListener {
    void beforeF7Select(BeforeF7SelectEvent evt);
}
