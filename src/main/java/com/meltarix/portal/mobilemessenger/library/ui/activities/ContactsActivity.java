/*
 * Shows contacts in tabs backed by ContactsPagerAdapter and turns a MediaAttachment event from the
 * injected EventBus into opening a chat. The activity is subscribed only between onResume and
 * onPause, so events posted while it is paused never reach it. Handling an event starts
 * ChatActivity and then finishes this picker.
 */
package com.meltarix.portal.mobilemessenger.library.ui.activities;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.meltarix.portal.mobilemessenger.data.Chat;
import com.meltarix.portal.mobilemessenger.gateway.data.ChatGateway;
import com.meltarix.portal.mobilemessenger.library.R;
import com.meltarix.portal.mobilemessenger.library.model.MediaAttachment;
import com.meltarix.portal.mobilemessenger.library.pinlock.PinLockInstaller;
import com.meltarix.portal.mobilemessenger.library.storage.MessengerLibrary;
import com.meltarix.portal.mobilemessenger.library.ui.adapter.ContactsPagerAdapter;

import javax.inject.Inject;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class ContactsActivity extends AppCompatActivity {
    @Inject
    public EventBus eventBus;
    @Inject
    public ChatGateway chatRepository;

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        // Injection has to come before onResume, which registers the injected eventBus.
        MessengerLibrary.INSTANCE.getComponent().inject(this);
        setContentView(R.layout.activity_view_pager);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
        }

        ViewPager viewPager = (ViewPager) findViewById(R.id.view_pager);
        viewPager.setAdapter(new ContactsPagerAdapter(this, this.getSupportFragmentManager()));

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        tabLayout.setupWithViewPager(viewPager);

        // PinLockInstaller runs only on a fresh start, not after recreation.
        if (savedState == null) {
            PinLockInstaller.install(MessengerLibrary.INSTANCE.getComponent(), this.getSupportFragmentManager());
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        // Title is intentionally not shown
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
        eventBus.register(this);
    }

    @Subscribe
    public void onEvent(MediaAttachment json) {
        // The attachment's path is used as the user identifier for a chat of type "USER"; if a
        // chat comes back it is opened by id, and if null comes back a new-chat intent carries the
        // path as the user name.
        Chat chat = chatRepository.getOrCreateChat(json.path, "USER", false);
        if (chat != null) {
            startActivity(ChatActivity.viewChatIntent(this, chat.getId()));
        } else {
            startActivity(ChatActivity.newChatIntent(this, json.path));
        }
        // Finishing here means pressing back in the chat skips this contact picker.
        finish();
    }

    @Override
    public void onPause() {
        eventBus.unregister(this);
        super.onPause();
    }
}
