/*
 * Declares the per-state strategy used to activate an activity state, handle its task, and check
 * or perform a recall back to it. Each executor is bound to one ActivityState, kept in state, and
 * every method is generic over the instance and task pair carried by the ExecutionContext.
 */
package bralabex.bpm.exec;

import bralabex.bpm.def.ActivityState;
import bralabex.bpm.domain.WorkflowInstance;
import bralabex.bpm.domain.WorkflowTask;
import bralabex.bpm.exec.support.ExecutionContext;

public abstract class ActivityStateExecutor {
    protected final ActivityState state;

    protected ActivityStateExecutor(ActivityState state) {
        this.state = state;
    }

    /**
     *
     * @return true表示该State的动作已完成了，所以会继续往下推进
     */
    public abstract <Wfi extends WorkflowInstance<Wft>, Wft extends WorkflowTask<Wfi>> boolean activate(ExecutionContext<Wfi,Wft> context);

    /**
     * Called after a recall has removed the handled task and its successors, to recreate this
     * state's pending tasks.
     */
    public abstract <Wfi extends WorkflowInstance<Wft>, Wft extends WorkflowTask<Wfi>> void reactivateAfterRecall(ExecutionContext<Wfi,Wft> context);

    public abstract <Wfi extends WorkflowInstance<Wft>, Wft extends WorkflowTask<Wfi>> void handleTask(ExecutionContext<Wfi,Wft> context);

    /** 当前的用户是否可以回退该任务 */
    public abstract <Wfi extends WorkflowInstance<Wft>, Wft extends WorkflowTask<Wfi>> boolean canRecallTask(ExecutionContext<Wfi,Wft> context);

    /** 回退任务，从当前待办状态，回到本状态。等待重办 */
    public abstract <Wfi extends WorkflowInstance<Wft>, Wft extends WorkflowTask<Wfi>> void recallTask(ExecutionContext<Wfi,Wft> context);
}
