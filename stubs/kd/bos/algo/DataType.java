// Stand-in of the host platform (kd.bos): DataType, the type of a DataSet field. Not the real API.
package kd.bos.algo;

/**
 * A field type. The stand-in never checks values against it.
 */
public abstract class DataType {

    public static final kd.bos.algo.datatype.StringType StringType = new kd.bos.algo.datatype.StringType();
    public static final kd.bos.algo.datatype.LongType LongType = new kd.bos.algo.datatype.LongType();
    public static final kd.bos.algo.datatype.BigDecimalType BigDecimalType = new kd.bos.algo.datatype.BigDecimalType();
}
