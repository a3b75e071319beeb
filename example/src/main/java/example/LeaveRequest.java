/*
 * JPA entity that plays the workflow-instance role for the engine. Lombok generates the accessors
 * the WorkflowInstance interface requires. The engine fills in the bookkeeping fields as it
 * starts, moves and finishes the request.
 */
package example;

import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.persistence.Entity;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Transient;

import bralabex.bpm.domain.WorkflowInstance;
import bralabex.data.domain.UuidEntity;
import bralabex.sysmgt.domain.User;
import lombok.Getter;
import lombok.Setter;

/**
 * The caller's workflow instance entity: one leave request.
 */
@Entity
@Getter
@Setter
public class LeaveRequest extends UuidEntity implements WorkflowInstance<LeaveTask> {

    /** the business field the conditions read */
    private int days;

    /**
     * False once an end state is reached (HandleTest).
     */
    private Boolean inProgress;
    /**
     * Comma-separated names of the active states; empty when no state was activated (HandleTest).
     */
    private String currentStates;
    @OneToMany(mappedBy = "workflowInstance")
    private List<LeaveTask> tasks;
    @ManyToOne
    private User startedUser;
    /**
     * A readable copy of the user's name kept next to the link.
     */
    private String startedUserRn;
    private Date startedTime;
    @ManyToOne
    private User finishedUser;
    private String finishedUserRn;
    private Date finishedTime;
    @Transient
    private Map<Object, Object> contextExtension;
}
