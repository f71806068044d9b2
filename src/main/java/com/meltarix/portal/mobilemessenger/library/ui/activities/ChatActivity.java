package com.meltarix.portal.mobilemessenger.library.ui.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.meltarix.portal.mobilemessenger.data.Chat;
import com.meltarix.portal.mobilemessenger.gateway.data.ChatGateway;
import com.meltarix.portal.mobilemessenger.library.R;
import com.meltarix.portal.mobilemessenger.library.pinlock.PinLockInstaller;
import com.meltarix.portal.mobilemessenger.library.storage.MessengerLibrary;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.ChatFragment;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.PictureFragment;
import com.meltarix.portal.mobilemessenger.library.ui.misc.IntentUriResolver;

import javax.inject.Inject;

public class ChatActivity extends AppCompatActivity {
    public static Uri chatUri(Context context, long chatId) {
        return buildChatUriBuilder(context)
                .appendPath(String.valueOf(chatId))
                .build();
    }

    public static Intent viewChatIntent(Context context, long chatId) {
        Intent intent = new Intent(context, ChatActivity.class);
        intent.setData(chatUri(context, chatId));
        intent.setAction(Intent.ACTION_VIEW);
        return intent;
    }

    /**
     * Builds the same URI as the view intent and changes only the action; handleIntent treats both
     * alike, so any sending depends on the caller adding EXTRA_TEXT or EXTRA_STREAM.
     */
    public static Intent sendChatIntent(Context context, long chatId) {
        Intent intent = viewChatIntent(context, chatId);
        intent.setAction(Intent.ACTION_SEND);
        return intent;
    }

    /**
     * The user string becomes the last path segment, which createNewChat reads back as the chat
     * name.
     */
    public static Intent newChatIntent(Context context, String user) {
        Intent intent = new Intent(context, ChatActivity.class);
        intent.setAction(ACTION_NEW);
        intent.setData(buildChatUriBuilder(context).appendPath(user).build());
        return intent;
    }

    private static Uri.Builder buildChatUriBuilder(Context context) {
        return new Uri.Builder()
                .scheme(context.getString(R.string.messenger_scheme))
                .authority(context.getString(R.string.messenger_host))
                .path("/chat/");
    }

    private static final String ACTION_NEW = "com.meltarix.portal.mobilemessenger.ACTION_NEW";
    private String chatName;
    protected ChatFragment chatFragment;
    @Inject
    public ChatGateway chatRepository;

    @SuppressLint("MissingSuperCall")
    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        MessengerLibrary.INSTANCE.getComponent().inject(this);
        // A fresh start, or a view intent even after recreation, runs the intent through
        // handleIntent and installs the pin lock; otherwise the fragment restored by the
        // FragmentManager is picked up by tag so back handling still reaches it.
        if (savedState == null || (getIntent() != null && getIntent().getAction().equals(Intent.ACTION_VIEW))) {
            handleIntent(getIntent());
            PinLockInstaller.install(MessengerLibrary.INSTANCE.getComponent(), this.getSupportFragmentManager());
        } else {
            chatFragment = (ChatFragment) getSupportFragmentManager().findFragmentByTag("ChatFragment");
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            return navigateUp();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The fragment gets the back press first, and the activity navigates up only when the fragment
     * reports it did not consume it; with no fragment the press does nothing.
     */
    @Override
    public void onBackPressed() {
        if (chatFragment != null && !chatFragment.handleBackPressed()) {
            navigateUp();
        }
    }

    private void handleIntent(Intent intent) {
        Uri uri = intent.getData();
        // Any other action adds no fragment and leaves the activity as it is.
        if (Intent.ACTION_VIEW.equals(intent.getAction()) || Intent.ACTION_SEND.equals(intent.getAction())) {
            showChatFromIntent(uri, intent);
        } else if (ACTION_NEW.equals(intent.getAction())) {
            createNewChat(uri);
        }
    }

    private void showChatFromIntent(Uri uri, Intent intent) {
        // A last segment that is not numeric makes parseLong throw here.
        long id = Long.parseLong(uri.getLastPathSegment());

        Chat chat = chatRepository.getChatById(id);
        // An unknown id shows a toast and closes the activity instead of opening an empty chat.
        if (chat == null) {
            Toast.makeText(this, R.string.msg_chat_error_chat_unavailable, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        chatName = chat.getName();
        FragmentManager fm = getSupportFragmentManager();

        String text = intent.getStringExtra(Intent.EXTRA_TEXT);
        // Removing each extra right after reading it means that handling this same intent again,
        // for example on recreation with ACTION_VIEW, does not send the shared content a second
        // time.
        intent.removeExtra(Intent.EXTRA_TEXT);

        Parcelable[] files = intent.getParcelableArrayExtra(Intent.EXTRA_STREAM);
        intent.removeExtra(Intent.EXTRA_STREAM);

        // Three cases: with no fragment yet, a new one is added, seeded with the shared content; a
        // fragment showing another chat name is replaced; for the same chat the content is pushed
        // into the existing fragment. Chats are compared by name, not by id.
        chatFragment = (ChatFragment) fm.findFragmentByTag("ChatFragment");
        if (chatFragment == null) {
            chatFragment = createChatFragment(chat, text, files);

            FragmentTransaction ft = fm.beginTransaction();
            ft.add(android.R.id.content, chatFragment, "ChatFragment");
            ft.commit();
        } else if (!chatFragment.getChatName().equals(chatName)) {
            // Replace chat fragment if a different chat is requested
            chatFragment = createChatFragment(chat, text, files);

            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(android.R.id.content, chatFragment, "ChatFragment");
            ft.commit();
        } else {
            // Same chat is already shown: the current fragment sends the shared text/files.
            if (text != null){
                chatFragment.sendSharedText(text);
            }
            if (files != null) {
                chatFragment.sendSharedFiles(IntentUriResolver.FileAttachment.fromParcelableArray(files));
            }
        }
    }

    /**
     * Text wins: when both text and files are present, only the text is passed to the new fragment
     * and the files are not used.
     */
    private static ChatFragment createChatFragment(Chat chat, String text, Parcelable[] files) {
        if (text != null) {
            return ChatFragment.newInstanceWithMessage(chat, text);
        } else if (files != null) {
            return ChatFragment.newInstanceWithFiles(chat, files);
        } else {
            return ChatFragment.newInstance(chat);
        }
    }

    private void createNewChat(Uri uri) {
        FragmentManager fm = getSupportFragmentManager();

        // The user name, not an id, serves as both chatName and the fragment argument; replace is
        // used so this also works when a chat fragment is already shown.
        chatName = uri.getLastPathSegment();
        chatFragment = ChatFragment.newUserInstance(chatName);
        fm.beginTransaction().replace(android.R.id.content, chatFragment, "ChatFragment").commit();
    }

    private boolean navigateUp() {
        // A PictureFragment in the content area is popped off the back stack to return to the
        // chat; otherwise TaskRestarter.restartApp is tried, and the activity finishes only if
        // that returns false. The method always returns true, so the menu event counts as handled.
        if (getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof PictureFragment) {
            getSupportFragmentManager().popBackStack();
        } else if (!TaskRestarter.restartApp(this)) {
            finish();
        }

        return true;
    }
}
