/*
 * Base for every node of a workflow definition tree: each node keeps a parent link, a name and its
 * Spring bean name, and the root is found by walking up the parents. Edits are guarded by
 * assertModifiable, which checks this node and then each ancestor in turn. So locking the root
 * with setUnmodifiable freezes the whole tree. validate requires a non-empty name unless a
 * subclass turns that rule off.
 */
package bralabex.bpm.def;

import org.springframework.beans.factory.BeanNameAware;
import org.springframework.util.Assert;

import bralabex.core.util.ZStringUtils;

public abstract class DefElement implements BeanNameAware {

    private boolean unmodifiable;
    protected DefElement parent;
    private String name;
    private String beanName;

    public DefElement() {
        super();
    }

    public String getBeanName() {
        return beanName;
    }

    @Override
    public void setBeanName(String beanName) {
        this.beanName = beanName;
    }

    /**
     * Returns itself for the root; otherwise climbs parents until one is a WorkflowDefinition,
     * throwing DefinitionException if the chain ends first.
     */
    public WorkflowDefinition getWorkflow() {
        if (this instanceof WorkflowDefinition) {
            return (WorkflowDefinition) this;
        }

        if (parent != null) {
            if (parent instanceof WorkflowDefinition) {
                return (WorkflowDefinition) parent;
            }
            return parent.getWorkflow();
        }

        throw new DefinitionException("No Workflow associated with : " + toString());
    }

    public void setParent(DefElement parent) {
        assertModifiable();

        this.parent = parent;
    }

    protected void throwIfNoParent() {
        if (parent == null) {
            throw new DefinitionException(toString() + " does not have parent");
        }
    }

    protected boolean isNameRequired() {
        return true;
    }

    /**
     * Derived from the bean name and cached. With a parent, bean "leave.draft" under workflow bean
     * "leave" becomes "draft". Without a parent, or without that prefix, the whole bean name is
     * used.
     */
    public String getName() {
        if (name == null && beanName != null) {
            String prefix = null;

            if (parent != null) {
                prefix = getWorkflow().getBeanName() + ".";
            }

            if (prefix != null && beanName.startsWith(prefix)) {
                name = beanName.substring(prefix.length());
            }
            else {
                name = beanName;
            }
        }

        return name;
    }

    public void setName(String name) {
        assertModifiable();
        Assert.hasText(name, "[name] is requried");
        this.name = name;
    }

    @Override
    public String toString() {
        if (ZStringUtils.notEmpty(getName())) {
            return getName();
        }
        return super.toString();
    }

    protected void validate() throws DefinitionException {
        if (isNameRequired() && ZStringUtils.isEmpty(getName())) {
            throw new DefinitionException("%s.name cannot be empty", this.getClass().getSimpleName());
        }
    }

    public final void setUnmodifiable() {
        unmodifiable = true;
    }

    public final boolean isUnmodifiable() {
        return unmodifiable;
    }

    /**
     * Throws IllegalAccessError, which is an Error rather than an exception.
     */
    protected void assertModifiable() {
        if (unmodifiable) {
            throw new IllegalAccessError("cannot modify an unmodifiable object : " + toString());
        }

        if (parent != null) {
            parent.assertModifiable();
        }
    }

}
