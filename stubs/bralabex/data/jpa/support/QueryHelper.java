package bralabex.data.jpa.support;

import javax.persistence.criteria.AbstractQuery;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.Path;
import javax.persistence.criteria.Root;

/**
 * Stand-in for the framework module bralabex.data: a criteria query or subquery with its root, and
 * dotted property paths from that root.
 */
public class QueryHelper<T, R> {

    private final CriteriaBuilder builder;
    private final Root<T> root;

    public QueryHelper(CriteriaBuilder builder, AbstractQuery<R> query, Class<T> entityClass) {
        this.builder = builder;
        this.root = query.from(entityClass);
    }

    public CriteriaBuilder getBuilder() {
        return builder;
    }

    public Root<T> getRoot() {
        return root;
    }

    /**
     * "workflowInstance.currentStates" gives root.get("workflowInstance").get("currentStates").
     */
    @SuppressWarnings("unchecked")
    public <Y> Path<Y> getPath(String dotted) {
        Path<?> path = root;
        for (String property : dotted.split("\\.")) {
            path = path.get(property);
        }
        return (Path<Y>) path;
    }

    public <Y> Path<Y> getPath(String dotted, Class<Y> type) {
        return getPath(dotted);
    }
}
