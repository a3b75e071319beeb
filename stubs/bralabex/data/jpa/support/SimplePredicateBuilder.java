package bralabex.data.jpa.support;

import java.util.Collection;

import javax.persistence.criteria.Path;
import javax.persistence.criteria.Predicate;

/**
 * Stand-in for the framework module bralabex.data: compares one dotted property with a value.
 */
public class SimplePredicateBuilder extends PredicateBuilder {

    public enum Op {
        /** equal; a null value matches null */
        EQ,
        /** a LIKE pattern */
        LIKE,
        /** among the elements of an array or a Collection */
        IN
    }

    private final String property;
    private final Op op;
    private final Object value;

    public SimplePredicateBuilder(String property, Op op, Object value) {
        this.property = property;
        this.op = op;
        this.value = value;
    }

    @Override
    public Predicate build(QueryHelper<?, ?> helper) {
        switch (op) {
        case LIKE:
            return helper.getBuilder().like(helper.<String> getPath(property), (String) value);
        case IN:
            Path<Object> path = helper.getPath(property);
            return value instanceof Collection ? path.in((Collection<?>) value) : path.in((Object[]) value);
        default:
            return value == null ? helper.getBuilder().isNull(helper.getPath(property))
                    : helper.getBuilder().equal(helper.getPath(property), value);
        }
    }
}
