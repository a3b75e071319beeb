package bralabex.data.domain;

import javax.persistence.Column;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;
import javax.persistence.PrePersist;

import bralabex.core.util.ZStringUtils;

/**
 * Stand-in for the framework module bralabex.data: an entity whose id is a 32-char UUID given when it
 * is first persisted.
 */
@MappedSuperclass
public abstract class UuidEntity {

    @Id
    @Column(length = 32)
    private String id;

    public String getId() {
        return id;
    }

    @PrePersist
    protected void assignId() {
        if (id == null) {
            id = ZStringUtils.createIdString();
        }
    }
}
