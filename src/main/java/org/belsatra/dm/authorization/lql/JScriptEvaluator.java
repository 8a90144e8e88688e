/*
 * Runs JavaScript expressions with Rhino, keeping one evaluator per thread name so each Rhino
 * Context stays with the thread that entered it. getInstance validates the LDAP connection, then
 * creates or reuses the thread's evaluator, and rebinds its "ldap" object when a different
 * connection is passed. Each evaluation compiles the expression once and puts the parameters into
 * a scope shared by that instance. It then runs the script and converts the result to a string, a
 * list of strings or a boolean.
 */
package org.belsatra.dm.authorization.lql;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.naming.NamingException;
import javax.naming.ldap.LdapContext;

import org.belsatra.dm.authorization.lql.dnlist.IDnList;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.Script;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class JScriptEvaluator {

    private static final Logger LOGGER = LoggerFactory.getLogger(JScriptEvaluator.class);

    /**
     * Keyed by thread name and guarded by the synchronized getInstance; no entry is removed here.
     */
    private static Map<String, JScriptEvaluator> instances = new HashMap<String, JScriptEvaluator>();

    /**
     * Compiled scripts keyed by exact expression text; the map grows with each distinct
     * expression.
     */
    private Map<String, Script> cache = new HashMap<String, Script>();

    /**
     * Rhino binds this Context to the thread that creates the instance.
     */
    private Context cx = Context.enter();

    private LdapContext ldapContext;

    private Object javascriptLdapContext;

    /**
     * One scope serves every evaluation: variables set from earlier params stay visible to later
     * expressions unless overwritten.
     */
    private Scriptable scope = cx.initStandardObjects();

    private JScriptEvaluator(LdapContext ldapContext, IDnList dnList) {

        computeJavascriptLdapContext(ldapContext, dnList);
    }

    public static synchronized JScriptEvaluator getInstance(LdapContext ldapContext, IDnList dnList) throws IOException {

        String threadName = Thread.currentThread().getName();
        JScriptEvaluator instance = instances.get(threadName);

        // The check applies to existing instances too, so a dead context is refused; a null
        // context throws NullPointerException here.
        if (!checkLdapContext(ldapContext)) {
            throw new IOException("Invalid LDAP Context");
        }

        if (instance == null) {
            instance = new JScriptEvaluator(ldapContext, dnList);
            instances.put(threadName, instance);
        } else if (instance.ldapContext != ldapContext) {
            instance.computeJavascriptLdapContext(ldapContext, dnList);
        }

        return instance;
    }

    /**
     * Used to check if the specified Ldap connection is active.
     * 
     * @param ldapContext
     *            The connexion to check.
     * @return True is the connexion is active, false otherwise.
     */
    private static boolean checkLdapContext(LdapContext ldapContext) {

        try {

            ldapContext.getEnvironment();
            return true;
        } catch (NamingException e) {
            return false;
        }
    }

    private void computeJavascriptLdapContext(LdapContext ldapContext, IDnList dnList) {

        this.ldapContext = ldapContext;
        ScriptableLdapContext scriptableLdapContext = new ScriptableLdapContext(ldapContext, dnList);
        javascriptLdapContext = Context.javaToJS(scriptableLdapContext, scope);
    }

    public String eval(String expression, Map<String, Object> params) {

        return evalToString(expression, params);
    }

    public String evalToString(String expression, Map<String, Object> params) {

        Object result = instanceEval(expression, params);

        if (result == null) {
            return null;
        }
        return Context.toString(result);
    }

    @SuppressWarnings("unchecked")
    public List<String> evalToStringList(String expression, Map<String, Object> params) {

        Object result = instanceEval(expression, params);

        if (result == null) {
            return null;
        }

        if (result instanceof String) {
            return Collections.singletonList((String) result);
        } else if (result instanceof NativeJavaObject) {
            NativeJavaObject javaObject = (NativeJavaObject) result;
            Object unwrapped = javaObject.unwrap();
            // A wrapped Java List is returned as is, without checking its elements.
            if (unwrapped instanceof List) {
                return (List<String>) unwrapped;
            }
        }

        // A JavaScript array such as ['a','b'] converts to Object[], and each element's toString
        // gives ["a","b"]; a failed conversion falls through silently.
        try {
            Object[] resultsRealArray = (Object[]) Context.jsToJava(result, Object[].class);
            List<String> resultsArray = new ArrayList<String>();
            for (Object resultValue : resultsRealArray) {
                resultsArray.add(resultValue.toString());
            }
            return resultsArray;
        } catch (Exception e) {
        }

        // Otherwise a List conversion is tried; if that fails, the value's JavaScript string form
        // is returned as a one-element list.
        try {
            return (List<String>) Context.jsToJava(result, List.class);
        } catch (Exception e) {
            return Collections.singletonList(Context.toString(result));
        }
    }

    public Boolean evalToBoolean(String expression, Map<String, Object> params) {

        // Uses JavaScript truthiness, so "" and 0 give false.
        return Context.toBoolean(instanceEval(expression, params));
    }

    private Object instanceEval(String expression, Map<String, Object> params) {

        Script script = null;

        // Compilation happens outside the try below, so a syntax error's EvaluatorException
        // reaches the caller instead of becoming null.
        if (cache.containsKey(expression)) {
            script = cache.get(expression);
        } else {
            script = cx.compileString(expression, "<cmd>", 1, null);
            cache.put(expression, script);
        }

        // The ldap binding is added only when the text contains "ldap.", and it then stays on the
        // shared scope for later expressions.
        if (expression.contains("ldap.")) {
            ScriptableObject.putProperty(scope, "ldap", javascriptLdapContext);
        }

        if (params != null) {
            for (Map.Entry<String, Object> value : params.entrySet()) {
                Object jsObj = Context.javaToJS(value.getValue(), scope);
                ScriptableObject.putProperty(scope, value.getKey(), jsObj);
            }
        }
        try {
            return script.exec(cx, scope);
        } catch (EvaluatorException ee) {
            LOGGER.error("" + ee, ee);
            return null;
        }
    }
}
