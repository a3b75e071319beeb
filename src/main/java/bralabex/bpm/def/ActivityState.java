/*
 * A workflow state where work happens. It carries a start flag, an activity name, a task execution
 * mode (EXCLUSIVE unless set), its events, a task owner creator and an executor. Each setter first
 * calls assertModifiable, so no setter works once this state or any ancestor is locked. validate
 * checks the name and then every event.
 */
package bralabex.bpm.def;

import java.util.List;

import bralabex.bpm.exec.ActivityStateExecutor;
import bralabex.bpm.exec.support.DefaultActivityStateExecutor;

public class ActivityState extends State {

    private boolean isStart;
    private String activityName;
    private ExecutionMode taskExecutionMode;
    /**
     * The list is created with this state as its owner, so each event added to it gets this state
     * as its parent and is checked against this state's lock.
     */
    private EventList events = new EventList(this);
    private TaskOwnersCreator taskOwnersCreator;
    private ActivityStateExecutor executor;

    public ActivityState() {
        taskExecutionMode = ExecutionMode.EXCLUSIVE;
    }

    public boolean getIsStart() {
        return isStart;
    }

    public void setIsStart(boolean isStart) {
        assertModifiable();
        this.isStart = isStart;
    }

    public String getActivityName() {
        return activityName;
    }

    public void setActivityName(String activityName) {
        assertModifiable();
        this.activityName = activityName;
    }

    public EventList getInternalEvents() {
        return events;
    }

    public void setEvents(List<Event> events) {
        assertModifiable();
        this.events.clear();
        this.events.addAll(events);
    }

    public ExecutionMode getTaskExecutionMode() {
        return taskExecutionMode;
    }

    public void setTaskExecutionMode(ExecutionMode taskExecutionMode) {
        assertModifiable();
        this.taskExecutionMode = taskExecutionMode;
    }

    public TaskOwnersCreator getTaskOwnersCreator() {
        return taskOwnersCreator;
    }

    public void setTaskOwnersCreator(TaskOwnersCreator taskOwnersCreator) {
        assertModifiable();
        this.taskOwnersCreator = taskOwnersCreator;
    }

    public ActivityStateExecutor getExecutor() {
        // Created on the first call when none was set, with no modifiable check, so even a locked
        // state gets a DefaultActivityStateExecutor bound to itself.
        if (executor == null) {
            executor = new DefaultActivityStateExecutor(this);
        }
        return executor;
    }

    public void setExecutor(ActivityStateExecutor executor) {
        assertModifiable();
        this.executor = executor;
    }

    @Override
    protected void validate() throws DefinitionException {
        super.validate();
        events.validate();
    }
}
