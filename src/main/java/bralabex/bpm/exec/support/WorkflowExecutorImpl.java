/*
 * Moves workflow instances through the states of the engine's definition: starting an instance,
 * handling a task and recalling a handled task. Each operation first merges a possibly detached
 * entity and finds the ActivityState involved. It then wraps them in an ExecutionContext and hands
 * off to that state's executor. Starting also checks the current user through the listener or the
 * start state's owners creator, resets the instance fields and persists the instance.
 */
package bralabex.bpm.exec.support;

import java.util.Date;

import org.springframework.util.Assert;

import bralabex.bpm.def.ActivityState;
import bralabex.bpm.def.TaskOwnersCreator;
import bralabex.bpm.domain.WorkflowInstance;
import bralabex.bpm.domain.WorkflowTask;
import bralabex.bpm.exec.ExecutionException;
import bralabex.bpm.exec.WorkflowEngine;
import bralabex.bpm.exec.WorkflowExecutionListener;
import bralabex.bpm.exec.WorkflowExecutor;
import bralabex.bpm.exec.support.ExecutionContext.TaskType;
import bralabex.bpm.util.BpmUtils;
import bralabex.core.util.ZCollectionUtils;
import bralabex.core.util.ZStringUtils;
import bralabex.data.domain.UuidEntity;
import bralabex.data.jpa.CommonDao;
import bralabex.data.util.ZDataUtils;
import bralabex.sysmgt.domain.User;

public class WorkflowExecutorImpl<Wfi extends WorkflowInstance<Wft>, Wft extends WorkflowTask<Wfi>>
		implements WorkflowExecutor<Wfi, Wft> {

	private WorkflowEngine<Wfi, Wft> engine;
	private Class<Wfi> workflowInstClass;
	private Class<Wft> workflowTaskClass;
	private CommonDao dao;

	WorkflowExecutorImpl(Class<Wfi> workflowInstClass, Class<Wft> workflowTaskClass,
	        WorkflowEngine<Wfi, Wft> engine) {
		this.workflowInstClass = workflowInstClass;
		this.workflowTaskClass = workflowTaskClass;
		this.engine = engine;
		this.dao = engine.getCommonDao();
	}

	@Override
	public WorkflowEngine<Wfi, Wft> getEngine() {
		return engine;
	}

	@Override
	public User getHandler() {
		return engine.getUserFetcher().getCurrentUser(false);
	}

	@Override
	public void startWorkflowInstance(Wfi wfi, String startStateName) {
		doStartWorkflowInstance(wfi, startStateName, null);
	}

	@Override
	public void startWorkflowInstance(Wfi wfi, String startStateName,
	        String eventToRaise) {
		doStartWorkflowInstance(wfi, startStateName, eventToRaise);
	}

	/**
	 * The instance is taken from the task, so the task must already be linked to one.
	 */
	private ExecutionContext<Wfi, Wft> createContext(Wft task,
	        TaskType taskType, ActivityState state) {
		return new ExecutionContext<>(workflowInstClass, workflowTaskClass, this,
		        task.getWorkflowInstance(), task, taskType, state);
	}

	private ExecutionContext<Wfi, Wft> createContext(Wfi wfi, ActivityState state) {
		return new ExecutionContext<>(workflowInstClass, workflowTaskClass, this, wfi,
		        state);
	}

	@SuppressWarnings("unchecked")
	private void doStartWorkflowInstance(Wfi wfi, String startStateName,
	        String eventToRaise) {
		Assert.notNull(wfi, "[wfi] is required");
		Assert.hasText(startStateName, "[startStateName] is required");
		// The rest of the method works on the returned instance, not on the argument as passed.
		wfi = (Wfi) dao.mergeIfDetached((UuidEntity) wfi);
		// Only an instance whose inProgress is still null can start. True means it is running and
		// false means finished, and both are rejected.
		if (wfi.getInProgress() != null)
			throw new ExecutionException(
			        "can not start a [%s] workflow instance",
			        wfi.getInProgress() ? "inProgress" : "finished");
		WorkflowExecutionListener listener = engine.getWorkflowDefinition()
		        .getExecutionListener();
		ActivityState startState = engine.getWorkflowDefinition()
		        .getInternalStates().getStartState(startStateName);
		User handler = getHandler();
		Boolean canHandleStartStateTask = null;
		ExecutionContext<Wfi, Wft> context = createContext(wfi, startState);
		// The listener decides first. Only a null answer falls back to the start state's owners
		// creator, and if both give null the start is allowed.
		if (listener != null) {
			canHandleStartStateTask = listener.canHandleTask(context);
		}
		if (canHandleStartStateTask == null) {
			TaskOwnersCreator ownersCreator = startState.getTaskOwnersCreator();
			if (ownersCreator != null)
				canHandleStartStateTask = ownersCreator.canHandleTask(context);
		}
		if (Boolean.FALSE.equals(canHandleStartStateTask))
			throw new ExecutionException(
			        "[%s] is not the owner of [%s]，can not start workflow instance",
			        handler, startState.getName());
		// Leftover tasks are unlinked on both sides, so the restarted instance begins with no
		// tasks.
		if (ZCollectionUtils.notEmpty(wfi.getTasks())) {
			for (Wft t : wfi.getTasks())
				t.setWorkflowInstance(null);
			wfi.setTasks(null);
		}
		wfi.setInProgress(true);
		wfi.setStartedUser(handler);
		wfi.setStartedUserRn(handler != null ? handler.getRecordName() : null);
		wfi.setStartedTime(new Date());
		wfi.setCurrentStates(startState.getName());
		// the instance is stored before the start state is activated
		dao.persistOrMerge(wfi);
		// Flushing writes the instance row before the listener and the state executor run, so
		// their queries and inserts find it.
		dao.flush();
		if (listener != null) {
			listener.postInstanceStart(context);
		}
		startState.getExecutor().activate(context);
		// When an event name is given, the start-state task just created is handled at once. The
		// query looks for an unhandled task of that state with no preceding task, and excludes
		// soft-deleted rows when the task class needs that.
		if (ZStringUtils.notEmpty(eventToRaise)) {
			String ql = ZStringUtils.sb(128).append(" from ")
			        .append(workflowTaskClass.getName())
			        .append(" where workflowInstance = ?1 and owningStateName = ?2 and handled = 0 and preTaskId is null")
			        .append(ZDataUtils.getDeletedFilterIfNeed(null,
			                workflowTaskClass))
			        .toString();
			Wft taskOnStartState = getEngine().getCommonDao().findFirst(
			        workflowTaskClass, ql, wfi, startState.getName());
			if (taskOnStartState == null)
				throw new ExecutionException(
				        "no task created after StartState activated");
			taskOnStartState.setRaisedEventName(eventToRaise);
			// The advice comes from the instance's extra data under the initial-advice key.
			taskOnStartState.setAdvice(
			        (String) wfi.getExtData(BpmUtils.KEY_INITIAL_ADVICE));
			context = createContext(taskOnStartState,
			        TaskType.TO_HANDLE, startState);
			// The task is handled first, and the transfer step runs only after that.
			context.handleTask();
			context.transferAfterTaskHandled();
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void handleTask(Wft taskToHandle) {
		taskToHandle = (Wft) dao.mergeIfDetached((UuidEntity) taskToHandle);
		// The owning state is found from the task, and that state's executor decides how handling
		// goes on.
		ActivityState state = BpmUtils.getOwningState(engine, taskToHandle);
		state.getExecutor().handleTask(
		        createContext(taskToHandle, TaskType.TO_HANDLE, state));
	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean canRecallTask(Wft handledTaskToRecall) {
		handledTaskToRecall = (Wft) dao.mergeIfDetached((UuidEntity) handledTaskToRecall);
		// Only a handled task that raised an event can be recalled. Any other task gives false
		// without asking the state executor.
		if (Boolean.TRUE.equals(handledTaskToRecall.getHandled())
		        && !ZStringUtils.isEmpty(handledTaskToRecall.getRaisedEventName())) {
			ActivityState state = BpmUtils.getOwningState(engine, handledTaskToRecall);
			ExecutionContext<Wfi, Wft> context = createContext(handledTaskToRecall,
			        TaskType.TO_RECALL, state);
			return state.getExecutor().canRecallTask(context);
		} else {
			return false;
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void recallTask(Wft handledTaskToRecall) {
		handledTaskToRecall = (Wft) dao.mergeIfDetached((UuidEntity) handledTaskToRecall);
		// No handled or event check is made here; the state executor gets the task directly.
		ActivityState state = BpmUtils.getOwningState(engine, handledTaskToRecall);
		state.getExecutor().recallTask(
		        createContext(handledTaskToRecall, TaskType.TO_RECALL, state));
	}
}
