/*
 * Checks the get-effective-rights support in two ways. It checks the request control it builds. It
 * also checks how the aclRights attributes of a search result become a map from "entry" or an
 * attribute name to the rights granted there.
 */
package org.belsatra.dm.authorization.ger;

import static org.belsatra.dm.authorization.AuthorizationType.COMPARE;
import static org.belsatra.dm.authorization.AuthorizationType.CREATE;
import static org.belsatra.dm.authorization.AuthorizationType.READ;
import static org.belsatra.dm.authorization.AuthorizationType.SEARCH;
import static org.belsatra.dm.authorization.AuthorizationType.UNKNOWN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.belsatra.dm.authorization.AuthorizationType;

import javax.naming.directory.BasicAttributes;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;

import org.junit.Test;

public class OpenDSGetEffectiveRightsTest {

    @Test
    public void controlIsTheCriticalGetEffectiveRightsControl() {
        Control control = new OpenDSGetEffectiveRights().getLdapControl();
        // A critical control makes a server that does not support it fail the request instead of
        // ignoring the control.
        assertEquals("1.3.6.1.4.1.42.2.27.9.5.2", control.getID());
        assertTrue(control.isCritical());
    }

    @Test
    public void parseMapsAclRightsToGrantedRights() throws Exception {
        BasicAttributes attributes = new BasicAttributes(true);
        // Only a value of 1 grants: delete:0 is dropped and proxy:1 yields nothing, leaving add as
        // CREATE and read as READ.
        attributes.put("aclRights;entryLevel", "add:1,delete:0,read:1,proxy:1");
        // read:2 is dropped and selfwrite_add:1 maps to CREATE. An unrecognised name such as
        // bogus:1 becomes UNKNOWN, and the plain mail attribute adds no key.
        attributes.put("aclRights;attributeLevel;mail", "search:1,read:2,compare:1,selfwrite_add:1,bogus:1");
        attributes.put("mail", "bob@example.org");

        Map<String, List<AuthorizationType>> rights = new OpenDSGetEffectiveRights().parse(new SearchResult("uid=bob", null, attributes));

        // Each list keeps the order of the rights in its aclRights value.
        assertEquals(Map.of("entry", List.of(CREATE, READ), "mail", List.of(SEARCH, COMPARE, CREATE, UNKNOWN)), rights);
    }
}
