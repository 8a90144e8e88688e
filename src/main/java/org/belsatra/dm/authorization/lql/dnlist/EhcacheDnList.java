package org.belsatra.dm.authorization.lql.dnlist;

import java.util.List;

import javax.naming.NamingException;
import javax.naming.ldap.LdapContext;

import net.sf.ehcache.Cache;
import net.sf.ehcache.Element;

/**
 * Exécution de la requête LQL et récupération de la liste des DN sous forme de
 * tableau de String Avec mise en cache dans un cache Ehcache
 */
public class EhcacheDnList implements IDnList {
	/**
	 * Must be set before getDnList or clear is called.
	 */
	private Cache cache;
	private DnList dnList = new DnList();

	private String getKey(String base, String filter, int scope) {
		return base + "/" + filter + "/" + scope;
	}

	public List<String> getDnList(LdapContext ldapCtx, String base, String filter, int scope) throws NamingException {
		String key = getKey(base, filter, scope);
		Element element = cache.get(key);
		// An entry holding null counts as a miss, so the directory is searched again.
		if (null != element && null != element.getObjectValue())
			return (List<String>)element.getObjectValue();
		// If the search throws, nothing is stored, so failures are never cached.
		List<String> value = dnList.getDnList(ldapCtx, base, filter, scope);
		cache.put(new Element(key, value));
		return value;
	}

	public void setCache(Cache cache) {
		this.cache = cache;
	}

	/**
	 * Vide le cache
	 */
	public void clear() {
		cache.removeAll();
	}
}
