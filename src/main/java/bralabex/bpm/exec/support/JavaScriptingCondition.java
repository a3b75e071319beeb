/*
 * Evaluates a JavaScript script as a transition condition. Bindings from the execution context are
 * prepared on one shared evaluator and the script is run on that same evaluator, with both steps
 * held under a single lock.
 */
package bralabex.bpm.exec.support;

import java.util.concurrent.locks.ReentrantLock;

import bralabex.bpm.def.Condition;
import bralabex.bpm.exec.ExecutionException;
import bralabex.bpm.util.BpmUtils;
import bralabex.core.script.support.JavaScriptingEvaluator;

/**
 * 使用 JavaScript 脚本做动态流程条件判断。
 * <p>
 * 脚本的执行结果必须是布尔值；求值过程加锁串行执行。
 * </p>
 */
public class JavaScriptingCondition implements Condition {

	private final ReentrantLock lock = new ReentrantLock();
	private final JavaScriptingEvaluator evaluator = new JavaScriptingEvaluator();

	public JavaScriptingCondition() {
	}

	public JavaScriptingCondition(String script) {
		this.setScript(script);
	}

	/**
	 * 设置JavaScript表达式
	 * 
	 * @see JavaScriptingEvaluator#init(String)
	 * 
	 */
	public void setExpression(String expression) {
		// setExpression and setScript both reinitialise the same evaluator, so whichever is called
		// last takes effect.
		this.evaluator.init(expression);
	}

	/**
	 * 设置JavaScript脚本
	 * 
	 * @see JavaScriptingEvaluator#init(String)
	 */
	public void setScript(String script) {
		this.evaluator.init(script);
	}

	@Override
	public boolean eval(ExecutionContext<?, ?> context) {
		Object r;
		try {
			lock.lock();
			BpmUtils.prepareJavaScriptBindings(context, evaluator);
			r = evaluator.eval();
		} finally {
			lock.unlock();
		}
		// A non-Boolean result, including null, throws ExecutionException.
		if (r instanceof Boolean) {
			return ((Boolean) r).booleanValue();
		} else {
			throw new ExecutionException("the result of execution of the script must be a boolean value");
		}
	}
}
