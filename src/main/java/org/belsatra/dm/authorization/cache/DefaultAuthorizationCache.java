/*
 * Keeps authorization decisions in memory in a size-bounded least-recently-used map, turning each
 * request into one string key. The overloads without an attribute store and look up under the
 * attribute name "entry", and every map access is synchronized on the instance.
 */
package org.belsatra.dm.authorization.cache;

import java.util.EnumSet;

import org.apache.commons.collections.map.LRUMap;
import org.belsatra.dm.authorization.AuthorizationType;

public class DefaultAuthorizationCache implements AuthorizationCache {

    public static final int DEFAULT_CACHE_SIZE_LIMIT = 1000;

    /**
     * LRUMap is not synchronized itself, so every access below locks on this instance; when the
     * map is full, the least recently used key is evicted.
     */
    LRUMap cache;

    public DefaultAuthorizationCache() {

        this(DEFAULT_CACHE_SIZE_LIMIT);
    }

    public DefaultAuthorizationCache(int cacheSizeLimit) {

        cache = new LRUMap(cacheSizeLimit);
    }

    private String generateKey(String dn, String targetDN, EnumSet<AuthorizationType> rights, String attributeId) {

        // EnumSet prints its elements in declaration order, so equal sets give equal keys, e.g.
        // "cn=a/ou=b/[READ]/entry".
        return dn + "/" + targetDN + "/" + rights + "/" + attributeId;
    }

    public void cache(String dn, String targetDN, EnumSet<AuthorizationType> rights, String attributeId, boolean result) {

        String key = generateKey(dn, targetDN, rights, attributeId);
        synchronized (this) {
            cache.put(key, result);
        }
    }

    public void cache(String dn, String targetDN, EnumSet<AuthorizationType> rights, boolean result) {

        cache(dn, targetDN, rights, "entry", result);
    }

    public boolean cachedEval(String dn, String targetDN, EnumSet<AuthorizationType> rights, String attributeId)
            throws CacheEntryNotFoundException {

        Boolean result;
        String key = generateKey(dn, targetDN, rights, attributeId);
        synchronized (this) {
            result = (Boolean) cache.get(key);
        }
        // A null means there is no entry; a cached false returns normally.
        if (null != result) {
            return result.booleanValue();
        } else {
            throw new CacheEntryNotFoundException();
        }
    }

    public boolean cachedEval(String dn, String targetDN, EnumSet<AuthorizationType> rights) throws CacheEntryNotFoundException {

        return cachedEval(dn, targetDN, rights, "entry");
    }

    public void clear() {

        synchronized (this) {
            cache.clear();
        }
    }

}
