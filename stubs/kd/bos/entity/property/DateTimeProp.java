// Stand-in of the host platform (kd.bos): a date-time field. Not the real API.
package kd.bos.entity.property;

public class DateTimeProp extends FieldProp {
}
