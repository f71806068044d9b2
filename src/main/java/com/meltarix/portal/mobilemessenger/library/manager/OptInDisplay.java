/*
 * Contract for showing the opt-in prompt as a bottom sheet or dialog.
 */
package com.meltarix.portal.mobilemessenger.library.manager;

import androidx.fragment.app.FragmentManager;

public interface OptInDisplay {
    void showOptInBottomSheet(FragmentManager fragmentManager);

    void showOptInDialog(FragmentManager fragmentManager);
}
