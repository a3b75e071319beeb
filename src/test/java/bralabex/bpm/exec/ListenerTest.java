/*
 * Sets a listener on the shared LeaveRequest.wf definition that logs each hook it receives. Each
 * answering hook returns a field the test sets. While a field is null, callsEachHook's flow runs
 * as without the listener: default owners, and bob handles as manager. The listener is set before
 * each test and removed after it, because the definition bean is shared by every test in the
 * context.
 */
package bralabex.bpm.exec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import bralabex.bpm.EngineTestSupport;
import bralabex.bpm.domain.WorkflowTask;
import bralabex.bpm.exec.support.ExecutionContext;
import bralabex.bpm.exec.support.WorkflowExecutionAdapter;
import bralabex.data.util.SimpleRecord;
import example.LeaveRequest;
import example.LeaveTask;

/**
 * A listener set on LeaveRequest.wf records its hooks and gives the answers a test sets.
 */
class ListenerTest extends EngineTestSupport {

    private final List<String> hooks = new ArrayList<>();
    /**
     * A null answer leaves the decision to the engine; a test sets one to override it.
     */
    private Boolean canHandle, handledByCurrent;
    private List<SimpleRecord> owners;
    private boolean recallDone;

    @BeforeEach
    void setListener() {
        // The definition is one shared bean, so a listener left on it would reach every later
        // test; removeListener undoes this.
        leave.getWorkflowDefinition().setExecutionListener(new WorkflowExecutionAdapter() {
            @Override
            public void postInstanceStart(ExecutionContext context) {
                hooks.add("postInstanceStart");
            }

            @Override
            public void postTransientTaskCreate(ExecutionContext context, WorkflowTask<?> transientTask) {
                hooks.add("postTransientTaskCreate");
            }

            @Override
            public void postStateActive(ExecutionContext context) {
                hooks.add("postStateActive");
            }

            @Override
            public void preTaskHandle(ExecutionContext context) {
                hooks.add("preTaskHandle");
            }

            @Override
            public void postTaskHandle(ExecutionContext context) {
                hooks.add("postTaskHandle");
            }

            @Override
            public void postInstanceFinish(ExecutionContext context) {
                hooks.add("postInstanceFinish");
            }

            @Override
            public void postStateReactiveAfterRecall(ExecutionContext context) {
                hooks.add("postStateReactiveAfterRecall");
            }

            @Override
            public Boolean canHandleTask(ExecutionContext context) {
                return canHandle;
            }

            @Override
            public List<SimpleRecord> createTaskOwners(ExecutionContext<?, ?> context) {
                return owners;
            }

            @Override
            public boolean preRecallTask(ExecutionContext context, List<?> nextNonHandledTasks) {
                return recallDone;
            }

            @Override
            public Boolean isTaskHandledByCurrentHandler(ExecutionContext<?, ?> context) {
                return handledByCurrent;
            }
        });
    }

    @AfterEach
    void removeListener() {
        leave.getWorkflowDefinition().setExecutionListener(null);
    }

    @Test
    void callsEachHook() {
        LeaveRequest request = start(leave, 2, "draft", "submit");
        signIn(bob, "manager");
        LeaveTask approve = handle(leave, tasks(request, "approve", true).get(0), "agree");
        leave.createExecutor().recallTask(approve);

        // Order traced: start creates and activates draft and handles submit; approve is then
        // created and activated; bob's agree is handled and, with 2 days, finishes the instance;
        // the recall creates a transient task and reactivates approve.
        assertEquals(List.of("postInstanceStart", "postTransientTaskCreate", "postStateActive", "preTaskHandle",
                "postTaskHandle", "postTransientTaskCreate", "postStateActive", "preTaskHandle", "postTaskHandle",
                "postInstanceFinish", "postTransientTaskCreate", "postStateReactiveAfterRecall"), hooks);
    }

    @Test
    void itsAnswersTakePrecedence() {
        // The listener's owner list replaces the definition's, so the approve task is owned by x.
        owners = List.of(new SimpleRecord("x", "X"));
        LeaveRequest request = start(leave, 5, "draft", "submit");
        LeaveTask approve = tasks(request, "approve", true).get(0);
        assertEquals("x", approve.getOwnerId());

        canHandle = false;
        signIn(bob, "manager");
        // A false answer refuses bob even though he is manager; true lets carol, who has no roles,
        // handle the task.
        assertThrows(ExecutionException.class, () -> handle(leave, approve, "agree"));
        canHandle = true;
        signIn(carol);
        handle(leave, approve, "agree");

        // This answer decides who may recall, overriding who actually handled the task.
        handledByCurrent = false;
        assertFalse(leave.createExecutor().canRecallTask(approve));
        handledByCurrent = true;
        signIn(bob);
        assertTrue(leave.createExecutor().canRecallTask(approve));

        // With preRecallTask returning true, the recall leaves approve not deleted, leaves
        // hrApprove open, and one open approve task is found.
        recallDone = true;
        leave.createExecutor().recallTask(approve);
        assertEquals(Boolean.FALSE, approve.getDeleted());
        assertEquals(1, tasks(request, "hrApprove", true).size());
        assertEquals(1, tasks(request, "approve", true).size());
    }
}
