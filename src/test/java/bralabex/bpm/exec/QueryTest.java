/*
 * Queries the six tasks the setup creates and checks each TaskQuery filter, the two sort modes,
 * fetch paths, and picking each state's latest task. Task counts: r5 has draft and approve handled
 * and hrApprove open; r2 has draft and approve handled and is finished; r1 has one open draft. The
 * sleeps between starts give the requests different createdTime values for the latest-of-state
 * test.
 */
package bralabex.bpm.exec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;

import org.hibernate.Hibernate;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import bralabex.bpm.EngineTestSupport;
import example.LeaveRequest;
import example.LeaveTask;

/**
 * Alice starts r5 (5 days) and r2 (2 days), carol starts r1 without submitting it, and bob approves r5
 * (on to hrApprove) and r2 (finished): six tasks.
 */
class QueryTest extends EngineTestSupport {

    @Autowired
    private EntityManager entityManager;

    private LeaveRequest r5, r2, r1;

    @BeforeEach
    void startThreeRequests() throws InterruptedException {
        signIn(alice);
        r5 = start(leave, 5, "draft", "submit");
        // The sleeps keep the tasks' createdTime values apart, so r1's draft is surely the latest
        // draft.
        Thread.sleep(10);
        r2 = start(leave, 2, "draft", "submit");
        Thread.sleep(10);
        signIn(carol);
        // A null event leaves r1's draft task open.
        r1 = start(leave, 1, "draft", null);
        Thread.sleep(10);
        signIn(bob, "manager");
        handle(leave, tasks(r5, "approve", true).get(0), "agree");
        handle(leave, tasks(r2, "approve", true).get(0), "agree");
    }

    private int count(TaskQuery<LeaveRequest, LeaveTask> query) {
        return query.getResultList().size();
    }

    private List<Integer> days(List<LeaveTask> tasks) {
        return tasks.stream().map(t -> t.getWorkflowInstance().getDays()).collect(Collectors.toList());
    }

    @Test
    void filtersTasks() {
        // r5: draft, approve, hrApprove.
        assertEquals(3, count(leave.createTaskQuery().setWfi(r5)));
        // alice started r5 and r2: 3 + 2 tasks.
        assertEquals(5, count(leave.createTaskQuery().setWfiStartedUser(alice)));
        // Only r2 has finished, with its two tasks.
        assertEquals(2, count(leave.createTaskQuery().setWfiInProgress(false)));
        // Only r5 is at hrApprove, and all three of its tasks count, because the filter is on the
        // instance.
        assertEquals(3, count(leave.createTaskQuery().setWfiCurrentStatesLike("hr%")));
        // Three drafts plus the approve tasks of r5 and r2.
        assertEquals(5, count(leave.createTaskQuery().setStateNames("draft", "approve")));
        // Any one listed owner matches; only hrApprove is owned by hr.
        assertEquals(1, count(leave.createTaskQuery().setOwner("hr", "nobody")));
        // Handled: the drafts of r5 and r2 and their two approve tasks.
        assertEquals(4, count(leave.createTaskQuery().setHandled(true)));
        assertEquals(2, count(leave.createTaskQuery().setHandledUser()));
        assertEquals(1, count(leave.createTaskQuery().setWfiStartedUser(alice).setHandled(false)));
        signIn(carol);
        // With no argument the starter is the signed-in user; carol started only r1.
        assertEquals(1, count(leave.createTaskQuery().setWfiStartedUser()));

        TaskQuery<LeaveRequest, LeaveTask> query = leave.createTaskQuery().setWfi(r5);
        // reset drops the r5 filter, so all six tasks come back.
        assertEquals(6, count(query.reset()));
    }

    @Test
    void leavesOutSoftDeletedTasks() {
        signIn(bob);
        // bob's recall soft-deletes r5's hrApprove task, leaving 3 − 1 = 2 tasks.
        leave.createExecutor().recallTask(tasks(r5, "approve", false).get(0));

        assertEquals(2, count(leave.createTaskQuery().setWfi(r5)));
    }

    @Test
    void ordersByATaskOrAnInstanceFieldBothWays() {
        // false sorts ascending by the instance's days: r1, r2, r5 gives 1, 2, 5.
        assertEquals(List.of(1, 2, 5), days(leave.createTaskQuery().setStateNames("draft").orderbyWfiField("days", false).getResultList()));
        assertEquals(List.of(5, 2, 1), days(leave.createTaskQuery().setStateNames("draft").orderbyWfiField("days", true).getResultList()));
        assertEquals(List.of("approve", "draft", "hrApprove"), leave.createTaskQuery().setWfi(r5).orderby("owningStateName", false)
                .getResultList().stream().map(LeaveTask::getOwningStateName).collect(Collectors.toList()));
        assertEquals(List.of("hrApprove", "draft", "approve"), leave.createTaskQuery().setWfi(r5).orderby("owningStateName", true)
                .getResultList().stream().map(LeaveTask::getOwningStateName).collect(Collectors.toList()));
    }

    @Test
    void fetchesInstanceFields() {
        // Flushing then clearing empties the persistence context, so a plain query returns tasks
        // whose lazy instance is not loaded.
        entityManager.flush();
        entityManager.clear();
        assertFalse(Hibernate.isInitialized(leave.createTaskQuery().getResultList().get(0).getWorkflowInstance()));
        entityManager.clear();

        // The fetch path loads each task's instance with its startedUser in the same query.
        List<LeaveTask> tasks = leave.createTaskQuery().getResultList("startedUser");
        assertEquals(6, tasks.size());
        assertTrue(tasks.stream().allMatch(t -> Hibernate.isInitialized(t.getWorkflowInstance())));
    }

    @Test
    void findsTheLatestTaskOfEachState() {
        // Only one latest-task rule may be set per query; a second call throws.
        TaskQuery<LeaveRequest, LeaveTask> query = leave.createTaskQuery().setStateNames("draft", "hrApprove")
                .setLatestOneOfState("createdTime");
        assertThrows(IllegalStateException.class, () -> query.setLatestOneOfState("createdTime"));

        List<LeaveTask> latest = query.getResultList();
        // The latest draft is r1's, created last; hrApprove exists only on r5.
        assertEquals(Set.of(tasks(r1, "draft", false).get(0), tasks(r5, "hrApprove", false).get(0)), Set.copyOf(latest));
    }
}
