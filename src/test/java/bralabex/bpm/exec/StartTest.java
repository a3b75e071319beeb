/*
 * Checks starting workflow instances through the executor. The leave workflow covers the normal
 * start with an initial event. The test workflow covers a start with no event, exclusive versus
 * parallel task creation, and refused starts. Tasks are read back per state and compared on
 * handler, owner, predecessor and owning state instance.
 */
package bralabex.bpm.exec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import bralabex.bpm.EngineTestSupport;
import bralabex.bpm.util.BpmUtils;
import example.LeaveRequest;
import example.LeaveTask;

class StartTest extends EngineTestSupport {

    @Test
    void startsAnInstanceAndRaisesTheStartEvent() {
        signIn(alice);
        LeaveRequest request = new LeaveRequest();
        request.setDays(5);
        // The context extension carries the initial advice, which becomes the advice of the
        // handled draft task.
        request.setContextExtension(new HashMap<>());
        request.getContextExtension().put(BpmUtils.KEY_INITIAL_ADVICE, "a family trip");
        // Starting at draft with the submit event handles the draft task as alice and moves the
        // instance on to approve.
        leave.createExecutor().startWorkflowInstance(request, "draft", "submit");

        assertEquals(Boolean.TRUE, request.getInProgress());
        assertSame(alice, request.getStartedUser());
        assertEquals("approve", request.getCurrentStates());
        LeaveTask draft = tasks(request, "draft", false).get(0);
        assertEquals(Boolean.TRUE, draft.getHandled());
        assertSame(alice, draft.getHandledUser());
        assertEquals("a family trip", draft.getAdvice());
        LeaveTask approve = tasks(request, "approve", true).get(0);
        assertEquals("manager", approve.getOwnerId());
        // The approve task is created from the draft task, so its predecessor id is the draft
        // task's id.
        assertEquals(draft.getId(), approve.getPreTaskId());
    }

    @Test
    void startsWithoutAnEventAtAStateWithoutOwners() {
        // With a null event the instance stays at its start state with one open task, and that
        // task has no owner.
        LeaveRequest request = start(test, 1, "start", null);

        List<LeaveTask> tasks = tasks(request, "start", true);
        assertEquals(1, tasks.size());
        assertNull(tasks.get(0).getOwnerId());
        assertEquals("start", request.getCurrentStates());
    }

    @Test
    void exclusiveTasksShareTheirStateInstanceAndParallelOnesDoNot() {
        // The split event creates two left tasks and two right tasks.
        LeaveRequest request = start(test, 1, "start", "split");

        List<LeaveTask> left = tasks(request, "left", true);
        List<LeaveTask> right = tasks(request, "right", true);
        assertEquals(2, left.size());
        // The two left tasks share one owning state instance, while each right task has its own.
        assertEquals(left.get(0).getOwningStateInstId(), left.get(1).getOwningStateInstId());
        assertEquals(2, right.size());
        assertNotEquals(right.get(0).getOwningStateInstId(), right.get(1).getOwningStateInstId());
        // Current states come as a comma-joined list, compared as a set so the test does not
        // depend on their order.
        assertEquals(Set.of("left", "right"), Set.of(request.getCurrentStates().split(",")));
    }

    @Test
    void refusesAStartedOrFinishedInstanceAndAHandlerWhoDoesNotOwnTheStartState() {
        LeaveRequest started = start(test, 1, "start", null);
        // An instance that is already in progress cannot be started again.
        assertThrows(ExecutionException.class, () -> test.createExecutor().startWorkflowInstance(started, "start"));

        LeaveRequest finished = new LeaveRequest();
        // An inProgress of false, set here by hand, marks a finished instance, and that start is
        // refused as well.
        finished.setInProgress(false);
        assertThrows(ExecutionException.class, () -> test.createExecutor().startWorkflowInstance(finished, "start"));

        signIn(bob);
        // Bob starting at byFeature gives an ExecutionException, while starting at left gives an
        // IllegalArgumentException instead.
        assertThrows(ExecutionException.class, () -> start(test, 1, "byFeature", null));
        assertThrows(IllegalArgumentException.class, () -> start(test, 1, "left", null));
        // No refused start left a task behind: every task of the test workflow belongs to the
        // first instance.
        assertTrue(test.createTaskQuery().getResultList().stream().allMatch(t -> t.getWorkflowInstance() == started));
    }
}
