/*
 * Bundles what running one workflow needs: the instance and task classes, the definition, a DAO
 * and a user fetcher, plus factories for executors and task queries.
 */
package bralabex.bpm.exec;

import bralabex.bpm.def.WorkflowDefinition;
import bralabex.bpm.domain.WorkflowInstance;
import bralabex.bpm.domain.WorkflowTask;
import bralabex.data.UserFetcher;
import bralabex.data.jpa.CommonDao;
import bralabex.sysmgt.domain.User;

public interface WorkflowEngine<Wfi extends WorkflowInstance<Wft>, Wft extends WorkflowTask<Wfi>> {
    Class<Wfi> getWorkflowInstClass();
    Class<Wft> getWorkflowTaskClass();
    WorkflowDefinition getWorkflowDefinition();
    CommonDao getCommonDao();
    UserFetcher<User> getUserFetcher();

    WorkflowExecutor<Wfi, Wft> createExecutor();

    TaskQuery<Wfi,Wft> createTaskQuery();
}
