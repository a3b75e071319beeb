package bralabex.core.util;

/**
 * Stand-in for the framework module bralabex.core: a condition evaluated against a value.
 */
public interface Condition<T> {

    boolean eval(T target);
}
