// Stand-in of the host platform (kd.bos): a multi-basedata field. Not the real API.
package kd.bos.entity.property;

public class MulBasedataProp extends FieldProp {
    private String baseEntityId;

    /** The entity whose rows the field refers to. */
    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }
}
