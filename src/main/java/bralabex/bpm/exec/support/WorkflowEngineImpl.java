/*
 * Holds the setup for one workflow definition: the instance and task entity classes, the DAO and
 * the current-user lookup. Each executor and task query it creates gets the two classes and the
 * engine itself. They later read the DAO, the user fetcher and the definition through the engine,
 * so they need no wiring of their own. Every create call returns a new object.
 */
package bralabex.bpm.exec.support;

import bralabex.bpm.def.WorkflowDefinition;
import bralabex.bpm.domain.WorkflowInstance;
import bralabex.bpm.domain.WorkflowTask;
import bralabex.bpm.exec.TaskQuery;
import bralabex.bpm.exec.WorkflowEngine;
import bralabex.bpm.exec.WorkflowExecutor;
import bralabex.data.UserFetcher;
import bralabex.data.jpa.CommonDao;
import bralabex.sysmgt.domain.User;

public class WorkflowEngineImpl<Wfi extends WorkflowInstance<Wft>, Wft extends WorkflowTask<Wfi>> implements WorkflowEngine<Wfi, Wft> {

	private Class<Wfi> workflowInstClass;
	private Class<Wft> workflowTaskClass;
	private WorkflowDefinition workflowDefinition;
	private CommonDao dao;
	private UserFetcher<User> userFetcher;

	public WorkflowEngineImpl(Class<Wfi> workflowInstClass, Class<Wft> workflowTaskClass, WorkflowDefinition workflowDefinition, CommonDao dao,
			UserFetcher<User> userFetcher) {
		super();
		this.workflowDefinition = workflowDefinition;
		this.workflowInstClass = workflowInstClass;
		this.workflowTaskClass = workflowTaskClass;
		this.dao = dao;
		this.userFetcher = userFetcher;
	}

	@Override
	public UserFetcher<User> getUserFetcher() {
		return userFetcher;
	}

	@Override
	public CommonDao getCommonDao() {
		return dao;
	}

	@Override
	public Class<Wfi> getWorkflowInstClass() {
		return workflowInstClass;
	}

	@Override
	public Class<Wft> getWorkflowTaskClass() {
		return workflowTaskClass;
	}

	@Override
	public WorkflowDefinition getWorkflowDefinition() {
		return workflowDefinition;
	}

	@Override
	public WorkflowExecutor<Wfi, Wft> createExecutor() {
		return new WorkflowExecutorImpl<>(workflowInstClass, workflowTaskClass, this);
	}

	@Override
	public TaskQuery<Wfi, Wft> createTaskQuery() {
		return new TaskQueryImpl<>(workflowInstClass, workflowTaskClass, this);
	}
}
