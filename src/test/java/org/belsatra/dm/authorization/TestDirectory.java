/*
 * Provides a throwaway LDAP directory for tests. before() loads directory.ldif into an in-memory
 * server under dc=example,dc=org and starts it on a port the system picks. It then builds an
 * anonymous read-only context source pointing at that port, and after() shuts the server down.
 */
package org.belsatra.dm.authorization;

import javax.naming.ldap.LdapContext;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldif.LDIFReader;

import org.belsatra.dm.authorization.lql.LqlExample;
import org.junit.rules.ExternalResource;
import org.springframework.ldap.core.support.LdapContextSource;

/**
 * UnboundID's in-memory directory server, on a free port of this machine, holding directory.ldif:
 * a JUnit rule that starts it before and shuts it down after.
 */
public final class TestDirectory extends ExternalResource {

    public static final String BASE = "dc=example,dc=org";

    public static final String ALICE = "uid=alice,ou=people," + BASE;

    public static final String BOB = "uid=bob,ou=people," + BASE;

    public InMemoryDirectoryServer server;

    public LdapContextSource contextSource;

    @Override
    protected void before() throws Exception {

        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(BASE);
        // Port 0 lets the system choose a free port; getListenPort reports the one chosen, so the
        // URL can only be built after startListening.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", 0));
        server = new InMemoryDirectoryServer(config);
        // The true argument clears any existing entries before the import.
        server.importFromLDIF(true, new LDIFReader(getClass().getResourceAsStream("/directory.ldif")));
        server.startListening();
        contextSource = LqlExample.contextSource("ldap://localhost:" + server.getListenPort(), BASE);
    }

    @Override
    protected void after() {

        server.shutDown(true);
    }

    public LdapContext context() {

        // Each call opens a new context, and the caller must close it.
        return (LdapContext) contextSource.getReadOnlyContext();
    }
}
