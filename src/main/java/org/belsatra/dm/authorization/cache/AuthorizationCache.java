/*
 * Contract for memoizing authorization decisions keyed by principal, target, rights and attribute,
 * where a lookup miss is signalled by an exception rather than by a false result.
 */
package org.belsatra.dm.authorization.cache;

import java.util.EnumSet;

import org.belsatra.dm.authorization.AuthorizationType;

public interface AuthorizationCache {

    /**
     * Throws when nothing is cached, so a returned false means a cached denial.
     */
    boolean cachedEval(String principalDN, String targetDN, EnumSet<AuthorizationType> rights, String attributeId) throws CacheEntryNotFoundException;

    boolean cachedEval(String principalDN, String targetDN, EnumSet<AuthorizationType> rights) throws CacheEntryNotFoundException;

    void clear();

    void cache(String principalDN, String targetDN, EnumSet<AuthorizationType> rights, String attributeId, boolean result);

    void cache(String principalDN, String targetDN, EnumSet<AuthorizationType> rights, boolean result);

}
