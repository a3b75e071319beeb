/*
 * Spring Boot auto-configuration that imports SysmgtAutoConfiguration and is ordered after it. It
 * registers one WorkflowEngineFactory bean, built with the no-argument constructor, wherever this
 * configuration loads.
 */
package bralabex.bpm.boot;

import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

import bralabex.bpm.exec.WorkflowEngineFactory;
import bralabex.sysmgt.boot.SysmgtAutoConfiguration;

@AutoConfigureAfter(value = SysmgtAutoConfiguration.class)
@Import({ SysmgtAutoConfiguration.class })
@Configuration
public class BpmAutoConfiguration {

    @Bean
    public WorkflowEngineFactory workflowEngineFactory() {
        return new WorkflowEngineFactory();
    }
}
