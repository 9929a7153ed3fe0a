// Stand-in of the host platform (kd.bos): the group-by step of a DataSet. Not the real API.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.StandInOrm;

/**
 * groupBy(fields).sum(a).sum(b).finish(): the group fields, then the sums under the same names.
 * Groups keep first-seen order; null values are left out of a sum (all null gives null).
 */
public class GroupbyDataSet {

    private final ListDataSet source;
    private final List<Object[]> rows;
    private final String[] fields;
    private final List<String> sums = new ArrayList<>();

    GroupbyDataSet(ListDataSet source, String[] fields) {
        this.source = source;
        this.rows = source.rest();
        this.fields = fields;
    }

    public GroupbyDataSet sum(String field) {
        sums.add(field);
        return this;
    }

    public DataSet finish() {
        RowMeta meta = source.getRowMeta();
        int n = fields.length;
        Map<String, Object[]> groups = new LinkedHashMap<>();
        for (Object[] r : rows) {
            Object[] group = groups.computeIfAbsent(source.key(r, fields), k -> {
                Object[] groupRow = new Object[n + sums.size()];
                for (int i = 0; i < n; i++) {
                    groupRow[i] = ListDataSet.value(meta, r, fields[i]);
                }
                return groupRow;
            });
            for (int j = 0; j < sums.size(); j++) {
                BigDecimal v = StandInOrm.toDecimal(ListDataSet.value(meta, r, sums.get(j)));
                if (v != null) {
                    group[n + j] = group[n + j] == null ? v : ((BigDecimal) group[n + j]).add(v);
                }
            }
        }
        String[] names = new String[n + sums.size()];
        DataType[] types = new DataType[names.length];
        RowMeta keyMeta = ListDataSet.project(meta, fields);
        for (int i = 0; i < names.length; i++) {
            names[i] = i < n ? fields[i] : sums.get(i - n);
            types[i] = i < n ? keyMeta.getDataTypes()[i] : DataType.BigDecimalType;
        }
        return new ListDataSet(new RowMeta(names, types), new ArrayList<>(groups.values()));
    }
}
