package com.meltarix.portal.mobilemessenger.gateway.registration;

/**
 * Why the registration refused a step.
 */
public enum RegistrationState {
    ACCOUNT_CREATION_FAILED,
    VERIFICATION_CODE_WRONG,
    VERIFICATION_CODE_ERROR,
    CREDENTIALS_WRONG
}
