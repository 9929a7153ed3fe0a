// Stand-in of the host platform (kd.bos): the left-join step of a DataSet. Not the real API.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * leftJoin(right).on(a, b).select(l, r).finish(): one row per matching pair; a left row with no
 * match (or a null key) gets null right-hand fields.
 */
public class JoinDataSet {

    private final ListDataSet left;
    private final ListDataSet right;
    private final List<Object[]> leftRows;
    private final List<Object[]> rightRows;
    private String leftField;
    private String rightField;
    private String[] leftFields;
    private String[] rightFields;

    JoinDataSet(ListDataSet left, ListDataSet right) {
        this.left = left;
        this.right = right;
        this.leftRows = left.rest();
        this.rightRows = right.rest();
        this.leftFields = left.getRowMeta().getFieldNames();
        this.rightFields = right.getRowMeta().getFieldNames();
    }

    public JoinDataSet on(String leftField, String rightField) {
        this.leftField = leftField;
        this.rightField = rightField;
        return this;
    }

    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        this.leftFields = leftFields;
        this.rightFields = rightFields;
        return this;
    }

    public DataSet finish() {
        String[] on = {rightField};
        Map<String, List<Object[]>> index = new LinkedHashMap<>();
        for (Object[] rightRow : rightRows) {
            if (ListDataSet.value(right.getRowMeta(), rightRow, rightField) != null) {
                index.computeIfAbsent(right.key(rightRow, on), k -> new ArrayList<>()).add(rightRow);
            }
        }
        List<Object[]> out = new ArrayList<>();
        for (Object[] leftRow : leftRows) {
            List<Object[]> matches = ListDataSet.value(left.getRowMeta(), leftRow, leftField) == null ? null
                    : index.get(left.key(leftRow, new String[]{leftField}));
            for (Object[] rightRow : matches == null ? Collections.<Object[]>singletonList(null) : matches) {
                Object[] n = new Object[leftFields.length + rightFields.length];
                for (int i = 0; i < leftFields.length; i++) {
                    n[i] = ListDataSet.value(left.getRowMeta(), leftRow, leftFields[i]);
                }
                for (int i = 0; rightRow != null && i < rightFields.length; i++) {
                    n[leftFields.length + i] = ListDataSet.value(right.getRowMeta(), rightRow, rightFields[i]);
                }
                out.add(n);
            }
        }
        String[] names = new String[leftFields.length + rightFields.length];
        DataType[] types = new DataType[names.length];
        RowMeta leftMeta = ListDataSet.project(left.getRowMeta(), leftFields);
        RowMeta rightMeta = ListDataSet.project(right.getRowMeta(), rightFields);
        for (int i = 0; i < names.length; i++) {
            boolean isLeft = i < leftFields.length;
            names[i] = isLeft ? leftFields[i] : rightFields[i - leftFields.length];
            types[i] = isLeft ? leftMeta.getDataTypes()[i] : rightMeta.getDataTypes()[i - leftFields.length];
        }
        return new ListDataSet(new RowMeta(names, types), out);
    }
}
