package bralabex.core;

/**
 * Stand-in for the framework module bralabex.core: an exception whose message can be shown to a user.
 */
public interface ReadableException {

    String getReadableMessage();
}
