/*
 * Holds the data for one workflow step: the executor, the instance, the target activity state and,
 * if a task is given, that task, its type and the event it raised. handleTask marks a pending
 * TO_HANDLE task done. transferAfterTaskHandled runs the event's transitions and then either
 * finishes the instance at an end state or builds one TO_CREATE context per target state and
 * passes it to that state's executor. createTasksAtState creates pending tasks for the context's
 * state. Every write goes through the engine's CommonDao and is followed by a flush, and an
 * optional execution listener is called around task creation, task handling and instance finish.
 */
package bralabex.bpm.exec.support;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.springframework.util.Assert;

import bralabex.bpm.def.ActivityState;
import bralabex.bpm.def.EndState;
import bralabex.bpm.def.Event;
import bralabex.bpm.def.ExecutionMode;
import bralabex.bpm.def.State;
import bralabex.bpm.def.Transition;
import bralabex.bpm.domain.WorkflowInstance;
import bralabex.bpm.domain.WorkflowTask;
import bralabex.bpm.exec.ExecutionException;
import bralabex.bpm.exec.WorkflowEngine;
import bralabex.bpm.exec.WorkflowExecutionListener;
import bralabex.bpm.exec.WorkflowExecutor;
import bralabex.bpm.util.BpmUtils;
import bralabex.core.util.ZReflectionUtils;
import bralabex.core.util.ZStringUtils;
import bralabex.data.jpa.CommonDao;
import bralabex.data.util.SimpleRecord;
import bralabex.data.util.ZDataUtils;
import bralabex.sysmgt.domain.User;

/**
 * 流程引擎执行上下文。
 * <p>
 * 此执行上下文具有如下信息 : <br>
 * <ul>
 * <li>executor : 流程执行者。</li>
 * <li>workflowInstance : 流程实例。</li>
 * <li>workflowTask : 流程任务</li>
 * <li>taskType : 任务类型</li>
 * <li>activityState : 活动状态，代表流程下一步要做的事情。</li>
 * </ul>
 */
public final class ExecutionContext<Wfi extends WorkflowInstance<Wft>, Wft extends WorkflowTask<Wfi>> {

	/**
	 * 任务类型。
	 * 
	 */
	public enum TaskType {
		/**
		 * 用于创建新任务的任务，比如 A 执行任务，并且自动创建 B 的任务。
		 */
		TO_CREATE,
		/**
		 * 用于处理任务的任务，比如 A 创建了B的任务，随后 B 执行了任务。
		 */
		TO_HANDLE,
		/**
		 * 用于撤回任务的任务，比如 B 处理了任务，随后执行了撤回操作。
		 */
		TO_RECALL
	}

	private final WorkflowExecutor<Wfi, Wft> executor;
	private final CommonDao dao;
	private final WorkflowExecutionListener listener;
	private final Class<Wfi> workflowInstClass;
	private final Class<Wft> workflowTaskClass;

	/**
	 * Replaced by the managed copy that merge returns after a transfer or a finish, so later
	 * getters see the merged instance.
	 */
	private Wfi workflowInstance;
	/**
	 * Set only by the constructor that takes a task; it stays null when the context is built
	 * without one.
	 */
	private Wft workflowTask;
	private TaskType taskType;
	private final ActivityState activityState;
	/**
	 * Null for a context built without a task; getNextStates throws ExecutionException in that
	 * case.
	 */
	private Event event;

	/**
	 * @param workflowInstClass 流程实例类
	 * @param workflowTaskClass 流程任务类
	 * @param executor          流程执行者
	 * @param wfInstance        对应的流程实例
	 * @param task              流程任务
	 * @param taskType          任务类型
	 * @param state             活动状态
	 */
	ExecutionContext(Class<Wfi> workflowInstClass, Class<Wft> workflowTaskClass, WorkflowExecutor<Wfi, Wft> executor,
			Wfi wfInstance, Wft task, TaskType taskType, ActivityState state) {
		// The shared null checks and field setup run first, and the task fields are assigned only
		// after the task type checks pass.
		this(workflowInstClass, workflowTaskClass, executor, wfInstance, state);

		Assert.notNull(task, "[task] is required");
		Assert.hasText(task.getRaisedEventName(), "task.raisedEventName can not be empty");
		Assert.hasText(task.getOwningStateName(), "task.owningStateName can not be empty");
		switch (taskType) {
		case TO_CREATE:
		case TO_RECALL:
			// Creating from a task or recalling one needs a task that is already handled; a
			// pending task raises IllegalStateException.
			if (!task.getHandled()) {
				throw new IllegalStateException(
						new StringBuilder("can not recall a to-handle task : ").append(task).toString());
			}
			// The event is looked up on the task's own owning state in the workflow definition,
			// not on the target state passed in, using the event name recorded on the task.
			event = executor.getEngine().getWorkflowDefinition().getActivityState(task.getOwningStateName())
					.getInternalEvents().getByName(task.getRaisedEventName());
			break;
		case TO_HANDLE:
			if (task.getHandled()) {
				throw new IllegalStateException(
						new StringBuilder("can not handle a handled task : ").append(task).toString());
			}
			// For a pending task the event is looked up among the internal events of the given
			// state.
			event = state.getInternalEvents().getByName(task.getRaisedEventName());
			break;

		default:
			throw new UnsupportedOperationException(
					new StringBuilder("not supported task type : ").append(taskType).toString());
		}
		this.workflowTask = task;
		this.taskType = taskType;
	}

	/**
	 * Builds a context without a task, so workflowTask, taskType and event stay null;
	 * doCreateTaskAtState then records no predecessor.
	 */
	ExecutionContext(Class<Wfi> workflowInstClass, Class<Wft> workflowTaskClass, WorkflowExecutor<Wfi, Wft> executor,
			Wfi wfInstance, ActivityState state) {
		Assert.notNull(wfInstance, "[wfInstance] is required");
		Assert.notNull(state, "[state] is required");

		this.workflowInstClass = workflowInstClass;
		this.workflowTaskClass = workflowTaskClass;
		this.executor = executor;
		// The DAO and listener are read from the engine once, at construction, and kept for the
		// life of the context.
		this.dao = executor.getEngine().getCommonDao();
		this.workflowInstance = wfInstance;
		this.activityState = state;
		this.listener = executor.getEngine().getWorkflowDefinition().getExecutionListener();
	}

	/**
	 * 返回流程引擎
	 * 
	 * @see bralabex.bpm.exec.WorkflowExecutor#getEngine()
	 */
	public WorkflowEngine<Wfi, Wft> getEngine() {
		return this.executor.getEngine();
	}

	/**
	 * 流程执行器
	 */
	public WorkflowExecutor<Wfi, Wft> getExecutor() {
		return executor;
	}

	/**
	 * 返回用户
	 * 
	 * @see bralabex.bpm.exec.WorkflowExecutor#getHandler()
	 */
	public User getHandler() {
		return this.executor.getHandler();
	}

	/**
	 * 流程实例
	 */
	public Wfi getWorkflowInstance() {
		return workflowInstance;
	}

	/**
	 * 返回流程任务
	 */
	public Wft getWorkflowTask() {
		return workflowTask;
	}

	/**
	 * 返回流程实体类
	 */
	public Class<Wfi> getWorkflowInstClass() {
		return workflowInstClass;
	}

	/**
	 * 返回流程任务实体类
	 */
	public Class<Wft> getWorkflowTaskClass() {
		return workflowTaskClass;
	}

	/**
	 * 返回活动状态
	 */
	public ActivityState getActivityState() {
		return activityState;
	}

	/**
	 * 返回激活当前语境的事件。
	 * <p>
	 * 在进入活动状态时，需要事件信息；在接收事件进行流程转移时，也需要事件信息
	 */
	public Event getEvent() {
		return event;
	}

	/**
	 * 任务类型
	 * 
	 * @see TaskType
	 */
	public TaskType getTaskType() {
		return taskType;
	}

	/**
	 * 返回公共DAO对象
	 */
	public CommonDao getDao() {
		return dao;
	}

	/**
	 * 返回流程引擎事件执行监听器
	 * 
	 * @return 返回null表示流程定义中未指定监听器
	 */
	public WorkflowExecutionListener getListener() {
		return listener;
	}

	/**
	 * 在当前活动状态下为各负责人创建待办任务；没有负责人时创建一个无负责人的任务。
	 */
	@SuppressWarnings("unchecked")
	public void createTasksAtState() {
		// Clears the latest flag on this state's current latest tasks first, so that after this
		// call only the tasks created here are marked latest for the state in this instance.
		resetLatestTaskOfOwningState();
		List<SimpleRecord> owners = null;
		// Owners are computed only when the state has a task owners creator. A non-null list from
		// the listener takes precedence, and the creator is used only when there is no listener or
		// the listener returns null.
		if (activityState.getTaskOwnersCreator() != null) {
			if (listener != null) {
				// 得到 owners。
				owners = listener.createTaskOwners(this);
			}
			if (owners == null) {
				// 得到 owners。
				owners = activityState.getTaskOwnersCreator().create(this);
			}
		}
		// With no owners (a null or empty list) exactly one task is created, with no owner and its
		// own state instance id.
		if (owners == null || owners.isEmpty()) {
			dao.persist(doCreateTaskAtState(ZStringUtils.createIdString(), null));
			dao.flush();
			return;
		}

		List<Wft> newTasks = new ArrayList<Wft>(owners.size());
		// In EXCLUSIVE mode every task of the batch shares one state instance id, which is the key
		// removeTaskSiblings matches on. In other modes each task gets its own id, so three owners
		// give three distinct ids and no siblings.
		if (activityState.getTaskExecutionMode() == ExecutionMode.EXCLUSIVE) {
			String sameStateInstId = ZStringUtils.createIdString();
			for (SimpleRecord owner : owners) {
				newTasks.add(doCreateTaskAtState(sameStateInstId, owner));
			}
		} else {
			for (SimpleRecord owner : owners) {
				newTasks.add(doCreateTaskAtState(ZStringUtils.createIdString(), owner));
			}
		}
		// All new tasks are persisted in one call and flushed together.
		dao.persist(newTasks.toArray());
		dao.flush();
	}

	private void resetLatestTaskOfOwningState() {
		// The appended filter excludes soft-deleted rows when the task class needs it.
		String ql = ZStringUtils.sb(128).append(" from ").append(workflowTaskClass.getName())
				.append(" where workflowInstance = ?1 and owningStateName = ?2 and latestOfOwningState = true ")
				.append(ZDataUtils.getDeletedFilterIfNeed(null, workflowTaskClass)).toString();
		// The array binds ?1 to the instance and ?2 to the state name, in that order.
		List<Wft> latestTasks = dao.findAll(workflowTaskClass, ql,
				new Object[] { workflowInstance, activityState.getName() });
		for (Wft t : latestTasks) {
			t.setLatestOfOwningState(Boolean.FALSE);
			dao.merge(t);
		}
		dao.flush();
	}

	/**
	 * Builds one unsaved task in the context's state for the given owner; the caller persists it.
	 */
	private Wft doCreateTaskAtState(String stateInstId, SimpleRecord owner) {
		Wft newTask = ZReflectionUtils.newInstance(this.workflowTaskClass);
		// 记录前一任务记录信息
		if (workflowTask != null) {
			// A context that carries a task must be TO_CREATE or TO_RECALL here; a TO_HANDLE
			// context fails this assertion.
			Assert.isTrue(taskType != TaskType.TO_HANDLE, "[taskType] can't be TO_HANDLE");
			if (taskType == TaskType.TO_CREATE) {
				// TO_CREATE records the handled task itself as the new task's predecessor.
				newTask.setPreTaskId(workflowTask.getId());
				newTask.setPreStateName(workflowTask.getOwningStateName());
				newTask.setPreRaisedEventName(workflowTask.getRaisedEventName());
			} else if (taskType == TaskType.TO_RECALL) {
				// TO_RECALL copies the recalled task's own predecessor fields. For example,
				// recalling task B whose predecessor is A gives a new task whose predecessor is A
				// again.
				newTask.setPreTaskId(workflowTask.getPreTaskId());
				newTask.setPreStateName(workflowTask.getPreStateName());
				newTask.setPreRaisedEventName(workflowTask.getPreRaisedEventName());
			}
		}

		// 设置流程实例
		newTask.setWorkflowInstance(workflowInstance);

		// 待办
		newTask.setHandled(false);

		// 活动状态名称
		newTask.setOwningStateName(activityState.getName());

		// 设置本任务为owningState的最新任务
		newTask.setLatestOfOwningState(Boolean.TRUE);

		// 设置任务状态实例ID
		newTask.setOwningStateInstId(stateInstId);

		// 设置任务拥有者
		if (owner != null) {
			// Both fields come from the owner record; a null owner leaves them unset.
			newTask.setOwnerId(owner.getId());
			newTask.setOwnerRn(owner.getRecordName());
		}
		if (listener != null) {
			// The listener receives the task before it is persisted.
			listener.postTransientTaskCreate(this, newTask);
		}
		return newTask;
	}

	/**
	 * 将当前待办任务标记为已处理并保存
	 */
	public void handleTask() {
		// Only a TO_HANDLE context that carries a task can handle it.
		Assert.notNull(workflowTask, "[workflowTask] is required");
		Assert.isTrue(taskType == TaskType.TO_HANDLE, "[taskType] must be TO_HANDLE");
		// The task's owning state must be one of the names split from the instance's
		// currentStates. For example, currentStates "review" with a task owned by "draft" throws
		// ExecutionException.
		if (!Arrays.asList(ZStringUtils.split(workflowInstance.getCurrentStates())).contains(workflowTask.getOwningStateName())) {
			throw new ExecutionException("无法操作。 %s 的当前状态是 [%s]，但待办项 %s 的所属状态是 [%s]", workflowInstance,
					workflowInstance.getCurrentStates(), workflowTask, workflowTask.getOwningStateName());
		}
		User handler = executor.getHandler();
		workflowTask.setHandledUser(handler);
		// The handler may be null, and then the handler's record name is also stored as null.
		workflowTask.setHandledUserRn(handler != null ? handler.getRecordName() : null);
		workflowTask.setHandledTime(new Date());
		workflowTask.setHandled(true);
		workflowTask.setActivityName(activityState.getActivityName());
		// The initial advice from the instance ext data is copied in only for a start state, and
		// only when the task has no predecessor and no advice yet.
		if (activityState.getIsStart() && ZStringUtils.isEmpty(workflowTask.getPreTaskId())
				&& ZStringUtils.isEmpty(workflowTask.getAdvice())) {
			workflowTask.setAdvice((String) workflowInstance.getExtData(BpmUtils.KEY_INITIAL_ADVICE));
		}
		if (listener != null) {
			// 任务处理之前
			listener.preTaskHandle(this);
		}
		// preTaskHandle runs before this save and postTaskHandle runs after the flush, so the
		// second call sees the stored task.
		dao.persistOrMerge(workflowTask);
		dao.flush();
		if (listener != null) {
			// 任务处理之后
			listener.postTaskHandle(this);
		}

	}

	private List<State> getNextStates() {
		if (event == null) {
			throw new ExecutionException("event is not specified, failed to find next state");
		}

		// EXCLUSIVE mode picks at most one target, so the list is sized for one.
		List<State> targetStates = new ArrayList<State>(event.getTransitionMode().isExclusive() ? 1 : 3);

		// EXCLUSIVE mode stops at the first transition whose condition is absent or true. For
		// example, conditions [false, none, true] select only the second target.
		if (event.getTransitionMode() == ExecutionMode.EXCLUSIVE) {
			for (Transition transition : event.getInternalTransitions()) {
				try {
					if (transition.conditionEnabled() && !transition.getCondition().eval(this)) {
						continue;
					}
					targetStates.add(transition.getTargetState());
					break;
				} catch (Exception exception) {
					throw new ExecutionException(
							new StringBuilder("failed to eval transition condition : ")
									.append(transition.getCondition()).toString(),
							exception);
				}
			}
		} else {
			// Other modes keep every target that passes. For example, conditions [true, false,
			// none] give the first and third targets.
			for (Transition transition : event.getInternalTransitions()) {
				try {
					if (transition.conditionEnabled() && !transition.getCondition().eval(this)) {
						continue;
					}
					targetStates.add(transition.getTargetState());
				} catch (Exception exception) {
					throw new ExecutionException(
							new StringBuilder("failed to eval transition condition : ")
									.append(transition.getCondition()).toString(),
							exception);
				}
			}
		}

		// An event with no transitions returns an empty list, but an event whose transitions all
		// fail their conditions throws.
		if (targetStates.isEmpty() && !event.getInternalTransitions().isEmpty()) {
			throw new ExecutionException("try raise event[%s] on [%s]，but cannot find the next state", event.getName(),
					activityState.getName());
		}

		return targetStates;
	}

	/**
	 * 任务处理完后，以下为流转条件:<br>
	 * 1. 如果流转到结束状态，则流程结束；<br>
	 * 2. 否则激活各目标活动状态；<br>
	 * 3. 如果有激活成功的活动状态且流程不可能存在并行任务，则以该唯一状态更新流程实例的当前状态；<br>
	 * 4. 其他情况下基于内置规则更新流程实例的当前状态。<br>
	 * 此方法影响流程实例的 currentState 属性
	 */
	public void transferAfterTaskHandled() {
		// Transfer requires a task that has already been handled.
		Assert.notNull(workflowTask, "[workflowTask] is required");
		Assert.isTrue(Boolean.TRUE.equals(workflowTask.getHandled()), "workflowTask must be handled");

		// ======要流转到的抽象状态=============================================
		List<State> targetStates = getNextStates();
		// ======是否流转到结束状态=============================================
		EndState endState = null;
		// An end state among the targets takes precedence: the instance is finished and no other
		// target is activated.
		for (State state : targetStates) {
			if (state instanceof EndState) {
				endState = (EndState) state;
				break;
			}
		}

		// ======如果流转到结束状态，则流程结束========================
		if (endState != null) {
			finishWorkflowInstance(endState);
			return;
		}

		// ======如果有执行成功的活动状态========================================
		List<ActivityState> activatedStates = null;
		if (!targetStates.isEmpty()) {
			activatedStates = new ArrayList<ActivityState>(2);
			for (State state : targetStates) {
				// Each target is activated in its own TO_CREATE context that carries the handled
				// task. That context's constructor checks again that the task is handled and looks
				// up the event it raised.
				ActivityState activityState = (ActivityState) state;
				ExecutionContext<Wfi, Wft> nextContext = new ExecutionContext<Wfi, Wft>(workflowInstClass,
						workflowTaskClass, executor, workflowInstance, workflowTask, TaskType.TO_CREATE, activityState);
				if (activityState.getExecutor().activate(nextContext)) {
					activatedStates.add(activityState);
				}
			}
			// 如果没有激活的状态或可能存在并行任务，基于内置规则更新流程实例的当前状态
			if (activatedStates.isEmpty()
					|| getEngine().getWorkflowDefinition().mayHaveParallelTasks()) {
				workflowInstance.setCurrentStates(calcWorkflowInstCurrentStates());
			} else {
				// Without parallel tasks, more than one activated state is an error. For example,
				// two activated states throw ExecutionException naming both.
				if (activatedStates.size() != 1) {
					throw new ExecutionException(
							"only one target state can be accepted in exclusive mode，but now we get [%s]",
							ZStringUtils.join(activatedStates, ","));
				}
				// ======如果是独一无二的任务，则更新流程实例的当前状态=========================
				workflowInstance.setCurrentStates(activatedStates.get(0).getName());
			}
		} else {
			// ======如果没有执行成功的活动状态,基于内置规则更新流程实例的当前状态==============
			workflowInstance.setCurrentStates(calcWorkflowInstCurrentStates());
		}
		// merge returns the managed instance, which replaces the field before the flush.
		workflowInstance = dao.merge(workflowInstance);
		dao.flush();
	}

	/**
	 * 基于内置规则计算申请实例的当前状态。
	 * <ol>
	 * <li>如果该实例的 inProgress 为空，则返回null；</li>
	 * <li>如果该实例已经完成，则当前状态保持不变；</li>
	 * <li>如果该实例尚未完成，则当前状态应该是仍有待办任务的状态集。</li>
	 * </ol>
	 */
	public String calcWorkflowInstCurrentStates() {
		Boolean inProgress = workflowInstance.getInProgress();
		if (inProgress == null) {
			// initial
			return null;
		} else if (!inProgress) {
			// currentState 应该不变
			return workflowInstance.getCurrentStates();
		}
		// Each state that still has a pending task appears once, and the names are joined with
		// commas in the order the query returns them. For example, pending tasks in "review",
		// "review" and "approve" give "review,approve".
		String ql = ZStringUtils.sb(128).append("select distinct(owningStateName) from ")
				.append(workflowTaskClass.getName()).append(" where workflowInstance = ?1 and handled = false ")
				.append(ZDataUtils.getDeletedFilterIfNeed(null, workflowTaskClass)).toString();
		List<String> stateNames = dao.findAll(String.class, ql, new Object[] { workflowInstance });
		return ZStringUtils.join(stateNames, ",");
	}

	/**
	 * 流程实例完成
	 */
	private void finishWorkflowInstance(EndState endState) {
		User handler = executor.getHandler();
		workflowInstance.setFinishedTime(new Date());
		workflowInstance.setFinishedUser(handler);
		workflowInstance.setFinishedUserRn(handler != null ? handler.getRecordName() : null);
		workflowInstance.setInProgress(false);
		// The end state's name becomes the instance's only current state.
		workflowInstance.setCurrentStates(endState.getName());
		workflowInstance = dao.merge(workflowInstance);
		dao.flush();
		// 删除掉所有该流程实例中的待办
		String hqlDelete = ZStringUtils.sb(128).append("from ").append(workflowTaskClass.getName())
				.append(" where workflowInstance = ?1 and handled = false").toString();
		// Removes every pending task of the finished instance; handled tasks are kept.
		dao.smartRemoveSelection(hqlDelete, new Object[] { workflowInstance });
		dao.flush();
		// The listener is called only after the instance update and the task deletion have both
		// been flushed.
		if (listener != null) {
			listener.postInstanceFinish(this);
		}
	}

	/**
	 * 删除相关同胞任务。
	 */
	public void removeTaskSiblings() {
		// Deletes every other task that shares this task's state instance id, whether handled or
		// not. Tasks created outside EXCLUSIVE mode have unique ids, so they have no siblings.
		Assert.notNull(workflowTask, "[workflowTask] is required");
		String hql = ZStringUtils.sb(128).append("from ").append(workflowTaskClass.getName())
				.append(" where owningStateInstId = ?1 and id <> ?2").toString();
		dao.smartRemoveSelection(hql, new Object[] { workflowTask.getOwningStateInstId(), workflowTask.getId() });
		dao.flush();
	}
}
