/*
 * Holds a contact's phone, mail, jid and key-id fields as a mutable data class; only sentToServer
 * is non-nullable, defaulting to false.
 */
package com.meltarix.portal.mobilemessenger.data

data class UserDetails(
    var id: Long? = null,
    var rawContactId: String? = null,
    var phoneNumber: String? = null,
    var mailAddress: String? = null,
    var jid: String? = null,
    var profileImageUri: String? = null,
    var sentToServer: Boolean = false,
    var syncVersion: Long? = null,
    var currentPublicKeyId: Long? = null,
    var currentKeyblockKeyId: Long? = null
) {
    /**
     * Positional values follow declaration order after id, so false fills sentToServer;
     * UserDetails(7L) equals UserDetails(id = 7L).
     */
    constructor(lid: Long) : this(
        id = lid,
        null, null, null, null, null,false, null, null, null
    ) {

    }

    constructor() : this(
        id =  null,
        null, null, null, null, null,false, null, null, null
    ) {

    }
}
