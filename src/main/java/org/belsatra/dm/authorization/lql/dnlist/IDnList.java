package org.belsatra.dm.authorization.lql.dnlist;

import java.util.List;

import javax.naming.NamingException;
import javax.naming.ldap.LdapContext;

/**
 * Exécution de la requête LQL et récupération de la liste des DN sous forme de
 * tableau de String
 */
public interface IDnList {

	/**
	 * Récupération la liste des DN selon une requête LQL
	 * 
	 * @param ldapCtx
	 *            contexte LDAP utilisé pour la recherche
	 * @param base
	 *            le base DN
	 * @param filter
	 *            filtre LQL
	 * @param scope
	 *            niveau de recherche (SearchControls.XXX)
	 * @return liste des DN correspondant à la requête
	 * @throws NamingException
	 *             si erreur de recherche dans l'annuaire
	 */
	public List<String> getDnList(LdapContext ldapCtx, String base, String filter, int scope) throws NamingException;
}
