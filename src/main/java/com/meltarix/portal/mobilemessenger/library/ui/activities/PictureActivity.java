/*
 * Shows the picture of one message full screen. newIntent packs the message and chat ids, onCreate
 * passes them to a PictureFragment on first creation, and home closes the screen.
 */
package com.meltarix.portal.mobilemessenger.library.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.meltarix.portal.mobilemessenger.gateway.Analytics;
import com.meltarix.portal.mobilemessenger.library.AppResources.Id;
import com.meltarix.portal.mobilemessenger.library.AppResources.Layout2;
import com.meltarix.portal.mobilemessenger.library.pinlock.PinLockInstaller;
import com.meltarix.portal.mobilemessenger.library.storage.MessengerLibrary;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.PictureFragment;

public class PictureActivity extends AppCompatActivity {
    /**
     * The notificationId argument is stored as the message id.
     */
    public static Intent newIntent(final Context context, long notificationId, String chatId) {

        Intent intent = new Intent(context, PictureActivity.class);
        intent.putExtra("MESSAGE_ID", notificationId);
        intent.putExtra("CHAT_ID", chatId);
        return intent;
    }

    @Override
    public void onCreate(@Nullable Bundle savedState) {
        super.onCreate(savedState);
        setContentView(Layout2.activity_picture);

        Toolbar toolbar = (Toolbar) findViewById(Id.toolbar);
        setSupportActionBar(toolbar);
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            // The toolbar keeps only the up button, with no title.
            actionBar.setDisplayShowTitleEnabled(false);
        }

        // The fragment is created only on first creation, because the fragment manager restores it
        // after recreation. A missing message id reaches the fragment as -1.
        if (null == savedState) {
            final PictureFragment fragment =
                    PictureFragment.newInstance(getIntent().getLongExtra("MESSAGE_ID", -1L),
                            getIntent().getStringExtra("CHAT_ID"));

            getSupportFragmentManager()
                    .beginTransaction()
                    .add(Id.fragmentContainer, fragment)
                    .commit();
            PinLockInstaller.install(MessengerLibrary.INSTANCE.getComponent(), getSupportFragmentManager());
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

    @Override
    public void onResume() {
        super.onResume();
        // Tracked on every resume, so coming back from another screen counts as another page view.
        Analytics.trackPageView("mediafullscreen");
    }
}
