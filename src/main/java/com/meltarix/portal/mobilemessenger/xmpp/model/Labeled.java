package com.meltarix.portal.mobilemessenger.xmpp.model;

/**
 * Gives the signed-in user's id (the own JID's label), or null before registration.
 */
public interface Labeled {
    String getLabel();
}
