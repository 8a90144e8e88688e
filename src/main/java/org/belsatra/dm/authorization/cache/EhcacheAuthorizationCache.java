/*
 * Stores authorization decisions in a supplied Ehcache cache, using the same flattened string key
 * as the in-memory cache and "entry" for the overloads without an attribute. Eviction and expiry
 * come from that cache's own configuration.
 */
package org.belsatra.dm.authorization.cache;

import java.util.EnumSet;

import net.sf.ehcache.Cache;
import net.sf.ehcache.Element;

import org.belsatra.dm.authorization.AuthorizationType;

public class EhcacheAuthorizationCache implements AuthorizationCache {

    /**
     * Must be set through setEhcache before any other call, or each method fails with a
     * NullPointerException.
     */
    private Cache ehcache;

    private String generateKey(String dn, String targetDN, EnumSet<AuthorizationType> rights, String attributeId) {

        return dn + "/" + targetDN + "/" + rights + "/" + attributeId;
    }

    public void cache(String dn, String targetDN, EnumSet<AuthorizationType> rights, String attributeId, boolean result) {

        ehcache.put(new Element(generateKey(dn, targetDN, rights, attributeId), Boolean.valueOf(result)));
    }

    public void cache(String dn, String targetDN, EnumSet<AuthorizationType> rights, boolean result) {

        cache(dn, targetDN, rights, "entry", result);
    }

    public boolean cachedEval(String dn, String targetDN, EnumSet<AuthorizationType> rights, String attributeId)
            throws CacheEntryNotFoundException {
        final Element element = ehcache.get(generateKey(dn, targetDN, rights, attributeId));
        // An absent element, or one carrying a null value, is reported as a miss rather than as a
        // denial.
        if (null != element && null != element.getObjectValue()) {
            return ((Boolean) element.getObjectValue()).booleanValue();
        } else {
            throw new CacheEntryNotFoundException();
        }
    }

    public boolean cachedEval(String dn, String targetDN, EnumSet<AuthorizationType> rights) throws CacheEntryNotFoundException {

        return cachedEval(dn, targetDN, rights, "entry");
    }

    public void clear() {

        // Removes every element of the supplied cache, not just keys built here.
        ehcache.removeAll();
    }

    public void setEhcache(final Cache cache) {

        this.ehcache = cache;
    }
}
