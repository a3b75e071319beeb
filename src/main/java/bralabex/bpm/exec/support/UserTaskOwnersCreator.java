/*
 * Works out a task's owners by evaluating a script expression and turning the result into users.
 * afterPropertiesSet prepares the evaluator once with the owner expression. The evaluator is
 * shared, so setting bindings and evaluating happen under a lock. Both create and canHandleTask go
 * through the same evaluation.
 */
package bralabex.bpm.exec.support;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

import bralabex.bpm.exec.ExecutionException;
import bralabex.bpm.util.BpmUtils;
import bralabex.core.script.support.JavaScriptingEvaluator;
import bralabex.core.util.ZStringUtils;
import bralabex.data.jpa.CommonDao;
import bralabex.data.util.SimpleRecord;
import bralabex.sysmgt.domain.User;

public class UserTaskOwnersCreator extends ExpressionTaskOwnersCreator {
	@Autowired
	protected CommonDao readOnlyDao;
	/**
	 * Guards the shared evaluator, so one context's bindings cannot be replaced by another thread
	 * before eval reads them.
	 */
	private final ReentrantLock lock = new ReentrantLock();
	private final JavaScriptingEvaluator evaluator = new JavaScriptingEvaluator();

	@Override
	public void afterPropertiesSet() throws Exception {
		super.afterPropertiesSet();
		evaluator.init(getOwnerExpression());
	}

	@SuppressWarnings("unchecked")
	private List<User> evalUsersByExpression(ExecutionContext<?, ?> context) {
		Object value;
		try {
			lock.lock();
			BpmUtils.prepareJavaScriptBindings(context, evaluator);
			value = evaluator.eval();
		} finally {
			lock.unlock();
		}
		// Result mapping: null gives no owners and a User gives one owner. A String is split into
		// separate entries. An array or collection is cast element by element without checks. Any
		// other type throws ExecutionException.
		if (value == null)
			return Collections.emptyList();
		if (value instanceof User) {
			return Collections.singletonList((User) value);
		} else if (value instanceof String) {
			// each entry is looked up by user name first, then by id
			String[] users = ZStringUtils.split(value.toString());
			List<User> userList = new ArrayList<>(users.length);
			for (String username : users) {
				User user = readOnlyDao.findFirstByProperty(User.class, "name", username);
				if (user == null)
					user = readOnlyDao.find(User.class, username);
				// An entry that matches neither a name nor an id still adds null, which
				// canHandleTask skips.
				userList.add(user);
			}
			return userList;
		} else if (value instanceof Object[]) {
			return (List<User>) (List<?>) Arrays.asList((Object[]) value);
		} else if (value instanceof Collection<?>) {
			return new ArrayList<>((Collection<User>) value);
		}
		throw new ExecutionException("could not convert [" + value + "] to User[]");
	}

	@Override
	public List<SimpleRecord> create(ExecutionContext<?, ?> context) {
		return evalUsersByExpression(context).stream().map(SimpleRecord::new).collect(Collectors.toList());
	}

	@Override
	public boolean canHandleTask(ExecutionContext<?, ?> context) {
		List<User> users = evalUsersByExpression(context);
		// With no current handler, the task counts as handleable only when the expression gives no
		// owners.
		if (context.getHandler() == null) {
			return users.isEmpty();
		}
		for (User u : users) {
			if (u != null && u.getId().equals(context.getHandler().getId()))
				return true;
		}
		return false;
	}
}
