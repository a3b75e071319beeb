package bralabex.data.jpa.support;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.Predicate;

/**
 * Stand-in for the framework module bralabex.data: builds one predicate of a criteria query.
 */
public abstract class PredicateBuilder {

    public abstract Predicate build(QueryHelper<?, ?> helper);

    /**
     * Joins the builders' predicates with AND or OR; no builders give a predicate that always holds
     * under AND.
     */
    public static Predicate junctBuild(QueryHelper<?, ?> helper, Predicate.BooleanOperator operator,
            PredicateBuilder... builders) {
        Predicate[] predicates = new Predicate[builders.length];
        for (int i = 0; i < builders.length; i++) {
            predicates[i] = builders[i].build(helper);
        }
        CriteriaBuilder cb = helper.getBuilder();
        return operator == Predicate.BooleanOperator.AND ? cb.and(predicates) : cb.or(predicates);
    }
}
