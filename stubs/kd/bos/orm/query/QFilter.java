/*
 * Stand-in for the host platform's query filter: a property compared with "=", "!=" or "in",
 * joined to further filters by and(). Whole numbers compare by value.
 */
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> andFilters = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        andFilters.add(filter);
        return this;
    }

    public boolean test(DynamicObject record) {
        Object actual = record.get(property);
        boolean matched = switch (cp) {
            case "=" -> same(actual, value);
            case "!=" -> !same(actual, value);
            case "in" -> ((Collection<?>) value).stream().anyMatch(item -> same(actual, item));
            default -> throw new IllegalArgumentException("unknown compare type: " + cp);
        };
        return matched && andFilters.stream().allMatch(filter -> filter.test(record));
    }

    /**
     * Numbers compare only after truncation to long, so 2.5 matches 2 in this stub, whereas the
     * platform's database query keeps the fractional part.
     */
    private static boolean same(Object left, Object right) {
        if (left instanceof Number && right instanceof Number) {
            return ((Number) left).longValue() == ((Number) right).longValue();
        }
        return Objects.equals(left, right);
    }
}
