/*
 * Implements WorkflowExecutionListener with empty bodies for every pre and post callback. Each of
 * the three query methods returns null rather than a decision or a list.
 */
package bralabex.bpm.exec.support;

import java.util.List;

import bralabex.bpm.exec.WorkflowExecutionListener;
import bralabex.bpm.domain.WorkflowTask;
import bralabex.data.util.SimpleRecord;

public class WorkflowExecutionAdapter implements WorkflowExecutionListener
{
    @Override
    public void postInstanceStart(ExecutionContext context)
    {
    }

    @Override
    public void postStateActive(ExecutionContext context)
    {
    }

    @Override
    public void postStateReactiveAfterRecall(ExecutionContext context)
    {
    }

    @Override
    public void preTaskHandle(ExecutionContext context)
    {
    }

    @Override
    public Boolean canHandleTask(ExecutionContext context)
    {
        // Returns null, not false, so no Boolean decision is given.
        return null;
    }

    @Override
    public List<SimpleRecord> createTaskOwners(ExecutionContext<?, ?> context)
    {
        // Returns null, not an empty list.
        return null;
    }

    @Override
    public void postTaskHandle(ExecutionContext context)
    {
    }

    @Override
    public Boolean isTaskHandledByCurrentHandler(ExecutionContext<?, ?> context)
    {
        // Returns null, so no answer is given about the current handler.
        return null;
    }

    @Override
    public void postInstanceFinish(ExecutionContext context)
    {
    }

    @Override
    public void postTransientTaskCreate(ExecutionContext context, WorkflowTask<?> transientTask)
    {
    }
}
