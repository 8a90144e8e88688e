/*
 * Pairs an LDAP request control with a parser that turns a returned search result into rights
 * grouped by attribute name.
 */
package org.belsatra.dm.authorization.ger;

import java.util.List;
import java.util.Map;

import javax.naming.NamingException;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;

import org.belsatra.dm.authorization.AuthorizationType;

public interface GerImplementation {

    Map<String, List<AuthorizationType>> parse(SearchResult sr) throws NumberFormatException, NamingException;

    Control getLdapControl();
}
