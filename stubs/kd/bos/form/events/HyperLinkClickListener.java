// Stand-in of the host platform (kd.bos): listener of hyperlink clicks in a list. Not the real API.
package kd.bos.form.events;

public interface HyperLinkClickListener {
    void hyperLinkClick(HyperLinkClickEvent evt);
}
