/*
 * JPA entity that plays the workflow-task role: one owned step of a LeaveRequest. The engine fills
 * in the owner, the handling user and the event raised when a task is handled. Task queries leave
 * out rows whose deleted flag is set, so removed tasks stay in the table.
 */
package example;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.ManyToOne;

import bralabex.bpm.domain.WorkflowTask;
import bralabex.data.domain.SoftDeletable;
import bralabex.data.domain.UuidEntity;
import bralabex.sysmgt.domain.User;
import lombok.Getter;
import lombok.Setter;

/**
 * The caller's workflow task entity: one step of a leave request, removed softly.
 */
@Entity
@Getter
@Setter
public class LeaveTask extends UuidEntity implements WorkflowTask<LeaveRequest>, SoftDeletable {

    /**
     * Lazy, so a plain task query leaves the instance uninitialised unless getResultList is given
     * fetch paths (QueryTest).
     */
    @ManyToOne(fetch = FetchType.LAZY)
    private LeaveRequest workflowInstance;
    private String owningStateName;
    private Boolean latestOfOwningState;
    private String owningStateInstId;
    private String preTaskId;
    private String preStateName;
    private String preRaisedEventName;
    private String ownerId;
    private String ownerRn;
    private String raisedEventName;
    /**
     * A Boolean rather than a primitive, so it can stay null until the engine sets it; open-task
     * queries match false.
     */
    private Boolean handled;
    private Date handledTime;
    @ManyToOne
    private User handledUser;
    private String handledUserRn;
    private String activityName;
    private String advice;
    /**
     * Starts false; set to true when the engine removes a task, for example an exclusive sibling
     * or an open task left behind when the instance ends.
     */
    private Boolean deleted = false;
    /**
     * Stamped when the object is built; tasks are ordered by it, and setLatestOneOfState can use
     * it to pick each state's latest task.
     */
    private Date createdTime = new Date();
}
