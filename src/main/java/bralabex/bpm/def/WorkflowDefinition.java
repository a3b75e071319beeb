/*
 * The root of a definition tree, owning the state list, an optional execution listener and a lock
 * flag. As a Spring InitializingBean, once its properties are set it validates its name and
 * states. It then locks itself unless definitionLocked was turned off, and through the parent walk
 * in assertModifiable this freezes every state, event and transition below.
 */
package bralabex.bpm.def;

import java.util.List;

import org.springframework.beans.factory.InitializingBean;

import bralabex.bpm.exec.WorkflowExecutionListener;

public final class WorkflowDefinition extends DefElement implements InitializingBean {

    private boolean definitionLocked;
    private StateList states;
    private Boolean mayHaveParallelTasks = null;
    private WorkflowExecutionListener executionListener;

    public WorkflowDefinition() {
        this.states = new StateList(this);
        // Locking is on by default, so a definition is frozen after initialization unless
        // setDefinitionLocked(false) is called first.
        this.definitionLocked = true;
    }

    public void setDefinitionLocked(boolean definitionLocked) {
        this.definitionLocked = definitionLocked;
    }

    public WorkflowExecutionListener getExecutionListener() {
        return executionListener;
    }

    public void setExecutionListener(WorkflowExecutionListener executionListener) {
        this.executionListener = executionListener;
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        this.validate();

        if (definitionLocked) {
            setUnmodifiable();
        }
    }

    @Override
    public void setParent(DefElement parent) {
        // Always throws, so the root never gets a parent and getWorkflow stops here.
        throw new UnsupportedOperationException();
    }

    public StateList getInternalStates() {
        return states;
    }

    public void setStates(List<State> states) {
        assertModifiable();
        this.states.clear();
        this.states.addAll(states);
    }

    @Override
    protected void validate() throws DefinitionException {
        super.validate();

        states.validate();
    }

    public boolean mayHaveParallelTasks() {
        if (mayHaveParallelTasks == null) {

            boolean result = false;
            // The scan stops at the first PARALLEL task mode or PARALLEL event transition mode.
            for (State state : states) {
                if (!(state instanceof ActivityState)) {
                    continue;
                }

                ActivityState activityState = (ActivityState) state;
                if (ExecutionMode.PARALLEL == activityState.getTaskExecutionMode()) {
                    result = true;
                    break;
                }

                for (Event event : activityState.getInternalEvents()) {
                    if (ExecutionMode.PARALLEL == event.getTransitionMode()) {
                        result = true;
                        break;
                    }
                }
                if (result) {
                    break;
                }
            }

            // The answer is cached only once the definition is locked, since until then states and
            // events can still change; an unlocked definition rescans on every call.
            if (isUnmodifiable()) {
                mayHaveParallelTasks = result;
            }
            return result;
        }
        else {
            return mayHaveParallelTasks.booleanValue();
        }
    }

    public ActivityState getActivityState(String stateName) {
        // Throws IllegalArgumentException when no state has that name.
        return states.getByName(ActivityState.class, stateName);
    }
}
