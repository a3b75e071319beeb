/*
 * A link from an Event to a target State with an optional Condition. Names are optional here, so
 * TransitionList validation skips the duplicate-name check.
 */
package bralabex.bpm.def;

public class Transition extends DefElement {

    private State targetState;
    private String targetStateName;
    private Condition condition;
    private String conditionBeanId;

    public Transition() {
    }

    @Override
    protected boolean isNameRequired() {
        return false;
    }

    public Event getEvent() {
        // Returns null when detached; the parent is assumed to be an Event.
        return (Event) parent;
    }

    public String getTargetStateName() {
        return targetStateName;
    }

    /**
     * This setter and setConditionBeanId have no modifiable check. validate needs only
     * targetState.
     */
    public void setTargetStateName(String targetStateName) {
        this.targetStateName = targetStateName;
    }

    public State getTargetState() {
        return targetState;
    }

    public void setTargetState(State targetState) {
        assertModifiable();
        this.targetState = targetState;
    }

    public boolean conditionEnabled() {
        // True exactly when a Condition object is set; a conditionBeanId alone does not count.
        if (condition != null) {
            return true;
        }
        else {
            return false;
        }
    }

    public Condition getCondition() {
        return condition;
    }

    public void setCondition(Condition condition) {
        assertModifiable();
        this.condition = condition;
    }

    public String getConditionBeanId() {
        return conditionBeanId;
    }

    public void setConditionBeanId(String conditionBeanId) {
        this.conditionBeanId = conditionBeanId;
    }

    @Override
    protected void validate() throws DefinitionException {
        super.validate();

        if (targetState == null) {
            throw new DefinitionException("必需设置 %s 的目标状态", this);
        }
    }

}
