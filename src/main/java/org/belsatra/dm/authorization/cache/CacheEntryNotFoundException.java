/*
 * Checked signal that an authorization cache holds no decision for a lookup.
 */
package org.belsatra.dm.authorization.cache;

public class CacheEntryNotFoundException extends Exception {

    private static final long serialVersionUID = -4432799271165371121L;

}
