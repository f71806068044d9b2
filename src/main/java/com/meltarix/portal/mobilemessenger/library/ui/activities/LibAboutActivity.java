/*
 * Shows either the about screen or a web view fragment, chosen by the int extra "bFragmentType":
 * 100 adds AboutFragment and 101 adds WebViewFragment. Without that extra the activity logs and
 * finishes before inflating any layout. Up pops the fragment back stack before it closes the
 * activity.
 */
package com.meltarix.portal.mobilemessenger.library.ui.activities;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

import com.meltarix.portal.mobilemessenger.gateway.log.Logger2;
import com.meltarix.portal.mobilemessenger.library.R;
import com.meltarix.portal.mobilemessenger.library.pinlock.PinLockInstaller;
import com.meltarix.portal.mobilemessenger.library.storage.MessengerLibrary;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.AboutFragment;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.WebViewFragment;

public class LibAboutActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getIntent().getExtras();
        // This check comes before setContentView, so a launch with no extras ends without building
        // any UI.
        if (bundle == null || !bundle.containsKey("bFragmentType")) {
            Logger2.debug2("AboutActivity",
                    "There is no extras or no key FRAGMENT_TYPE");
            this.finish();
            return;
        }

        setContentView(R.layout.activity_common);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.msg_about_title);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // Fragments are added only on a fresh start; after recreation the FragmentManager brings
        // the earlier one back.
        if (savedInstanceState == null) {
            FragmentManager manager = this.getSupportFragmentManager();

            switch (bundle.getInt("bFragmentType")) {
                case 100:
                    AboutFragment aboutFragment = new AboutFragment();
                    manager.beginTransaction().add(R.id.fragmentContainer, aboutFragment, AboutFragment.TAG).commit();
                    break;
                case 101:
                    WebViewFragment webViewFragment = WebViewFragment.newInstance(3);
                    manager.beginTransaction().add(R.id.fragmentContainer, webViewFragment, WebViewFragment.TAG).commit();
                    break;
                // Any other value finishes the activity, and the pin lock install below still runs
                // in that case.
                default:
                    this.finish();
                    break;
            }
            PinLockInstaller.install(MessengerLibrary.INSTANCE.getComponent(), manager);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            FragmentManager manager = getSupportFragmentManager();
            // An empty back stack means the base fragment is showing, so up closes the activity;
            // otherwise one entry is popped.
            if (manager.getBackStackEntryCount() == 0) {
                finish();
            } else {
                manager.popBackStack();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
