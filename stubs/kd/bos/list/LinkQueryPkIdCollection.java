// Stand-in of the host platform (kd.bos): the primary keys a list opened by a hyperlink shows. Not the real API.
package kd.bos.list;

import java.util.ArrayList;

public class LinkQueryPkIdCollection extends ArrayList<Object> {
    public LinkQueryPkIdCollection() {
    }
}
