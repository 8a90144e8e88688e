/*
 * Authorization module that delegates decisions to an LqlRulesEngine, giving it a fresh read-only
 * LDAP context from a Spring ContextSource for each call and closing it afterwards. The rules
 * engine and context source are injected through setters and must be set before eval. Entry-level
 * and attribute-level checks follow the same open, evaluate and close sequence.
 */
package org.belsatra.dm.authorization.lql;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.Properties;

import javax.naming.NamingException;
import javax.naming.ldap.LdapContext;

import org.belsatra.dm.authorization.AuthorizationModule;
import org.belsatra.dm.authorization.AuthorizationType;
import org.belsatra.dm.authorization.lql.dnlist.IDnList;
import org.springframework.ldap.core.ContextSource;

public class LqlAuthorizationModule implements AuthorizationModule {

    /**
     * Public, static and non-final; toString returns whatever it holds at call time.
     */
    public static String name = "lql";

    private ContextSource ldapContext;

    private LqlRulesEngine rulesEngine;

    private IDnList dnList;

    @Override
    public boolean eval(String principalDN, String targetDN, EnumSet<AuthorizationType> rights, Properties properties) {
        // The properties are ignored.
        return eval(principalDN, targetDN, rights);
    }

    public boolean eval(String principalDN, String targetDN, EnumSet<AuthorizationType> rights) {

        try {
            final LdapContext ctx = (LdapContext) getLdapContext().getReadOnlyContext();
            try {
                return rulesEngine.isAuthorized(ctx, dnList, principalDN, targetDN, rights);
            } finally {
                ctx.close();
            }

        } catch (NamingException e) {
            // A checked NamingException, including one from close, becomes an unchecked
            // RuntimeException carrying the original as its cause.
            throw new RuntimeException(e.toString(), e);
        }
    }

    public Collection<String> eval(String principalDN, String targetDN, EnumSet<AuthorizationType> rights, String... attributeIds) {
        // Also reached when the varargs array itself is null.
        if (null == attributeIds) {
            return new ArrayList<String>();
        }

        return eval(principalDN, targetDN, rights, Arrays.asList(attributeIds));
    }

    public Collection<String> eval(String principalDN, String targetDN, EnumSet<AuthorizationType> rights,
            Collection<String> attributeIds) {
        // Tested before the targetDN check, so null attributes with a null target return an empty
        // list rather than throwing.
        if (null == attributeIds) {
            return new ArrayList<String>();
        }
        if (targetDN == null) {
            throw new NullPointerException("TargetDN can not be null !");
        }

        try {
            final LdapContext ctx = (LdapContext) getLdapContext().getReadOnlyContext();
            try {
                return rulesEngine.isAuthorized(ctx, dnList, principalDN, targetDN, rights, attributeIds);
            } finally {
                ctx.close();
            }
        } catch (NamingException e) {
            throw new RuntimeException(e.toString(), e);
        }
    }

    @Override
    public String toString() {
        return name;
    }

    public void setRulesEngine(LqlRulesEngine rulesEngine) {
        this.rulesEngine = rulesEngine;
    }

    private ContextSource getLdapContext() {
        return ldapContext;
    }

    public void setLdapContext(ContextSource ldapContext) {
        this.ldapContext = ldapContext;
    }

    public void setDnList(IDnList dnList) {
        this.dnList = dnList;
    }

}
