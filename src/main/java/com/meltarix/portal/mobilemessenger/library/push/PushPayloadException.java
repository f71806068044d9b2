package com.meltarix.portal.mobilemessenger.library.push;

/**
 * Emitted by a {@link PushProcessor} when the pushed message has already been received.
 */
public final class PushPayloadException extends IllegalArgumentException {
}
