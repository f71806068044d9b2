/*
 * Stores a single private enabled flag passed to the constructor.
 */
package com.meltarix.portal.mobilemessenger.library.model;

public final class ToggleState {

    private boolean enabled;

    public ToggleState(boolean enabled) {
        this.enabled = enabled;
    }
}
