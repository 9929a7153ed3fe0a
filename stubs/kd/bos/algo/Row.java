// Stand-in of the host platform (kd.bos): Row, one row of a DataSet. Not the real API.
package kd.bos.algo;

import java.math.BigDecimal;

public interface Row {

    Object get(String field);

    Object get(int index);

    /** String.valueOf the value, null for null. */
    String getString(String field);

    /** Numbers and numeric text converted, null for null. */
    Long getLong(String field);

    /** Numbers and numeric text converted, null for null. */
    BigDecimal getBigDecimal(String field);
}
