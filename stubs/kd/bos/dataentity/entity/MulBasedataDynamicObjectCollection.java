// Stand-in of the host platform (kd.bos): the value of a multi-basedata field (rows holding "fbasedataid"). Not the real API.
package kd.bos.dataentity.entity;

public class MulBasedataDynamicObjectCollection extends DynamicObjectCollection {

    private static final long serialVersionUID = 1L;
}
