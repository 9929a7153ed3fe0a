// Stand-in of the host platform (kd.bos): the in-memory DataSet behind Algo. Not the real API.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.StandInOrm;

/**
 * A list of rows and a read position. Iteration moves the position; every operation takes the rows
 * not yet read into a new, independent DataSet.
 */
final class ListDataSet implements DataSet {

    private final RowMeta meta;
    private final List<Object[]> rows;
    private int pos;

    ListDataSet(RowMeta meta, List<Object[]> rows) {
        this.meta = meta;
        this.rows = rows;
    }

    /** The rows not read yet. */
    List<Object[]> rest() {
        return new ArrayList<>(rows.subList(pos, rows.size()));
    }

    /** The value of a field; an unknown field is an error, as on the host. */
    static Object value(RowMeta meta, Object[] row, String field) {
        int i = meta.getFieldIndex(field);
        if (i < 0) {
            throw new IllegalArgumentException("DataSet has no field " + field + ": " + Arrays.toString(meta.getFieldNames()));
        }
        return i < row.length ? row[i] : null;
    }

    @Override
    public RowMeta getRowMeta() {
        return meta;
    }

    @Override
    public Iterator<Row> iterator() {
        return new Iterator<Row>() {
            @Override
            public boolean hasNext() {
                return pos < rows.size();
            }

            @Override
            public Row next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                return new ArrayRow(meta, rows.get(pos++));
            }
        };
    }

    @Override
    public DataSet copy() {
        return new ListDataSet(meta, rest());
    }

    @Override
    public DataSet union(DataSet other) {
        List<Object[]> all = rest();
        all.addAll(((ListDataSet) other).rest());
        return new ListDataSet(meta, all);
    }

    @Override
    public boolean isEmpty() {
        return pos >= rows.size();
    }

    @Override
    public DataSet[] splitByGroup(String[] groupFields) {
        Map<String, List<Object[]>> groups = new LinkedHashMap<>();
        for (Object[] r : rest()) {
            groups.computeIfAbsent(key(r, groupFields), k -> new ArrayList<>()).add(r);
        }
        List<DataSet> out = new ArrayList<>();
        for (List<Object[]> g : groups.values()) {
            out.add(new ListDataSet(meta, g));
        }
        return out.toArray(new DataSet[0]);
    }

    @Override
    public DataSet filter(String expr) {
        QFilter q = StandInOrm.parse(expr);
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : rest()) {
            if (StandInOrm.test(q, f -> Collections.singletonList(value(meta, r, f)))) {
                out.add(r);
            }
        }
        return new ListDataSet(meta, out);
    }

    @Override
    public DataSet orderBy(String[] fields) {
        List<Object[]> out = rest();
        StandInOrm.sort(out, fields, (r, f) -> value(meta, r, f));
        return new ListDataSet(meta, out);
    }

    @Override
    public DataSet select(String[] fields) {
        RowMeta m = project(meta, fields);
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : rest()) {
            Object[] n = new Object[fields.length];
            for (int i = 0; i < fields.length; i++) {
                n[i] = value(meta, r, fields[i]);
            }
            out.add(n);
        }
        return new ListDataSet(m, out);
    }

    @Override
    public DataSet distinct() {
        Map<String, Object[]> seen = new LinkedHashMap<>();
        for (Object[] r : rest()) {
            seen.putIfAbsent(key(r, meta.getFieldNames()), r);
        }
        return new ListDataSet(meta, new ArrayList<>(seen.values()));
    }

    @Override
    public GroupbyDataSet groupBy(String[] fields) {
        return new GroupbyDataSet(this, fields);
    }

    @Override
    public JoinDataSet leftJoin(DataSet right) {
        return new JoinDataSet(this, (ListDataSet) right);
    }

    @Override
    public void close() {
        pos = rows.size();
    }

    /** The key of a row over some fields; numbers compare by value. */
    String key(Object[] r, String[] fields) {
        StringBuilder b = new StringBuilder();
        for (String f : fields) {
            b.append(StandInOrm.key(value(meta, r, f))).append('\u0001');
        }
        return b.toString();
    }

    /** A RowMeta of some fields of another, with their types. */
    static RowMeta project(RowMeta meta, String[] fields) {
        DataType[] types = new DataType[fields.length];
        for (int i = 0; i < fields.length; i++) {
            int idx = meta.getFieldIndex(fields[i]);
            if (idx < 0) {
                throw new IllegalArgumentException("DataSet has no field " + fields[i]);
            }
            types[i] = meta.getDataTypes()[idx];
        }
        return new RowMeta(fields.clone(), types);
    }

    /** A row read from a DataSet. */
    static final class ArrayRow implements Row {

        private final RowMeta meta;
        private final Object[] values;

        ArrayRow(RowMeta meta, Object[] values) {
            this.meta = meta;
            this.values = values;
        }

        @Override
        public Object get(String field) {
            return value(meta, values, field);
        }

        @Override
        public Object get(int index) {
            return index < values.length ? values[index] : null;
        }

        @Override
        public String getString(String field) {
            Object v = get(field);
            return v == null ? null : String.valueOf(v);
        }

        @Override
        public Long getLong(String field) {
            return StandInOrm.toLong(get(field));
        }

        @Override
        public BigDecimal getBigDecimal(String field) {
            return StandInOrm.toDecimal(get(field));
        }
    }
}
