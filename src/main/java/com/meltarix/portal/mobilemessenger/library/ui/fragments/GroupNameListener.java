/*
 * Callbacks about a group title; the name-entry fragment calls only onTitleConfirmed.
 */
package com.meltarix.portal.mobilemessenger.library.ui.fragments;

public interface GroupNameListener extends StringSelectionListener {
    void onTitleEdited(final String title);
    void onTitleConfirmed(final String title);

    void onTitlesUpdated(final String title, final String senderTitle);
}
