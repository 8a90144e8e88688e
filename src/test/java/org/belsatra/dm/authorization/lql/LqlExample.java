package org.belsatra.dm.authorization.lql;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.belsatra.dm.authorization.AuthorizationType;
import org.belsatra.dm.authorization.lql.dnlist.DnList;
import org.springframework.ldap.core.support.LdapContextSource;

/**
 * A caller of the LQL module. Arguments: LDAP URL, base DN, rules file, principal DN, target DN,
 * comma-separated rights, then optional attribute ids. Prints the entry-level answer, or the ids
 * granted.
 */
public class LqlExample {

    public static void main(String[] args) throws IOException {

        LqlRulesEngine rulesEngine = new LqlRulesEngine();
        try (InputStream in = new FileInputStream(args[2])) {
            rulesEngine.setRules(rules(in));
        }
        LqlAuthorizationModule module = new LqlAuthorizationModule();
        module.setLdapContext(contextSource(args[0], args[1]));
        module.setRulesEngine(rulesEngine);
        module.setDnList(new DnList());

        EnumSet<AuthorizationType> rights = EnumSet.noneOf(AuthorizationType.class);
        for (String right : args[5].split(",")) {
            rights.add(AuthorizationType.valueOf(right.trim()));
        }
        if (args.length > 6) {
            System.out.println(module.eval(args[3], args[4], rights, Arrays.copyOfRange(args, 6, args.length)));
        } else {
            System.out.println(module.eval(args[3], args[4], rights));
        }
    }

    /** An anonymous, read-only source of contexts under base. */
    public static LdapContextSource contextSource(String url, String base) {

        LdapContextSource contextSource = new LdapContextSource();
        contextSource.setUrl(url);
        contextSource.setBase(base);
        contextSource.setAnonymousReadOnly(true);
        contextSource.afterPropertiesSet();
        return contextSource;
    }

    /** The rules of a .properties file, keys and values as LqlRulesEngine takes them. */
    public static Map<String, String> rules(InputStream in) throws IOException {

        Properties properties = new Properties();
        properties.load(in);
        Map<String, String> rules = new HashMap<String, String>();
        for (String key : properties.stringPropertyNames()) {
            rules.put(key, properties.getProperty(key));
        }
        return rules;
    }
}
