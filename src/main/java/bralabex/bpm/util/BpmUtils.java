/*
 * Static helpers for workflow execution: finding the definition state that owns a task, and
 * exposing an execution context to a JavaScript engine as engine-scope attributes.
 */
package bralabex.bpm.util;

import java.beans.PropertyDescriptor;

import javax.script.ScriptContext;

import bralabex.bpm.def.ActivityState;
import bralabex.bpm.domain.WorkflowTask;
import bralabex.bpm.exec.WorkflowEngine;
import bralabex.bpm.exec.support.ExecutionContext;
import bralabex.core.script.support.JavaScriptingEvaluator;
import bralabex.core.util.ZReflectionUtils;

public abstract class BpmUtils {
	public static final String KEY_INITIAL_ADVICE = "bralabex.bpm.initial_advice";
	private BpmUtils() {
		// prevents instantiation and inheritance
	}
	
	/**
	 * Resolves the task's owning state name against the engine's workflow definition.
	 */
	public static ActivityState getOwningState(WorkflowEngine<?, ?> engine, WorkflowTask<?> task) {
		return engine.getWorkflowDefinition().getActivityState(task.getOwningStateName());
	}
	
	public static void prepareJavaScriptBindings(ExecutionContext<?, ?> context, JavaScriptingEvaluator evaluator) {
		ScriptContext scriptContext = evaluator.getEngine().getContext();
		scriptContext.setAttribute("context", context, ScriptContext.ENGINE_SCOPE);
		// Properties come from the declared ExecutionContext type, so properties that exist only
		// on a subclass are not bound.
		for (PropertyDescriptor pd : ZReflectionUtils.getPropertyDescriptors(ExecutionContext.class)) {
			// Write-only properties and getClass's "class" property are skipped.
			if (pd.getReadMethod() != null && !pd.getName().equals("class")) {
				Object propertyValue = ZReflectionUtils.invokeMethod(pd.getReadMethod(), context, new Object[0]);
				// Engine scope is shared across evaluations, so each call replaces earlier values
				// under the same names.
				scriptContext.setAttribute(pd.getName(), propertyValue, ScriptContext.ENGINE_SCOPE);
			}		
		}
	}
}
