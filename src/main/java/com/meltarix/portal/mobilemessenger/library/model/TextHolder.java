/*
 * Immutable wrapper for one string, which may be null.
 */
package com.meltarix.portal.mobilemessenger.library.model;

public final class TextHolder {
    public final String text;

    public TextHolder(String text) {
        this.text = text;
    }
}
