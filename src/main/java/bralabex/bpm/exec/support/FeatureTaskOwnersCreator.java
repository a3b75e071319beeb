/*
 * Yields at most one owner, whose id is the owner expression and whose record name is the feature
 * name. A task may be handled when that expression is among the current user's authorized feature
 * codes.
 */
package bralabex.bpm.exec.support;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import bralabex.core.util.ZStringUtils;
import bralabex.data.util.SimpleRecord;
import bralabex.sysmgt.domain.User;
import bralabex.sysmgt.util.ZSecurityUtils;

/**
 * 基于功能码的待办任务负责人创建器。
 * 
 */
public class FeatureTaskOwnersCreator extends ExpressionTaskOwnersCreator {

	private String featureName;

	public String getFeatureName() {
		return featureName;
	}

	/**
	 * 功能码的名称
	 */
	public void setFeatureName(String featureName) {
		this.featureName = featureName;
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<SimpleRecord> create(ExecutionContext<?, ?> context) {
		// An empty expression gives no owners, so createTasksAtState makes a single task with no
		// owner.
		if (ZStringUtils.isEmpty(this.getOwnerExpression())) {
			return Collections.emptyList();
		}
		List<SimpleRecord> owners = new ArrayList<SimpleRecord>(1);
		owners.add(new SimpleRecord(getOwnerExpression(), getFeatureName()));
		return owners;
	}

	@Override
	public boolean canHandleTask(ExecutionContext<?, ?> context) {
		return canHandleTask(context.getHandler());
	}

	public boolean canHandleTask(User handler) {
		// With no expression set, any handler may handle the task.
		if (ZStringUtils.isEmpty(this.getOwnerExpression())) {
			return true;
		}
		Collection<String> fcodes = ZSecurityUtils.getAuthorizedFeatureCodes(3);
		return fcodes.contains(this.getOwnerExpression());
	}
}
