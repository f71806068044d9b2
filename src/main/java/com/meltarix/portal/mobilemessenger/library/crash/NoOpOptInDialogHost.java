/*
 * OptInDialogHost that shows nothing: showDialog ignores its argument and isShowing always returns
 * false.
 */
package com.meltarix.portal.mobilemessenger.library.crash;

import androidx.fragment.app.FragmentManager;

public class NoOpOptInDialogHost implements OptInDialogHost {
    @Override
    public void showDialog(FragmentManager fragmentManager) {
    }

    @Override
    public boolean isShowing() {
        return false;
    }
}
