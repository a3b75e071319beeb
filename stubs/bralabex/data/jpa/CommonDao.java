/*
 * Each write picks its step from entity state: a managed entity is kept, a null identifier means
 * persist, and anything else is merged; reads bind their parameters by 1-based position.
 */
package bralabex.data.jpa;

import java.util.Collection;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;
import javax.persistence.TypedQuery;

import bralabex.data.domain.SoftDeletable;
import bralabex.data.domain.UuidEntity;

/**
 * Stand-in for the framework module bralabex.data: persists, queries and removes entities through the
 * JPA EntityManager, inside the caller's transaction. Queries take positional parameters ?1, ?2...
 */
public class CommonDao {

    @PersistenceContext
    private EntityManager entityManager;

    public EntityManager getEntityManager() {
        return entityManager;
    }

    /**
     * Merges an entity that has an id but is not managed; a new or managed entity is returned as is.
     */
    public <T extends UuidEntity> T mergeIfDetached(T entity) {
        if (entity.getId() == null || entityManager.contains(entity)) {
            return entity;
        }
        return entityManager.merge(entity);
    }

    public <T> T persistOrMerge(T entity) {
        if (entityManager.contains(entity)) {
            return entity;
        }
        if (entityManager.getEntityManagerFactory().getPersistenceUnitUtil().getIdentifier(entity) == null) {
            entityManager.persist(entity);
            return entity;
        }
        return entityManager.merge(entity);
    }

    public void persist(Object... entities) {
        for (Object entity : entities) {
            entityManager.persist(entity);
        }
    }

    public <T> T merge(T entity) {
        return entityManager.merge(entity);
    }

    public void flush() {
        entityManager.flush();
    }

    public <T> T find(Class<T> entityClass, Object id) {
        return entityManager.find(entityClass, id);
    }

    public <T> T findFirst(Class<T> resultClass, String ql, Object... params) {
        List<T> list = bind(entityManager.createQuery(ql, resultClass), params).setMaxResults(1).getResultList();
        return list.isEmpty() ? null : list.get(0);
    }

    public <T> T findFirstByProperty(Class<T> entityClass, String property, Object value) {
        String ql = "from " + entityClass.getName() + " where " + property + " = ?1";
        return findFirst(entityClass, ql, value);
    }

    public <T> List<T> findAll(Class<T> resultClass, String ql, Object... params) {
        return bind(entityManager.createQuery(ql, resultClass), params).getResultList();
    }

    public List<?> findAll(String ql, Object... params) {
        return bind(entityManager.createQuery(ql), params).getResultList();
    }

    /**
     * Marks a SoftDeletable entity deleted, removes any other.
     */
    public void smartRemove(Object entity) {
        if (entity instanceof SoftDeletable) {
            ((SoftDeletable) entity).setDeleted(true);
            entityManager.merge(entity);
        }
        else {
            // remove() needs a managed instance, so a detached entity is merged first and its
            // managed copy is removed.
            entityManager.remove(entityManager.contains(entity) ? entity : entityManager.merge(entity));
        }
    }

    public void smartRemove2(Collection<?> entities) {
        for (Object entity : entities) {
            smartRemove(entity);
        }
    }

    public void smartRemoveSelection(String ql, Object... params) {
        smartRemove2(findAll(ql, params));
    }

    private static <Q extends Query> Q bind(Q query, Object[] params) {
        for (int i = 0; i < params.length; i++) {
            query.setParameter(i + 1, params[i]);
        }
        return query;
    }
}
