/*
 * Base for task owners creators that are driven by one configured expression string, which
 * subclasses read through getOwnerExpression or split at commas into items. The expression is
 * trimmed when it is set, and toString shows the class name together with the expression.
 */
package bralabex.bpm.exec.support;

import org.springframework.beans.factory.InitializingBean;

import bralabex.bpm.def.TaskOwnersCreator;
import bralabex.core.util.ZStringUtils;

/**
 * 基于表达式的待办任务负责人创建器。
 * 
 */
public abstract class ExpressionTaskOwnersCreator implements TaskOwnersCreator, InitializingBean {

	private String ownerExpression;

	@Override
	public void afterPropertiesSet() throws Exception {
	}

	public String getOwnerExpression() {
		return ownerExpression;
	}

	/**
	 * 设置负责人表达式，前后空白会被去除
	 */
	public void setOwnerExpression(String ownerExpression) {
		// Null stays null; for example, "  admin " is stored as "admin".
		this.ownerExpression = ownerExpression != null ? ownerExpression.trim() : null;
	}

	/**
	 * The owner expression split at commas, items left untrimmed; empty for an empty expression.
	 */
	protected String[] getItemsFromExpression() {
		return ZStringUtils.isEmpty(ownerExpression) ? ZStringUtils.EMPTY_STRING_ARRAY : ownerExpression.split(",");
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(this.getClass().getSimpleName()).append("[").append(getOwnerExpression()).append("]");
		return sb.toString();
	}

}
