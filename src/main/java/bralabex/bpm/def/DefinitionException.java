/*
 * Unchecked definition error. The varargs constructor formats its message with String.format, so a
 * literal percent sign must be written as %%.
 */
package bralabex.bpm.def;

public class DefinitionException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public DefinitionException(String msg, Object... args) {
        super(String.format(msg, args));
    }

    public DefinitionException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
