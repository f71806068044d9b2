/*
 * A set-type IQ that registers a device token for push delivery, with the fixed provider fcm and
 * an optional app name.
 */
package com.meltarix.portal.mobilemessenger.xmpp.push.iq;

import org.jivesoftware.smack.packet.IQ;

public final class RegisterIq extends IQ {
    private final String token;
    private final String app;

    public RegisterIq(String token, String app) {
        super("register", "urn:1and1:xmpp:push");
        setType(Type.set);
        this.token = token;
        this.app = app;
    }

    @Override
    public final IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.rightAngleBracket();
        xml.element("token", token);
        xml.element("provider", "fcm");
        // optElement writes nothing when app is null, so requests without an app carry only token
        // and provider.
        xml.optElement("app", app);
        return xml;
    }
}
