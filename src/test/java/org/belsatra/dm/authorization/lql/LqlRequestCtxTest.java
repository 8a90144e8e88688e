/*
 * Checks two services of the per-request context. filterDn removes quotes and the context's own
 * namespace from a DN. renewLdapCtx replaces the held context with a new one opened on the same
 * base.
 */
package org.belsatra.dm.authorization.lql;

import static org.belsatra.dm.authorization.TestDirectory.ALICE;
import static org.belsatra.dm.authorization.TestDirectory.BASE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import java.util.Arrays;
import java.util.HashMap;

import javax.naming.directory.SearchControls;
import javax.naming.ldap.LdapContext;

import org.belsatra.dm.authorization.TestDirectory;
import org.belsatra.dm.authorization.lql.dnlist.DnList;
import org.junit.ClassRule;
import org.junit.Test;

public class LqlRequestCtxTest {

    @ClassRule
    public static TestDirectory directory = new TestDirectory();

    @Test
    public void filterDnStripsQuotesAndTheNamespace() throws Exception {
        LqlRequestCtx requestCtx = new LqlRequestCtx(directory.context(), new HashMap<String, Object>(), false);
        // A leading quote is removed whether or not a trailing one matches it, and the base suffix
        // is cut together with its comma.
        assertEquals("uid=alice,ou=people", requestCtx.filterDn("\"" + ALICE + "\""));
        assertEquals("uid=alice,ou=people", requestCtx.filterDn("\"" + ALICE));
        // The base itself reduces to the empty string, the name of the context's root.
        assertEquals("", requestCtx.filterDn(BASE));
        // A DN outside the namespace comes back unchanged.
        assertEquals("cn=x,dc=example,dc=com", requestCtx.filterDn("cn=x,dc=example,dc=com"));
        requestCtx.getLdapCtx().close();
    }

    @Test
    public void renewLdapCtxOpensANewContextLikeTheFirst() throws Exception {
        LdapContext first = directory.context();
        LqlRequestCtx requestCtx = new LqlRequestCtx(first, new HashMap<String, Object>(), false);
        requestCtx.renewLdapCtx();
        LdapContext renewed = requestCtx.getLdapCtx();
        // The renewed context is a different object, but it has the same namespace and searches
        // give the same full DNs.
        assertNotSame(first, renewed);
        assertEquals(BASE, renewed.getNameInNamespace());
        assertEquals(Arrays.asList(ALICE), new DnList().getDnList(renewed, "", "(uid=alice)", SearchControls.SUBTREE_SCOPE));
        // Renewing does not close the first context, so the test closes both.
        first.close();
        renewed.close();
    }
}
