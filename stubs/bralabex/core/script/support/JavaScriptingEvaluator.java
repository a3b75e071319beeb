package bralabex.core.script.support;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

/**
 * Stand-in for the framework module bralabex.core: one script and the JavaScript engine (Nashorn) that
 * runs it in the engine's own context.
 */
public class JavaScriptingEvaluator {

    private final ScriptEngine engine = newJavaScriptEngine();
    private String script;

    public static ScriptEngine newJavaScriptEngine() {
        ScriptEngine engine = new ScriptEngineManager().getEngineByName("javascript");
        if (engine == null) {
            throw new IllegalStateException("no JavaScript engine on the classpath");
        }
        return engine;
    }

    public void init(String script) {
        this.script = script;
    }

    public ScriptEngine getEngine() {
        return engine;
    }

    public Object eval() {
        try {
            return engine.eval(script);
        }
        catch (ScriptException e) {
            throw new IllegalStateException("failed to eval script : " + script, e);
        }
    }
}
