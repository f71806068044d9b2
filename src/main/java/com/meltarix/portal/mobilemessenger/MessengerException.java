package com.meltarix.portal.mobilemessenger;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;

/**
 * Exception wrapping a {@link Throwable} together with an error type.
 */
public final class MessengerException extends Exception {
    /**
     * An enumeration of available {@link MessengerException} types.
     */
    public static final class ErrorType {
        /**
         * An {@link XMPPException.XMPPErrorException} occurred.
         */
        public static final int XMPP_ERROR = 1;

        /**
         * A {@link SmackException.NoResponseException} occurred.
         */
        public static final int NO_RESPONSE = 2;

        /**
         * A {@link SmackException.NotConnectedException} occurred.
         */
        public static final int NOT_CONNECTED = 3;

        /**
         * An {@link IOException} occurred.
         */
        public static final int IO_ERROR = 4;

        /**
         * Unknown, unhandled error.
         */
        public static final int OTHER_ERROR = 5;

        /**
         * Array with all available types.
         */
        private static final int[] ALL_CODES = {
                XMPP_ERROR,
                NO_RESPONSE,
                NOT_CONNECTED,
                IO_ERROR,
                OTHER_ERROR
        };

        /**
         * Protected default constructor.
         */
        protected ErrorType(){
        }
    }

    /**
     * Holds one of the ErrorType codes, 1 to 5.
     */
    public final int errorType;
    /**
     * The cause is kept in this field rather than passed to the superclass. getCause is overridden
     * to return it, and getMessage stays null because no message is passed up.
     */
    public final Throwable cause;

    /**
     * Takes the exception type of the provided {@link Throwable} and
     * creates a {@link MessengerException} of respective type.
     *
     * @param pThrowable A {@link Throwable} to be encapsulated in a {@link MessengerException}.
     * @return A new, properly typed {@link MessengerException} encapsulating
     * the provided {@link Throwable}.
     */
    public static MessengerException fromThrowable(final Throwable pThrowable) {
        // The checks run in order and the first match wins. Anything unmatched, including null
        // because instanceof is false for null, becomes OTHER_ERROR, so this method never returns
        // null.
        if (pThrowable instanceof XMPPException.XMPPErrorException) {
            return new MessengerException(ErrorType.XMPP_ERROR, pThrowable);
        } else if (pThrowable instanceof SmackException.NoResponseException) {
            return new MessengerException(ErrorType.NO_RESPONSE, pThrowable);
        } else if (pThrowable instanceof SmackException.NotConnectedException) {
            return new MessengerException(ErrorType.NOT_CONNECTED, pThrowable);
        } else if (pThrowable instanceof IOException) {
            return new MessengerException(ErrorType.IO_ERROR, pThrowable);
        } else {
            return new MessengerException(ErrorType.OTHER_ERROR, pThrowable);
        }
    }

    /**
     * Private constructor; use {@link #fromThrowable(Throwable)}.
     */
    private MessengerException(final int pErrorType, final Throwable pCause){
        errorType = pErrorType;
        cause = pCause;
    }

    /**
     * Returns the cause of this exception.
     *
     * @return the cause of this exception. Calling this method is equivalent to calling {@link
     * Throwable#getCause()}.
     */
    @Override
    public final Throwable getCause() {
        return cause;
    }
}
