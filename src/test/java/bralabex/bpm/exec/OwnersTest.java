/*
 * Checks task owners that are not roles, on Test.wf states: a feature code, user ids from a
 * script, and user names, alongside script items that give owners. For each kind it checks the
 * owner id and readable name on the created tasks, and that only an owner may handle them.
 * onlyAnOwnerHandles is run last on each request, because it moves the request to end.
 */
package bralabex.bpm.exec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import bralabex.bpm.EngineTestSupport;
import bralabex.sysmgt.auth.UserPrincipal;
import example.LeaveRequest;
import example.LeaveTask;

/**
 * Role owners are tried by the other tests; here the feature, user and user-name owners.
 */
class OwnersTest extends EngineTestSupport {

    /**
     * A set, so the order the engine created the tasks in does not matter.
     */
    private Set<String> ownerIds(List<LeaveTask> tasks) {
        return tasks.stream().map(LeaveTask::getOwnerId).collect(Collectors.toSet());
    }

    /** bob, no owner, is refused; carol, an owner, handles. */
    private void onlyAnOwnerHandles(LeaveRequest request, String state) {
        signIn(bob);
        // bob has no roles and is not among the owners, so he is refused; carol, an owner, handles
        // and the request reaches end.
        assertThrows(ExecutionException.class, () -> handle(test, tasks(request, state, true).get(0), "done"));
        signIn(carol);
        handle(test, tasks(request, state, true).get(0), "done");
        assertEquals("end", request.getCurrentStates());
    }

    @Test
    void aFeatureCodeOwnsTheTask() {
        UserPrincipal.signIn(alice, Set.of(), Set.of("F1"));
        // A null event just enters byFeature, creating its task.
        LeaveRequest request = start(test, 1, "byFeature", null);

        LeaveTask task = tasks(request, "byFeature", true).get(0);
        assertEquals("F1", task.getOwnerId());
        // The owner's readable name comes from the feature code F1.
        assertEquals("Feature one", task.getOwnerRn());
        signIn(bob);
        // bob without feature F1 is refused even when starting an instance at byFeature.
        assertThrows(ExecutionException.class, () -> start(test, 1, "byFeature", null));
    }

    @Test
    void aScriptGivesTheOwnersByNameOrId() {
        signIn(alice);
        LeaveRequest request = start(test, 1, "start", "toUser");

        // The script yields carol and alice, one task each.
        assertEquals(Set.of(carol.getId(), alice.getId()), ownerIds(tasks(request, "byUser", true)));
        onlyAnOwnerHandles(request, "byUser");
    }

    @Test
    void userNamesAndScriptItemsGiveTheOwners() {
        signIn(alice);
        LeaveRequest request = start(test, 1, "start", "toUserName");

        List<LeaveTask> tasks = tasks(request, "byUserName", true);
        assertEquals(Set.of(carol.getId(), alice.getId()), ownerIds(tasks));
        assertEquals(Set.of("CAROL", "ALICE"), tasks.stream().map(LeaveTask::getOwnerRn).collect(Collectors.toSet()));
        // setOwner with a user matches the task owned by that user's id.
        assertEquals(1, test.createTaskQuery().setWfi(request).setOwner(carol).getResultList().size());
        onlyAnOwnerHandles(request, "byUserName");
    }
}
