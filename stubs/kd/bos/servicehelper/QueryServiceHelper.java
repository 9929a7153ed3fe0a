// Stand-in of the host platform (kd.bos): QueryServiceHelper, queries on the stand-in database. Not the real API.
package kd.bos.servicehelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMetaFactory;
import kd.bos.algo.input.CollectionInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.StandInOrm;

/**
 * Flat query results: one property per select item, named by its alias or the path as written; a
 * bare reference gives its id. Filters are evaluated when the call is made.
 */
public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        return query(entity, selectFields, filters, null);
    }

    /** orderBy like "org.number asc,skssqq desc", or null. */
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy) {
        DynamicObjectCollection out = new DynamicObjectCollection();
        for (Map<String, Object> row : StandInOrm.query(entity, selectFields, filters, orderBy)) {
            out.add(new DynamicObject(row));
        }
        return out;
    }

    /** The first row, or null. */
    public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * The same rows as query, as a DataSet. Field types are guessed from the values, which are kept as
     * they are: Long gives LongType, Long and BigDecimal BigDecimalType, anything else StringType.
     */
    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy) {
        List<String[]> items = StandInOrm.selectItems(selectFields);
        List<Map<String, Object>> rows = StandInOrm.query(entity, selectFields, filters, orderBy);
        String[] names = new String[items.size()];
        DataType[] types = new DataType[items.size()];
        List<Object[]> data = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            data.add(row.values().toArray());
        }
        for (int i = 0; i < names.length; i++) {
            names[i] = items.get(i)[1];
            for (Object[] r : data) {
                if (r[i] instanceof BigDecimal || r[i] instanceof Long && types[i] == null) {
                    types[i] = r[i] instanceof Long ? DataType.LongType : DataType.BigDecimalType;
                } else if (r[i] != null && !(r[i] instanceof Long)) {
                    types[i] = DataType.StringType;
                    break;
                }
            }
            types[i] = types[i] == null ? DataType.StringType : types[i];
        }
        return Algo.create(algoKey).createDataSet(new CollectionInput(RowMetaFactory.createRowMeta(names, types), data));
    }
}
