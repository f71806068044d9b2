/*
 * Hosts a ContactsInvitationFragment in the common toolbar layout and can show an info dialog over
 * it. The static newIntent sets the boolean extra that decides whether the dialog appears, and the
 * key stays private to this class.
 */
package com.meltarix.portal.mobilemessenger.library.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.meltarix.portal.mobilemessenger.library.R;
import com.meltarix.portal.mobilemessenger.library.pinlock.PinLockInstaller;
import com.meltarix.portal.mobilemessenger.library.storage.MessengerLibrary;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.ContactsInvitationFragment;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.InfoDialogFragment;

public class ContactsInvitationActivity extends AppCompatActivity {
    private static final String DISPLAY_INFO_DIALOG = "display_info_dialog";

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        setContentView(R.layout.activity_common);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
        }

        // The fragment, the dialog and the pin lock are set up only on a fresh start; after
        // recreation the FragmentManager restores the added fragment and the shown dialog, so
        // repeating this would add duplicates.
        if (savedState == null) {
            ContactsInvitationFragment contactsInvitationFragment = new ContactsInvitationFragment();

            this.getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragmentContainer, contactsInvitationFragment)
                    .commit();

            // The default is false, so an intent built without newIntent shows no dialog.
            if (getIntent().getBooleanExtra(DISPLAY_INFO_DIALOG, false)) {
                InfoDialogFragment
                        .newInstance(this,
                                R.drawable.ic_connect_friends,
                                R.string.msg_contactsinvitation_title_invite,
                                R.string.msg_contactsinvitation_message_invite)
                        .show(this.getSupportFragmentManager(), "info_dialog");
            }

            PinLockInstaller.install(MessengerLibrary.INSTANCE.getComponent(), this.getSupportFragmentManager());
        }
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

    public static Intent newIntent(Context context, boolean displayInfoDialog) {
        Intent contactsInvitationIntent = new Intent(context, ContactsInvitationActivity.class);
        contactsInvitationIntent.putExtra(DISPLAY_INFO_DIALOG, displayInfoDialog);
        return contactsInvitationIntent;
    }
}
