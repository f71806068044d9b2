/*
 * Receives content shared from another app, lets the user pick a target chat in the tabbed pager,
 * and then hands the shared content to ChatActivity. A pick arrives as a MediaAttachment or
 * FileAttachment event on the EventBus. The handler resolves a chat and calls openChat. One item
 * is passed on straight away as text. Two to four items are first copied into the share cache on
 * an IO thread behind a progress dialog, then passed on as a FileAttachment array.
 * copySubscription and copyChatId tie that copy to the lifecycle: onPause cancels it, and onResume
 * reruns openChat for the same chat while the "PDialog" progress dialog is still attached.
 */
package com.meltarix.portal.mobilemessenger.ui.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.meltarix.portal.mobilemessenger.R;
import com.meltarix.portal.mobilemessenger.data.Chat;
import com.meltarix.portal.mobilemessenger.data.ChatMessage;
import com.meltarix.portal.mobilemessenger.di.component.AppComponentHolder;
import com.meltarix.portal.mobilemessenger.di.module.MiscUiModule;
import com.meltarix.portal.mobilemessenger.gateway.data.ChatGateway;
import com.meltarix.portal.mobilemessenger.gateway.log.Logger2;
import com.meltarix.portal.mobilemessenger.library.manager.CacheManager;
import com.meltarix.portal.mobilemessenger.library.model.FileAttachment;
import com.meltarix.portal.mobilemessenger.library.model.MediaAttachment;
import com.meltarix.portal.mobilemessenger.library.pinlock.PinLockInstaller;
import com.meltarix.portal.mobilemessenger.library.preferences.UserPreferences;
import com.meltarix.portal.mobilemessenger.library.service.ServiceConnection;
import com.meltarix.portal.mobilemessenger.library.storage.MessengerLibrary;
import com.meltarix.portal.mobilemessenger.library.ui.activities.ChatActivity;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.InfoDialogFragment;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.ProgressDialogFragment;
import com.meltarix.portal.mobilemessenger.library.ui.misc.IntentUriResolver;
import com.meltarix.portal.mobilemessenger.ui.sharing.SharingPagerAdapter;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.exceptions.Exceptions;
import rx.schedulers.Schedulers;

public class SharingActivity extends AppCompatActivity implements DialogInterface.OnCancelListener,
        InfoDialogFragment.OnDialogButtonListener {

    @Inject
    public EventBus eventBus;
    @Inject
    public UserPreferences preferences;
    @Inject
    public IntentUriResolver sharingIntentHelper;
    @Inject
    public CacheManager fileCopier;
    @Inject
    public ChatGateway chatRepository;
    @Inject
    public ServiceConnection serviceController;

    /**
     * Holds the copy started by shareFiles and stays null until then. Once onPause has
     * unsubscribed it, onResume uses it to tell that a copy was interrupted.
     */
    private Subscription copySubscription;
    /** The chat that the shared files are copied for, so that onResume starts a cancelled copy again. */
    private long copyChatId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ((AppComponentHolder) getApplication())
                .getAppComponent()
                .plus(new MiscUiModule())
                .inject(this);

        setContentView(R.layout.activity_view_pager);

        final Intent intent = getIntent();
        // With no intent or nothing to share, the screen has nothing to do, so it closes before
        // building any UI.
        if ((intent == null) || (sharingIntentHelper.getAttachmentCount(intent, this) == 0)) {
            finish();
            return;
        }

        // A logged-out user cannot pick a chat, so the app is started from its launcher entry and
        // this screen closes.
        if (!preferences.isLoggedIn()) {
            restartApp();
            finish();
            return;
        }

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.msg_sharing_title);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        final ViewPager viewPager = findViewById(R.id.view_pager);
        // The pager and tabs are each wired only when the layout contains them.
        if (viewPager != null) {
            viewPager.setAdapter(new SharingPagerAdapter(getSupportFragmentManager(), this));

            final TabLayout tabLayout = findViewById(R.id.tab_layout);
            if (tabLayout != null) {
                tabLayout.setupWithViewPager(viewPager);
            }
        }

        // In read-only mode a dialog that cannot be cancelled covers the picker. Its positive
        // button goes through onPositive, which restarts the app and closes this screen.
        if (preferences.isReadOnlyMode()) {
            final InfoDialogFragment infoDialog = InfoDialogFragment.newInstance(this, R.drawable.ic_messenger_message_warning, R.string.msg_sharing_title_activate_account, R.string.msg_sharing_message_activate_account);
            infoDialog.setCancelable(false);
            infoDialog.show(getSupportFragmentManager(), "InfoDialog");
        }

        // The pin lock is installed only on first creation, so an activity rebuilt from saved
        // state does not install it again.
        if (savedInstanceState == null) {
            PinLockInstaller.install(MessengerLibrary.INSTANCE.getComponent(), getSupportFragmentManager());
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Events are received only between onResume and onPause, so a chat pick posted while
        // paused is not handled here.
        eventBus.register(this);

        serviceController.connect(getApplicationContext());

        // A copy that onPause cancelled while its progress showed starts again, under a new dialog.
        final ProgressDialogFragment progressDialog = (ProgressDialogFragment) getSupportFragmentManager().findFragmentByTag("PDialog");
        // Both conditions are needed: a copy that onPause cancelled, and its progress dialog still
        // attached. A copy that ran to the end has already dismissed its dialog in onFilesCopied
        // or onCopyFailed.
        if (copySubscription != null && copySubscription.isUnsubscribed() && progressDialog != null) {
            // openChat shows a fresh progress dialog, so the leftover one is dismissed first.
            progressDialog.dismiss();
            openChat(copyChatId);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        eventBus.unregister(this);

        // Pausing cancels a copy that is still running, so its callbacks never open a chat or show
        // a toast for a paused screen. onResume starts it again.
        if (copySubscription != null) {
            copySubscription.unsubscribe();
        }

        serviceController.disconnect();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow just closes the screen instead of navigating to a parent activity.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Subscribe
    public void onEvent(final MediaAttachment mediaAttachment) {
        // The path is passed to the gateway together with "USER" and true. If the gateway returns
        // null, nothing happens and the picker stays open.
        final Chat chat = chatRepository.getOrCreateChat(mediaAttachment.path, "USER", true);
        if (chat != null) {
            openChat(chat.getId());
        }
    }

    @Subscribe
    public void onEvent(final FileAttachment fileAttachment) {
        // Unlike a media pick, a file pick only looks up an existing chat by its name. An unknown
        // name leaves the picker open.
        final Chat chat = chatRepository.findChat(fileAttachment.name);
        if (chat != null) {
            openChat(chat.getId());
        }
    }

    @Override
    public final void onPositive(final int requestCode) {
        restartApp();
        finish();
    }

    @Override
    public final void onNegative(final int requestCode) {
        // nothing
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancelling a dialog drops whatever has already been copied into the share cache.
        fileCopier.clearShareCache();
    }

    private void restartApp() {
        final Intent i = getPackageManager().getLaunchIntentForPackage(getPackageName());
        // CLEAR_TOP with NEW_TASK starts the launcher activity in the app's own task and clears
        // any activities above it.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
    }

    private void openChat(final long chatId) {
        // Stored before branching, so onResume can rerun this same chat if the copy is cancelled.
        copyChatId = chatId;
        final Intent chatIntent = ChatActivity.sendChatIntent(this, chatId);
        // Limits the chat intent to this app's own package.
        chatIntent.setPackage(getPackageName());
        chatIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

        final Intent sharedIntent = getIntent();
        // Branches on the attachment count. A count of 1 sends text, and 2 to 4 copies files. 0
        // and anything above 4 fall into default, so no chat opens and the screen stays: sharing 5
        // photos, for example, does nothing here.
        switch (sharingIntentHelper.getAttachmentCount(sharedIntent, this)) {
            case 1: {
                // prefill the chat view with the shared text
                chatIntent.putExtra(Intent.EXTRA_TEXT, sharingIntentHelper.getFileName(sharedIntent));
                startAndFinish(chatIntent);
                break;
            }
            case 2:
            case 3:
            case 4: {
                // The resolver supplies two arrays; shareFiles tags the first as IMAGE items and
                // the second as VIDEO items.
                final Uri[] imageUris = sharingIntentHelper.getUris(sharedIntent, this);
                final Uri[] videoUris = sharingIntentHelper.getThumbnailUris(sharedIntent, this);
                shareFiles(imageUris, videoUris, chatIntent);
                break;
            }
            default: {
                // ignore everything else
                break;
            }
        }
    }

    private void startAndFinish(final Intent chatIntent) {
        startActivity(chatIntent);
        finish();
    }

    private void showSharingFailed() {
        Toast.makeText(this, R.string.msg_sharing_failed, Toast.LENGTH_SHORT).show();
        finish();
    }

    private void shareFiles(final Uri[] imageUris, final Uri[] videoUris, final Intent chatIntent) {
        final ProgressDialogFragment progressDialog = ProgressDialogFragment.newInstance(getString(R.string.msg_sharing_title_processing_files));
        // The tag "PDialog" is what onResume looks for to detect an interrupted copy.
        progressDialog.show(getSupportFragmentManager(), "PDialog");

        // zip waits for both toList results, each of which emits exactly one list, and merges them
        // into one array. An error on either side fails the whole copy: doOnError clears the share
        // cache, and the error reaches onCopyFailed on the main thread. Reading the URIs runs on
        // Schedulers.io, off the UI thread.
        copySubscription =
                Observable.zip(copyFilesOfType(imageUris, ChatMessage.FileMediaType.IMAGE),
                        copyFilesOfType(videoUris, ChatMessage.FileMediaType.VIDEO), SharingActivity::mergeFileLists)
                        .doOnError(this::onCopyError)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(fileAttachments -> onFilesCopied(progressDialog, chatIntent, fileAttachments),
                                throwable -> onCopyFailed(progressDialog, throwable));

    }

    private static IntentUriResolver.FileAttachment[] mergeFileLists(List<IntentUriResolver.FileAttachment> a, List<IntentUriResolver.FileAttachment> b) {
        // Image items come first, then videos. For example, 2 images and 1 video give an array of
        // 3 with the video at index 2.
        final List<IntentUriResolver.FileAttachment> result = new ArrayList<>(a);
        result.addAll(b);
        return result.toArray(new IntentUriResolver.FileAttachment[result.size()]);
    }

    private void onCopyError(Throwable throwable) {
        // Runs on the copy thread, before observeOn hands the error to the main thread, so files
        // copied before the failure are removed.
        fileCopier.clearShareCache();
    }

    private void onFilesCopied(final ProgressDialogFragment progressDialog, final Intent chatIntent, final IntentUriResolver.FileAttachment[] fileAttachments) {
        progressDialog.dismiss();
        // An empty array means every URI gave no stream and was filtered out. Sharing is then
        // reported as failed instead of opening the chat with nothing attached.
        if (fileAttachments.length == 0) {
            showSharingFailed();
        } else {
            // The whole array travels in EXTRA_STREAM to ChatActivity.
            chatIntent.putExtra(Intent.EXTRA_STREAM, fileAttachments);

            startAndFinish(chatIntent);
        }
    }

    private void onCopyFailed(final ProgressDialogFragment progressDialog, final Throwable throwable) {
        Logger2.warn("Sharing", "Error copying shared files", throwable);
        progressDialog.dismiss();
        showSharingFailed();
    }

    private Observable<List<IntentUriResolver.FileAttachment>> copyFilesOfType(final Uri[] uris, final ChatMessage.FileMediaType fileMediaTypeImage) {
        // Each URI is copied to the cache, and those that gave no stream (null) are dropped. The
        // rest are tagged with the type argument. An empty array yields an empty list, not an
        // error.
        return Observable.from(uris)
                .map(this::copyUriToCache)
                .filter(SharingActivity::isNotNull)
                .map(uri -> toFileItem(fileMediaTypeImage, uri))
                .toList();
    }

    private Uri copyUriToCache(final Uri uri) {
        try {
            final InputStream stream = fileCopier.context.getContentResolver().openInputStream(uri);
            // A null stream from the resolver gives null, which copyFilesOfType then filters out.
            if (stream != null) {
                // the cached copy is named after the uri's hash code
                return fileCopier.saveToShareCache(stream, String.valueOf(uri.hashCode()));
            }
            return null;
        } catch (IOException e) {
            // Exceptions.propagate throws the IOException wrapped in a RuntimeException. One
            // unreadable URI therefore fails the whole zipped copy instead of being skipped.
            Exceptions.propagate(e);
            return null;
        }
    }

    /**
     * Returns a boxed Boolean to fit RxJava's filter function.
     */
    private static Boolean isNotNull(final Uri uri) {
        return uri != null;
    }

    private static IntentUriResolver.FileAttachment toFileItem(final ChatMessage.FileMediaType fileType, final Uri uri) {
        return new IntentUriResolver.FileAttachment(uri, fileType);
    }
}
