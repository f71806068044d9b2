/*
 * Supplies one string value on demand.
 */
package com.meltarix.portal.mobilemessenger.xmpp.model;

public interface StringProvider {
    String getValue();
}
