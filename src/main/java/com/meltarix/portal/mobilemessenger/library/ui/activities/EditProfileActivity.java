/*
 * Shows the profile editor whose fragment is declared in the layout, under one id in portrait and
 * another in landscape. Back presses are first offered to that fragment through Checkable, so it
 * can keep the activity open.
 */
package com.meltarix.portal.mobilemessenger.library.ui.activities;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.meltarix.portal.mobilemessenger.library.R;
import com.meltarix.portal.mobilemessenger.library.pinlock.PinLockInstaller;
import com.meltarix.portal.mobilemessenger.library.storage.MessengerLibrary;
import com.meltarix.portal.mobilemessenger.library.ui.misc.Checkable;

public class EditProfileActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        setContentView(R.layout.activity_edit_profile);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
        }
        if (savedState == null) {
            PinLockInstaller.install(MessengerLibrary.INSTANCE.getComponent(), this.getSupportFragmentManager());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // finishAfterTransition lets a shared-element return transition play where the
            // platform supports it, and finishes plainly otherwise.
            androidx.core.app.ActivityCompat.finishAfterTransition(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Only the fragment id for the current orientation is looked up; the other id is not
        // expected to be present in that layout.
        boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        FragmentManager fragmentManager = this.getSupportFragmentManager();
        Fragment fragment = isPortrait
                ? fragmentManager.findFragmentById(R.id.edit_profile_fragment)
                : fragmentManager.findFragmentById(R.id.edit_profile_landscape_fragment);
        if (fragment != null && fragment instanceof Checkable) {
            Checkable checkable = (Checkable) fragment;
            // A checked fragment swallows the back press and the activity stays; a missing
            // fragment, or one that is not Checkable, gets normal back handling.
            if (checkable.isChecked()) {
                return;
            }
        }
        super.onBackPressed();
    }
}
