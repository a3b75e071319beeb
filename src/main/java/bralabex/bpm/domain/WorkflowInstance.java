/*
 * Declares the stored shape of a workflow instance as an auditable entity with User as the auditor
 * type. It holds an in-progress flag, the current states as one string, its tasks typed by Wft,
 * and who started and finished it, with a matching Rn string and time for each. It also holds an
 * untyped extension map.
 */
package bralabex.bpm.domain;

import java.util.Date;
import java.util.List;
import java.util.Map;

import bralabex.data.domain.AuditableEntity;
import bralabex.sysmgt.domain.User;

public interface WorkflowInstance<Wft extends WorkflowTask<?>> extends AuditableEntity<User>
{
    Boolean getInProgress();
    void setInProgress(Boolean inProgress);
    String getCurrentStates();
    void setCurrentStates(String currentStates);
    List<Wft> getTasks();
    void setTasks(List<Wft> tasks);
    User getStartedUser();
    void setStartedUser(User startedUser);
    String getStartedUserRn();
    void setStartedUserRn(String startedUserRn);
    Date getStartedTime();
    void setStartedTime(Date startedTime);
    User getFinishedUser();
    void setFinishedUser(User finishedUser);
    String getFinishedUserRn();
    void setFinishedUserRn(String finishedUserRn);
    Date getFinishedTime();
    void setFinishedTime(Date finishedTime);
    /**
     * Keys are Object-typed here, while getExtData looks entries up by a String key.
     */
    Map<Object, Object> getContextExtension();
    void setContextExtension(Map<Object, Object> contextExtension);

    /**
     * Reads one entry of the extension map; null when the map is not set.
     */
    default Object getExtData(String key) {
        Map<Object, Object> extension = getContextExtension();
        return extension != null ? extension.get(key) : null;
    }
}
