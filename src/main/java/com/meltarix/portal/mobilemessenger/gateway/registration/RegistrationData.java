/*
 * Holds a mobile number together with a random process id created at construction. The id is built
 * from 16 bytes of SecureRandom output, hex-encoded and split with dashes in an 8-4-4-4 layout.
 */
package com.meltarix.portal.mobilemessenger.gateway.registration;

import com.meltarix.portal.mobilemessenger.util.StringUtils;

import java.security.SecureRandom;
import java.util.Random;

public class RegistrationData {
    public static final int PROCESS_ID_LENGTH = 36;

    private static final int[] DASHES_IN_ID = {8, 4, 4, 4};
    private static final Random RANDOM_GENERATOR = new SecureRandom();

    private final String mobileNumber;
    private final String processId;

    public RegistrationData(final String mobileNumber) {
        this.mobileNumber = mobileNumber;
        this.processId = generateProcessId();
    }

    public static String generateProcessId() {
        final byte[] uuidBuffer = new byte[16];
        RANDOM_GENERATOR.nextBytes(uuidBuffer);

        final StringBuilder uidBuilder = new StringBuilder(StringUtils.toHex(uuidBuffer));
        int dashesAdded = 0;
        // Each dash goes in after the given count of characters following the previous dash, so
        // the dashes land at positions 8, 13, 18 and 23. A 32-character hex string thus grows to
        // 36 characters, matching PROCESS_ID_LENGTH.
        for (int dashPosCount : DASHES_IN_ID) {
            final int dashPos = dashesAdded + dashPosCount;
            uidBuilder.insert(dashPos, '-');
            dashesAdded = dashPos + 1;
        }
        return uidBuilder.toString();
    }

    public String getProcessId() {
        return processId;
    }

    public String getMobileNumber() {
        return mobileNumber;
    }
}
