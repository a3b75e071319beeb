/*
 * Declares a workflow task as an auditable entity linked back to its instance; the Wfi and Wft
 * parameters of the two interfaces refer to each other. A task records its owning state and
 * whether it is the latest task of that state. It also records the preceding task, state and
 * raised event, its owner, the event it raised, and who handled it, when and with what advice.
 */
package bralabex.bpm.domain;

import java.util.Date;

import bralabex.data.domain.AuditableEntity;
import bralabex.sysmgt.domain.User;

public interface WorkflowTask<Wfi extends WorkflowInstance<?>> extends AuditableEntity<User>
{
    Wfi getWorkflowInstance();
    void setWorkflowInstance(Wfi workflowInstance);
    String getOwningStateName();
    void setOwningStateName(String owningStateName);
    Boolean getLatestOfOwningState();
    void setLatestOfOwningState(Boolean latestOfOwningState);
    String getOwningStateInstId();
    void setOwningStateInstId(String owningStateInstId);
    /**
     * The preceding task is held as an id string, unlike the typed workflow instance reference.
     */
    String getPreTaskId();
    void setPreTaskId(String preTaskId);
    String getPreStateName();
    void setPreStateName(String preStateName);
    String getPreRaisedEventName();
    void setPreRaisedEventName(String preRaisedEventName);
    String getOwnerId();
    void setOwnerId(String ownerId);
    String getOwnerRn();
    void setOwnerRn(String ownerRn);
    String getRaisedEventName();
    void setRaisedEventName(String raisedEventName);
    Boolean getHandled();
    void setHandled(Boolean handled);
    Date getHandledTime();
    void setHandledTime(Date handledTime);
    User getHandledUser();
    void setHandledUser(User handledUser);
    String getHandledUserRn();
    void setHandledUserRn(String handledUserRn);
    String getActivityName();
    void setActivityName(String activityName);
    String getAdvice();
    void setAdvice(String advice);
}
