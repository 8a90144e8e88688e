/*
 * Checks the two DN list implementations against a directory rebuilt for each test, since one test
 * deletes an entry. The plain list returns full DNs only within the scope given. The
 * Ehcache-backed list answers from its cache until cleared.
 */
package org.belsatra.dm.authorization.lql.dnlist;

import static org.belsatra.dm.authorization.TestDirectory.ALICE;
import static org.belsatra.dm.authorization.TestDirectory.BOB;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;

import javax.naming.directory.SearchControls;
import javax.naming.ldap.LdapContext;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.config.Configuration;

import org.belsatra.dm.authorization.TestDirectory;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

public class DnListTest {

	@Rule
	public TestDirectory directory = new TestDirectory();

	private LdapContext ctx;

	@Before
	public void openContext() {
		ctx = directory.context();
	}

	@After
	public void closeContext() throws Exception {
		ctx.close();
	}

	@Test
	public void searchGivesFullDnsWithinItsScope() throws Exception {
		DnList dnList = new DnList();
		assertEquals(Arrays.asList(ALICE), dnList.getDnList(ctx, "", "(uid=alice)", SearchControls.SUBTREE_SCOPE));
		// Alice is two levels below the base, so a one-level search from the base does not reach
		// her.
		assertEquals(Collections.emptyList(), dnList.getDnList(ctx, "", "(uid=alice)", SearchControls.ONELEVEL_SCOPE));
	}

	@Test
	public void ehcacheDnListAnswersFromItsCacheUntilCleared() throws Exception {
		CacheManager manager = new CacheManager(new Configuration());
		manager.addCache(new Cache(new CacheConfiguration("dnList", 100)));
		EhcacheDnList dnList = new EhcacheDnList();
		dnList.setCache(manager.getCache("dnList"));

		assertEquals(Arrays.asList(BOB), dnList.getDnList(ctx, "ou=people", "(uid=bob)", SearchControls.SUBTREE_SCOPE));
		// The delete goes straight to the server, so the second search can only still find BOB by
		// answering from the cache.
		directory.server.delete(BOB);
		assertEquals(Arrays.asList(BOB), dnList.getDnList(ctx, "ou=people", "(uid=bob)", SearchControls.SUBTREE_SCOPE));
		dnList.clear();
		// After clear, the search reaches the directory again and finds nothing.
		assertEquals(Collections.emptyList(), dnList.getDnList(ctx, "ou=people", "(uid=bob)", SearchControls.SUBTREE_SCOPE));
		manager.shutdown();
	}
}
