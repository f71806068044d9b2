/*
 * Two address kinds, each carrying a lowercase label string.
 */
package com.meltarix.portal.mobilemessenger.xmpp.model;

public enum AddressType {
    PHONE("phone"),
    EMAIL("email");

    public String label;

    AddressType(String label) {
        this.label = label;
    }
}
