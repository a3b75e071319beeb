package bralabex.data.util;

import bralabex.data.domain.SoftDeletable;

/**
 * Stand-in for the framework module bralabex.data: query helpers.
 */
public abstract class ZDataUtils {

    /**
     * A JPQL filter leaving out soft-deleted rows of a SoftDeletable class, else an empty string.
     */
    public static String getDeletedFilterIfNeed(String alias, Class<?> entityClass) {
        if (!SoftDeletable.class.isAssignableFrom(entityClass)) {
            return "";
        }
        return alias != null ? " and " + alias + ".deleted = false" : " and deleted = false";
    }
}
