/*
 * Shows one of two profile fragments, chosen by the int extra "bFragmentType": 0 gives
 * FreeMessageIdFragment and 2 gives OtherUserProfileFragment. The nested bundle "bFragmentExtras"
 * becomes the fragment's arguments. The same type value first picks the theme before
 * super.onCreate, then picks the fragment; any other value finishes the activity.
 */
package com.meltarix.portal.mobilemessenger.library.ui.activities;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.meltarix.portal.mobilemessenger.gateway.log.Logger2;
import com.meltarix.portal.mobilemessenger.library.R;
import com.meltarix.portal.mobilemessenger.library.pinlock.PinLockInstaller;
import com.meltarix.portal.mobilemessenger.library.storage.MessengerLibrary;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.FreeMessageIdFragment;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.OtherUserProfileFragment;

public class LibProfileActivity extends AppCompatActivity {

    private static final String TAG = LibProfileActivity.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Extras are read before super.onCreate because the theme chosen from them has to be set
        // before that call.
        Bundle extras = getIntent().getExtras();

        if (extras == null || !extras.containsKey("bFragmentType")) {
            Logger2.warn(TAG, "Extras is null or doesn't contain fragment type to show");
            // super.onCreate is still called on this early exit, since Android throws if an
            // activity's onCreate returns without calling it.
            super.onCreate(savedInstanceState);
            finish();
            return;
        }
        // Set theme as needed prior to rendering activity
        switch (extras.getInt("bFragmentType")) {
            case 0:
                setTheme(R.style.MessengerTheme_SecondaryBackground);
                break;
            case 2:
                setTheme(R.style.MessengerTheme_SecondaryBackground_SecondaryToolbar);
                break;
            default:
                // An unknown type gets the base theme, and the second switch below then finishes
                // the activity.
                setTheme(R.style.MessengerTheme);
        }

        super.onCreate(savedInstanceState);

        if (savedInstanceState == null) {
            FragmentManager fm = this.getSupportFragmentManager();
            String tag;
            Fragment fragment;
            switch (extras.getInt("bFragmentType")) {
                case 0:
                    // When the nested bundle is missing, hasExtras has already finished the
                    // activity, so returning here skips both the fragment and the pin lock.
                    if (!hasExtras(extras)) {
                        return;
                    }
                    tag = FreeMessageIdFragment.TAG;
                    fragment = FreeMessageIdFragment.newInstance(extras.getBundle("bFragmentExtras"));
                    break;
                case 2:
                    if (!hasExtras(extras)) {
                        return;
                    }
                    tag = OtherUserProfileFragment.TAG;
                    fragment = OtherUserProfileFragment.newInstance(extras.getBundle("bFragmentExtras"));
                    break;
                default:
                    finish();
                    return;
            }

            fm.beginTransaction()
                    .add(android.R.id.content, fragment, tag)
                    .commit();

            PinLockInstaller.install(MessengerLibrary.INSTANCE.getComponent(), this.getSupportFragmentManager());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Logs and finishes the activity as a side effect, so callers need only return when this gives
     * false.
     */
    private boolean hasExtras(Bundle extras) {
        if (extras == null || !extras.containsKey("bFragmentExtras")) {
            Logger2.warn(TAG, "No extras for freemessage id fragment!");
            finish();
            return false;
        }
        return true;
    }
}
