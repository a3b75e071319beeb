/*
 * Stores both values as strings, keeping nulls as null.
 */
package bralabex.data.util;

import bralabex.sysmgt.domain.User;

/**
 * Stand-in for the framework module bralabex.data: a record's id and readable name.
 */
public class SimpleRecord {

    private final String id;
    private final String recordName;

    public SimpleRecord(Object id, Object recordName) {
        this.id = id != null ? id.toString() : null;
        this.recordName = recordName != null ? recordName.toString() : null;
    }

    public SimpleRecord(User user) {
        this(user.getId(), user.getRecordName());
    }

    public String getId() {
        return id;
    }

    public String getRecordName() {
        return recordName;
    }
}
