/*
 * Shows one picked photo or video for confirmation before sending and returns the choice to the
 * caller. On confirmation it sets RESULT_OK with the same "media_uri" and "media_type" extras it
 * was started with; on back or up it sets RESULT_CANCELED. createIntent rejects a missing or
 * unsupported type, and onCreate rejects an intent without a URI. The activity hears from its
 * fragment through the fragment's listener field, which is set again after recreation.
 */
package com.meltarix.portal.mobilemessenger.library.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

import com.meltarix.portal.mobilemessenger.mime.MediaMimeTypes;
import com.meltarix.portal.mobilemessenger.library.AppResources;
import com.meltarix.portal.mobilemessenger.library.pinlock.PinLockInstaller;
import com.meltarix.portal.mobilemessenger.library.storage.MessengerLibrary;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.MediaSendingConfirmationFragment;

import javax.inject.Inject;

public class MediaSendingConfirmationActivity extends AppCompatActivity
        implements MediaSendingConfirmationFragment.OnMediaConfirmedListener {

    @Inject
    public MediaMimeTypes mediaTypes;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MessengerLibrary.INSTANCE.getComponent().inject(this);

        setContentView(AppResources.Layout.activity_common);

        Intent intent = getIntent();

        Uri mediaUri = (Uri) intent.getParcelableExtra("media_uri");
        // Fails fast with IllegalArgumentException when the URI extra is absent.
        if (mediaUri == null) {
            throw new IllegalArgumentException("Didn't pass ARG_MEDIA_URI argument, please do!");
        }

        String mediaType = intent.getStringExtra("media_type");

        Toolbar toolbar = (Toolbar) findViewById(AppResources.Id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Image and video types get their own titles; any other type keeps the default title.
            if (MediaMimeTypes.isImage(mediaType)) {
                actionBar.setTitle(AppResources.StringRes.msg_mediasendingconfirmation_send_photo);
            } else if (MediaMimeTypes.isVideo(mediaType)) {
                actionBar.setTitle(AppResources.StringRes.msg_mediasendingconfirmation_send_video);
            }
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // On first creation the fragment is added under a tag and the pin lock installed; on
        // recreation the system restores the fragment and only the listener is reattached.
        if (savedInstanceState == null) {
            MediaSendingConfirmationFragment fragment =
                    MediaSendingConfirmationFragment.newInstance(mediaUri, mediaType);
            // Set directly on the fragment object and not kept in saved state, hence the
            // reattachment in the else branch.
            fragment.listener = this;

            FragmentManager supportFragmentManager = getSupportFragmentManager();
            supportFragmentManager.beginTransaction()
                .add(AppResources.Id.fragmentContainer, fragment, "MediaSendingConfirmationFragment")
                .commit();

            PinLockInstaller.install(MessengerLibrary.INSTANCE.getComponent(), getSupportFragmentManager());
        } else {
            FragmentManager fragmentManager = getSupportFragmentManager();
            MediaSendingConfirmationFragment fragment =
                (MediaSendingConfirmationFragment) fragmentManager.findFragmentByTag("MediaSendingConfirmationFragment");
            // Null only if no fragment with that tag was restored.
            if (fragment != null) {
                fragment.listener = this;
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // RESULT_CANCELED is set before default back handling finishes the activity; the up button
        // reaches here too.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    @Override
    public final void onMediaConfirmed(Uri mediaUri, String mediaType) {
        Intent data = new Intent();
        data.putExtra("media_uri", mediaUri);
        data.putExtra("media_type", mediaType);
        setResult(RESULT_OK, data);
        finish();
    }

    public static Intent createIntent(Context context, Uri mediaUri, String mediaType) {
        Intent intent = new Intent(context, MediaSendingConfirmationActivity.class);
        intent.putExtra("media_uri", mediaUri);
        MessengerLibrary.INSTANCE.getComponent().getAppMessenger();
        // A null or unsupported type throws before any intent is returned; the URI is not checked
        // here but in onCreate.
        if (mediaType == null || !MediaMimeTypes.isSupportedMedia(mediaType)) {
            throw new IllegalArgumentException("Wrong or no ARG_MEDIA_TYPE argument");
        }
        intent.putExtra("media_type", mediaType);
        return intent;
    }
}
