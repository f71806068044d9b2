/*
 * Pairs a mutable address string with its AddressType, phone or email.
 */
package com.meltarix.portal.mobilemessenger.xmpp.model;

public class AddressEntry {
    public String address;
    public AddressType type;

    public AddressEntry(String address, AddressType type) {
        this.address = address;
        this.type = type;
    }
}
