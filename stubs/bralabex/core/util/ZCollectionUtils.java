package bralabex.core.util;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Stand-in for the framework module bralabex.core: collection helpers.
 */
public abstract class ZCollectionUtils {

    /**
     * A set that keeps insertion order.
     */
    public static Set<String> stringSet() {
        return new LinkedHashSet<String>();
    }

    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }

    public static boolean notEmpty(Object[] array) {
        return !isEmpty(array);
    }

    public static boolean notEmpty(Collection<?> collection) {
        return collection != null && !collection.isEmpty();
    }
}
