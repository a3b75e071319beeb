/*
 * A named event of an ActivityState that owns its outgoing transitions and a transition mode,
 * EXCLUSIVE by default. validate checks the name and then every transition.
 */
package bralabex.bpm.def;

import java.util.List;

public class Event extends DefElement {

    private ExecutionMode transitionMode;
    private TransitionList transitions = new TransitionList(this);

    public Event() {
    }

    public ActivityState getActivityState() {
        throwIfNoParent();
        // Throws DefinitionException when detached; a parent of another type fails the cast.
        return (ActivityState) parent;
    }

    public ExecutionMode getTransitionMode() {
        // An unset or null mode is read as EXCLUSIVE and stored, with no modifiable check.
        if (transitionMode == null) {
            transitionMode = ExecutionMode.EXCLUSIVE;
        }

        return transitionMode;
    }

    public void setTransitionMode(ExecutionMode transitionMode) {
        assertModifiable();
        this.transitionMode = transitionMode;
    }

    public TransitionList getInternalTransitions() {
        return transitions;
    }

    public void setTransitions(List<Transition> transitions) {
        assertModifiable();
        this.transitions.clear();
        this.transitions.addAll(transitions);
    }

    @Override
    protected void validate() throws DefinitionException {
        super.validate();
        transitions.validate();
    }
}
