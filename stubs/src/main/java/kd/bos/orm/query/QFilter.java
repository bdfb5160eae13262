/*
 * Stand-in for the platform class of that name: a condition on a property, joined with "and".
 * Numbers compare by value, dates with date strings, a reference by its id.
 */
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {

    private final String property;

    private final String cp;

    private final Object value;

    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        ands.add(filter);
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public boolean test(DynamicObject obj) {
        Object actual = obj.get(property);
        if (actual instanceof DynamicObject) {
            actual = ((DynamicObject) actual).get("id");
        }
        boolean match;
        if ("in".equals(cp)) {
            Collection<?> values = value instanceof Collection ? (Collection<?>) value : Arrays.asList((Object[]) value);
            Object one = actual;
            match = values.stream().anyMatch(v -> compare(one, v) == 0);
        } else {
            int c = compare(actual, value);
            switch (cp) {
                case "=": match = c == 0; break;
                case "!=": match = c != 0; break;
                case ">": match = c != NULL && c > 0; break;
                case ">=": match = c != NULL && c >= 0; break;
                case "<": match = c != NULL && c < 0; break;
                case "<=": match = c != NULL && c <= 0; break;
                // Operators the platform also accepts, such as like or not in, throw here.
                default: throw new IllegalArgumentException("unknown compare: " + cp);
            }
        }
        return match && ands.stream().allMatch(f -> f.test(obj));
    }

    private static final int NULL = Integer.MIN_VALUE;

    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == b ? 0 : NULL;
        }
        if (a instanceof Date || b instanceof Date) {
            return DynamicObject.toDate(a).compareTo(DynamicObject.toDate(b));
        }
        if (a instanceof Number || b instanceof Number) {
            try {
                return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
            } catch (NumberFormatException e) {
                return NULL;
            }
        }
        return Objects.equals(a.toString(), b.toString()) ? 0 : a.toString().compareTo(b.toString()) < 0 ? -1 : 1;
    }

    /** True when the object meets every filter. */
    public static boolean testAll(QFilter[] filters, DynamicObject obj) {
        return filters == null || Arrays.stream(filters).allMatch(f -> f == null || f.test(obj));
    }
}
