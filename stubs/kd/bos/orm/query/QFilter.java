// Stand-in of the host platform (kd.bos): QFilter, a query condition tree. Not the real API.
package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * One condition (property, compare type, value) followed by and/or parts, taken left to right.
 * and/or change this filter and return it. Evaluation is done by the stand-in ORM when a query is
 * made; toString() writes the text that DataSet.filter reads.
 */
public class QFilter {

    final String property;
    final String cp;
    final Object value;
    final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(QFilter other) {
        return nest("and", other);
    }

    public QFilter and(String property, String cp, Object value) {
        return nest("and", new QFilter(property, cp, value));
    }

    public QFilter or(String property, String cp, Object value) {
        return nest("or", new QFilter(property, cp, value));
    }

    QFilter nest(String op, QFilter other) {
        nests.add(new Object[]{op, other});
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** Property of the first condition. */
    public String getProperty() {
        return property;
    }

    /** Compare type of the first condition. */
    public String getCP() {
        return cp;
    }

    /** Value of the first condition, as given. */
    public Object getValue() {
        return value;
    }

    /** E.g. {@code (a in (1, 2) and b like '%x#y')}; strings quoted, dates as 'yyyy-MM-dd HH:mm:ss'. */
    @Override
    public String toString() {
        boolean list = value instanceof Collection || value != null && value.getClass().isArray();
        String v = text(value);
        String s = property + " " + cp + " " + (cp.trim().toLowerCase().endsWith("in") && !list ? "(" + v + ")" : v);
        for (Object[] n : nests) {
            s = "(" + s + " " + n[0] + " " + n[1] + ")";
        }
        return s;
    }

    private static String text(Object v) {
        if (v == null) {
            return "null";
        }
        if (v instanceof Collection || v.getClass().isArray()) {
            StringJoiner j = new StringJoiner(", ", "(", ")");
            if (v instanceof Collection) {
                ((Collection<?>) v).forEach(x -> j.add(text(x)));
            } else {
                for (int i = 0; i < Array.getLength(v); i++) {
                    j.add(text(Array.get(v, i)));
                }
            }
            return j.toString();
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        if (v instanceof Number || v instanceof Boolean) {
            return v.toString();
        }
        if (v instanceof Date) {
            return "'" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v) + "'";
        }
        if (v instanceof DynamicObject) {
            return text(((DynamicObject) v).get("id"));
        }
        return "'" + String.valueOf(v).replace("'", "''") + "'";
    }
}
