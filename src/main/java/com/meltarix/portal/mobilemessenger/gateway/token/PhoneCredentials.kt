/*
 * Immutable holder for a brand, phone number and password, each of which may be null.
 */
package com.meltarix.portal.mobilemessenger.gateway.token

data class PhoneCredentials(
        val brand: String?,
        val phone: String?,
        val password: String?
)
