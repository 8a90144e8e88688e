/*
 * Checks the two authorization caches against one contract. Entry-level and attribute-level
 * answers are stored separately, and a lookup under a rights set never stored is a miss. A miss is
 * signalled by CacheEntryNotFoundException rather than false, and clear empties everything. It
 * also checks that the default cache with capacity two evicts the least recently used entry.
 */
package org.belsatra.dm.authorization.cache;

import static org.belsatra.dm.authorization.AuthorizationType.READ;
import static org.belsatra.dm.authorization.AuthorizationType.WRITE;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.EnumSet;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.config.Configuration;

import org.belsatra.dm.authorization.AuthorizationType;
import org.junit.Test;

public class AuthorizationCacheTest {

    private static final EnumSet<AuthorizationType> READ_ONLY = EnumSet.of(READ);

    /**
     * A stored false must come back as false, not as a miss, so a denial and an unknown answer
     * stay distinct.
     */
    private void assertCachesUntilCleared(AuthorizationCache cache) throws Exception {
        cache.cache("uid=p", "uid=t", READ_ONLY, true);
        cache.cache("uid=p", "uid=t", READ_ONLY, "mail", false);
        assertTrue(cache.cachedEval("uid=p", "uid=t", READ_ONLY));
        assertFalse(cache.cachedEval("uid=p", "uid=t", READ_ONLY, "mail"));
        // {READ, WRITE} was never stored, so it misses even though READ alone is cached: the whole
        // rights set is part of the key.
        assertThrows(CacheEntryNotFoundException.class, () -> cache.cachedEval("uid=p", "uid=t", EnumSet.of(READ, WRITE)));
        cache.clear();
        assertThrows(CacheEntryNotFoundException.class, () -> cache.cachedEval("uid=p", "uid=t", READ_ONLY));
    }

    @Test
    public void defaultCacheAnswersUntilCleared() throws Exception {
        assertCachesUntilCleared(new DefaultAuthorizationCache());
    }

    @Test
    public void ehcacheAnswersUntilCleared() throws Exception {
        CacheManager manager = new CacheManager(new Configuration());
        // Holds at most 100 elements, under a manager built from an empty configuration; the test
        // shuts the manager down at the end.
        manager.addCache(new Cache(new CacheConfiguration("authorizations", 100)));
        EhcacheAuthorizationCache cache = new EhcacheAuthorizationCache();
        cache.setEhcache(manager.getCache("authorizations"));
        assertCachesUntilCleared(cache);
        manager.shutdown();
    }

    @Test
    public void defaultCacheEvictsTheLeastRecentlyUsed() throws Exception {
        DefaultAuthorizationCache cache = new DefaultAuthorizationCache(2);
        cache.cache("uid=a", "uid=t", READ_ONLY, true);
        cache.cache("uid=b", "uid=t", READ_ONLY, true);
        // Reading a refreshes it, so b becomes the least recently used entry. When c makes three
        // entries for a capacity of two, b is the one evicted.
        cache.cachedEval("uid=a", "uid=t", READ_ONLY);
        cache.cache("uid=c", "uid=t", READ_ONLY, true);
        assertTrue(cache.cachedEval("uid=a", "uid=t", READ_ONLY));
        assertThrows(CacheEntryNotFoundException.class, () -> cache.cachedEval("uid=b", "uid=t", READ_ONLY));
    }
}
