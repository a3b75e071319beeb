package bralabex.bpm.exec;

import java.util.List;

import bralabex.bpm.domain.WorkflowTask;
import bralabex.bpm.exec.support.ExecutionContext;
import bralabex.data.util.SimpleRecord;

/**
 * Optional hooks into the executor, each with a default. Hooks returning Boolean or a list use
 * null to mean "use the built-in behaviour".
 */
public interface WorkflowExecutionListener {
    /**
     * 流程开始后
     */
    default void postInstanceStart(ExecutionContext context) {}

    /**
     * 创建 transientTask 之后
     */
    default void postTransientTaskCreate(ExecutionContext context, WorkflowTask<?> transientTask) {}

    /**
     * 状态激活、创建该状态的待办任务之后
     */
    default void postStateActive(ExecutionContext context) {}

    /**
     *  若返回 true，即表示监听器已自己完成了任务的撤回，后面的代码将不再处理（例如删除任务，以及设置流程实例的 inProgress 状态）
     *  若返回 false，则后面的代码将继续完成任务的撤回。
     */
    default boolean preRecallTask(ExecutionContext context, List<?> nextNonHandledTasks) { return false; }
    /**
     * 任务撤回后，目标状态重新创建待办任务之后，流程实例的 currentStates 更新之前
     */
    default void postStateReactiveAfterRecall(ExecutionContext context) {}

    /**
     * 任务处理之前
     * <p>
     * 可以在这里进行一些校验，以决定是否可以执行流程向下推进了。若不能推进，可抛出异常
     */
    default void preTaskHandle(ExecutionContext context) {}

    /**
     * 若返回 true，即表示该 owner 有权限处理该 context 对应的 task。若返回 false，即不允许 context.getExecutor().getHandler 处理。
     * 若返回 null，则将调用 {@link TaskOwnersCreator#canHandleTask} 来校验权限
     */
    default Boolean canHandleTask(ExecutionContext context) {return null;}

    /**
     * 返回任务的 owners。
     * 若返回 null，则使用 TaskOwnersCreator 的方式。
     */
    default List<SimpleRecord> createTaskOwners(ExecutionContext<?, ?> context) {return null;}

    /**
     * 任务处理成功(删除其siblings）后
     */
    default void postTaskHandle(ExecutionContext context) {}

    /**
     * 若返回 true，即表示 task 是由当前 handler 处理的. 若返回 false，即表示 task 不是由当前 handler 处理的. 若返回 null，将调用 workflow default 实现。
     */
    default Boolean isTaskHandledByCurrentHandler(ExecutionContext<?,?> context) {
        // With null, the executor's own check applies: the task must be handled, and its handled
        // user's id must equal the current handler's id.
        return null;
    }

    /**
     *流程正常结束后
     */
    default void postInstanceFinish(ExecutionContext context) {}

}
