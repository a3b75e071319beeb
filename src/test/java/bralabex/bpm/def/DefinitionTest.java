/*
 * Builds workflow definitions by hand and checks what afterPropertiesSet does to them. It derives
 * short names from bean names, links each child to its parent, validates the structure, and locks
 * the definition unless told not to. It also checks the sorted and filtered views of the state
 * list. The helpers only call setters, so nothing is derived until afterPropertiesSet runs.
 */
package bralabex.bpm.def;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Definitions built the way Spring builds the beans: bean names, setters, then afterPropertiesSet.
 */
class DefinitionTest {

    /**
     * Ordinal and category feed the sorting and grouping checked in readsADefinition.
     */
    private static ActivityState state(String beanName, boolean isStart, int ordinal, String category) {
        ActivityState state = new ActivityState();
        state.setBeanName(beanName);
        state.setIsStart(isStart);
        state.setOrdinal(ordinal);
        state.setCategory(category);
        return state;
    }

    private static Event event(String name, Transition... transitions) {
        Event event = new Event();
        event.setName(name);
        // List.of builds an immutable list and rejects null transitions.
        event.setTransitions(List.of(transitions));
        return event;
    }

    private static Transition to(State target) {
        Transition transition = new Transition();
        transition.setTargetState(target);
        return transition;
    }

    private static WorkflowDefinition workflow(String beanName, State... states) {
        WorkflowDefinition workflow = new WorkflowDefinition();
        workflow.setBeanName(beanName);
        workflow.setStates(List.of(states));
        return workflow;
    }

    @Test
    void definesValidatesAndLocksAWorkflow() throws Exception {
        EndState end = new EndState();
        end.setBeanName("Leave.wf.end");
        ActivityState approve = state("Leave.wf.approve", true, 1, null);
        Event agree = event("agree", to(end));
        approve.setEvents(List.of(agree));
        WorkflowDefinition workflow = workflow("Leave.wf", approve, end);

        // Names come from the bean names once this runs: Leave.wf.approve becomes approve and
        // Leave.wf.end becomes end.
        workflow.afterPropertiesSet();

        assertEquals("approve", approve.getName());
        assertEquals("end", end.getName());
        assertSame(approve, agree.getActivityState());
        // Parent links run transition → event → workflow after validation.
        assertSame(workflow, agree.getInternalTransitions().get(0).getEvent().getWorkflow());
        assertTrue(workflow.isUnmodifiable());
        // A locked definition rejects setters and changes to its internal lists with
        // IllegalAccessError, not UnsupportedOperationException.
        assertThrows(IllegalAccessError.class, () -> approve.setActivityName("x"));
        assertThrows(IllegalAccessError.class, () -> agree.getInternalTransitions().clear());
        assertThrows(IllegalAccessError.class, () -> workflow.getInternalStates().remove(end));
        // The failed remove left both states in place.
        assertEquals(2, workflow.getInternalStates().size());
    }

    @Test
    void anUnlockedDefinitionStaysEditable() throws Exception {
        WorkflowDefinition workflow = workflow("W.wf", state("W.wf.a", true, 0, null));
        // Turning the lock off before afterPropertiesSet keeps the internal lists writable
        // afterwards.
        workflow.setDefinitionLocked(false);
        workflow.afterPropertiesSet();

        workflow.getInternalStates().add(new EndState());
        assertFalse(workflow.isUnmodifiable());
    }

    @Test
    void childListsKeepParentsInStep() {
        ActivityState state = state("W.wf.a", true, 0, null);
        Event first = event("first");
        Event second = event("second");
        // Adding through the internal list sets the parent at once, before any afterPropertiesSet.
        state.getInternalEvents().add(first);
        assertSame(state, first.getActivityState());

        // setEvents replaces the list and detaches the old members, so first no longer has a state
        // and asking for it throws.
        state.setEvents(List.of(second));
        assertThrows(DefinitionException.class, first::getActivityState);
        assertSame(state, second.getActivityState());

        state.getInternalEvents().remove(second);
        assertThrows(DefinitionException.class, second::getActivityState);
        // A workflow is the root and accepts no parent.
        assertThrows(UnsupportedOperationException.class, () -> workflow("W.wf").setParent(state));
    }

    @Test
    void validationRefusesBrokenDefinitions() {
        // The refused cases, in order: no states, no start state, two states with the same bean
        // name, and a transition with no target.
        assertThrows(DefinitionException.class, () -> workflow("W.wf").afterPropertiesSet());
        assertThrows(DefinitionException.class,
                () -> workflow("W.wf", state("W.wf.a", false, 0, null)).afterPropertiesSet());
        assertThrows(DefinitionException.class,
                () -> workflow("W.wf", state("W.wf.a", true, 0, null), state("W.wf.a", false, 0, null)).afterPropertiesSet());

        ActivityState noTarget = state("W.wf.a", true, 0, null);
        noTarget.setEvents(List.of(event("go", new Transition())));
        WorkflowDefinition workflow = workflow("W.wf", noTarget);
        assertThrows(DefinitionException.class, workflow::afterPropertiesSet);
        // Validation failed, so the definition was not locked.
        assertFalse(workflow.isUnmodifiable());
    }

    @Test
    void readsADefinition() throws Exception {
        ActivityState a = state("W.wf.a", true, 3, "x");
        ActivityState b = state("W.wf.b", true, 1, "y");
        ActivityState c = state("W.wf.c", false, 2, "x");
        WorkflowDefinition workflow = workflow("W.wf", a, b, c);
        workflow.afterPropertiesSet();
        StateList states = workflow.getInternalStates();

        // States sort by ordinal, b(1), c(2), a(3), whatever order they were given in.
        assertArrayEquals(new State[] { b, c, a }, states.getSorted());
        assertArrayEquals(new String[] { "b", "c", "a" }, states.getStateNames());
        // Only the names in category x, still in ordinal order: c then a.
        assertArrayEquals(new String[] { "c", "a" }, states.getStateNames("x"));
        // Each category appears once, in order of its first state in the sorted list: y from b,
        // then x from c.
        assertArrayEquals(new String[] { "y", "x" }, states.getStateCategories());
        // a is returned although b has the lower ordinal: a comes first in the list passed to
        // setStates.
        assertSame(a, states.getFirstStartState());
        assertSame(b, states.getStartState("b"));
        // c exists but is not a start state, so it is refused.
        assertThrows(IllegalArgumentException.class, () -> states.getStartState("c"));
        assertSame(c, workflow.getActivityState("c"));
        assertThrows(IllegalArgumentException.class, () -> workflow.getActivityState("z"));
        // True only when some state runs its tasks in PARALLEL mode.
        assertFalse(workflow.mayHaveParallelTasks());

        ActivityState parallel = state("P.wf.p", true, 0, null);
        parallel.setTaskExecutionMode(ExecutionMode.PARALLEL);
        assertTrue(workflow("P.wf", parallel).mayHaveParallelTasks());
    }
}
