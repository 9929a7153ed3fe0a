// Stand-in of the host platform (kd.bos): a basedata (reference) field. Not the real API.
package kd.bos.entity.property;

public class BasedataProp extends FieldProp {
    private String baseEntityId;

    /** The entity whose rows the field refers to. */
    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }
}
