package com.meltarix.portal.mobilemessenger.xmpp.iq.request;

import com.meltarix.portal.mobilemessenger.xmpp.model.AccountCredentials;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;

/**
 * The buddy list's version and, unless only the version was asked for, the buddies: users whose
 * phone number is in the address book, each with that number as its display name.
 */
public final class BuddyResultIq extends IQ {
    public String version;
    public List<AccountCredentials> buddies = new ArrayList<>();

    public BuddyResultIq() {
        super("query", "urn:1and1:xmpp:buddies");
        setType(Type.result);
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.optAttribute("version", version);
        xml.setEmptyElement();
        return xml;
    }
}
