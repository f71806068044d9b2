/*
 * Hosts a MembersSelectionFragment for picking contacts to add to an existing room, optionally
 * leaving out jids passed by the caller. While the activity is resumed it listens on the EventBus
 * for a RecipientList and returns those recipients with RESULT_OK under "selected_contacts". Home
 * returns RESULT_CANCELED.
 */
package com.meltarix.portal.mobilemessenger.library.ui.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.meltarix.portal.mobilemessenger.library.AppResources.Id;
import com.meltarix.portal.mobilemessenger.library.AppResources.Layout2;
import com.meltarix.portal.mobilemessenger.library.AppResources.StringRes;
import com.meltarix.portal.mobilemessenger.library.model.RecipientList;
import com.meltarix.portal.mobilemessenger.library.pinlock.PinLockInstaller;
import com.meltarix.portal.mobilemessenger.library.storage.MessengerLibrary;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.MembersSelectionFragment;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class RoomMembersSelectionActivity extends AppCompatActivity {
    @SuppressWarnings("WeakerAccess")
    @Inject
    public EventBus eventBus;

    @Override
    public void onCreate(@Nullable Bundle savedState) {
        super.onCreate(savedState);
        MessengerLibrary.INSTANCE.getComponent().inject(this);
        setContentView(Layout2.activity_common);

        Toolbar toolbar = (Toolbar) findViewById(Id.toolbar);
        setSupportActionBar(toolbar);

        // Relies on the toolbar having been installed as the action bar on the line above.
        getSupportActionBar().setTitle(StringRes.msg_roomsettings_add_members);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if (null == savedState) {
            MembersSelectionFragment fragment = null;
            // The extra is present when the activity is started through newIntent, and then those
            // jids are excluded from the choices.
            if (getIntent().hasExtra("jids_to_filter_out")) {
                ArrayList<String> jidsToFilterOut =
                        getIntent().getStringArrayListExtra("jids_to_filter_out");
                fragment = MembersSelectionFragment.newInstanceWithFilter(jidsToFilterOut);

            } else {
                fragment = new MembersSelectionFragment();
            }

            getSupportFragmentManager()
                    .beginTransaction()
                    .add(Id.fragmentContainer, fragment, MembersSelectionFragment.TAG)
                    .commit();
        }

        if (null == savedState) {
            // Installed only on first creation, like the fragment.
            PinLockInstaller.install(MessengerLibrary.INSTANCE.getComponent(), getSupportFragmentManager());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Home reports RESULT_CANCELED before the activity closes.
            setResult(RESULT_CANCELED);
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        eventBus.register(this);
    }

    @Subscribe
    @SuppressWarnings("unused")
    public void onEvent(RecipientList onSelectionDoneEvent) {
        Intent intent = new Intent();
        // The recipients are copied into an ArrayList because putParcelableArrayListExtra requires
        // one; the caller reads them back under "selected_contacts".
        intent.putParcelableArrayListExtra("selected_contacts",
                new ArrayList<>(onSelectionDoneEvent.recipients));
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    public static Intent newIntent(Context context, List<String> jidsToFilterOut) {
        Intent intent = new Intent(context, RoomMembersSelectionActivity.class);
        // The caller's list is copied into an ArrayList, so changes to it later do not affect the
        // intent.
        intent.putStringArrayListExtra("jids_to_filter_out",
                new ArrayList<>(jidsToFilterOut));
        return intent;
    }

    @Override
    public void onPause() {
        // Unregistering before super mirrors the registration after super in onResume, so events
        // are handled only while the activity is resumed.
        eventBus.unregister(this);

        super.onPause();
    }
}
