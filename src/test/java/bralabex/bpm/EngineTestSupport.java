/*
 * Base for the engine tests. It builds the two engines and persists the three users before each
 * test, and signs the user out after each test. Its static helpers start instances, sign users in
 * with roles and handle tasks. Tests call start and handle in sequence and read results back
 * through tasks, within the one rolled-back transaction.
 */
package bralabex.bpm;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.transaction.annotation.Transactional;

import bralabex.bpm.exec.TaskQuery;
import bralabex.bpm.exec.WorkflowEngine;
import bralabex.bpm.exec.WorkflowEngineFactory;
import bralabex.data.jpa.CommonDao;
import bralabex.sysmgt.auth.UserPrincipal;
import bralabex.sysmgt.domain.User;
import example.LeaveRequest;
import example.LeaveTask;

/**
 * Each test runs in a transaction that is rolled back, with the users alice, bob and carol, and engines
 * for LeaveRequest.wf (the example's) and Test.wf.
 */
@SpringBootTest
@Transactional
public abstract class EngineTestSupport {

    @Autowired
    protected WorkflowEngineFactory factory;
    @Autowired
    protected CommonDao readWriteDao;

    protected WorkflowEngine<LeaveRequest, LeaveTask> leave;
    protected WorkflowEngine<LeaveRequest, LeaveTask> test;
    protected User alice, bob, carol;

    @BeforeEach
    void setUpEnginesAndUsers() {
        // No definition name, so the factory picks LeaveRequest.wf from the instance class;
        // Test.wf is named explicitly. Both engines share the same entity classes.
        leave = factory.buildEngine(LeaveRequest.class, LeaveTask.class);
        test = factory.buildEngine("Test.wf", LeaveRequest.class, LeaveTask.class);
        alice = user("alice");
        bob = user("bob");
        carol = user("carol");
    }

    @AfterEach
    void signOut() {
        // The principal outlives a test unless it is cleared, so each test starts with no one
        // signed in.
        UserPrincipal.signOut();
    }

    private User user(String name) {
        User user = new User();
        user.setName(name);
        // The person name is the upper-cased login, e.g. bob becomes BOB; tests expect this in the
        // *Rn fields.
        user.setPersonName(name.toUpperCase());
        readWriteDao.persist(user);
        return user;
    }

    protected static void signIn(User user, String... roles) {
        // Grants roles only; tests that need feature codes call UserPrincipal.signIn directly.
        UserPrincipal.signIn(user, Set.of(roles), Set.of());
    }

    protected static LeaveRequest start(WorkflowEngine<LeaveRequest, LeaveTask> engine, int days, String state,
            String event) {
        LeaveRequest request = new LeaveRequest();
        request.setDays(days);
        // A null event only enters the state without handling its first task, as OwnersTest and
        // QueryTest use.
        engine.createExecutor().startWorkflowInstance(request, state, event);
        return request;
    }

    /** The request's tasks at the state, soft-deleted ones left out, open ones only when asked. */
    protected List<LeaveTask> tasks(LeaveRequest request, String state, boolean openOnly) {
        // The query goes through the leave engine even for Test.wf requests; it works because both
        // engines use the same entity classes.
        TaskQuery<LeaveRequest, LeaveTask> query = leave.createTaskQuery().setWfi(request).setStateNames(state);
        return (openOnly ? query.setHandled(false) : query).getResultList();
    }

    protected static LeaveTask handle(WorkflowEngine<LeaveRequest, LeaveTask> engine, LeaveTask task, String event) {
        // handleTask reads the event from the task, so it must be set first; the task is returned
        // for chaining.
        task.setRaisedEventName(event);
        engine.createExecutor().handleTask(task);
        return task;
    }
}
