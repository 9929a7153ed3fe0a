// Stand-in of the host platform (kd.bos): the String field type. Not the real API.
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

public class StringType extends DataType {
}
