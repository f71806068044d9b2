/*
 * Groups a mobile number, verification code, public key and password; Java callers may omit the
 * password, which defaults to null, through the generated overloads.
 */
package com.meltarix.portal.mobilemessenger.gateway.registration

data class VerificationData @JvmOverloads constructor(
        val mobileNumber: String?,
        val numberVerificationCode: String?,
        val publicKey: String?,
        val password: String? = null
)
