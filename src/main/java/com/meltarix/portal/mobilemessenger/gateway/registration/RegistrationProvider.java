/*
 * Abstract base for the registration back end: subclasses supply the account registration, code
 * verification, account lookup, status and Hsp-variant operations, and each returns an rx
 * Observable that callers subscribe to for the outcome. The class also has a static helper that
 * builds a random password, and small result holders. The two process results compare and hash by
 * processId alone.
 */
package com.meltarix.portal.mobilemessenger.gateway.registration;

import com.meltarix.portal.mobilemessenger.gateway.MailProvider;
import com.meltarix.portal.mobilemessenger.util.StringUtils;

import java.security.SecureRandom;

import rx.Observable;

/**
 * registration api interface.
 */
public abstract class RegistrationProvider {

    public abstract Observable<RegisterAccountResult> registerAccount(String brand);

    /**
     * The processId parameter is a String, like the processId carried by RegisterAccountResult and
     * VerificationResult.
     */
    public abstract Observable<VerificationResult> verifyAccount(String code, String processId, String phone, String brand, String srcIpAddress);

    public abstract Observable<CheckHasAccountResult> checkHasAccount(String address);
    public abstract Observable<RegistrationFlowStatuses> getStatus(MailProvider mailProvider, String userName);

    /**
     * create new random password
     *
     * @return encoded random password
     */
    public static String generatePassword() {

        // 18 bytes from SecureRandom give 144 random bits; the length and alphabet of the returned
        // string come from StringUtils.toBase64.
        byte[] bytes = new byte[18];
        // A new SecureRandom is created on every call, so calls share no generator state.
        SecureRandom random = new SecureRandom();
        random.nextBytes(bytes);
        return StringUtils.toBase64(bytes);

    }

    /**
     * Holds the brand that a checked address belongs to; the field is final, so the reference
     * cannot change after construction.
     */
    public static class CheckHasAccountResult {
        public final MailProvider accountBrand;

        public CheckHasAccountResult(MailProvider accountBrand) {
            this.accountBrand = accountBrand;
        }
    }

    /**
     * Equality and hash depend only on processId. The field is public and mutable, so changing it
     * while the object is in a hash-based collection changes its hash.
     */
    public static class VerificationResult {
        public String processId;

        public VerificationResult(String processId) {
            this.processId = processId;
        }

        @Override
        public boolean equals(Object other) {
            // A null processId equals only another null processId; otherwise String.equals
            // decides, so new VerificationResult("a") equals new VerificationResult("a").
            return other != null && other instanceof VerificationResult && (processId == null ? ((VerificationResult)other).processId == null : processId.equals(((VerificationResult)other).processId));
        }

        @Override
        public int hashCode() {
            // Returning 0 for null keeps the hash consistent with equals, which treats two null
            // ids as equal.
            return processId != null ? processId.hashCode() : 0;
        }
    }

    /**
     * Same rules as VerificationResult, but each equals checks its own class, so the two result
     * types are never equal to each other even with the same processId.
     */
    public static class RegisterAccountResult {
        public String processId;

        public RegisterAccountResult(String processId) {
            this.processId = processId;
        }

        @Override
        public boolean equals(Object other) {
            return other != null && other instanceof RegisterAccountResult && (processId == null ? ((RegisterAccountResult)other).processId == null : processId.equals(((RegisterAccountResult)other).processId));
        }

        @Override
        public int hashCode() {
            return processId != null ? processId.hashCode() : 0;
        }
    }


    /**
     * The Hsp variants are keyed by jabberId and uimToken rather than by brand alone.
     */
    public abstract Observable<RegisterAccountResult> registerAccountHsp(String jabberId, String uimToken);
    public abstract Observable<RegisterAccountResult> updateAccountHsp(String jabberId, String uimToken);
    public abstract Observable<VerificationResult> verifyAccountHsp(String processId, String jabberId, String displayName, String uimToken, String code, String srcIpAddress);
    public abstract Observable<VerificationResult> verifyUpdateAccountHsp(String processId, String jabberId, String displayName, String uimToken, String code, String srcIpAddress);
    public abstract Observable<Void> deleteAccountHsp(String uimToken, String brand);
}
