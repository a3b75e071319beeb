/*
 * Turns a comma-separated list of role names into task owners, one per role, using the role name
 * as both id and record name. A handler may handle a task when the current user's authorized roles
 * include any listed role.
 */
package bralabex.bpm.exec.support;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import bralabex.bpm.exec.ExecutionException;
import bralabex.core.util.ZCollectionUtils;
import bralabex.core.util.ZStringUtils;
import bralabex.data.util.SimpleRecord;
import bralabex.sysmgt.auth.UserPrincipal;
import bralabex.sysmgt.domain.User;
import bralabex.sysmgt.util.ZSecurityUtils;

/**
 * 基于角色名称的待办任务负责人创建器。
 * <p>
 * 工作流节点中所指定角色的任意用户均可以处理该待办任务。
 * </p>
 * 
 */
public class RoleNameTaskOwnersCreator extends ExpressionTaskOwnersCreator {

	/**
	 * Kept in step with the owner expression by setOwnerExpression; empty until an expression is
	 * set.
	 */
	private String[] roleNames = ZStringUtils.EMPTY_STRING_ARRAY;

	@Override
	public void setOwnerExpression(String ownerExpression) {
		super.setOwnerExpression(ownerExpression);
		// A null expression gives no roles; for example, "manager,auditor" gives two.
		this.roleNames = getOwnerExpression() == null
				? ZStringUtils.EMPTY_STRING_ARRAY
				: ZStringUtils.split(getOwnerExpression(), ",");
	}

	@Override
	public List<SimpleRecord> create(ExecutionContext<?, ?> context) {
		if (this.roleNames.length == 0) {
			return Collections.emptyList();
		}
		List<SimpleRecord> owners = new ArrayList<SimpleRecord>(this.roleNames.length);
		for (String roleName : this.roleNames) {
			owners.add(new SimpleRecord(roleName, roleName));
		}
		return owners;
	}

	@Override
	public boolean canHandleTask(ExecutionContext<?, ?> context) {
		return canHandleTask(context.getHandler());
	}

	public boolean canHandleTask(final User handler) {
		if (handler == null) {
			// With no handler, access is granted only when no role names are configured.
			return ZCollectionUtils.isEmpty(roleNames);
		}

		Collection<String> authzRoles = null;
		// Roles can be read only for the signed-in user, and any other handler causes
		// ExecutionException. A match on any single role is enough.
		if (UserPrincipal.isCurrentUser(handler)) {
			authzRoles = ZSecurityUtils.getAuthorizationInfo().getRoles();
			for (String roleName : roleNames) {
				if (authzRoles.contains(roleName)) {
					return true;
				}
			}
			return false;
		} else {
			throw new ExecutionException(
					String.format("handler[%s] is not current user, cannot get its authz roles", handler.getName()));
		}
	}
}
