/*
 * Exercises the JavaScript evaluator against the test directory: plain arithmetic, and named
 * parameters bound as script variables. It also covers converting results to a string, a string
 * list or a boolean, and searching through the ldap object. That object's search takes a base
 * relative to the context, a filter and a SearchControls scope number.
 */
package org.belsatra.dm.authorization.lql;

import static org.belsatra.dm.authorization.TestDirectory.ALICE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import javax.naming.ldap.LdapContext;

import org.belsatra.dm.authorization.TestDirectory;
import org.belsatra.dm.authorization.lql.dnlist.DnList;
import org.junit.ClassRule;
import org.junit.Test;

public class JScriptEvaluatorTest {

    @ClassRule
    public static TestDirectory directory = new TestDirectory();

    @Test
    public void evaluatesExpressionsThatSearchTheDirectory() throws Exception {
        LdapContext ctx = directory.context();
        JScriptEvaluator evaluator = JScriptEvaluator.getInstance(ctx, new DnList());
        Map<String, Object> params = Map.of("who", "alice");

        // A null parameter map is accepted, and eval returns the number 2 as the string "2".
        assertEquals("2", evaluator.eval("1 + 1", null));
        assertEquals("alice!", evaluator.evalToString("who + '!'", params));
        assertEquals(Arrays.asList(ALICE), evaluator.evalToStringList("ldap.search('ou=people', '(uid=' + who + ')', 2)", params));
        assertEquals(Arrays.asList("a", "b"), evaluator.evalToStringList("['a', 'b']", null));
        // A lone string is turned into a one-element list.
        assertEquals(Collections.singletonList("a"), evaluator.evalToStringList("'a'", null));
        // In SearchControls, scope 1 is ONELEVEL and 2 is SUBTREE; the search gives a Java list,
        // so size() can be called inside the script.
        assertTrue(evaluator.evalToBoolean("ldap.search('ou=groups', '(cn=admins)', 1).size() == 1", null));
        ctx.close();
    }
}
