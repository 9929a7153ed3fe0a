// Stand-in of the host platform (kd.bos): a date field. Not the real API.
package kd.bos.entity.property;

public class DateProp extends FieldProp {
}
