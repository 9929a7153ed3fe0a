/*
 * Builds the row meta of a report data set from column descriptions, taking each column's field
 * key and data type.
 */
package kd.taxc.tctsa.common.util;

import java.util.List;

import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowMetaFactory;
import kd.taxc.tctsa.common.entity.RowMetaMsgInfo;

/**
 * Report data set helpers.
 */
public final class BizCommomUtil {

    private BizCommomUtil() {
    }

    /** Row meta of the columns, in list order. */
    public static RowMeta createRowMeta(List<RowMetaMsgInfo> cols) {
        String[] names = new String[cols.size()];
        DataType[] types = new DataType[cols.size()];
        // Names and types are filled at the same index, so column i keeps its own type and the
        // meta follows list order.
        for (int i = 0; i < cols.size(); i++) {
            names[i] = cols.get(i).getFieldKey();
            types[i] = cols.get(i).getDataType();
        }
        return RowMetaFactory.createRowMeta(names, types);
    }
}
