/*
 * Checks how engines are built from the Spring Boot context: each engine's definition is the
 * matching bean, and the engine uses the readWriteDao. It also checks that the bean post-processor
 * sets up a bare context with a factory and the DAO and user-fetcher beans, and adds no factory
 * when one is already defined.
 */
package bralabex.bpm.exec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;

import org.junit.jupiter.api.Test;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.GenericApplicationContext;

import bralabex.bpm.EngineTestSupport;
import bralabex.bpm.beans.BpmBeanDefinitionRegistryPostProcessor;
import bralabex.bpm.def.WorkflowDefinition;
import example.LeaveRequest;
import example.LeaveTask;

class EngineTest extends EngineTestSupport {

    @Autowired
    private ApplicationContext context;

    @Test
    void buildsEnginesFromTheSpringBootContext() {
        // Workflow definitions are beans named after their workflow, e.g. LeaveRequest.wf.
        WorkflowDefinition leaveDefinition = context.getBean("LeaveRequest.wf", WorkflowDefinition.class);
        assertSame(leaveDefinition, leave.getWorkflowDefinition());
        assertSame(context.getBean("Test.wf"), test.getWorkflowDefinition());
        // Passing the definition object itself gives an engine on that same instance.
        assertSame(leaveDefinition,
                factory.buildEngine(leaveDefinition, LeaveRequest.class, LeaveTask.class).getWorkflowDefinition());
        assertSame(readWriteDao, leave.getCommonDao());
        // An executor has no handler unless one is set.
        assertNull(leave.createExecutor().getHandler());
        // An unknown definition name fails at the bean lookup.
        assertThrows(BeansException.class, () -> factory.buildEngine("Missing.wf", LeaveRequest.class, LeaveTask.class));
    }

    @Test
    void thePostProcessorAddsTheFactoryToAPlainContextUnlessItIsDefined() {
        // The only registration is the post-processor, so every bean checked afterwards was added
        // by it.
        try (GenericApplicationContext plain = new GenericApplicationContext()) {
            plain.registerBean(BpmBeanDefinitionRegistryPostProcessor.class);
            plain.refresh();
            assertEquals(1, plain.getBeansOfType(WorkflowEngineFactory.class).size());
            assertTrue(plain.containsBean("readWriteDao") && plain.containsBean("readOnlyDao")
                    && plain.containsBean("userFetcher"));
        }
        try (GenericApplicationContext plain = new GenericApplicationContext()) {
            // A factory bean already defined under another name stops the post-processor from
            // adding its own, so ownFactory stays the only one.
            plain.registerBeanDefinition("ownFactory", new RootBeanDefinition(WorkflowEngineFactory.class));
            plain.registerBean(BpmBeanDefinitionRegistryPostProcessor.class);
            plain.refresh();
            assertEquals(Set.of("ownFactory"), plain.getBeansOfType(WorkflowEngineFactory.class).keySet());
        }
    }
}
