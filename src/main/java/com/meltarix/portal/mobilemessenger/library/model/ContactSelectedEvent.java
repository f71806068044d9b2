package com.meltarix.portal.mobilemessenger.library.model;

/**
 * Posted when a row of a contact list is selected or deselected.
 */
public final class ContactSelectedEvent {
    public final int position;
    public final String displayName;
    public final boolean selected;

    public ContactSelectedEvent(int position, String displayName, boolean selected) {
        this.position = position;
        this.displayName = displayName;
        this.selected = selected;
    }
}
