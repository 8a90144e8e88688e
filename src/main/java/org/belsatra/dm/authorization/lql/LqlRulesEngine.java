/*
 * Answers LQL authorization requests by evaluating JavaScript rules. The entry-level isAuthorized
 * wraps the attribute-level one, passing the single id "entry". The attribute-level call builds a
 * fresh request context holding the principal and target DNs and their namespace-stripped forms.
 * It then asks the evaluator, for each attribute id, whether the rule of every requested right
 * gives true. The rules map and the exception switch persist across calls; a rule that throws is
 * logged and counted as denied unless throwExceptions is on.
 */
package org.belsatra.dm.authorization.lql;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import javax.naming.NamingException;
import javax.naming.ldap.LdapContext;

import org.belsatra.dm.authorization.AuthorizationType;
import org.belsatra.dm.authorization.lql.dnlist.IDnList;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Evaluates the LQL rules of one request. A rule is keyed by a right and an attribute id, as in
 * "READ/mail", the id "entry" standing for the entry itself; its value is a JavaScript expression
 * giving true or false.
 */
public class LqlRulesEngine {

    private static final Logger LOGGER = LoggerFactory.getLogger(LqlRulesEngine.class);

    private static final String ENTRY_ID = "entry";

    private Map<String, String> rules = new HashMap<String, String>();

    private boolean throwExceptions = false;

    public boolean isAuthorized(LdapContext ctx, IDnList dnList, String principalDN, String targetDN, EnumSet<AuthorizationType> rights)
            throws NamingException {

        // A non-empty result means the id "entry" was granted, so the answer is true only when
        // every right has an entry rule that gives true.
        return !isAuthorized(ctx, dnList, principalDN, targetDN, rights, Collections.singletonList(ENTRY_ID)).isEmpty();
    }

    /**
     * Returns the attribute ids, in the order given, for which every right has a rule that gives
     * true. A right with no rule is denied.
     */
    public Collection<String> isAuthorized(LdapContext ctx, IDnList dnList, String principalDN, String targetDN,
            EnumSet<AuthorizationType> rights, Collection<String> attributeIds) throws NamingException {

        // Each call gets its own variables map, so one request's variables never reach another.
        // The exception switch is copied here, so a later setThrowExceptions affects only later
        // calls.
        LqlRequestCtx requestCtx = new LqlRequestCtx(ctx, new HashMap<String, Object>(), throwExceptions);
        Map<String, Object> variables = requestCtx.getVariables();
        variables.put(LqlRequestCtx.CONTEXT_PARAM_PRINCIPALDN, principalDN);
        variables.put(LqlRequestCtx.CONTEXT_PARAM_TARGETDN, targetDN);
        // filterDn drops quotes and the context's namespace, so in the test directory
        // "uid=alice,ou=people,dc=example,dc=org" becomes "uid=alice,ou=people". Rules can use
        // that as a base relative to the context.
        variables.put(LqlRequestCtx.CONTEXT_PARAM_PRINCIPALRDN, requestCtx.filterDn(principalDN));
        variables.put(LqlRequestCtx.CONTEXT_PARAM_TARGETRDN, requestCtx.filterDn(targetDN));

        JScriptEvaluator evaluator;
        try {
            evaluator = JScriptEvaluator.getInstance(ctx, dnList);
        } catch (IOException e) {
            // An IOException from getting the evaluator is rethrown unchecked, because this method
            // declares only NamingException.
            throw new RuntimeException(e.toString(), e);
        }

        Collection<String> granted = new ArrayList<String>();
        // An empty attributeIds gives an empty result; a duplicate id that is granted appears once
        // per occurrence.
        for (String attributeId : attributeIds) {
            if (isGranted(evaluator, requestCtx, rights, attributeId)) {
                granted.add(attributeId);
            }
        }
        return granted;
    }

    private boolean isGranted(JScriptEvaluator evaluator, LqlRequestCtx requestCtx, EnumSet<AuthorizationType> rights, String attributeId) {

        // With an empty rights set the loop never runs, so every id is granted. Rights are visited
        // in enum order and the first missing or false rule stops the check. Example: for {READ,
        // MODIFY} on "cn" with no MODIFY/cn rule, MODIFY comes first, so READ/cn is never
        // evaluated.
        for (AuthorizationType right : rights) {
            String rule = rules.get(right.name() + "/" + attributeId);
            if (rule == null || !evalRule(evaluator, requestCtx, rule)) {
                return false;
            }
        }
        return true;
    }

    private boolean evalRule(JScriptEvaluator evaluator, LqlRequestCtx requestCtx, String rule) {

        try {
            return evaluator.evalToBoolean(rule, requestCtx.getVariables());
        } catch (RuntimeException e) {
            // Only RuntimeExceptions are caught; with the switch off the failure is logged and the
            // rule counts as false, so the right is denied.
            if (requestCtx.isExceptionsThrowable()) {
                throw e;
            }
            LOGGER.error("" + e, e);
            return false;
        }
    }

    public void setRules(Map<String, String> rules) {
        // The map is kept as given, so later changes the caller makes to it are seen by later
        // evaluations.
        this.rules = rules;
    }

    public void setThrowExceptions(boolean throwExceptions) {
        this.throwExceptions = throwExceptions;
    }

}
