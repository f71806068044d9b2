/*
 * Tracks and sends XMPP chat-state typing notifications. observeTypingIndications merges the raw
 * typing events from the TypingNotifier service with two synthetic PAUSED sources, a debounce on
 * each sender's COMPOSING events and any newly inserted message from the chat's sender, then keeps
 * only indications for the current chat. Receiving reconnects with a backoff on connection-related
 * errors. Sending wraps a chat-state element in a Message stanza, retries up to a fixed limit with
 * one backoff counter shared by all sends, and is skipped entirely when the user's online state
 * preference is off.
 */
package com.meltarix.portal.mobilemessenger.library.chat;

import androidx.core.util.Pair;

import com.meltarix.portal.mobilemessenger.MessengerException;
import com.meltarix.portal.mobilemessenger.data.Chat;
import com.meltarix.portal.mobilemessenger.data.ChatMessage;
import com.meltarix.portal.mobilemessenger.data.TypingIndication;
import com.meltarix.portal.mobilemessenger.gateway.GatewayException;
import com.meltarix.portal.mobilemessenger.gateway.data.MessageChangeNotifier;
import com.meltarix.portal.mobilemessenger.gateway.log.Logger2;
import com.meltarix.portal.mobilemessenger.library.avatar.RetryDelayCounter;
import com.meltarix.portal.mobilemessenger.library.preferences.UserPreferences;
import com.meltarix.portal.mobilemessenger.library.service.ServiceConnection;
import com.meltarix.portal.mobilemessenger.xmpp.model.TypingNotifier;
import com.meltarix.portal.mobilemessenger.xmpp.chatstate.ChatStateElement;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import org.jxmpp.jid.impl.JidCreate;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;

import rx.Completable;
import rx.Observable;
import rx.Scheduler;
import rx.exceptions.Exceptions;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.functions.Func2;
import rx.schedulers.Schedulers;

public class DefaultTypingIndicationService implements TypingIndicationService {

    private static final String LOG_TAG = "d";

    private final ServiceConnection serviceLocator;
    private final MessageChangeNotifier gatewayData;
    private final UserPreferences chatSettings;
    private final Scheduler scheduler;

    /**
     * Silence window after the last COMPOSING from a chat and sender pair before a synthetic
     * PAUSED is emitted, e.g. COMPOSING at 0 s and 10 s from one sender, then nothing, gives one
     * PAUSED at 40 s.
     */
    private final long indicationTimeoutMillis;
    /**
     * Shared by every sendTypingIndication call, unlike the per-subscription counters used for
     * receiving; it is reset after a successful send and when the ninth failure gives up.
     */
    private final RetryDelayCounter sendRetryPolicy;

    @Inject
    public DefaultTypingIndicationService(final ServiceConnection serviceLocator,
                                          final MessageChangeNotifier gatewayData,
                                          final UserPreferences chatSettings) {
        // The computation scheduler drives both the debounce timeout and the retry timers.
        this(serviceLocator, gatewayData, chatSettings, Schedulers.computation(),
                new RetryDelayCounter());
    }

    private DefaultTypingIndicationService(final ServiceConnection serviceLocator,
                                           final MessageChangeNotifier gatewayData,
                                           final UserPreferences chatSettings,
                                           final Scheduler scheduler,
                                           final RetryDelayCounter sendRetryPolicy) {
        this.serviceLocator = serviceLocator;
        this.gatewayData = gatewayData;
        this.chatSettings = chatSettings;
        this.scheduler = scheduler;
        this.indicationTimeoutMillis = 30_000;
        this.sendRetryPolicy = sendRetryPolicy;
    }

    @Override
    public final Observable<TypingIndication> observeTypingIndications(final String currentChat) {
        // Identifiers that are not JIDs get an empty stream, so nothing subscribes to the notifier
        // service for them.
        if (!Chat.isJid(currentChat)) {
            return Observable.empty();
        }

        // This calls observeIndications separately from the one in received. Each subscription
        // therefore connects and retries on its own, each with its own backoff.
        final Observable<TypingIndication> started = observeIndications()
                .filter(DefaultTypingIndicationService::isComposing);
        // A composing indication without a follow-up within the timeout is treated as paused
        final Observable<TypingIndication> ended = started
                .groupBy(indication -> Pair.create(indication.getChat(), indication.getFrom()))
                .flatMap(group -> group.debounce(indicationTimeoutMillis, TimeUnit.MILLISECONDS, scheduler))
                .map(DefaultTypingIndicationService::toPaused)
                .doOnNext(DefaultTypingIndicationService::logComposingEnded);
        // The raw stream passes every indication type through, including remote PAUSED ones,
        // alongside the debounced synthetic ones.
        final Observable<TypingIndication> received = observeIndications()
                .mergeWith(ended);

        // A message inserted from the chat counts as the end of typing, so a peer's COMPOSING
        // followed by their message yields a PAUSED right away instead of only after the timeout.
        final Observable<TypingIndication> sent = gatewayData.changes
                .filter(event -> isInsertedFromChat(currentChat, event))
                .map(event -> createPausedIndication(currentChat, event));

        // The chat filter also drops synthetic PAUSED indications for other chats.
        return received.mergeWith(sent)
                .filter(indication -> matchesChat(currentChat, indication));
    }

    private static Boolean matchesChat(final String currentChat, final TypingIndication indication) {
        return currentChat.equals(indication.getChat());
    }

    /**
     * Only insertions count; other kinds of message change from the chat do not end the typing
     * state.
     */
    private static Boolean isInsertedFromChat(final String currentChat,
                                                           final MessageChangeNotifier.MessageChangedEvent event) {
        return event.change.equals(MessageChangeNotifier.MessageChange.MESSAGE_INSERTED) &&
                currentChat.equals(event.message.getFrom());
    }

    private static TypingIndication createPausedIndication(final String currentChat,
                                                    final MessageChangeNotifier.MessageChangedEvent event) {
        return new TypingIndication(currentChat, event.message.getFrom(),
                TypingIndication.Indication.PAUSED);
    }

    private static Boolean isComposing(final TypingIndication indication) {
        return indication.getType().equals(TypingIndication.Indication.COMPOSING);
    }

    private static TypingIndication toPaused(final TypingIndication started) {
        return new TypingIndication(started.getChat(), started.getFrom(),
                TypingIndication.Indication.PAUSED);
    }

    private static void logComposingEnded(final TypingIndication ended) {
        Logger2.debug2(LOG_TAG, "Composing ended: " + ended.getChat());
    }

    private Observable<TypingIndication> observeIndications() {
        // A backoff per subscription, so parallel streams neither advance nor reset each other's.
        return Observable.defer(() -> {
            final RetryDelayCounter retryPolicy = new RetryDelayCounter();
            // retryWhen resubscribes to the whole chain, so a delayable failure fetches the
            // notifier service again after the delay.
            return serviceLocator.getService(TypingNotifier.class)
                    .flatMapObservable(TypingNotifier::getTypingEvents)
                    .doOnError(DefaultTypingIndicationService::logIndicationError)
                    .retryWhen(errors -> errors.flatMap(e -> delayRetry(e, retryPolicy)));
        });
    }

    private static void logIndicationError(final Throwable e) {
        Logger2.warn(LOG_TAG, "Error requesting indications", e);
    }

    /**
     * Delays a retry for connection related errors and fails for all others.
     */
    private Observable<?> delayRetry(final Throwable error, final RetryDelayCounter retryPolicy) {
        // Errors wrapped in a RuntimeException are judged by their cause; a RuntimeException
        // without a cause yields null and is therefore not delayable.
        final Throwable delayedError = (error instanceof RuntimeException) ? error.getCause() : error;
        final boolean delayable = delayedError instanceof GatewayException ||
                delayedError instanceof MessengerException || delayedError instanceof IOException;
        if (delayable) {
            final long delayMillis = retryPolicy.nextDelay();
            Logger2.warn(LOG_TAG, "Retrying connection, delayed by: " + delayMillis);
            // The timer's single tick tells retryWhen to resubscribe; each call advances the
            // counter through nextDelay.
            return Observable.timer(delayMillis, TimeUnit.MILLISECONDS, scheduler);
        } else {
            // Emitting the original error, not the unwrapped cause, ends the retry loop and fails
            // the stream.
            return Observable.error(error);
        }
    }

    @Override
    public final Completable sendTypingIndication(final ChatMessage.ChatType chatType,
                                                  final String recipient, final TypingIndication.Indication userActivity) {
        // Each subscription looks up the notifier, sends if enabled, and on failure re-runs the
        // whole chain through retryOnSendFailure.
        return serviceLocator.getService(TypingNotifier.class)
                .flatMapCompletable(typingNotifier -> sendIndicationIfEnabled(userActivity, chatType, recipient, typingNotifier))
                .retryWhen(this::retryOnSendFailure)
                .doOnCompleted(sendRetryPolicy::reset);
    }

    private Completable sendIndicationIfEnabled(final TypingIndication.Indication userActivity,
                                                final ChatMessage.ChatType chatType,
                                                final String receiver, final TypingNotifier typingNotifier) {
        // With the online-state preference off, the Completable finishes without sending, and the
        // completion still resets the backoff.
        return chatSettings.isOnlineStateEnabled() ?
                Completable.fromAction(() -> sendIndication(typingNotifier, userActivity, chatType, receiver)) :
                Completable.complete();
    }

    private static void sendIndication(final TypingNotifier typingNotifier, final TypingIndication.Indication userActivity,
                                       final ChatMessage.ChatType chatType, final String receiver) {
        try {
            final XMPPConnection connection = typingNotifier.store.getConnection();
            final Message.Type messageType;
            // USER maps to a chat stanza and GROUP to groupchat; any other type throws here, is
            // rethrown below and, having no cause, fails the send with no delayed retry.
            if (chatType.equals(ChatMessage.ChatType.USER)) {
                messageType = Message.Type.chat;
            } else if (chatType.equals(ChatMessage.ChatType.GROUP)) {
                messageType = Message.Type.groupchat;
            } else {
                throw new IllegalArgumentException("ChatType incompatible with typing indications: " + chatType);
            }
            // JidCreate throws on a receiver that is not a valid JID, which the catch below
            // handles like any send failure.
            final Message message = new Message(JidCreate.from(receiver), messageType);
            message.addExtension(new ChatStateElement(userActivity));
            connection.sendStanza(message);
        } catch (final Exception e) {
            Logger2.warn(LOG_TAG, "Failed to send composing indication", e);
            // Exceptions.propagate rethrows runtime exceptions unchanged and wraps checked ones,
            // which is why delayRetry inspects the cause.
            throw Exceptions.propagate(e);
        }
    }

    /**
     * Retries failed sends with a delay and gives up on the ninth failure.
     */
    private Observable retryOnSendFailure(final Observable scheduled) {
        // Each failure is paired with its ordinal from 1 to 9; failures 1 to 8 go through
        // delayRetry, so a send failing three times and then succeeding waits three delays, while
        // the ninth failure ends the retries.
        return scheduled.zipWith(Observable.range(1, 9),
                        (Func2<Throwable, Integer, Pair<Throwable, Integer>>) Pair::create)
                .doOnNext((Action1<Pair<Throwable, Integer>>) DefaultTypingIndicationService::logSendRetry)
                .flatMap((Func1<Pair<Throwable, Integer>, Observable>) this::retrySendAttempt);
    }

    private static void logSendRetry(final Pair<Throwable, Integer> failedTry) {
        Logger2.warn(LOG_TAG, "Failed to send composing indication try: " + failedTry.second);
    }

    private Observable retrySendAttempt(final Pair<Throwable, Integer> failedTry) {
        if (failedTry.second == 9) {
            // Resetting before rethrowing means the next send starts with a fresh backoff rather
            // than the longest delay reached.
            sendRetryPolicy.reset();
            return Observable.error(failedTry.first);
        } else {
            return delayRetry(failedTry.first, sendRetryPolicy);
        }
    }

}
