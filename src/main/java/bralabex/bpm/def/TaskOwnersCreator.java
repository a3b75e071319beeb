/*
 * Implementations build task owner records from an execution context and report through
 * canHandleTask whether they apply.
 */
package bralabex.bpm.def;

import java.util.List;

import bralabex.bpm.exec.support.ExecutionContext;
import bralabex.data.util.SimpleRecord;

public interface TaskOwnersCreator {

    List<SimpleRecord> create(ExecutionContext<?, ?> executionContext);

    boolean canHandleTask(ExecutionContext<?, ?> executionContext);
}
