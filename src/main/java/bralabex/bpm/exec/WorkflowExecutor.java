/*
 * Operations that one handler performs on workflow instances: starting one at a named state,
 * optionally raising an event, handling a task, and checking or performing a recall; getHandler is
 * the user these checks use.
 */
package bralabex.bpm.exec;

import bralabex.bpm.domain.WorkflowInstance;
import bralabex.bpm.domain.WorkflowTask;
import bralabex.sysmgt.domain.User;

public interface WorkflowExecutor<Wfi extends WorkflowInstance<Wft>, Wft extends WorkflowTask<Wfi>> {
    WorkflowEngine<Wfi,Wft> getEngine();
    User getHandler();

    void startWorkflowInstance(Wfi workflowInstance, String startStateName);
    void startWorkflowInstance(Wfi workflowInstance, String startStateName, String eventToRaise);
    void handleTask(Wft task);
    boolean canRecallTask(Wft task);
    void recallTask(Wft task);
}
