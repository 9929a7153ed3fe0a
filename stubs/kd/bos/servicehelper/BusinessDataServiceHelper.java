// Stand-in of the host platform (kd.bos): BusinessDataServiceHelper, whole rows of the stand-in database. Not the real API.
package kd.bos.servicehelper;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.StandInOrm;

/**
 * Whole rows whatever the property list: references as DynamicObject, entry lists as
 * DynamicObjectCollection.
 */
public class BusinessDataServiceHelper {

    public static DynamicObject[] load(String entity, String selectProps, QFilter[] filters) {
        List<Map<String, Object>> rows = StandInOrm.rows(entity, filters);
        DynamicObject[] out = new DynamicObject[rows.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = toObject(rows.get(i));
        }
        return out;
    }

    /** The first row, or null. */
    public static DynamicObject loadSingle(String entity, String selectProps, QFilter[] filters) {
        DynamicObject[] rows = load(entity, selectProps, filters);
        return rows.length == 0 ? null : rows[0];
    }

    /** The row whose id is pk, or null. */
    public static DynamicObject loadSingle(Object pk, String entity) {
        return loadSingle(entity, "", new QFilter[]{new QFilter("id", "=", pk)});
    }

    @SuppressWarnings("unchecked")
    private static DynamicObject toObject(Map<String, Object> row) {
        DynamicObject o = new DynamicObject();
        for (Map.Entry<String, Object> e : row.entrySet()) {
            Object v = e.getValue();
            if (v instanceof Map) {
                v = toObject((Map<String, Object>) v);
            } else if (v instanceof List && (((List<?>) v).isEmpty() || ((List<?>) v).get(0) instanceof Map)) {
                DynamicObjectCollection c = new DynamicObjectCollection();
                for (Object x : (List<?>) v) {
                    c.add(toObject((Map<String, Object>) x));
                }
                v = c;
            }
            o.set(e.getKey(), v);
        }
        return o;
    }
}
