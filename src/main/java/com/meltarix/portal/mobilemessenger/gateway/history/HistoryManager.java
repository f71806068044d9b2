/*
 * Starts history syncs through HistoryService and lets at most one run at a time, guarded by an
 * AtomicBoolean that is cleared when the returned Completable completes or errors. Registered
 * listeners are told when each attempt ends, on success and on failure alike. As a StanzaFilter2
 * it hands the accept decision for each event to the service. A static comparator orders history
 * results by message type.
 */
package com.meltarix.portal.mobilemessenger.gateway.history;

import com.meltarix.portal.mobilemessenger.gateway.data.ChatGateway;
import com.meltarix.portal.mobilemessenger.gateway.data.ChatMessageStore;
import com.meltarix.portal.mobilemessenger.gateway.log.Logger2;
import com.meltarix.portal.mobilemessenger.xmpp.model.ChatMessageEvent;
import com.meltarix.portal.mobilemessenger.xmpp.model.HistoryQueryResult;
import com.meltarix.portal.mobilemessenger.xmpp.model.MessageType;
import com.meltarix.portal.mobilemessenger.xmpp.model.StanzaFilter2;

import java.util.Comparator;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Logger;

import rx.functions.Action0;
import rx.functions.Action1;

public class HistoryManager implements StanzaFilter2 {
    public final HistoryService service;
    public final ChatProvider chatProvider;
    private final ChatGateway roomStore;
    public final ChatMessageStore messageStore;
    /**
     * Copy-on-write, so notifying iterates a snapshot and a listener may register or unregister
     * during a callback.
     */
    public final CopyOnWriteArrayList<HistoryListener> listeners;
    public static final Comparator<HistoryQueryResult> MESSAGE_ORDER;
    protected static final Logger logger;
    /**
     * True from the moment a sync is claimed until its Completable completes or errors, or until
     * sync finds no user jid.
     */
    final AtomicBoolean syncing;

    public HistoryManager(HistoryService service, ChatProvider chatProvider, ChatGateway roomStore, ChatMessageStore messageStore) {
        this.service = service;
        this.chatProvider = chatProvider;
        this.roomStore = roomStore;
        this.messageStore = messageStore;
        this.listeners = new CopyOnWriteArrayList<>();
        this.syncing = new AtomicBoolean();
    }

    public void sync() {
        // compareAndSet claims the flag atomically; a call made while a sync is running returns
        // without starting or queuing another one.
        if (this.syncing.compareAndSet(false, true)) {
            if (this.service.getUserJid() != null) {
                Logger2.debug2("HistoryManager", "Triggering history sync...");
                // The request's userId is set to the chat id selected in roomStore; no other
                // request field is set.
                String userId = this.roomStore.getSelectedChatId();
                HistorySyncRequest request = new HistorySyncRequest();
                request.userId = userId;
                this.service.syncHistory(request).subscribe(new Action0() {
                    @Override
                    public final void call() {
                        // The flag is cleared before listeners run, so a listener may call sync
                        // again from onSyncComplete.
                        HistoryManager.this.syncing.set(false);
                        for (HistoryListener listener : HistoryManager.this.listeners) {
                            listener.onSyncComplete();
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public final void call(Throwable throwable) {
                        // An error ends the sync the same way as completion: listeners get
                        // onSyncComplete and receive no error details.
                        HistoryManager.this.syncing.set(false);
                        for (HistoryListener listener : HistoryManager.this.listeners) {
                            listener.onSyncComplete();
                        }
                    }
                });
            } else {
                // Releases the claim taken above; otherwise no later sync could start.
                this.syncing.set(false);
                Logger2.debug2("HistoryManager", "No user ID available at the moment, won't sync now");
            }
        }
    }

    @Override
    public final boolean accept(ChatMessageEvent event) {
        return this.service.shouldProcess(event);
    }

    static {
        // Text and file messages are ordered ahead of other message types
        MESSAGE_ORDER = new Comparator<HistoryQueryResult>() {
            // Orders TEXT before FILE before every other type, and treats two results of the same
            // type, or two of other types, as equal. Trace: with a FILE and b TEXT the -1 branch
            // is skipped because b is TEXT, then isSecondOfType for TEXT holds and 1 is returned;
            // with a FILE and b of another type, -1 is returned.
            @Override
            public final int compare(HistoryQueryResult precedingAction, HistoryQueryResult serverAction) {
                if (precedingAction == null) {
                    throw new NullPointerException("First element is null");
                } else if (serverAction == null) {
                    throw new NullPointerException("Second element is null");
                } else if (isFirstOfType(precedingAction, serverAction, MessageType.TEXT)
                        || isFirstOfType(precedingAction, serverAction, MessageType.FILE)
                        && serverAction.messageType != MessageType.TEXT) {
                    return -1;
                } else {
                    return isSecondOfType(precedingAction, serverAction, MessageType.TEXT)
                            || isSecondOfType(precedingAction, serverAction, MessageType.FILE) ? 1 : 0;
                }
            }

            private boolean isSecondOfType(HistoryQueryResult precedingAction, HistoryQueryResult serverAction, MessageType messageType) {
                return precedingAction.messageType != messageType && serverAction.messageType == messageType;
            }

            private boolean isFirstOfType(HistoryQueryResult precedingAction, HistoryQueryResult serverAction, MessageType messageType) {
                return precedingAction.messageType == messageType && serverAction.messageType != messageType;
            }
        };
        logger = Logger.getLogger("History");
    }
}
