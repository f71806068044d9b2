/*
 * Shows the crash opt-in dialog and reports whether it is on screen.
 */
package com.meltarix.portal.mobilemessenger.library.crash;

import androidx.fragment.app.FragmentManager;

public interface OptInDialogHost {
    boolean isShowing();

    void showDialog(FragmentManager fragmentManager);
}
