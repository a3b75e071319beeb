/*
 * Extends the sysmgt registry post-processor's default bean definitions: the inherited defaults
 * are added first, then WorkflowEngineFactory through addBeanDefIfLocalAbsent.
 */
package bralabex.bpm.beans;

import bralabex.bpm.exec.WorkflowEngineFactory;
import bralabex.sysmgt.beans.SysmgtBeanDefinitionRegistryPostProcessor;

public class BpmBeanDefinitionRegistryPostProcessor extends SysmgtBeanDefinitionRegistryPostProcessor
{
    @Override
    protected void addDefaultBeanDefs()
    {
        super.addDefaultBeanDefs();
        addBeanDefIfLocalAbsent(WorkflowEngineFactory.class);
    }
}
