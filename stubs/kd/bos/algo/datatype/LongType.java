// Stand-in of the host platform (kd.bos): the Long field type. Not the real API.
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

public class LongType extends DataType {
}
