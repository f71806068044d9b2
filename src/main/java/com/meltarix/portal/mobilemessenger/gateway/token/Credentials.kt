/*
 * Holds nullable email, phone, password and brand; the secondary constructor builds email-based
 * credentials with phone left null.
 */
package com.meltarix.portal.mobilemessenger.gateway.token

data class Credentials(
        val email: String?,
        val phone: String?,
        val password: String?,
        val brand: String?
) {
    constructor(email: String?, password: String?, brand: String?) : this(email, null, password, brand)
}
