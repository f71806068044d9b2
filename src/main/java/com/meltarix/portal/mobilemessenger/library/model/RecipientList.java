/*
 * Holds a list of recipient chips behind a read-only view.
 */
package com.meltarix.portal.mobilemessenger.library.model;

import com.meltarix.portal.k9ui.chips.RecipientChipView;

import java.util.Collections;
import java.util.List;

public final class RecipientList {

    public final List<RecipientChipView.Recipient> recipients;

    public RecipientList(List<RecipientChipView.Recipient> recipients) {
        // unmodifiableList wraps rather than copies, so later changes to the caller's list still
        // show here, and a null argument throws a NullPointerException.
        this.recipients = Collections.unmodifiableList(recipients);
    }
}
