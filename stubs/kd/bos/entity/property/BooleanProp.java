// Stand-in of the host platform (kd.bos): a checkbox field. Not the real API.
package kd.bos.entity.property;

public class BooleanProp extends FieldProp {
}
