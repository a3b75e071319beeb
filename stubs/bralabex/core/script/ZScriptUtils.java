package bralabex.core.script;

import javax.script.Bindings;
import javax.script.ScriptEngine;
import javax.script.ScriptException;

import org.springframework.expression.Expression;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.StandardEvaluationContext;

import bralabex.core.script.support.JavaScriptingEvaluator;

/**
 * Stand-in for the framework module bralabex.core: evaluates SpEL through Spring and JavaScript through
 * Nashorn.
 */
public abstract class ZScriptUtils {

    private static final SpelExpressionParser SPEL_PARSER = new SpelExpressionParser();
    private static final ScriptEngine JAVASCRIPT_ENGINE = JavaScriptingEvaluator.newJavaScriptEngine();

    public static Expression parseSpringExpression(String expression) {
        return SPEL_PARSER.parseExpression(expression);
    }

    /**
     * Evaluates the expression against the root object's properties.
     */
    public static Object evalSpringExpression(Expression expression, Object root) {
        return expression.getValue(new StandardEvaluationContext(root));
    }

    /**
     * Evaluates the script in bindings of its own, with the given object bound as "context".
     */
    public static Object evalJavaScript(String script, Object context) {
        Bindings bindings = JAVASCRIPT_ENGINE.createBindings();
        bindings.put("context", context);
        try {
            return JAVASCRIPT_ENGINE.eval(script, bindings);
        }
        catch (ScriptException e) {
            throw new IllegalStateException("failed to eval script : " + script, e);
        }
    }
}
