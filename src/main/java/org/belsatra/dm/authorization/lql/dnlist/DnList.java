package org.belsatra.dm.authorization.lql.dnlist;

import java.util.ArrayList;
import java.util.List;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapContext;

/**
 * Exécution de la requête LQL et récupération de la liste des DN sous forme de
 * tableau de String, sans cache
 */
public class DnList implements IDnList {

	public List<String> getDnList(LdapContext ldapCtx, String base, String filter, int scope) throws NamingException {
		SearchControls controls = new SearchControls();
		controls.setSearchScope(scope);
		// Seuls les DN sont lus : aucun attribut n'est demandé.
		controls.setReturningAttributes(new String[0]);
		List<String> dns = new ArrayList<String>();
		NamingEnumeration<SearchResult> results = ldapCtx.search(base, filter, controls);
		try {
			while (results.hasMore()) {
				dns.add(results.next().getNameInNamespace());
			}
		} finally {
			results.close();
		}
		return dns;
	}
}
