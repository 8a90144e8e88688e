package org.belsatra.dm.authorization;

/**
 * Rights a principal may be granted on a target entry or attribute.
 */
public enum AuthorizationType {

    SEARCH, AUTHENTICATION, COMPARE, CREATE, DELETE, MODIFY, READ, WRITE, UNKNOWN

}
