package com.meltarix.portal.mobilemessenger.library.crash;

import androidx.fragment.app.i;

/**
 * Never shows anything, and isShowing always returns false.
 */
public class NoOpOptInDialogHost implements OptInDialogHost {
    @Override
    public void showDialog(i fragmentManager) {
    }

    @Override
    public boolean isShowing() {
        return false;
    }
}
