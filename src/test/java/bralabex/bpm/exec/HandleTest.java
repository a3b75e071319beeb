/*
 * Exercises handleTask on LeaveRequest.wf and Test.wf. It checks what a handled task and a
 * finished instance record, and that exclusive sibling tasks are removed while parallel ones stay.
 * The end state deletes every open task. Non-owners, deleted tasks and tasks whose state is not
 * current are refused, as are events with no passing transition or with a failing condition. A
 * state whose activate returns false is neither recorded nor given tasks.
 */
package bralabex.bpm.exec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import bralabex.bpm.EngineTestSupport;
import bralabex.bpm.def.ActivityState;
import bralabex.bpm.def.Event;
import bralabex.bpm.def.Transition;
import bralabex.bpm.def.WorkflowDefinition;
import bralabex.bpm.domain.WorkflowInstance;
import bralabex.bpm.domain.WorkflowTask;
import bralabex.bpm.exec.support.DefaultActivityStateExecutor;
import bralabex.bpm.exec.support.ExecutionContext;
import bralabex.sysmgt.auth.UserPrincipal;
import example.LeaveRequest;
import example.LeaveTask;

class HandleTest extends EngineTestSupport {

    @Test
    void handlesATaskAndFollowsTheFirstPassingTransitionToTheEnd() {
        // With 2 days the approve step's agree goes straight to end; the 5-day requests elsewhere
        // go on to hrApprove.
        LeaveRequest request = start(leave, 2, "draft", "submit");
        signIn(bob, "manager");
        LeaveTask approve = handle(leave, tasks(request, "approve", true).get(0), "agree");

        assertEquals(Boolean.TRUE, approve.getHandled());
        assertSame(bob, approve.getHandledUser());
        // BOB is bob's upper-cased person name, set by EngineTestSupport.
        assertEquals("BOB", approve.getHandledUserRn());
        assertEquals(Boolean.FALSE, request.getInProgress());
        assertEquals("end", request.getCurrentStates());
        assertSame(bob, request.getFinishedUser());
    }

    @Test
    void removesExclusiveSiblingsKeepsParallelTasksAndTheEndDeletesOpenTasks() {
        // Raising split creates two open tasks at left and two at right.
        LeaveRequest request = start(test, 1, "start", "split");
        List<LeaveTask> left = tasks(request, "left", true);
        List<LeaveTask> right = tasks(request, "right", true);
        signIn(bob, "a");

        // Handling one left task soft-deletes its sibling at left, while both right tasks stay
        // open; the request is then at right and byFeature.
        handle(test, left.get(0), "done");
        assertEquals(Boolean.TRUE, left.get(1).getDeleted());
        assertEquals(2, tasks(request, "right", true).size());
        assertEquals(Set.of("right", "byFeature"), Set.of(request.getCurrentStates().split(",")));

        handle(test, right.get(0), "done");
        // Handling one right task leaves the other right task open.
        assertEquals(List.of(right.get(1)), tasks(request, "right", true));
        assertEquals(2, tasks(request, "byFeature", true).size());

        // byFeature tasks are owned by the feature code F1, so alice needs that feature and no
        // role.
        UserPrincipal.signIn(alice, Set.of(), Set.of("F1"));
        handle(test, tasks(request, "byFeature", true).get(0), "done");
        assertEquals(Boolean.FALSE, request.getInProgress());
        assertEquals("end", request.getCurrentStates());
        // Reaching end leaves no open task: the second right task, still unhandled, is
        // soft-deleted.
        assertTrue(leave.createTaskQuery().setWfi(request).setHandled(false).getResultList().isEmpty());
        assertEquals(Boolean.TRUE, right.get(1).getDeleted());
    }

    @Test
    void refusesANonOwnerADeletedTaskAndATaskWhoseStateIsNotCurrent() {
        LeaveRequest request = start(test, 1, "start", "split");
        List<LeaveTask> left = tasks(request, "left", true);
        signIn(carol, "c");
        // carol holds only role c, which owns no left task.
        assertThrows(ExecutionException.class, () -> handle(test, left.get(0), "done"));

        signIn(bob, "a");
        handle(test, left.get(0), "done");
        // left.get(1) was soft-deleted when its sibling was handled.
        assertThrows(ExecutionException.class, () -> handle(test, left.get(1), "done"));

        // The change is made only on the entity in memory; the engine then finds that right is no
        // longer current and refuses its task.
        request.setCurrentStates("byFeature");
        assertThrows(ExecutionException.class, () -> handle(test, tasks(request, "right", true).get(0), "done"));
    }

    @Test
    void refusesAnEventWithoutAPassingTransitionOrWithAFailingCondition() {
        // In Test.wf the start state's none event has no passing transition, and the broken event
        // has a condition that fails; both surface as ExecutionException.
        assertThrows(ExecutionException.class, () -> start(test, 1, "start", "none"));
        assertThrows(ExecutionException.class, () -> start(test, 1, "start", "broken"));
    }

    @Test
    void aStateWhoseActivateReturnsFalseIsNotCountedAsActivated() throws Exception {
        ActivityState first = new ActivityState();
        first.setName("first");
        first.setIsStart(true);
        ActivityState waiting = new ActivityState();
        waiting.setName("waiting");
        // An executor whose activate always returns false, for the waiting state only.
        waiting.setExecutor(new DefaultActivityStateExecutor(waiting) {
            @Override
            public <Wfi extends WorkflowInstance<Wft>, Wft extends WorkflowTask<Wfi>> boolean activate(
                    ExecutionContext<Wfi, Wft> context) {
                return false;
            }
        });
        Transition toWaiting = new Transition();
        toWaiting.setTargetState(waiting);
        Event go = new Event();
        go.setName("go");
        go.setTransitions(List.of(toWaiting));
        first.setEvents(List.of(go));
        WorkflowDefinition workflow = new WorkflowDefinition();
        // setName is used here instead of a bean name, so the short names are set directly as
        // well.
        workflow.setName("Waiting.wf");
        workflow.setStates(List.of(first, waiting));
        workflow.afterPropertiesSet();

        LeaveRequest request = start(factory.buildEngine(workflow, LeaveRequest.class, LeaveTask.class), 1, "first", "go");
        // Nothing was activated, so currentStates is the empty string and waiting has no task.
        assertEquals("", request.getCurrentStates());
        assertTrue(tasks(request, "waiting", false).isEmpty());
    }
}
