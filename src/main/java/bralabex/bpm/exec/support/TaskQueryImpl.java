/*
 * Builds and runs a JPA criteria query over workflow tasks. Each setter adds a
 * SimplePredicateBuilder to predicateBuilders or an Order to orders and returns this, so calls can
 * be chained. Nothing runs until getResultList, which joins all builders with AND and adds any
 * fetch joins, the optional latest-per-state subquery and the orders. Filters on instance fields
 * go through getWfiPropertyPath, which puts the task's workflowInstance association in front of
 * the property name. reset drops everything collected so far and creates a new
 * CriteriaQueryHelper, so the same object can be used for another search.
 */
package bralabex.bpm.exec.support;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.Expression;
import javax.persistence.criteria.Order;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Subquery;

import org.springframework.util.Assert;

import bralabex.bpm.domain.WorkflowInstance;
import bralabex.bpm.domain.WorkflowTask;
import bralabex.bpm.exec.TaskQuery;
import bralabex.bpm.exec.WorkflowEngine;
import bralabex.core.util.ZCollectionUtils;
import bralabex.core.util.ZStringUtils;
import bralabex.data.domain.SoftDeletable;
import bralabex.data.jpa.support.CriteriaQueryHelper;
import bralabex.data.jpa.support.PredicateBuilder;
import bralabex.data.jpa.support.QueryHelper;
import bralabex.data.jpa.support.SimplePredicateBuilder;
import bralabex.data.jpa.support.SimplePredicateBuilder.Op;
import bralabex.sysmgt.domain.User;

public class TaskQueryImpl<Wfi extends WorkflowInstance<Wft>, Wft extends WorkflowTask<Wfi>>
		implements TaskQuery<Wfi, Wft> {

	private WorkflowEngine<Wfi, Wft> engine;
	private Class<Wft> workflowTaskClass;
	private List<SimplePredicateBuilder> predicateBuilders;
	private List<Order> orders;
	/**
	 * Owns the criteria query for task rows. The subquery and every path, join and order come from
	 * it, so reset must replace it together with them.
	 */
	private CriteriaQueryHelper<Wft, Wft> mainQueryHelper;
	/**
	 * Created by setLatestOneOfState and filled in only inside getResultList. While it is
	 * non-null, the latest-per-state filter is requested.
	 */
	private Subquery<Date> latestOneOfStateSubQuery;
	/**
	 * 以taskDateType值为condition取最新task对应的state不能放main query里，否则同一个state下多个task最后都会全被取出，随之state下也是多条
	 */
	private String taskDateTypeProperty4LatestSubQuery;

	TaskQueryImpl(Class<Wfi> workflowInstClass, Class<Wft> workflowTaskClass,
	        WorkflowEngine<Wfi, Wft> engine) {
		this.workflowTaskClass = workflowTaskClass;
		this.engine = engine;
		this.reset();
	}

	/**
	 * Any failure to find the current user becomes null. setWfiStartedUser() then filters on a
	 * null started user, and setHandledUser() fails its not-null assertion.
	 */
	private User getHandler() {
		try {
			return engine.getUserFetcher().getCurrentUser();
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public TaskQuery<Wfi, Wft> reset() {
		mainQueryHelper = new CriteriaQueryHelper<>(engine.getCommonDao(),
		        workflowTaskClass, workflowTaskClass);
		predicateBuilders = new ArrayList<>(8);
		orders = new ArrayList<>(2);
		latestOneOfStateSubQuery = null;
		taskDateTypeProperty4LatestSubQuery = null;
		return this;
	}

	@Override
	public TaskQuery<Wfi, Wft> orderby(String taskProperty, boolean orderbyDesc) {
		this.orders.add(this.mainQueryHelper.newOrder(taskProperty, !orderbyDesc));
		return this;
	}

	@Override
	public TaskQuery<Wfi, Wft> orderbyWfiField(String wfiProperty,
	        boolean orderbyDesc) {
		this.orders.add(
		        this.mainQueryHelper.newOrder(getWfiPropertyPath(wfiProperty), !orderbyDesc));
		return this;
	}

	@Override
	public List<Wft> getResultList(String... wfiPropertiesToFetch) {
		// Each named instance property is fetch-joined through the association. For example,
		// "startedUser" joins workflowInstance.startedUser. A null array adds no joins.
		if (wfiPropertiesToFetch != null) {
			for (String s : wfiPropertiesToFetch)
				this.mainQueryHelper.join(getWfiPropertyPath(s), true);
		}
		// For soft-deletable task classes, deleted = false is added to the shared list before it
		// is copied. This way it reaches the subquery as well as the main query.
		if (SoftDeletable.class.isAssignableFrom(workflowTaskClass))
			predicateBuilders.add(new SimplePredicateBuilder("deleted",
			        Op.EQ, false));
		SimplePredicateBuilder[] builders = predicateBuilders
		        .toArray(new SimplePredicateBuilder[predicateBuilders.size()]);
		@SuppressWarnings("rawtypes")
		Predicate mainPredicate = PredicateBuilder
		        .junctBuild(this.mainQueryHelper, Predicate.BooleanOperator.AND,
		                builders);
		this.mainQueryHelper.getCriteriaQuery().select(mainQueryHelper.getRoot());
		// The subquery gets the same builders, so it only sees rows the main filters allow.
		// Example: state A has tasks dated 1 and 5 and state B has one dated 3. The subquery
		// returns {5, 3}, and the main query keeps tasks whose date is in that set.
		if (latestOneOfStateSubQuery != null) {
			buildLatestOneOfStateSubquery(builders);
			@SuppressWarnings("rawtypes")
			Predicate latestPredicate = this.mainQueryHelper
			        .getPath(taskDateTypeProperty4LatestSubQuery)
			        .in(latestOneOfStateSubQuery);
			this.mainQueryHelper.getCriteriaQuery().where(mainPredicate,
			        latestPredicate);
		} else {
			this.mainQueryHelper.getCriteriaQuery().where(mainPredicate);
		}
		this.mainQueryHelper.getCriteriaQuery().orderBy(orders);
		return this.mainQueryHelper.getQueryToExec().getResultList();
	}

	@SuppressWarnings("unchecked")
	private void buildLatestOneOfStateSubquery(SimplePredicateBuilder[] builders) {
		CriteriaBuilder criteriaBuilder = this.mainQueryHelper.getBuilder();
		QueryHelper<Wft, Date> subQueryHelper = new QueryHelper<>(criteriaBuilder,
		        latestOneOfStateSubQuery, workflowTaskClass);

		this.latestOneOfStateSubQuery
		        .select(criteriaBuilder.greatest(subQueryHelper
		                .<Date> getPath(taskDateTypeProperty4LatestSubQuery, Date.class)))
		        .where(SimplePredicateBuilder.junctBuild(subQueryHelper,
		                Predicate.BooleanOperator.AND, builders))
		        .groupBy(subQueryHelper.getPath("owningStateName"));
	}

	/**
	 * A null or empty name returns "workflowInstance" itself, which lets setWfi compare the
	 * association to an entity. Any other name gets the prefix, so "inProgress" becomes
	 * "workflowInstance.inProgress".
	 */
	private String getWfiPropertyPath(String wfiProperty) {
		return ZStringUtils.notEmpty(wfiProperty)
		        ? new StringBuilder("workflowInstance.")
		                .append(wfiProperty).toString()
		        : "workflowInstance";
	}

	@Override
	public TaskQuery<Wfi, Wft> setWfi(Wfi wfi) {
		return addWfiFieldEqFilter(null, wfi);
	}

	@Override
	public TaskQuery<Wfi, Wft> setWfiStartedUser() {
		return setWfiStartedUser(getHandler());
	}

	@Override
	public TaskQuery<Wfi, Wft> setWfiStartedUser(User user) {
		return addWfiFieldEqFilter("startedUser", user);
	}

	@Override
	public TaskQuery<Wfi, Wft> setWfiInProgress(boolean inProgress) {
		return addWfiFieldEqFilter("inProgress", inProgress);
	}

	@Override
	public TaskQuery<Wfi, Wft> setWfiCurrentStatesLike(String currentStates) {
		predicateBuilders.add(new SimplePredicateBuilder(
		        getWfiPropertyPath("currentStates"), Op.LIKE, currentStates));
		return this;
	}

	private TaskQuery<Wfi, Wft> addWfiFieldEqFilter(String wfiField,
	        Object value) {
		predicateBuilders
		        .add(new SimplePredicateBuilder(getWfiPropertyPath(wfiField),
		                Op.EQ, value));
		return this;
	}

	@Override
	public TaskQuery<Wfi, Wft> setStateNames(String... stateNames) {
		if (ZCollectionUtils.notEmpty(stateNames))
			predicateBuilders.add(new SimplePredicateBuilder("owningStateName",
			        Op.IN, stateNames));
		return this;
	}

	@Override
	public TaskQuery<Wfi, Wft> setLatestOneOfState(
	        String taskDateTypeProperty) {
		if (this.latestOneOfStateSubQuery == null) {
			this.latestOneOfStateSubQuery = this.mainQueryHelper
			        .getCriteriaQuery().subquery(Date.class);
			this.taskDateTypeProperty4LatestSubQuery = taskDateTypeProperty;
		} else {
			throw new IllegalStateException("cannot call it twice");
		}
		return this;
	}

	@Override
	public TaskQuery<Wfi, Wft> setOwner(User owner) {
		Assert.notNull(owner, "[user] is required");
		predicateBuilders.add(
		        new SimplePredicateBuilder("ownerId", Op.EQ, owner.getId()));
		return this;
	}

	@Override
	public TaskQuery<Wfi, Wft> setOwner(String... ownerIds) {
		if (ZCollectionUtils.notEmpty(ownerIds))
			setOwner(Arrays.asList(ownerIds));
		return this;
	}

	@Override
	public TaskQuery<Wfi, Wft> setOwner(Collection<String> ownerIds) {
		if (ZCollectionUtils.notEmpty(ownerIds))
			predicateBuilders.add(
			        new SimplePredicateBuilder("ownerId", Op.IN, ownerIds));
		return this;
	}

	@Override
	public TaskQuery<Wfi, Wft> setHandled(boolean handled) {
		predicateBuilders
		        .add(new SimplePredicateBuilder("handled", Op.EQ, handled));
		return this;
	}

	@Override
	public TaskQuery<Wfi, Wft> setHandledUser() {
		return setHandledUser(getHandler());
	}

	@Override
	public TaskQuery<Wfi, Wft> setHandledUser(User user) {
		Assert.notNull(user, "[user] is required");
		predicateBuilders.add(
		        new SimplePredicateBuilder("handledUser", Op.EQ, user));
		return this;
	}

}
