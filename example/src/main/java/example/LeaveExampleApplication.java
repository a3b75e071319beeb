/*
 * Runs one leave request through the workflow engine from the command line and prints the request
 * and its tasks after each step. run creates the users, then signs each one in through
 * UserPrincipal before that user's step, because task queries and task handling read the signed-in
 * user and roles. Every engine call is wrapped in inTx. print reloads the request by id in a fresh
 * transaction, so it shows what the step committed.
 */
package example;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.ImportResource;
import org.springframework.transaction.support.TransactionTemplate;

import bralabex.bpm.exec.WorkflowEngine;
import bralabex.bpm.exec.WorkflowEngineFactory;
import bralabex.bpm.util.BpmUtils;
import bralabex.data.jpa.CommonDao;
import bralabex.sysmgt.auth.UserPrincipal;
import bralabex.sysmgt.domain.User;

/**
 * A leave request of five days: alice submits it, bob (role manager) approves, recalls and approves
 * again, carol (role hr) approves last. Each step runs in a transaction of its own.
 */
@SpringBootApplication
@ImportResource("classpath:leave-workflow.xml")
public class LeaveExampleApplication implements CommandLineRunner {

    /**
     * Built once in the constructor and reused for every executor and task query; its definition
     * fixes the states, events and owners the steps below rely on.
     */
    private final WorkflowEngine<LeaveRequest, LeaveTask> engine;
    private final TransactionTemplate tx;
    private final CommonDao dao;

    public LeaveExampleApplication(WorkflowEngineFactory factory, TransactionTemplate tx, CommonDao readWriteDao) {
        // No definition is named here, so the factory picks one from the instance class;
        // EngineTest asserts that this is the LeaveRequest.wf bean.
        this.engine = factory.buildEngine(LeaveRequest.class, LeaveTask.class);
        this.tx = tx;
        // The context holds both readWriteDao and readOnlyDao, and this one must be able to
        // persist the users.
        this.dao = readWriteDao;
    }

    public static void main(String[] args) {
        SpringApplication.run(LeaveExampleApplication.class, args);
    }

    @Override
    public void run(String... args) {
        // Each user is persisted and committed before anyone signs in, so the engine can record
        // them as starter, handler and finisher.
        User alice = user("alice", "Alice"), bob = user("bob", "Bob"), carol = user("carol", "Carol");

        // alice has no roles or features; only starting the request is asked of her.
        UserPrincipal.signIn(alice, Collections.emptySet(), Collections.emptySet());
        String requestId = inTx(() -> {
            LeaveRequest request = new LeaveRequest();
            request.setDays(5);
            // The extension is @Transient on LeaveRequest, so this initial advice reaches the
            // engine only during the start call below and is never stored as a column.
            Map<Object, Object> extension = new HashMap<>();
            extension.put(BpmUtils.KEY_INITIAL_ADVICE, "five days for a family trip");
            request.setContextExtension(extension);
            // Starting at draft and raising submit at once handles the draft task in the same
            // call, so the request moves straight on to approve.
            engine.createExecutor().startWorkflowInstance(request, "draft", "submit");
            // The id is known only after the engine has persisted the request; later steps reload
            // the request by this id in their own transactions.
            return request.getId();
        });
        print("alice starts the request at draft and submits it", requestId);

        // The manager role is what makes the approve task show up in handleFirstOpenTask's owner
        // query.
        UserPrincipal.signIn(bob, Collections.singleton("manager"), Collections.emptySet());
        handleFirstOpenTask("agree", "bob approves");
        inTx(() -> {
            // setHandledUser() with no argument matches tasks handled by the signed-in user (bob).
            // get(0) throws if bob has handled nothing, which the approval just above rules out.
            LeaveTask handled = engine.createTaskQuery().setWfi(dao.find(LeaveRequest.class, requestId))
                    .setHandledUser().getResultList().get(0);
            // The answer is only printed; the recall below runs whatever it says.
            System.out.println("bob may recall his task: " + engine.createExecutor().canRecallTask(handled));
            // Recalling reopens the approve step and soft-deletes the hrApprove task the approval
            // had created (QueryTest sees r5's tasks drop from three to two). That is why the next
            // call finds approve open again.
            engine.createExecutor().recallTask(handled);
            return null;
        });
        print("bob recalls his approval", requestId);
        // With 5 days the approval leads on to hrApprove rather than to the end.
        handleFirstOpenTask("agree", "bob approves again");

        // carol's hr role owns hrApprove; her agree finishes the request.
        UserPrincipal.signIn(carol, Collections.singleton("hr"), Collections.emptySet());
        handleFirstOpenTask("agree", "carol approves");
        UserPrincipal.signOut();
    }

    /**
     * Runs in its own transaction, so the user row is committed before the returned entity is used
     * as a principal.
     */
    private User user(String name, String personName) {
        return inTx(() -> {
            User user = new User();
            user.setName(name);
            user.setPersonName(personName);
            dao.persist(user);
            return user;
        });
    }

    /** The signed-in user lists the open tasks owned by one of the roles, and handles the first. */
    private void handleFirstOpenTask(String event, String step) {
        // The query keeps only unhandled tasks owned by one of the signed-in roles, in instances
        // still in progress. open.get(0) throws when nothing matches, so each call depends on the
        // earlier steps having produced such a task.
        String requestId = inTx(() -> {
            List<LeaveTask> open = engine.createTaskQuery().setOwner(UserPrincipal.getCurrent().getRoles())
                    .setHandled(false).setWfiInProgress(true).getResultList();
            System.out.println("open tasks of the signed-in user: " + open.size());
            LeaveTask task = open.get(0);
            // The engine learns which event to follow from this field, so it must be set before
            // handleTask.
            task.setRaisedEventName(event);
            engine.createExecutor().handleTask(task);
            // The instance id, not the entity, is returned so print can reload committed state.
            return task.getWorkflowInstance().getId();
        });
        print(step, requestId);
    }

    private void print(String step, String requestId) {
        // Its own transaction, so what is read is what the step committed.
        inTx(() -> {
            LeaveRequest request = dao.find(LeaveRequest.class, requestId);
            // currentStates is a comma-separated list of state names; a finished request shows end
            // with inProgress=false.
            System.out.printf("== %s%n   currentStates=%s inProgress=%s%n", step, request.getCurrentStates(),
                    request.getInProgress());
            // false sorts createdTime ascending (QueryTest's ordering test shows false giving 1,
            // 2, 5), so tasks are listed oldest first.
            for (LeaveTask t : engine.createTaskQuery().setWfi(request).orderby("createdTime", false).getResultList()) {
                System.out.printf("   task %-9s owner=%-7s handled=%-5s by=%-5s advice=%s%n", t.getOwningStateName(),
                        t.getOwnerRn(), t.getHandled(), t.getHandledUserRn(), t.getAdvice());
            }
            return null;
        });
    }

    private <T> T inTx(Supplier<T> work) {
        // TransactionTemplate commits when work returns and rolls back if it throws a runtime
        // exception; the transaction status is not used.
        return tx.execute(status -> work.get());
    }
}
