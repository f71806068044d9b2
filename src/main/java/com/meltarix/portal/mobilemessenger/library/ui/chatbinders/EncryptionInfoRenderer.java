/*
 * Shows a notice on a chat cell when the file of an encrypted message is not available. Each bind
 * cancels the previous check, hides the notice, and asks the adapter listener on an IO thread
 * whether the file exists; the answer comes back on the main thread and reveals the notice only
 * when it is false. Items without an encrypted id skip the check by using an immediate true.
 * Tapping the notice asks the listener to clear the selection.
 */
package com.meltarix.portal.mobilemessenger.library.ui.chatbinders;

import android.view.View;

import com.meltarix.portal.mobilemessenger.gateway.log.Logger2;
import com.meltarix.portal.mobilemessenger.library.AppResources;
import com.meltarix.portal.mobilemessenger.library.data.ChatMessageItem;
import com.meltarix.portal.mobilemessenger.library.ui.adapter.ChatMessageAdapter;

import java.lang.ref.WeakReference;

import javax.inject.Inject;

import rx.Single;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Shows an info view when an encrypted message is not available
 */
public class EncryptionInfoRenderer<T extends EncryptionInfoRenderer.EncryptionInfoItem> implements
        ItemBinder<T> {
    /** The log tag associated to this class */
    static final String TAG = "c";

    /**
     * Weakly held listener that supplies the availability check and handles taps on the notice.
     */
    WeakReference<ChatMessageAdapter.ChatAdapterListener> actionsRef;

    /** The view to show encryption info */
    private View infoView;

    /** The pending availability check for the currently bound message */
    private Subscription decryptedSubscription;

    /**
     * Constructor
     *
     * @param actionsRef weak ref to {@link ChatMessageAdapter.ChatAdapterListener}
     */
    @Inject
    public EncryptionInfoRenderer(WeakReference<ChatMessageAdapter.ChatAdapterListener> actionsRef) {
        this.actionsRef = actionsRef;
    }

    @Override
    public void bindView(final View view) {
        this.infoView = view.findViewById(AppResources.Id.encryption_info);
    }

    @Override
    public void bind(final T item) {
        // bind can run again for another message on the same view, so a check still running for
        // the previous message is cancelled before it can change this notice.
        if (decryptedSubscription != null) {
            decryptedSubscription.unsubscribe();
        }
        // Hidden first because updateVisibility only ever makes it visible; this is the one place
        // a previous VISIBLE state is cleared.
        this.infoView.setVisibility(View.GONE);
        this.infoView.setOnClickListener(this::onInfoClicked);
        ChatMessageItem messageData = item.getMessageData();
        Single<Boolean> decrypted;

        // The check runs only when the item carries either encrypted id and has a message; a plain
        // item with both ids null gets true and the notice stays hidden.
        if ((messageData.encryptedDataId != null || messageData.encryptedFileMediaTypeDataId != null) && messageData.message != null) {
            decrypted = actionsRef.get().checkFileAvailable(messageData.message);
        } else {
            decrypted = Single.just(true);
        }

        // The check runs on the IO scheduler and its result is delivered on the Android main
        // thread, where the view may be changed; an error is only logged and leaves the notice
        // hidden.
        decryptedSubscription = decrypted
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::updateVisibility, EncryptionInfoRenderer::logDecryptionError);
    }

    private void onInfoClicked(View view) {
        actionsRef.get().onClearSelection();
    }

    private void updateVisibility(Boolean decrypted) {
        if (!decrypted) {
            infoView.setVisibility(View.VISIBLE);
        }
    }

    private static void logDecryptionError(Throwable error) {
        Logger2.error(TAG, "Failed to get decryption info", error);
    }

    /**
     * Contract for the delegate
     */
    public interface EncryptionInfoItem {

        ChatMessageItem getMessageData();
    }

}
