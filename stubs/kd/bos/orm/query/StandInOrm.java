// Stand-in of the host platform (kd.bos): the query engine behind the stand-in ORM and DataSet.filter. Not the real API.
package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.StandInDb;

/**
 * Stand-in internal, used by the other core stand-ins only: select lists and paths over StandInDb
 * rows, QFilter evaluation and parsing, ordering, and the value conversions shared by DynamicObject
 * and Row. Numbers compare by value whatever their type, a reference by its id, dates as dates.
 */
public final class StandInOrm {

    private StandInOrm() {
    }

    /** The items of a select list as {path, alias} ("path", "path alias" or "path as alias"). */
    public static List<String[]> selectItems(String select) {
        List<String[]> items = new ArrayList<>();
        for (String item : (select == null ? "" : select).split(",")) {
            String[] t = item.trim().split("\\s+");
            if (!t[0].isEmpty()) {
                items.add(new String[]{t[0], t[t.length - 1]});
            }
        }
        return items;
    }

    /**
     * The rows of an entity that pass the filters, as alias -> value maps in orderBy order
     * ("a asc,b desc"). Selecting a field of an entry list gives one row per entry (one row with
     * nulls when there are none); filters on that list then apply per entry.
     */
    public static List<Map<String, Object>> query(String entity, String select, QFilter[] filters, String orderBy) {
        List<String[]> items = selectItems(select);
        List<Map<String, Object>> bound = new ArrayList<>();
        for (Map<String, Object> row : StandInDb.rows(entity)) {
            for (Map<String, Object> b : expand(row, items)) {
                if (passes(b, filters)) {
                    bound.add(b);
                }
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            sort(bound, orderBy.split(","), (b, p) -> first(resolve(b, p)));
        }
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> b : bound) {
            Map<String, Object> r = new LinkedHashMap<>();
            for (String[] it : items) {
                r.put(it[1], first(resolve(b, it[0])));
            }
            out.add(r);
        }
        return out;
    }

    /** The whole rows of an entity that pass the filters, each once. */
    public static List<Map<String, Object>> rows(String entity, QFilter[] filters) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> row : StandInDb.rows(entity)) {
            if (passes(row, filters)) {
                out.add(row);
            }
        }
        return out;
    }

    /** Evaluates a filter; values gives the candidate values of a property (any may match). */
    public static boolean test(QFilter f, Function<String, List<Object>> values) {
        boolean r = false;
        for (Object c : values.apply(f.property)) {
            r = r || match(c, f.cp.trim().toLowerCase().replaceAll("\\s+", " "), f.value);
        }
        for (Object[] n : f.nests) {
            boolean next = test((QFilter) n[1], values);
            r = "or".equals(n[0]) ? r || next : r && next;
        }
        return r;
    }

    /** Parses the text written by QFilter.toString(). */
    public static QFilter parse(String expr) {
        Parser p = new Parser(expr);
        QFilter f = p.expr();
        p.ws();
        if (p.i < expr.length()) {
            throw p.error();
        }
        return f;
    }

    /** Stable sort by items "field [asc|desc]", nulls first when ascending. */
    public static <T> void sort(List<T> list, String[] items, BiFunction<T, String, Object> value) {
        Comparator<T> cmp = (x, y) -> 0;
        for (String item : items) {
            String[] t = item.trim().split("\\s+");
            if (!t[0].isEmpty()) {
                Comparator<T> c = (x, y) -> compare(value.apply(x, t[0]), value.apply(y, t[0]));
                cmp = cmp.thenComparing(t.length > 1 && "desc".equalsIgnoreCase(t[1]) ? c.reversed() : c);
            }
        }
        list.sort(cmp);
    }

    /** Orders two values, nulls first. */
    public static int compare(Object a, Object b) {
        a = idOf(a);
        b = idOf(b);
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number || b instanceof Number) {
            BigDecimal x = decimalOrNull(a);
            BigDecimal y = decimalOrNull(b);
            if (x != null && y != null) {
                return x.compareTo(y);
            }
        }
        if (a instanceof Date || b instanceof Date) {
            Date x = toDate(a);
            Date y = toDate(b);
            if (x != null && y != null) {
                return x.compareTo(y);
            }
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }

    /** A grouping key: numbers by value, references by id. */
    public static String key(Object v) {
        v = idOf(v);
        if (v == null) {
            return "\u0000";
        }
        BigDecimal d = v instanceof Number ? decimalOrNull(v) : null;
        return d == null ? String.valueOf(v) : d.signum() == 0 ? "0" : d.stripTrailingZeros().toPlainString();
    }

    /** Number, numeric text or reference id as Long; null for null or empty text. */
    public static Long toLong(Object v) {
        BigDecimal d = toDecimal(v);
        return d == null ? null : d.longValue();
    }

    /** Number, numeric text or reference id as BigDecimal; null for null or empty text. */
    public static BigDecimal toDecimal(Object v) {
        v = idOf(v);
        if (v == null || v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Long || v instanceof Integer || v instanceof Short || v instanceof Byte) {
            return BigDecimal.valueOf(((Number) v).longValue());
        }
        String s = v.toString().trim();
        return s.isEmpty() ? null : new BigDecimal(s);
    }

    /** A Date, epoch millis, or text yyyy-MM-dd[ HH:mm:ss[.SSS]] as Date; otherwise null. */
    public static Date toDate(Object v) {
        if (v instanceof Date || v == null) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        String s = v.toString().trim();
        String p = s.length() == 10 ? "yyyy-MM-dd" : s.length() == 19 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd HH:mm:ss.SSS";
        try {
            return new SimpleDateFormat(p).parse(s);
        } catch (ParseException e) {
            return null;
        }
    }

    private static Object idOf(Object v) {
        if (v instanceof Map) {
            return ((Map<?, ?>) v).get("id");
        }
        return v instanceof DynamicObject ? ((DynamicObject) v).get("id") : v;
    }

    private static BigDecimal decimalOrNull(Object v) {
        try {
            return toDecimal(v);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Conditions through one entry list hold on one and the same entry: the row passes when some entry meets them all. */
    private static boolean passes(Map<String, Object> row, QFilter[] filters) {
        for (QFilter f : filters == null ? new QFilter[0] : filters) {
            String head = f == null ? null : entryHead(row, f);
            if (head != null) {
                for (Object e : (List<?>) row.get(head)) {
                    Map<String, Object> b = new HashMap<>(row);
                    b.put(head, e);
                    if (passes(b, filters)) {
                        return true;
                    }
                }
                return false;
            }
        }
        for (QFilter f : filters == null ? new QFilter[0] : filters) {
            if (f != null && !test(f, p -> resolve(row, p))) {
                return false;
            }
        }
        return true;
    }

    /** The first non-empty entry list of the row that a condition of the filter goes through, else null. */
    private static String entryHead(Map<String, Object> row, QFilter f) {
        String head = f.property.split("\\.")[0];
        if (f.property.contains(".") && isEntries(row.get(head)) && !((List<?>) row.get(head)).isEmpty()) {
            return head;
        }
        for (Object[] n : f.nests) {
            head = entryHead(row, (QFilter) n[1]);
            if (head != null) {
                return head;
            }
        }
        return null;
    }

    private static boolean isEntries(Object v) {
        return v instanceof List && (((List<?>) v).isEmpty() || ((List<?>) v).get(0) instanceof Map);
    }

    /** One binding per entry of the first entry list that a select path goes through. */
    private static List<Map<String, Object>> expand(Map<String, Object> row, List<String[]> items) {
        for (String[] it : items) {
            String head = it[0].split("\\.")[0];
            Object v = row.get(head);
            if (isEntries(v)) {
                List<Map<String, Object>> out = new ArrayList<>();
                for (Object e : ((List<?>) v).isEmpty() ? Collections.singletonList(null) : (List<?>) v) {
                    Map<String, Object> b = new HashMap<>(row);
                    b.put(head, e);
                    out.add(b);
                }
                return out;
            }
        }
        return Collections.singletonList(row);
    }

    /** The values at a path: references are navigated, lists give all their elements, a reference at the end gives its id. */
    private static List<Object> resolve(Object root, String path) {
        List<Object> cur = Collections.singletonList(root);
        for (String part : path.split("\\.")) {
            List<Object> next = new ArrayList<>();
            for (Object o : cur) {
                Object v = o instanceof Map ? ((Map<?, ?>) o).get(part)
                        : o instanceof DynamicObject ? ((DynamicObject) o).get(part) : "id".equals(part) ? o : null;
                if (v instanceof Collection) {
                    next.addAll((Collection<?>) v);
                } else {
                    next.add(v);
                }
            }
            cur = next;
        }
        List<Object> out = new ArrayList<>();
        for (Object o : cur) {
            out.add(idOf(o));
        }
        return out;
    }

    private static Object first(List<Object> values) {
        return values.isEmpty() ? null : values.get(0);
    }

    private static boolean match(Object a, String op, Object v) {
        switch (op) {
            case "=":
                return eq(a, v);
            case "!=":
            case "<>":
                return !eq(a, v);
            case "in":
                return in(a, v);
            case "not in":
                return !in(a, v);
            case "like":
                return a != null && like(a, v);
            case ">":
                return a != null && v != null && compare(a, v) > 0;
            case ">=":
                return a != null && v != null && compare(a, v) >= 0;
            case "<":
                return a != null && v != null && compare(a, v) < 0;
            case "<=":
                return a != null && v != null && compare(a, v) <= 0;
            default:
                throw new IllegalArgumentException("Unsupported compare type: " + op);
        }
    }

    private static boolean eq(Object a, Object b) {
        a = idOf(a);
        b = idOf(b);
        return a == null || b == null ? a == b : compare(a, b) == 0;
    }

    private static boolean in(Object a, Object v) {
        if (v instanceof Collection) {
            for (Object e : (Collection<?>) v) {
                if (eq(a, e)) {
                    return true;
                }
            }
            return false;
        }
        if (v != null && v.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(v); i++) {
                if (eq(a, Array.get(v, i))) {
                    return true;
                }
            }
            return false;
        }
        return eq(a, v);
    }

    private static boolean like(Object a, Object pattern) {
        String p = "\\Q" + String.valueOf(pattern).replace("\\E", "\\E\\\\E\\Q").replace("%", "\\E.*\\Q") + "\\E";
        return Pattern.compile(p, Pattern.DOTALL).matcher(String.valueOf(a)).matches();
    }

    /** Reads what QFilter.toString writes: conditions, and/or, parentheses. */
    private static final class Parser {

        private final String s;
        private int i;

        Parser(String s) {
            this.s = s;
        }

        QFilter expr() {
            QFilter f = term();
            for (String w = peekWord(); "and".equals(w) || "or".equals(w); w = peekWord()) {
                word();
                f.nest(w, term());
            }
            return f;
        }

        QFilter term() {
            ws();
            if (peek() == '(') {
                i++;
                QFilter f = expr();
                expect(')');
                return f;
            }
            String prop = word();
            ws();
            String op;
            if ("=!<>".indexOf(peek()) >= 0) {
                int st = i;
                while ("=!<>".indexOf(peek()) >= 0) {
                    i++;
                }
                op = s.substring(st, i);
            } else {
                op = word().toLowerCase();
                op = "not".equals(op) ? "not " + word().toLowerCase() : op;
            }
            if (!op.endsWith("in")) {
                return new QFilter(prop, op, value());
            }
            List<Object> list = new ArrayList<>();
            expect('(');
            ws();
            while (peek() != ')') {
                list.add(value());
                ws();
                if (peek() == ',') {
                    i++;
                } else if (peek() != ')') {
                    throw error();
                }
                ws();
            }
            i++;
            return new QFilter(prop, op, list);
        }

        Object value() {
            ws();
            if (peek() == '\'') {
                StringBuilder b = new StringBuilder();
                for (i++; ; i++) {
                    if (i >= s.length()) {
                        throw error();
                    }
                    char c = s.charAt(i);
                    if (c == '\'' && i + 1 < s.length() && s.charAt(i + 1) == '\'') {
                        b.append(c);
                        i++;
                    } else if (c == '\'') {
                        i++;
                        return b.toString();
                    } else {
                        b.append(c);
                    }
                }
            }
            String w = word();
            if ("null".equalsIgnoreCase(w)) {
                return null;
            }
            if ("true".equalsIgnoreCase(w) || "false".equalsIgnoreCase(w)) {
                return Boolean.valueOf(w);
            }
            return w.matches("-?\\d+") ? Long.valueOf(w) : w.matches("-?\\d*\\.\\d+") ? new BigDecimal(w) : w;
        }

        String word() {
            ws();
            int st = i;
            while (i < s.length() && (Character.isLetterOrDigit(s.charAt(i)) || "_.-#$".indexOf(s.charAt(i)) >= 0)) {
                i++;
            }
            if (st == i) {
                throw error();
            }
            return s.substring(st, i);
        }

        String peekWord() {
            int save = i;
            ws();
            int st = i;
            while (i < s.length() && Character.isLetter(s.charAt(i))) {
                i++;
            }
            String w = s.substring(st, i).toLowerCase();
            i = save;
            return w;
        }

        void ws() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
                i++;
            }
        }

        char peek() {
            return i < s.length() ? s.charAt(i) : '\0';
        }

        void expect(char c) {
            ws();
            if (peek() != c) {
                throw error();
            }
            i++;
        }

        IllegalArgumentException error() {
            return new IllegalArgumentException("Cannot read filter at " + i + ": " + s);
        }
    }
}
