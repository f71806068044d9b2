/*
 * Connects the pin lock manager to the fragment lifecycle: lockApp marks the app locked, and the
 * result of the lock screen request with code 3 either unlocks the app or closes the task. The
 * manager is fetched lazily from the application's component and cached in a volatile field.
 */
package com.meltarix.portal.mobilemessenger.lockscreen;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;

import com.meltarix.portal.mobilemessenger.di.component.AppComponentHolder;
import com.meltarix.portal.mobilemessenger.gateway.log.Logger2;
import com.meltarix.portal.mobilemessenger.library.pinlock.BasePinLockFragment;
import com.meltarix.portal.mobilemessenger.library.pinlock.PinLockManager;

public class LockScreenFragment extends BasePinLockFragment {
    volatile PinLockManager lockState;

    @Override
    public final PinLockManager getPinLockManager() {
        // The first call needs an attached activity, because the manager is reached through its
        // application.
        if (lockState == null) {
            lockState = ((AppComponentHolder) getActivity().getApplication())
                    .getAppComponent()
                    .getSettings();
        }
        return lockState;
    }

    @Override
    public final void lockApp() {
        ensurePinLockManager();

        Logger2.debug2(toString(), "Pausing, setting the lock");
        // The lock is written only when the manager does not already report the app as locked.
        if (!getPinLockManager().isLocked()) {
            getPinLockManager().setLocked(true);
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 3 is the request code that LockStateStore.addListener uses when it starts
        // LockScreenActivity.
        if (requestCode == 3) {
            // Any result other than OK, including a cancel, closes the app: from API 16
            // finishAffinity also finishes the activities below this one with the same affinity.
            if (resultCode != Activity.RESULT_OK) {
                if (getActivity() != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        getActivity().finishAffinity();
                    } else {
                        getActivity().finish();
                    }
                }
            } else {
                // A successful unlock clears the stored lock flag.
                getPinLockManager().setLocked(false);
            }
        }
    }
}
