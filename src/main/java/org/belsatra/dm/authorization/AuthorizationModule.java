package org.belsatra.dm.authorization;

import java.util.EnumSet;
import java.util.Properties;

/**
 * Decides whether a principal holds all the given rights on a target entry.
 */
public interface AuthorizationModule {

    boolean eval(String principalDN, String targetDN, EnumSet<AuthorizationType> rights, Properties properties);

}
