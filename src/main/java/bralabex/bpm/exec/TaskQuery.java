/*
 * Chainable query over workflow tasks: every filter and ordering method returns a TaskQuery, so
 * calls can be strung together before getResultList runs the query. The Wfi-prefixed methods
 * filter or order on the owning workflow instance, and the rest on the task itself.
 */
package bralabex.bpm.exec;

import java.util.Collection;
import java.util.List;

import bralabex.bpm.domain.WorkflowInstance;
import bralabex.bpm.domain.WorkflowTask;
import bralabex.sysmgt.domain.User;

public interface TaskQuery<Wfi extends WorkflowInstance<Wft>, Wft extends WorkflowTask<Wfi>> {
    TaskQuery<Wfi,Wft> reset();
    List<Wft> getResultList(String... fetchjoins);

    TaskQuery<Wfi,Wft> orderby(String orderby, boolean orderbyDesc);
    TaskQuery<Wfi,Wft> orderbyWfiField(String orderby, boolean orderbyDesc);

    TaskQuery<Wfi,Wft> setWfi(Wfi workflowInst);
    TaskQuery<Wfi,Wft> setWfiStartedUser();
    TaskQuery<Wfi,Wft> setWfiStartedUser(User user);
    TaskQuery<Wfi,Wft> setWfiInProgress(boolean wfiInProgress);
    TaskQuery<Wfi,Wft> setWfiCurrentStatesLike(String curStateNames);

    /** 每个状态选一个最新的 */
    TaskQuery<Wfi,Wft> setLatestOneOfState(String taskDateTypeProperty);

    TaskQuery<Wfi, Wft> setStateNames(String... stateNames);

    TaskQuery<Wfi,Wft> setOwner(User owner);
    TaskQuery<Wfi,Wft> setOwner(String... ownerIds);
    TaskQuery<Wfi,Wft> setOwner(Collection<String> ownerIds);
    TaskQuery<Wfi,Wft> setHandled(boolean handled);
    TaskQuery<Wfi,Wft> setHandledUser();
    TaskQuery<Wfi,Wft> setHandledUser(User handler);
}
