package org.belsatra.dm.authorization.lql;

import java.util.Hashtable;
import java.util.Map;

import javax.naming.NamingException;
import javax.naming.ldap.Control;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;

/**
 * 
 * <p>
 * Class encapsulating request-specific elements. It is used to pass parameters
 * from a rule to another when we try to evaluate an LQL group of rules.</p>
 * <p>
 * <p>
 * Instances of this class are not meant to be serialized or cloned, but only
 * passed by reference from a function to another. Thus, it musn't be used to
 * store any object here... rather we will put them in the {@linkplain #variables}
 * Map.</p>
 *
 */
public class LqlRequestCtx {

    /**
     * Ldap context.
     */
    private LdapContext ldapCtx;

    /**
     * Ldap environment object.
     * Used to be able to duplicate the used {@link #ldapCtx} if needed.
     */
    private Hashtable<?, ?> ldapEnvironment;

    /**
     * Ldap controls to be passed to the duplicated {@link #ldapCtx}.
     */
    private Control[] controls;

    /**
     * Map containing the variables of this request.
     */
    private Map<String, Object> variables;

    /**
     * Flag to indicate if exceptions can be thrown during rule evaluation.
     */
    private boolean exceptionsThrowable;

    /**
     * Name of the principalDn context parameter.
     */
    public static final String CONTEXT_PARAM_PRINCIPALDN = "principalDN";

    /**
     * Name of the principalRdn context parameter.
     */
    public static final String CONTEXT_PARAM_PRINCIPALRDN = "principalRDN";

    /**
     * Name of the targetDn context parameter.
     */
    public static final String CONTEXT_PARAM_TARGETDN = "targetDN";

    /**
     * Name of the targetRdn context parameter.
     */
    public static final String CONTEXT_PARAM_TARGETRDN = "targetRDN";

    /**
     * Constructor of <code>LqlRequestCtx</code>.
     */
    public LqlRequestCtx(LdapContext ctx, Map<String, Object> vars, boolean bThrowExceptions) {

        // Environment and connect controls are captured now so renewLdapCtx can open an equivalent
        // connection later. If either read fails, that field stays null.
        this.ldapCtx = ctx;
        try {
            this.ldapEnvironment = ctx.getEnvironment();
        } catch (NamingException e) {
            this.ldapEnvironment = null;
        }
        try {
            this.controls = ctx.getConnectControls();
        } catch (NamingException e) {
            this.controls = null;
        }
        this.variables = vars;
        this.exceptionsThrowable = bThrowExceptions;
    }

    /**
     * Returns whether exceptions can be thrown during rule evaluation.
     * @return whether exceptions can be thrown during rule evaluation
     */
    public boolean isExceptionsThrowable() {

        return exceptionsThrowable;
    }

    /**
     * Returns the ldap context to be used in this request context.
     *
     * @return The ldap context.
     */
    public LdapContext getLdapCtx() {

        return ldapCtx;
    }

    /**
     * Clone the previous ldapContext for a new one.
     */
    public void renewLdapCtx() throws NamingException {

        // The previous context is not closed here; whoever holds it still owns it.
        this.ldapCtx = new InitialLdapContext(ldapEnvironment, controls);
    }

    /**
     * Returns the variables associated with this request context.
     * @return the variables associated with this request context
     */
    public Map<String, Object> getVariables() {

        return variables;
    }

    /**
     * Takes a DN String and removes "" at the beginning if given and the
     * namespace that may be appended, returning the pure DN.
     *
     * @param dnString
     *            the DN string to filter
     * @return the filtered DN string
     */
    public String filterDn(String dnString) {

        // remove "" at the beginning if any.
        if (dnString.startsWith("\"")) {
            // A lone leading quote is stripped even with no closing quote, e.g. "\"cn=a" becomes
            // "cn=a".
            if (dnString.endsWith("\"")) {
                dnString = dnString.substring(1, dnString.length() - 1);
            } else {
                dnString = dnString.substring(1, dnString.length());
            }
        }
        String nameSpace = null;
        try {
            nameSpace = this.ldapCtx.getNameInNamespace();
        } catch (NamingException ne) {
            // A failure to read the namespace is rethrown unchecked.
            throw new RuntimeException("" + ne, ne);
        }
        // remove namespace at the end if any.
        if (nameSpace != null && !"".equals(nameSpace)) {
            // Case-sensitive textual suffix test; an empty or null namespace leaves the DN
            // unchanged.
            if (dnString.endsWith(nameSpace)) {
                // Also drops the separator before the suffix. With namespace "dc=ex,dc=org",
                // "cn=a,dc=ex,dc=org" (17 chars) keeps 17-12-1=4 chars, giving "cn=a". A DN equal
                // to the namespace gives "" through Math.max.
                dnString = dnString.substring(0, Math.max(0, dnString.length() - nameSpace.length() - 1));
            }
        }
        return dnString;
    }
}
