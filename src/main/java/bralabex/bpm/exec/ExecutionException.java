/*
 * Unchecked workflow error whose message also serves as the readable message; the varargs
 * constructor builds it with String.format.
 */
package bralabex.bpm.exec;

import bralabex.core.ReadableException;

public class ExecutionException extends RuntimeException implements ReadableException {
    public ExecutionException(String msg, Object... args) {
        super(String.format(msg, args));
    }

    public ExecutionException(String msg, Throwable cause) {
        super(msg, cause);
    }

    @Override
    public String getReadableMessage() {
        return getMessage();
    }
}
