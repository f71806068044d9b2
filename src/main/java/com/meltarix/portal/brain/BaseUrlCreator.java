/*
 * Supplies the base URL that each sent batch of events starts with.
 */
package com.meltarix.portal.brain;

public interface BaseUrlCreator {

    String buildUrl(long timestamp) throws UrlCreationException;

    final class UrlCreationException extends RuntimeException {

    }

}
