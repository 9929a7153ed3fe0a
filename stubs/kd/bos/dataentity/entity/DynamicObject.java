// Stand-in of the host platform (kd.bos): DynamicObject, a data row as a property map. Not the real API.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.orm.query.StandInOrm;

/**
 * Properties by name (case-sensitive). A getter first looks for the exact key; "a.b" otherwise
 * navigates into the DynamicObject (or Map) held under "a".
 */
public class DynamicObject {

    private final Map<String, Object> values;

    public DynamicObject() {
        this.values = new LinkedHashMap<>();
    }

    /** Keeps the map's order; values are stored as given. */
    public DynamicObject(Map<String, Object> values) {
        this.values = new LinkedHashMap<>(values);
    }

    /** Stand-in internal: the live property map. */
    public Map<String, Object> getValues() {
        return values;
    }

    /** Stand-in internal: whether the exact key exists. */
    public boolean containsProperty(String prop) {
        return values.containsKey(prop);
    }

    @SuppressWarnings("unchecked")
    public Object get(String prop) {
        if (values.containsKey(prop)) {
            return values.get(prop);
        }
        for (int dot = prop.indexOf('.'); dot >= 0; dot = prop.indexOf('.', dot + 1)) {
            String head = prop.substring(0, dot);
            if (values.containsKey(head)) {
                Object v = values.get(head);
                String rest = prop.substring(dot + 1);
                if (v instanceof DynamicObject) {
                    return ((DynamicObject) v).get(rest);
                }
                if (v instanceof Map) {
                    return new DynamicObject((Map<String, Object>) v).get(rest);
                }
                return "id".equals(rest) ? v : null;
            }
        }
        return null;
    }

    public void set(String prop, Object value) {
        values.put(prop, value);
    }

    public String getString(String prop) {
        Object v = get(prop);
        return v == null ? null : String.valueOf(v);
    }

    /** 0 for null; numbers and numeric text converted; a reference gives its id. */
    public long getLong(String prop) {
        Long v = StandInOrm.toLong(get(prop));
        return v == null ? 0L : v;
    }

    /** ZERO for null; numbers and numeric text converted. */
    public BigDecimal getBigDecimal(String prop) {
        BigDecimal v = StandInOrm.toDecimal(get(prop));
        return v == null ? BigDecimal.ZERO : v;
    }

    public Date getDate(String prop) {
        return StandInOrm.toDate(get(prop));
    }

    @SuppressWarnings("unchecked")
    public DynamicObject getDynamicObject(String prop) {
        Object v = get(prop);
        return v instanceof DynamicObject ? (DynamicObject) v
                : v instanceof Map ? new DynamicObject((Map<String, Object>) v) : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String prop) {
        Object v = get(prop);
        return v instanceof DynamicObjectCollection ? (DynamicObjectCollection) v : null;
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
