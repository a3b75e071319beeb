package bralabex.sysmgt.beans;

import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.BeanDefinitionRegistryPostProcessor;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.util.StringUtils;

import bralabex.data.UserFetcher;
import bralabex.data.jpa.CommonDao;
import bralabex.sysmgt.auth.UserPrincipal;

/**
 * Stand-in for the framework module bralabex.sysmgt: adds the default beans to a plain Spring context
 * unless the context defines them itself.
 */
public class SysmgtBeanDefinitionRegistryPostProcessor implements BeanDefinitionRegistryPostProcessor {

    private BeanDefinitionRegistry registry;

    @Override
    public void postProcessBeanDefinitionRegistry(BeanDefinitionRegistry registry) {
        this.registry = registry;
        addDefaultBeanDefs();
    }

    @Override
    public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) {
    }

    protected void addDefaultBeanDefs() {
        addBeanDefIfLocalAbsent("readWriteDao", new RootBeanDefinition(CommonDao.class));
        addBeanDefIfLocalAbsent("readOnlyDao", new RootBeanDefinition(CommonDao.class));
        addBeanDefIfLocalAbsent("userFetcher",
                new RootBeanDefinition(UserFetcher.class, () -> (UserFetcher<?>) UserPrincipal::getCurrentUser));
    }

    /**
     * Registers a bean of the class under its uncapitalized simple name, unless this registry already
     * defines a bean of that class.
     */
    protected void addBeanDefIfLocalAbsent(Class<?> beanClass) {
        for (String name : registry.getBeanDefinitionNames()) {
            if (beanClass.getName().equals(registry.getBeanDefinition(name).getBeanClassName())) {
                return;
            }
        }
        addBeanDefIfLocalAbsent(StringUtils.uncapitalize(beanClass.getSimpleName()), new RootBeanDefinition(beanClass));
    }

    private void addBeanDefIfLocalAbsent(String name, RootBeanDefinition definition) {
        if (!registry.containsBeanDefinition(name)) {
            registry.registerBeanDefinition(name, definition);
        }
    }
}
