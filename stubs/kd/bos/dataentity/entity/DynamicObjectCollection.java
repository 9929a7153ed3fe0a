// Stand-in of the host platform (kd.bos): DynamicObjectCollection, a list of data rows. Not the real API.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private static final long serialVersionUID = 1L;
}
