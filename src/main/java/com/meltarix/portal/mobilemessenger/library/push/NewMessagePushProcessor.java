/*
 * Handles pushes for a new chat message, turning the payload's messageId and fromJID into a pair
 * that drives the rest of the chain. If the message is already stored locally, its notification is
 * posted and the chain ends with PushPayloadException. Otherwise a text-only notification is
 * posted unless the payload asks for silence, and the full message is then fetched from history
 * and notified. The payload Bundle is shared by all steps and changes between them: its
 * NOTIFICATION_SILENT flag is set after the first alert.
 */
package com.meltarix.portal.mobilemessenger.library.push;

import android.content.Context;
import android.os.Bundle;

import kotlin.Pair;

import com.meltarix.portal.mobilemessenger.data.ChatMessage;
import com.meltarix.portal.mobilemessenger.gateway.data.ChatMessageStore;
import com.meltarix.portal.mobilemessenger.gateway.log.Logger2;
import com.meltarix.portal.mobilemessenger.library.avatar.MessengerUtils;
import com.meltarix.portal.mobilemessenger.library.notification.ChatNotificationManager;
import com.meltarix.portal.mobilemessenger.library.service.ServiceConnection;

import javax.inject.Inject;

import rx.Single;

/**
 * Processes incoming messages and shows notification about that.
 */

public final class NewMessagePushProcessor implements PushProcessor {

    final Context context;
    final ChatNotificationManager chatNotificationManager;
    final ChatMessageStore chatMessageStore;
    final ServiceConnection serviceConnection;

    @Inject
    public NewMessagePushProcessor(Context context, ChatNotificationManager chatNotificationManager,
            ChatMessageStore chatMessageStore, ServiceConnection serviceConnection) {
        this.context = context;
        this.chatNotificationManager = chatNotificationManager;
        this.chatMessageStore = chatMessageStore;
        this.serviceConnection = serviceConnection;
    }

    @Override
    public final boolean canProcess(Bundle payload) {
        return payload != null && payload.containsKey("messageId")
                && payload.containsKey("fromJID");
    }

    @Override
    public synchronized final Single<Boolean> process(Bundle payload) {
        return Single.just(payload)
                .flatMap(bnd -> parsePayload(payload, bnd))
                .flatMap(stamp -> loadLocalMessage(payload, stamp))
                .flatMap(stamp -> fetchMessageAndNotify(payload, stamp));
    }

    private Single<Pair<?, ?>> loadLocalMessage(Bundle payload, Pair<?, ?> stamp) {
        // fromCallable defers the store lookup until subscription, so nothing is read while
        // process only builds the chain.
        return Single.fromCallable(() -> findLocalMessage(stamp))
                .flatMap(message -> handleLocalMessage(stamp, payload, message));
    }

    private ChatMessage findLocalMessage(Pair<?, ?> stamp) throws Exception {
        return chatMessageStore.findByRemoteId((String) stamp.getFirst());

    }

    private Single<Pair<?, ?>> handleLocalMessage(Pair<?, ?> stamp, Bundle payload, ChatMessage message) {
        if (message != null) {
            chatNotificationManager.postMessageNotification(message, (String) stamp.getSecond(), payload.getBoolean("NOTIFICATION_SILENT", false));
            Logger2.warn("NewMessagePushProcessor", "Chat message with archiveId: " + (String) stamp.getFirst() + " has been already received");
            // Ends the chain as an error so fetchMessageAndNotify never runs for a message already
            // on the device; subscribers see PushPayloadException rather than false.
            return Single.error(new PushPayloadException());
        }

        if (!payload.getBoolean("NOTIFICATION_SILENT", false)) {
            chatNotificationManager
                    .postNotificationWithText((String) stamp.getSecond(), (String) stamp.getFirst());
            // Marking the shared payload silent makes notifyFetchedMessage post the full message
            // without a second alert.
            payload.putBoolean("NOTIFICATION_SILENT", true);
        }
        return Single.just(stamp);
    }

    private Single<Boolean> fetchMessageAndNotify(Bundle payload, Pair<?, ?> stamp) {
        boolean networkAvailable = MessengerUtils.isNetworkAvailable(context);
        if (!networkAvailable) {
            // Offline, only the text notification from handleLocalMessage remains and the result
            // is false.
            return Single.just(false);
        }

        // A failed history query is logged and turned into null, which notifyFetchedMessage
        // reports as false instead of an error.
        return serviceConnection.loadChatMessage((String) stamp.getFirst(), (String) stamp.getSecond())
                .doOnError(NewMessagePushProcessor::logQueryError)
                .onErrorReturn((ignore) -> null)
                .map(message -> notifyFetchedMessage(payload, stamp, message));
    }

    private Boolean notifyFetchedMessage(Bundle payload, Pair<?, ?> stamp, ChatMessage message) {
        boolean silent = payload.getBoolean("NOTIFICATION_SILENT", false);
        if (message == null) {
            return false;
        }
        chatNotificationManager.postMessageNotification(message, (String) stamp.getSecond(), silent);
        return true;
    }

    private static void logQueryError(Throwable cause) {
        Logger2.warn("NewMessagePushProcessor", "Error on querying to message from history", cause);
    }

    private Single<Pair<?, ?>> parsePayload(Bundle payload, Bundle ignore) {
        Logger2.debug2("NewMessagePushProcessor", "Received new push payload: " + payload.toString());

        String id = payload.getString("messageId");
        String jid = payload.getString("fromJID");

        // Only null is rejected here; an empty id or jid passes on to the store lookup and the
        // history query.
        if (id == null) {
            return Single.error(new NullPointerException("Payload incomplete, missing archive id"));
        }
        if (jid == null) {
            return Single.error(new NullPointerException("Payload incomplete, missing jid"));
        }
        // First is the remote message id, second the sender jid; later steps cast both back to
        // String.
        return Single.just(new Pair<>(id, jid));
    }
}
