/*
 * Checks that a task already handled in the leave workflow can be recalled, and when. Each test
 * starts its own request and has bob agree to the approve task as manager. It then calls the
 * recall check or the recall through a new executor from `leave`, and reads back the tasks and the
 * instance state. The helper leaves bob signed in, and the recall calls that follow rely on that.
 */
package bralabex.bpm.exec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import bralabex.bpm.EngineTestSupport;
import example.LeaveRequest;
import example.LeaveTask;

class RecallTest extends EngineTestSupport {

    /**
     * Bob handles the first approve task with "agree" and is still signed in when this returns, so
     * callers that recall next do it as bob.
     */
    private LeaveTask approvedByBob(LeaveRequest request) {
        signIn(bob, "manager");
        return handle(leave, tasks(request, "approve", true).get(0), "agree");
    }

    @Test
    void recallsAHandledTaskAndRecreatesTheTasksOfItsState() {
        LeaveRequest request = start(leave, 5, "draft", "submit");
        LeaveTask draft = tasks(request, "draft", false).get(0);
        LeaveTask approve = approvedByBob(request);
        assertEquals("hrApprove", request.getCurrentStates());
        LeaveTask hrApprove = tasks(request, "hrApprove", true).get(0);

        assertTrue(leave.createExecutor().canRecallTask(approve));
        // The recall has to undo the recalled task and also the hrApprove task created after it,
        // then open approve again.
        leave.createExecutor().recallTask(approve);

        assertEquals(Boolean.TRUE, approve.getDeleted());
        assertEquals(Boolean.TRUE, hrApprove.getDeleted());
        List<LeaveTask> reopened = tasks(request, "approve", false);
        assertEquals(1, reopened.size());
        assertEquals(Boolean.FALSE, reopened.get(0).getHandled());
        // The new approve task points back at the draft task, the same predecessor the first
        // approve task had.
        assertEquals(draft.getId(), reopened.get(0).getPreTaskId());
        assertEquals("approve", request.getCurrentStates());
    }

    @Test
    void refusesAnotherUserAndATaskWhoseFollowUpIsHandled() {
        LeaveRequest request = start(leave, 5, "draft", "submit");
        LeaveTask approve = approvedByBob(request);

        // Carol has the manager role but did not handle this task, so the check and the recall are
        // both refused.
        signIn(carol, "manager");
        assertFalse(leave.createExecutor().canRecallTask(approve));
        assertThrows(ExecutionException.class, () -> leave.createExecutor().recallTask(approve));

        // After the hrApprove task that followed is handled, even bob, who handled approve, can no
        // longer recall it.
        signIn(carol, "hr");
        handle(leave, tasks(request, "hrApprove", true).get(0), "agree");
        signIn(bob, "manager");
        assertFalse(leave.createExecutor().canRecallTask(approve));
        assertThrows(ExecutionException.class, () -> leave.createExecutor().recallTask(approve));
    }

    @Test
    void recallReopensAFinishedInstance() {
        // With 2 days instead of 5, bob's approval already ends the instance, as the in-progress
        // flag shows.
        LeaveRequest request = start(leave, 2, "draft", "submit");
        LeaveTask approve = approvedByBob(request);
        assertEquals(Boolean.FALSE, request.getInProgress());

        // Recall also works on a finished instance: it puts the instance back in progress at
        // approve with one task there.
        leave.createExecutor().recallTask(approve);

        assertEquals(Boolean.TRUE, request.getInProgress());
        assertEquals("approve", request.getCurrentStates());
        assertEquals(1, tasks(request, "approve", true).size());
    }
}
