/*
 * Reads effective-rights attributes from one search entry and builds a map from attribute name to
 * the granted AuthorizationType values. Only attribute IDs beginning with "aclRights;" are
 * examined. The last option segment names the attribute, and "entryLevel" is renamed to "entry" to
 * match the key the caches use for entry-level checks. Each value is a comma-separated list of
 * name:flag pairs, and only pairs whose flag is 1 contribute a right. getLdapControl supplies the
 * control to send with such a search.
 */
package org.belsatra.dm.authorization.ger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;

import org.belsatra.dm.authorization.AuthorizationType;

public class OpenDSGetEffectiveRights implements GerImplementation {

    public static final String OPENDS_ENTRY_KEYWORD = "entryLevel";

    public static final String OPENDS_ACLRIGHTS_ATTRIBUTE = "aclRights";

    public static final String OPENDS_ACLRIGHTSINFO_ATTRIBUTE = "aclRightsInfo";

    public Map<String, List<AuthorizationType>> parse(SearchResult sr) throws NumberFormatException, NamingException {

        Map<String, List<AuthorizationType>> gerAuthorizations = new HashMap<String, List<AuthorizationType>>();

        NamingEnumeration<String> attributesId = sr.getAttributes().getIDs();

        while (attributesId.hasMore()) {

            String attrID = attributesId.next();
            // Looking for Effective authz attributes description :
            // aclRights;attributeLevel;<attribute>
            if (attrID.startsWith(OPENDS_ACLRIGHTS_ATTRIBUTE + ";")) {

                String attributeName = attrID.substring(attrID.lastIndexOf(";") + 1);

                if (attributeName.equalsIgnoreCase(OPENDS_ENTRY_KEYWORD)) {

                    attributeName = "entry";
                }

                // aclRights values
                List<AuthorizationType> attrAuthorizations = new ArrayList<AuthorizationType>();

                // For each attribute value
                NamingEnumeration<?> attrValues = sr.getAttributes().get(attrID).getAll();

                while (attrValues.hasMore()) {

                    String attrValue = (String) attrValues.next();

                    // Rights values according to the operator
                    // Format : operator:value,operator2:value2, ...
                    StringTokenizer rights = new StringTokenizer(attrValue, ",");
                    while (rights.hasMoreTokens()) {

                        String right = rights.nextToken();
                        // Tokens without a colon are skipped; a non-numeric flag such as "read:x"
                        // throws NumberFormatException out of parse.
                        if (right.contains(":")) {
                            String rightName = right.substring(0, right.indexOf(":"));
                            int rightValue = Integer.parseInt(right.substring(right.indexOf(":") + 1));

                            // Only a flag of exactly 1 grants a right; 0 or any other number is
                            // ignored. For example, "add:1,delete:0,read:1,proxy:1" adds CREATE
                            // and READ: delete is not granted, and proxy maps to nothing.
                            if (rightValue == 1) {

                                AuthorizationType auth = null;

                                // Names compare case-insensitively. The selfwrite variants fold
                                // into CREATE and DELETE, and "write" yields MODIFY, so the list
                                // may hold the same right twice.
                                if (rightName.equalsIgnoreCase("search")) {
                                    auth = AuthorizationType.SEARCH;
                                } else if (rightName.equalsIgnoreCase("auth")) {
                                    auth = AuthorizationType.AUTHENTICATION;
                                } else if (rightName.equalsIgnoreCase("compare")) {
                                    auth = AuthorizationType.COMPARE;
                                } else if (rightName.equalsIgnoreCase("add")) {
                                    auth = AuthorizationType.CREATE;
                                } else if (rightName.equalsIgnoreCase("selfwrite_add")) {
                                    auth = AuthorizationType.CREATE;
                                } else if (rightName.equalsIgnoreCase("delete")) {
                                    auth = AuthorizationType.DELETE;
                                } else if (rightName.equalsIgnoreCase("selfwrite_delete")) {
                                    auth = AuthorizationType.DELETE;
                                } else if (rightName.equalsIgnoreCase("write")) {
                                    auth = AuthorizationType.MODIFY;
                                } else if (rightName.equalsIgnoreCase("read")) {
                                    auth = AuthorizationType.READ;
                                } else if (rightName.equalsIgnoreCase("write")) {
                                    auth = AuthorizationType.WRITE;
                                } else if (!rightName.equalsIgnoreCase("proxy")) {
                                    // Unknown category
                                    auth = AuthorizationType.UNKNOWN;
                                }

                                // Proxy leaves auth null, so it adds nothing; any other
                                // unrecognized name adds UNKNOWN.
                                if (auth != null) {
                                    attrAuthorizations.add(auth);
                                }
                            }
                        }
                    }
                    // If a list already exists for this name, the rights are appended to it;
                    // otherwise this list becomes the entry.
                    if (gerAuthorizations.get(attributeName) != null) {

                        gerAuthorizations.get(attributeName).addAll(attrAuthorizations);
                    } else {
                        gerAuthorizations.put(attributeName, attrAuthorizations);
                    }
                }
            }
        }
        // The map is empty when the entry carries no aclRights attributes.
        return gerAuthorizations;
    }

    public Control getLdapControl() {

        return new GetEffectiveRightsControl();
    }

}
