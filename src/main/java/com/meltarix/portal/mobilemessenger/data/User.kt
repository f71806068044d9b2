/*
 * Holds a contact's summary as a mutable data class, whose generated equals, hashCode and copy
 * cover all seven fields.
 */
package com.meltarix.portal.mobilemessenger.data

data class User(
    var id: Long? = null,
    var rawContactId: String? = null,
    var name: String? = null,
    var contactImageUri: String? = null,
    var starred: Boolean? = false,
    var timesContacted: Int? = 0,
    var numPhoneNumbers: Int? = 0

) {
    /**
     * Repeats the primary defaults, so User(5L) equals User(id = 5L).
     */
    constructor(lid: Long) : this(
        id = lid,
        null,
        null,
        null,
        false,
        0,
        0
    ) {

    }

    constructor() : this(
        id =  null,
        null,
        null,
        null,
        false,
        0,
        0
    ) {

    }
}
