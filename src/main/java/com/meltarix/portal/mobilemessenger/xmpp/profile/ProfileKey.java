/*
 * Lists the element names used in profile IQs. Each constant's key string is identical to the
 * constant name.
 */
package com.meltarix.portal.mobilemessenger.xmpp.profile;

/**
 * Keys of profile values up/downloadable to xmpp.
 */
@SuppressWarnings("SpellCheckingInspection")
public enum ProfileKey {
    nickname("nickname"),
    picture("picture"),
    last_online("last_online"),
    status("status"),
    time_zone("time_zone"),
    enabled("enabled"),
    phone("phone"),
    vsn("vsn"),
    juid("juid");

    /**
     * The XML element name, read by ProfileGetIQ when it writes the juid, vsn and requested key
     * elements.
     */
    final String key;

    ProfileKey(final String key) {
        this.key = key;
    }
}
