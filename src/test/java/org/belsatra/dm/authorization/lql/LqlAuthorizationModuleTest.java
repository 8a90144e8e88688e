/*
 * Runs the LQL authorization module end to end against the test directory, using the rules from
 * rules.properties. It covers entry-level answers, attribute-level answers in the order asked, and
 * the need for every right to have a rule that gives true. It also covers rules that throw, and
 * that the LDAP context is closed even when one does. Each test gets a new engine and module, so
 * changes to rules or the exception switch do not carry over.
 */
package org.belsatra.dm.authorization.lql;

import static org.belsatra.dm.authorization.AuthorizationType.MODIFY;
import static org.belsatra.dm.authorization.AuthorizationType.READ;
import static org.belsatra.dm.authorization.AuthorizationType.SEARCH;
import static org.belsatra.dm.authorization.TestDirectory.ALICE;
import static org.belsatra.dm.authorization.TestDirectory.BOB;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.naming.ldap.LdapContext;

import org.belsatra.dm.authorization.TestDirectory;
import org.belsatra.dm.authorization.lql.dnlist.DnList;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.springframework.ldap.core.ContextSource;

public class LqlAuthorizationModuleTest {

    @ClassRule
    public static TestDirectory directory = new TestDirectory();

    private LqlRulesEngine rulesEngine;

    private LqlAuthorizationModule module;

    @Before
    public void wire() throws Exception {
        rulesEngine = new LqlRulesEngine();
        // rules.properties comes from the test classpath, with keys of the form RIGHT/attributeId.
        rulesEngine.setRules(LqlExample.rules(getClass().getResourceAsStream("/rules.properties")));
        module = new LqlAuthorizationModule();
        module.setLdapContext(directory.contextSource);
        module.setRulesEngine(rulesEngine);
        module.setDnList(new DnList());
    }

    @Test
    public void entryLevelAnswersFromTheRules() {
        // Rights are not symmetric: ALICE may modify BOB's entry, but BOB may not modify ALICE's,
        // though he may read it.
        assertTrue(module.eval(ALICE, BOB, EnumSet.of(MODIFY)));
        assertFalse(module.eval(BOB, ALICE, EnumSet.of(MODIFY), new Properties()));
        assertTrue(module.eval(BOB, ALICE, EnumSet.of(READ), new Properties()));
        // SEARCH/entry searches the target's RDN: a person, not an organizational unit.
        assertTrue(module.eval(BOB, ALICE, EnumSet.of(SEARCH)));
        assertFalse(module.eval(BOB, "ou=groups," + TestDirectory.BASE, EnumSet.of(SEARCH)));
    }

    @Test
    public void attributeLevelGivesTheGrantedIdsInOrder() {
        // sn is not granted and so is left out; the result keeps the order of the ids asked for.
        assertEquals(Arrays.asList("mail", "cn"), module.eval(ALICE, BOB, EnumSet.of(READ), "mail", "sn", "cn"));
        assertEquals(Arrays.asList("cn"), module.eval(BOB, ALICE, EnumSet.of(READ), Arrays.asList("mail", "cn")));
    }

    @Test
    public void everyRightNeedsARuleThatGivesTrue() {
        assertEquals(Arrays.asList("mail"), module.eval(BOB, BOB, EnumSet.of(READ, MODIFY), "mail", "cn"));
        // mail: MODIFY/mail is false for another's entry; cn: MODIFY/cn has no rule.
        assertEquals(Collections.emptyList(), module.eval(ALICE, BOB, EnumSet.of(READ, MODIFY), "mail", "cn"));
    }

    @Test
    public void aThrowingRuleIsFalseUnlessExceptionsAreThrown() {
        // An undefined name makes the script throw; with the switch off, the engine logs it and
        // the right is denied.
        rulesEngine.setRules(Map.of("READ/entry", "noSuchName == 1"));
        assertFalse(module.eval(ALICE, BOB, EnumSet.of(READ)));
        rulesEngine.setThrowExceptions(true);
        assertThrows(RuntimeException.class, () -> module.eval(ALICE, BOB, EnumSet.of(READ)));
    }

    @Test
    public void aThrownRuleStillClosesTheContext() {
        List<Object> closed = new ArrayList<Object>();
        // The context source is wrapped so that every context it hands out records its close call.
        module.setLdapContext(notingClose(ContextSource.class, directory.contextSource, closed));
        rulesEngine.setRules(Map.of("READ/entry", "noSuchName == 1", "READ/mail", "noSuchName == 1"));
        rulesEngine.setThrowExceptions(true);
        assertThrows(RuntimeException.class, () -> module.eval(ALICE, BOB, EnumSet.of(READ)));
        assertThrows(RuntimeException.class, () -> module.eval(ALICE, BOB, EnumSet.of(READ), "mail"));
        // One close is recorded per eval, entry-level and attribute-level alike, even though both
        // ended in an exception.
        assertEquals(2, closed.size());
    }

    /** Hands every call on to target, and notes each LDAP context that is closed. */
    private static <T> T notingClose(Class<T> type, Object target, List<Object> closed) {
        // A JDK dynamic proxy implements only the interfaces listed, so type must be an interface;
        // each call is forwarded to target by reflection.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
            if (method.getName().equals("close")) {
                closed.add(target);
            }
            Object result = method.invoke(target, args);
            // Contexts returned through the wrapper are wrapped in turn, so closing a context from
            // getReadOnlyContext is also recorded.
            return result instanceof LdapContext ? notingClose(LdapContext.class, result, closed) : result;
        }));
    }

    @Test
    public void aFailingSearchGivesFalse() {
        rulesEngine.setThrowExceptions(true);
        // With the switch on, a search under a missing base still yields false rather than an
        // exception. Since size() >= 0 holds for any list, the false can only come from the failed
        // search.
        rulesEngine.setRules(Map.of("READ/entry", "ldap.search('ou=nowhere', '(objectClass=*)', 2).size() >= 0"));
        assertFalse(module.eval(ALICE, BOB, EnumSet.of(READ)));
    }
}
