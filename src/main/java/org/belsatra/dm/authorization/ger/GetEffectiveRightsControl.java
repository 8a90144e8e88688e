/*
 * Minimal LDAP request control with a fixed OID and no value. It is always critical, so a server
 * that does not support it must reject the operation.
 */
package org.belsatra.dm.authorization.ger;

import javax.naming.ldap.Control;

public class GetEffectiveRightsControl implements Control {

    private static final long serialVersionUID = 3219847432480668171L;

    public static final String LDAP_CONTROL_GET_EFFECTIVE_RIGHTS = "1.3.6.1.4.1.42.2.27.9.5.2";

    public static enum AUTH_N_LEVEL {

        NONE, WEAK, LIMITED, STRONG

    };

    private final boolean isCritical = true;

    public byte[] getEncodedValue() {

        return null;
    }

    public String getID() {

        return LDAP_CONTROL_GET_EFFECTIVE_RIGHTS;
    }

    public boolean isCritical() {

        return isCritical;
    }
}
