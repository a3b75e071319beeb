package bralabex.sysmgt.domain;

import javax.persistence.Entity;
import javax.persistence.Table;

import bralabex.data.domain.UuidEntity;

/**
 * Stand-in for the framework module bralabex.sysmgt: a user, by login name and person name.
 */
@Entity(name = "User")
@Table(name = "sys_user")
public class User extends UuidEntity {

    private String name;
    private String personName;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPersonName() {
        return personName;
    }

    public void setPersonName(String personName) {
        this.personName = personName;
    }

    public String getRecordName() {
        return personName;
    }
}
