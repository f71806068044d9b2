/*
 * Immutable holder for a brand, email and password, each of which may be null.
 */
package com.meltarix.portal.mobilemessenger.gateway.token

data class EmailCredentials(
        val brand: String?,
        val email: String?,
        val password: String?
)
