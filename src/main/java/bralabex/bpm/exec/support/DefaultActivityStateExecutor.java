/*
 * Default activity-state behavior. Activation and reactivation create the state's tasks through
 * the context. Handling checks permission, then handles the task, removes its siblings and
 * transfers. Recall validates the request, deletes the task and its unhandled successors, and
 * reactivates the state. A listener, when present, gets the first say on handle permission, on
 * handler identity and on the recall itself. The state's TaskOwnersCreator is the fallback for
 * permission.
 */
package bralabex.bpm.exec.support;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.springframework.util.Assert;

import bralabex.bpm.def.ActivityState;
import bralabex.bpm.def.TaskOwnersCreator;
import bralabex.bpm.domain.WorkflowInstance;
import bralabex.bpm.domain.WorkflowTask;
import bralabex.bpm.exec.ActivityStateExecutor;
import bralabex.bpm.exec.ExecutionException;
import bralabex.bpm.exec.WorkflowExecutionListener;
import bralabex.data.domain.SoftDeletable;
import bralabex.data.util.ZDataUtils;
import bralabex.sysmgt.domain.User;

public class DefaultActivityStateExecutor extends ActivityStateExecutor {

    public DefaultActivityStateExecutor(ActivityState activityState) {
        super(activityState);
    }

    @Override
    public <Wfi extends WorkflowInstance<Wft>, Wft extends WorkflowTask<Wfi>>
    boolean activate(ExecutionContext<Wfi, Wft> context) {
        // Tasks exist before postStateActive runs, so the listener can see them.
        context.createTasksAtState();

        final WorkflowExecutionListener listener = context.getListener();
        if (listener != null) listener.postStateActive(context);

        context.getDao().flush();
        // Returns true unconditionally, so the caller keeps advancing the workflow past this
        // state.
        return true;
    }

    @Override
    public <Wfi extends WorkflowInstance<Wft>, Wft extends WorkflowTask<Wfi>>
    void reactivateAfterRecall(ExecutionContext<Wfi, Wft> context) {
        // Tasks are recreated first, and the listener runs before currentStates changes, as its
        // contract states.
        context.createTasksAtState();

        final WorkflowExecutionListener listener = context.getListener();
        if (listener != null) listener.postStateReactiveAfterRecall(context);

        final Wfi wfi = context.getWorkflowInstance();
        // When parallel tasks are possible, other branches may still be active, so current states
        // are recomputed; otherwise this state's name alone is current.
        if (context.getEngine().getWorkflowDefinition().mayHaveParallelTasks()) {
            wfi.setCurrentStates(context.calcWorkflowInstCurrentStates());
        } else {
            wfi.setCurrentStates(state.getName());
        }

        context.getDao().merge(wfi);
        context.getDao().flush();
    }

    @Override
    public <Wfi extends WorkflowInstance<Wft>, Wft extends WorkflowTask<Wfi>>
    void handleTask(ExecutionContext<Wfi,Wft> context) {
        // The permission check runs first, so nothing is handled or removed for a handler who is
        // refused.
        assertCanHandleTask(context);

        context.handleTask(); // handle task,do transitions
        context.removeTaskSiblings();
        context.transferAfterTaskHandled();
    }

    protected void assertCanHandleTask(ExecutionContext<?,?> context) {
        final WorkflowTask<?> task = context.getWorkflowTask();
        // Boolean.TRUE.equals treats a null deleted flag as not deleted.
        if (task instanceof SoftDeletable && Boolean.TRUE.equals(((SoftDeletable)task).getDeleted())) {
            throw new ExecutionException("该待办项已被删除，无法处理");
        }

        final ActivityState state = context.getActivityState();
        // Three-valued decision: a non-null listener answer wins; otherwise the owners creator
        // decides, and with no creator anyone may handle the task.
        Boolean canHandle = null;
        final WorkflowExecutionListener listener = context.getListener();
        if (listener != null) {
            canHandle = listener.canHandleTask(context);
        }
        if (canHandle==null) {
            final TaskOwnersCreator ownersCreator = state.getTaskOwnersCreator();
            canHandle = ownersCreator==null || ownersCreator.canHandleTask(context);
        }
        if (!canHandle) {
            final User handler = context.getExecutor().getHandler();
            // A missing handler is shown as "<null>" rather than failing while the message is
            // built.
            throw new ExecutionException("[%s] is not the owner of task[%s] of state[%s]",
                    handler!=null ? handler.toString():"<null>", task.getId(), state.getName());
        }
    }

    @Override
    public <Wfi extends WorkflowInstance<Wft>, Wft extends WorkflowTask<Wfi>>
    boolean canRecallTask(ExecutionContext<Wfi,Wft> context) {
        // A null failure message means the recall is allowed; null is passed for nextTasks because
        // only the verdict is needed.
        if (checkCanRecallTask(context, null) == null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns null when recall is allowed, else the reason. When nextTasks is non-null and
     * successors exist, it is replaced with them; with no successors it returns early and leaves
     * the list untouched.
     */
    protected <Wfi extends WorkflowInstance<Wft>, Wft extends WorkflowTask<Wfi>>
    String checkCanRecallTask(ExecutionContext<Wfi,Wft> context, List<Wft> nextTasks) {
        if (!isTaskHandledByCurrentHandler(context)) {
            return context.getExecutor().getHandler() + " is not the handler of task : " + context.getWorkflowTask().getId();
        }
        // Successors are tasks whose preTaskId equals this task's id, plus whatever deleted filter
        // ZDataUtils adds for the task class.
        final List<Wft> nextTasksFromDb = context.getDao().findAll(context.getWorkflowTaskClass(),
                "from " + context.getWorkflowTaskClass().getName() + " where preTaskId = ?1" + ZDataUtils.getDeletedFilterIfNeed(null, context.getWorkflowTaskClass()),
                new Object[]{context.getWorkflowTask().getId()});
        if (nextTasksFromDb.isEmpty()) {
            return null;
        }

        // Any handled successor blocks recall: with two successors, one handled, the message is
        // returned.
        for (Wft t : nextTasksFromDb) {
            if (t.getHandled()) {
                return "后续工作流程已处理，不能撤回";
            }
        }

        if (nextTasks != null) {
            nextTasks.clear();
            nextTasks.addAll(nextTasksFromDb);
        }

        return null;
    }

    /**
     * 校验 task 是否由 current handler 处理的.
     * @return true-由当前 handler 处理的，否则返回 false
     */
    protected boolean isTaskHandledByCurrentHandler(ExecutionContext<?,?> context) {
        final WorkflowExecutionListener listener = context.getListener();
        if (listener != null) {
            Boolean r = listener.isTaskHandledByCurrentHandler(context);
            if (r != null) {
                return r;
            }
        }

        final WorkflowTask<?> task = context.getWorkflowTask();
        // Fallback rule: the task must be handled, and its handled user's id must equal the
        // current handler's id.
        if (task.getHandled() && Objects.equals(task.getHandledUser().getId(), context.getExecutor().getHandler().getId())) {
            return true;
        }

        return false;
    }

    @Override
    public <Wfi extends WorkflowInstance<Wft>, Wft extends WorkflowTask<Wfi>>
    void recallTask(ExecutionContext<Wfi,Wft> context) {
        final Wfi wfi = context.getWorkflowInstance();
        // Spring's Assert.isTrue throws IllegalArgumentException here, so a never-started instance
        // cannot be recalled.
        Assert.isTrue(wfi.getInProgress()!=null, "WorkflowInstance is not started yet");

        // Filled by checkCanRecallTask with the successors to delete.
        final List<Wft> nextTasks = new ArrayList<>();
        final String failureMsg = checkCanRecallTask(context, nextTasks);
        if (failureMsg != null) throw new ExecutionException(failureMsg);

        boolean recallTaskDone = false;
        final WorkflowExecutionListener listener = context.getListener();
        if (listener != null) {
            // A listener returning true has done the deletion and the inProgress update itself;
            // the flush and the reactivation below still run.
            recallTaskDone = listener.preRecallTask(context, nextTasks);
        }
        if (!recallTaskDone) {
            context.getDao().smartRemove(context.getWorkflowTask());
            context.getDao().smartRemove2(nextTasks);
            // A finished instance is reopened because the recalled state gets new pending tasks;
            // the assert above rules out null here.
            if (wfi.getInProgress() == false) {
                wfi.setInProgress(true);
                context.getDao().merge(wfi);
            }
        }

        // The removals reach the database before the state's tasks are recreated.
        context.getDao().flush();
        final ActivityState stateRecallTo = context.getActivityState();
        // The new context is marked TO_RECALL and targets the recalled task's own state, reusing
        // the same executor, instance and task.
        final ExecutionContext<Wfi,Wft> contextFromRecall = new ExecutionContext<>(context.getWorkflowInstClass(),
                context.getWorkflowTaskClass(),
                context.getExecutor(),
                context.getWorkflowInstance(),
                context.getWorkflowTask(),
                ExecutionContext.TaskType.TO_RECALL,
                stateRecallTo);
        // The call goes through the state's own executor, so a state with a custom executor
        // applies its own reactivation.
        stateRecallTo.getExecutor().reactivateAfterRecall(contextFromRecall);
    }
}
