/*
 * Transition condition that holds a SpEL expression. The expression is parsed once when set,
 * evaluated against the execution context on each eval, and its result is cast to Boolean.
 */
package bralabex.bpm.exec.support;

import org.springframework.expression.Expression;

import bralabex.bpm.def.Condition;
import bralabex.bpm.exec.ExecutionException;
import bralabex.core.script.ZScriptUtils;
import bralabex.core.util.ZStringUtils;

/**
 * 基于SpEL的流程条件
 * <p>
 * 表达式以执行上下文求值，结果必须是布尔值。
 * </p>
 */
public class SpelCondition implements Condition {

	protected String expression;
	protected Expression springExpression;

	public SpelCondition() {
	}

	public SpelCondition(String expression) {
		this.setExpression(expression);
	}

	@Override
	public boolean eval(ExecutionContext<?, ?> executionContext) {
		if (this.springExpression == null) {
			// A null or empty expression leaves nothing parsed, so eval fails here.
			throw new ExecutionException("[expression] is not specified yet");
		}
		try {
			Object r = ZScriptUtils.evalSpringExpression(this.springExpression, executionContext);
			// Evaluation errors are wrapped with the expression text, and so are a null or
			// non-Boolean result, which fail this cast.
			return (Boolean) r;
		} catch (Exception exception) {
			throw new ExecutionException(
					new StringBuilder("failed to execute expression : ").append(this.expression).toString(), exception);
		}
	}

	public void setExpression(String expression) {
		this.expression = expression;
		if (ZStringUtils.notEmpty(expression)) {
			this.springExpression = ZScriptUtils.parseSpringExpression(expression);
		} else {
			this.springExpression = null;
		}
	}

	@Override
	public String toString() {
		// Falls back to Object's toString when no expression is set.
		return this.springExpression != null ? this.springExpression.getExpressionString() : super.toString();
	}

}
