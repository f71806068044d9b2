package com.meltarix.portal.mobilemessenger.gateway.registration;

/**
 * The statuses of a registration process as the backend's Status answer names them.
 */
public enum RegistrationFlowStatuses {
    NONE,
    PHONE_NUMBER_VERIFICATION_CODE_REQUESTED,
    PHONE_NUMBER_VERIFICATION_SUCCEEDED,
    PHONE_NUMBER_VERIFICATION_FAILED_ATTEMPT,
    PHONE_NUMBER_VERIFICATION_ERROR,
    PHONE_NUMBER_VERIFICATION_TOO_MANY_ATTEMPTS,
    SILENT_ACCOUNT_CREATION_SUCCEEDED,
    EXISTING_ACCOUNT_CREATION_SUCCEEDED,
    PHONE_FOR_EXISTING_CUSTOMER_UPDATED,
    FAILED;

    /**
     * The status of that name, or null for a missing or unknown one.
     */
    public static RegistrationFlowStatuses fromString(String status) {
        for (RegistrationFlowStatuses value : values()) {
            if (value.name().equals(status)) {
                return value;
            }
        }
        return null;
    }
}
