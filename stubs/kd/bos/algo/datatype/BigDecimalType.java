// Stand-in of the host platform (kd.bos): the BigDecimal field type. Not the real API.
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

public class BigDecimalType extends DataType {
}
