// Stand-in for the host platform: a query condition, evaluated in memory against rows.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Conditions are checked in memory against rows that are already loaded, with values compared by
 * the rules in compare; the platform's QFilter is instead turned into part of a database query.
 */
public class QFilter implements java.io.Serializable {
    private static final long serialVersionUID = 1L;
    private String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value instanceof long[] ? toList((long[]) value) : value;
    }

    public String getProperty() {
        return property;
    }

    public void __setProperty(String property) {
        this.property = property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public QFilter and(QFilter other) {
        if (other != null) {
            nests.add(new Object[] {"AND", other});
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter other) {
        if (other != null) {
            nests.add(new Object[] {"OR", other});
        }
        return this;
    }

    /** The conditions joined to this one; with includeSub also those joined to them. */
    public List<QFilterNest> getNests(boolean includeSub) {
        List<QFilterNest> all = new ArrayList<>();
        for (Object[] nest : nests) {
            QFilter joined = (QFilter) nest[1];
            all.add(new QFilterNest(joined));
            if (includeSub) {
                all.addAll(joined.getNests(true));
            }
        }
        return all;
    }

    public void clearNests() {
        nests.clear();
    }

    /** A condition joined to another. */
    public static class QFilterNest {
        private final QFilter filter;

        QFilterNest(QFilter filter) {
            this.filter = filter;
        }

        public QFilter getFilter() {
            return filter;
        }
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /** Whether the row meets this condition and those joined to it, left to right. */
    public boolean test(DynamicObject row) {
        boolean result = testOwn(row);
        for (Object[] nest : nests) {
            boolean other = ((QFilter) nest[1]).test(row);
            result = "AND".equals(nest[0]) ? result && other : result || other;
        }
        return result;
    }

    public static boolean testAll(QFilter[] filters, DynamicObject row) {
        for (QFilter f : filters == null ? new QFilter[0] : filters) {
            if (f != null && !f.test(row)) {
                return false;
            }
        }
        return true;
    }

    private boolean testOwn(DynamicObject row) {
        List<Object> found = new ArrayList<>();
        if (property.matches("[0-9.\\-]+")) {
            found.add(property);
        } else {
            values(row, property, found);
        }
        if (found.isEmpty()) {
            found.add(null);
        }
        for (Object v : found) {
            if (meets(v)) {
                return true;
            }
        }
        return false;
    }

    /** The values at a path; entries give one value per row. */
    public static void values(Object at, String path, List<Object> out) {
        if (at instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) at) {
                values(row, path, out);
            }
            return;
        }
        if (!(at instanceof DynamicObject)) {
            out.add(path.equals("id") ? at : null);
            return;
        }
        DynamicObject obj = (DynamicObject) at;
        int dot = path.indexOf('.');
        if (dot < 0 || obj.containsProperty(path)) {
            out.add(obj.get(path));
        } else {
            values(obj.get(path.substring(0, dot)), path.substring(dot + 1), out);
        }
    }

    private boolean meets(Object v) {
        switch (cp) {
            case "is null":
                return isEmpty(v);
            case "is not null":
                return !isEmpty(v);
            case "in":
                return listed(v);
            case "not in":
                return !listed(v);
            case "like":
            case "ftlike":
                return v != null && text(v).matches(value.toString().replace("%", ".*").replace("_", "."));
            default:
                int c = compare(v, value);
                switch (cp) {
                    case "=":
                        return c == 0;
                    case "!=":
                    case "<>":
                        return c != 0;
                    case ">":
                        return c != Integer.MIN_VALUE && c > 0;
                    case ">=":
                        return c != Integer.MIN_VALUE && c >= 0;
                    case "<":
                        return c != Integer.MIN_VALUE && c < 0;
                    case "<=":
                        return c != Integer.MIN_VALUE && c <= 0;
                    default:
                        throw new IllegalArgumentException("operator " + cp);
                }
        }
    }

    private boolean listed(Object v) {
        Collection<?> items = value instanceof Collection ? (Collection<?>) value
            : value instanceof Object[] ? Arrays.asList((Object[]) value) : Arrays.asList(value);
        for (Object item : items) {
            if (compare(v, item) == 0) {
                return true;
            }
        }
        return false;
    }

    private static List<Object> toList(long[] values) {
        List<Object> list = new ArrayList<>();
        for (long v : values) {
            list.add(v);
        }
        return list;
    }

    private static boolean isEmpty(Object v) {
        v = v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
        return v == null || "".equals(v) || v instanceof Number && ((Number) v).doubleValue() == 0;
    }

    private static String text(Object v) {
        return v instanceof DynamicObject ? String.valueOf(((DynamicObject) v).getPkValue()) : String.valueOf(v);
    }

    /** Compares as numbers where both sides are numbers, as dates, else as text; MIN_VALUE for a null side. */
    static int compare(Object a, Object b) {
        a = a instanceof DynamicObject ? ((DynamicObject) a).getPkValue() : a;
        b = b instanceof DynamicObject ? ((DynamicObject) b).getPkValue() : b;
        if (a == null || b == null) {
            return a == b ? 0 : Integer.MIN_VALUE;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return bool(a) == bool(b) ? 0 : 1;
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        if (x != null && y != null) {
            return x.compareTo(y);
        }
        return a.toString().compareTo(b.toString());
    }

    private static boolean bool(Object v) {
        return v instanceof Boolean ? (Boolean) v : "1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString());
    }

    private static BigDecimal number(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        return v instanceof String && ((String) v).matches("-?\\d+(\\.\\d+)?") ? new BigDecimal((String) v) : null;
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder(property).append(' ').append(cp);
        if (value != null) {
            Object shown = value instanceof Object[] ? Arrays.asList((Object[]) value) : value;
            if (shown instanceof Collection) {
                List<String> items = new ArrayList<>();
                ((Collection<?>) shown).forEach(i -> items.add(String.valueOf(i)));
                items.sort(null);
                shown = items;
            }
            s.append(' ').append(shown instanceof String ? "'" + shown + "'" : shown);
        }
        for (Object[] nest : nests) {
            s.append(' ').append(nest[0]).append(" (").append(nest[1]).append(')');
        }
        return s.toString();
    }
}
