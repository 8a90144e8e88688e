package org.belsatra.dm.authorization.lql;

import java.util.List;

import javax.naming.NamingException;
import javax.naming.ldap.LdapContext;

import org.belsatra.dm.authorization.lql.dnlist.IDnList;

/**
 * The object bound as "ldap" in rule expressions: searches the directory through the DN list.
 */
public class ScriptableLdapContext {

    private final LdapContext ldapContext;

    private final IDnList dnList;

    public ScriptableLdapContext(LdapContext ldapContext, IDnList dnList) {

        this.ldapContext = ldapContext;
        this.dnList = dnList;
    }

    /**
     * Gives the full DNs found under base (relative to the context) with filter, scope being one of
     * SearchControls' scopes.
     */
    public List<String> search(String base, String filter, int scope) throws NamingException {

        return dnList.getDnList(ldapContext, base, filter, scope);
    }
}
