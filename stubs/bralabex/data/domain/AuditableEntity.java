package bralabex.data.domain;

/**
 * Stand-in for the framework module bralabex.data: an entity audited by users of type U.
 */
public interface AuditableEntity<U> {

    String getId();
}
