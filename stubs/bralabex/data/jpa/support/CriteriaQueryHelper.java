/*
 * The public constructor creates the criteria query and passes it to the private one, so the
 * superclass sets its root on the same query that this helper later runs.
 */
package bralabex.data.jpa.support;

import javax.persistence.TypedQuery;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Fetch;
import javax.persistence.criteria.FetchParent;
import javax.persistence.criteria.From;
import javax.persistence.criteria.JoinType;
import javax.persistence.criteria.Order;

import bralabex.data.jpa.CommonDao;

/**
 * Stand-in for the framework module bralabex.data: a top-level criteria query over entity T selecting
 * R, run through the DAO's EntityManager.
 */
public class CriteriaQueryHelper<T, R> extends QueryHelper<T, R> {

    private final CommonDao dao;
    private final CriteriaQuery<R> criteriaQuery;

    public CriteriaQueryHelper(CommonDao dao, Class<T> entityClass, Class<R> resultClass) {
        this(dao, dao.getEntityManager().getCriteriaBuilder().createQuery(resultClass), entityClass);
    }

    private CriteriaQueryHelper(CommonDao dao, CriteriaQuery<R> criteriaQuery, Class<T> entityClass) {
        super(dao.getEntityManager().getCriteriaBuilder(), criteriaQuery, entityClass);
        this.dao = dao;
        this.criteriaQuery = criteriaQuery;
    }

    public CriteriaQuery<R> getCriteriaQuery() {
        return criteriaQuery;
    }

    public Order newOrder(String dotted, boolean asc) {
        return asc ? getBuilder().asc(getPath(dotted)) : getBuilder().desc(getPath(dotted));
    }

    /**
     * Left-joins (or, with fetch, left-fetches) each step of the dotted path, reusing a fetch made before.
     */
    public void join(String dotted, boolean fetch) {
        FetchParent<?, ?> fetchParent = getRoot();
        From<?, ?> from = getRoot();
        for (String property : dotted.split("\\.")) {
            if (fetch) {
                fetchParent = fetchOnce(fetchParent, property);
            }
            else {
                from = from.join(property, JoinType.LEFT);
            }
        }
    }

    private static Fetch<?, ?> fetchOnce(FetchParent<?, ?> parent, String property) {
        for (Fetch<?, ?> fetch : parent.getFetches()) {
            if (fetch.getAttribute().getName().equals(property)) {
                return fetch;
            }
        }
        return parent.fetch(property, JoinType.LEFT);
    }

    public TypedQuery<R> getQueryToExec() {
        return dao.getEntityManager().createQuery(criteriaQuery);
    }
}
