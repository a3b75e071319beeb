/*
 * Narrows the core Condition type to conditions over any ExecutionContext.
 */
package bralabex.bpm.def;

import bralabex.bpm.exec.support.ExecutionContext;

public interface Condition extends bralabex.core.util.Condition<ExecutionContext<?, ?>>
{

}
