/*
 * Hosts one preference fragment under a toolbar in the common layout. createFragment and
 * getFragmentTag are protected hooks, so a subclass can host another fragment and keep the same
 * toolbar, up and pin lock handling.
 */
package com.meltarix.portal.mobilemessenger.library.ui.activities;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.meltarix.portal.mobilemessenger.library.R;
import com.meltarix.portal.mobilemessenger.library.pinlock.PinLockInstaller;
import com.meltarix.portal.mobilemessenger.library.storage.MessengerLibrary;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.MainPreferenceFragment;

public class LibPreferencesActivity extends AppCompatActivity {

    @SuppressLint("MissingSuperCall")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_common);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // The check is by tag rather than by savedInstanceState, so a fragment already restored by
        // the FragmentManager is never added a second time.
        if (getSupportFragmentManager().findFragmentByTag(getFragmentTag()) == null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            Fragment fragment = createFragment();
            ft.add(R.id.fragmentContainer, fragment, getFragmentTag());
            ft.commit();
        }

        if (savedInstanceState == null) {
            PinLockInstaller.install(MessengerLibrary.INSTANCE.getComponent(), this.getSupportFragmentManager());
        }
    }

    /**
     * Overrides must stay consistent with getFragmentTag, because onCreate finds the existing
     * fragment by that tag.
     */
    protected Fragment createFragment() {
        return MainPreferenceFragment.newInstance();
    }

    protected String getFragmentTag() {
        return MainPreferenceFragment.TAG;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up behaves exactly like back.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
