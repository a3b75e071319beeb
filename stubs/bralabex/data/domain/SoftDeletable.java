package bralabex.data.domain;

/**
 * Stand-in for the framework module bralabex.data: an entity that is marked deleted instead of
 * removed.
 */
public interface SoftDeletable {

    Boolean getDeleted();

    void setDeleted(Boolean deleted);
}
