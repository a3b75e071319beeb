/*
 * Spring bean that builds workflow engines. The three buildEngine overloads chain from a class
 * pair to a bean name to a definition, ending in a new WorkflowEngineImpl that carries the
 * injected DAO and user fetcher. Spring supplies the application context through
 * setApplicationContext, and the name-based overloads need it for their bean lookup.
 */
package bralabex.bpm.exec;

import javax.annotation.Resource;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

import bralabex.bpm.def.WorkflowDefinition;
import bralabex.bpm.domain.WorkflowInstance;
import bralabex.bpm.domain.WorkflowTask;
import bralabex.bpm.exec.support.WorkflowEngineImpl;
import bralabex.data.UserFetcher;
import bralabex.data.jpa.CommonDao;
import bralabex.sysmgt.domain.User;

public class WorkflowEngineFactory implements ApplicationContextAware {
    /**
     * Stays null until Spring calls setApplicationContext.
     */
    private ApplicationContext context;
    @Resource
    private CommonDao readWriteDao;
    @Resource
    private UserFetcher<User> userFetcher;

    public <Wfi extends WorkflowInstance<Wft>, Wft extends WorkflowTask<Wfi>>
    WorkflowEngine<Wfi,Wft> buildEngine(Class<Wfi> workflowInstClass,
                                        Class<Wft> workflowTaskClass) {
        // The bean name is the instance class's simple name plus ".wf", so a class named
        // LeaveRequest looks up the bean "LeaveRequest.wf".
        return buildEngine(workflowInstClass.getSimpleName()+".wf", workflowInstClass, workflowTaskClass);
    }

    public <Wfi extends WorkflowInstance<Wft>, Wft extends WorkflowTask<Wfi>>
    WorkflowEngine<Wfi,Wft> buildEngine(String workflowDefBeanName,
                                        Class<Wfi> workflowInstClass,
                                        Class<Wft> workflowTaskClass) {
        // Spring's getBean throws if no bean has this name or if that bean is not a
        // WorkflowDefinition.
        final WorkflowDefinition workflowDefinition = context.getBean(workflowDefBeanName, WorkflowDefinition.class);
        return buildEngine(workflowDefinition, workflowInstClass, workflowTaskClass);
    }

    public <Wfi extends WorkflowInstance<Wft>, Wft extends WorkflowTask<Wfi>>
    WorkflowEngine<Wfi,Wft> buildEngine(WorkflowDefinition workflowDefinition,
                                        Class<Wfi> workflowInstClass,
                                        Class<Wft> workflowTaskClass) {
        // Each call creates a fresh engine; nothing is cached here.
        return new WorkflowEngineImpl<>(workflowInstClass, workflowTaskClass, workflowDefinition, readWriteDao, userFetcher);
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        context = applicationContext;
    }
}
