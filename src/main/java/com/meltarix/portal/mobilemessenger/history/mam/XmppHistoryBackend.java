/*
 * Runs chat history retrieval and deletion over XMPP message archive queries, feeding archived
 * messages into the connection's plugin pipeline. syncHistory pages through a query until the
 * server reports completion or nothing more arrives, and records last activity on the chat gateway
 * for each message the pipeline accepts. loadChatHistory fetches a single page into a HistoryPage,
 * while shouldProcess intercepts incoming archive results and purge notices and passes purges to
 * the delete handler. HistoryResultFilter decides which stanzas each query's collector receives,
 * and toPipelineMessage adds any missing archive, delay and sender data before parsing.
 */
package com.meltarix.portal.mobilemessenger.history.mam;

import com.meltarix.portal.mobilemessenger.data.ChatMessage.ChatType;
import com.meltarix.portal.mobilemessenger.MessengerException;
import com.meltarix.portal.mobilemessenger.gateway.data.ChatGateway;
import com.meltarix.portal.mobilemessenger.gateway.history.HistoryDeleteHandler;
import com.meltarix.portal.mobilemessenger.gateway.history.HistoryPage;
import com.meltarix.portal.mobilemessenger.gateway.history.HistoryService;
import com.meltarix.portal.mobilemessenger.gateway.history.HistorySyncRequest;
import com.meltarix.portal.mobilemessenger.gateway.log.Logger2;
import com.meltarix.portal.mobilemessenger.util.MessageTextExtractor;
import com.meltarix.portal.mobilemessenger.xmpp.model.ChatMessageEvent;
import com.meltarix.portal.mobilemessenger.xmpp.model.ChatService;
import com.meltarix.portal.mobilemessenger.xmpp.model.HistoryQueryResult;
import com.meltarix.portal.mobilemessenger.xmpp.model.Labeled;
import com.meltarix.portal.mobilemessenger.xmpp.model.MessageType;
import com.meltarix.portal.mobilemessenger.xmpp.AbstractXmppBackend;
import com.meltarix.portal.mobilemessenger.xmpp.MessageParser;
import com.meltarix.portal.mobilemessenger.xmpp.XmppConnectionManager2;
import com.meltarix.portal.mobilemessenger.xmpp.packet.query.ArchivedExtension;
import com.meltarix.portal.mobilemessenger.xmpp.packet.query.MamQuery;
import com.meltarix.portal.mobilemessenger.xmpp.packet.query.QueryResult;
import com.meltarix.portal.mobilemessenger.xmpp.packet.query.RsmPage;
import com.meltarix.portal.mobilemessenger.purge.PurgeElement;
import com.meltarix.portal.mobilemessenger.purge.PurgeIq;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.jivesoftware.smack.StanzaCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.IQResultReplyFilter;
import org.jivesoftware.smack.filter.OrFilter;
import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.packet.EmptyResultIQ;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.delay.packet.DelayInformation;
import org.jxmpp.jid.Jid;

import rx.Completable;

public final class XmppHistoryBackend extends AbstractXmppBackend implements HistoryService {

    private static final String TAG = "NewXMPPHistoryBackend";

    /**
     * Receives the purges found by shouldProcess: a single message deletion when the purge carries
     * a request id, otherwise a room deletion with the delay stamp.
     */
    private final HistoryDeleteHandler deleteHandler;
    /**
     * Updated by syncHistory with the archive id and delay stamp of each archived message the
     * pipeline accepted.
     */
    private final ChatGateway chatGateway;

    public XmppHistoryBackend(ChatService connectionHolder,
                              Labeled chatJid,
                              ChatGateway chatGateway, HistoryDeleteHandler deleteHandler) {
        super(connectionHolder, chatJid);
        this.deleteHandler = deleteHandler;
        this.chatGateway = chatGateway;
    }

    /**
     * Rejects null or empty input with IllegalArgumentException before anything is sent, then
     * sends a PurgeIq whose jid is the given value and waits through sendIqSync.
     */
    @Override
    public void setUserId(final String userId) throws MessengerException {
        if (userId == null || userId.isEmpty()) {
            throw new IllegalArgumentException("Invalid room jid to delete from history!");
        }

        final PurgeIq iq = new PurgeIq();
        iq.jid = userId;
        sendIqSync(iq);
    }

    /**
     * The returned Completable runs the whole query loop on subscription. Timeouts, unknown
     * stanzas and a refused message all complete normally; only IOException and
     * InterruptedException reach onError.
     */
    @Override
    public Completable syncHistory(HistorySyncRequest request) {

        return Completable.fromEmitter(subscriber -> {
            {
                // The cursor starts from the request's userId and is compared with each fin IQ's
                // lastId, so a page ending on the current cursor stops paging instead of repeating
                // the same query.
                String lastMamPage = request.userId;
                MamQueryIq query = MamQueryIq.fromQuery(request);
                // Declared outside the try so the finally block can cancel whichever collector is
                // current when the emitter exits.
                StanzaCollector collector = null;

                try {
                    collector = createFilteredCollector(query,
                            new HistoryResultFilter(query, query.queryId, getConnection()));
                    // The loop runs only while a collector exists; if createFilteredCollector
                    // returns null, control falls through to the IOException below, which goes to
                    // onError.
                    while (collector != null) {
                        // Blocks until HistoryResultFilter accepts a stanza or the timeout passes;
                        // a null result means the timeout elapsed, which ends the sync without an
                        // error.
                        org.jivesoftware.smack.packet.Stanza resultStanza = collector.nextResult(11111 - 811l);

                        if (resultStanza == null) {
                            Logger2.error(TAG, "Timeout on waiting for history query result! QueryIQ:" +
                                    query.toString());
                            subscriber.onCompleted();
                            return;
                        }

                        if (resultStanza instanceof MamFinIq) {
                            MamFinIq sfpage = (MamFinIq) resultStanza;
                            // Paging continues only when the fin IQ names a last id, that id
                            // differs from the cursor and complete is false; e.g. lastId 'b' after
                            // cursor 'a' with complete false starts a new query built from a
                            // request whose userId is 'b', while complete true ends the stream.
                            if (sfpage.lastId != null && !sfpage.lastId.equals(lastMamPage) && !sfpage.complete) {
                                Logger2.debug2(TAG, "There are more messages from History request more");
                                lastMamPage = sfpage.lastId;

                                HistorySyncRequest resyncReq = new HistorySyncRequest();
                                resyncReq.userId = lastMamPage;

                                // The old collector is cancelled before a new one is created for
                                // the new query id, so results of the previous query are not mixed
                                // into the next page.
                                query = MamQueryIq.fromQuery(resyncReq);
                                collector.cancel();
                                collector = createFilteredCollector(query,
                                        new HistoryResultFilter(query, query.queryId, getConnection()));
                                continue;

                            } else {
                                // ignore and return
                                subscriber.onCompleted();
                                return;
                            }
                        } else if (resultStanza instanceof Message) {
                            boolean isQueryFinished = false;
                            // The forwarded message, query id, result id, delay stamp and sender
                            // all come from the urn:xmpp:mam:2 result extension.
                            final MamResultExtension extension = resultStanza.getExtension("result",
                                    "urn:xmpp:mam:2");
                            Message message = extension.forwardedMessage;
                            MessageType messageType = MessageParser.classifyMessage(message);
                            String queryId = extension.queryId;
                            String jid = requireUserJid();
                            MessageTextExtractor extractor = MessageTextExtractor.getInstance();
                            // The text is read from the extractor instance right after extract
                            // runs on it.
                            extractor.extract(message, jid);
                            String messageText = extractor.text;

                            // Only the groupchat type maps to GROUP; every other message type is
                            // treated as a USER chat.
                            ChatType chatType = Message.Type.groupchat.equals(message.getType()) ?
                                    ChatType.GROUP : ChatType.USER;
                            HistoryQueryResult historyQueryResult = new HistoryQueryResult(queryId,
                                    extension.resultId,
                                    extension.delayStamp,
                                    extension.delayFrom,
                                    message,
                                    messageType,
                                    chatType,
                                    messageText);

                            ChatMessageEvent chatMessageEvent = toPipelineMessage(
                                    historyQueryResult,
                                    ChatMessageEvent.Delivery.RECEIVED);

                            // Stays null unless the pipeline accepted the message and it carries
                            // both the archived and the delay extension; then it pairs the archive
                            // id with the delay stamp.
                            kotlin.Pair<String, Date> jidStamp = null;

                            if (runPipeline(chatMessageEvent)) {
                                // The stanza is re-read from the event so the extension checks see
                                // the message as the pipeline left it.
                                message = (Message) chatMessageEvent.stanza;

                                if (message.hasExtension("archived", "jabber:client") &&
                                        message.hasExtension(DelayInformation.ELEMENT,
                                                DelayInformation.NAMESPACE)) {
                                    ArchivedExtension arch = message.getExtension("archived",
                                            "jabber:client");
                                    final DelayInformation delay = message.getExtension(DelayInformation.ELEMENT,
                                            DelayInformation.NAMESPACE);
                                    if (delay != null && arch != null) {
                                        jidStamp = new kotlin.Pair<>(arch.id,
                                                delay.getStamp());
                                    }
                                }

                            } else if (chatMessageEvent.messageType != MessageType.UNKNOWN) {
                                // A refusal of a message with a known type stops the sync; refused
                                // messages of type UNKNOWN are skipped and reading continues.
                                Logger2.warn(TAG, "Message could not be stored " + resultStanza.toString());
                                isQueryFinished = true;
                            }

                            // Runs once for every accepted archived message, with that message's
                            // own archive id and delay stamp.
                            if (jidStamp != null) {
                                chatGateway.setLastActivity(jidStamp.getFirst(), jidStamp.getSecond());
                            }

                            if (isQueryFinished) {
                                // done scanning for messages
                                subscriber.onCompleted();
                                return;
                            }
                        } else {
                            // Any stanza that is neither a fin IQ nor a message, such as another
                            // IQ reply accepted by the filter, ends the sync without an error.
                            Logger2.warn(TAG, "Unknown stanza received? " + resultStanza.toString());
                            subscriber.onCompleted();
                            return;
                        }
                    }
                    throw new IOException("Failed to acquire history query result collector");
                } catch (IOException | InterruptedException iex) {
                    // Both failures are printed and sent to onError; the finally block still
                    // cancels the current collector.
                    iex.printStackTrace();
                    subscriber.onError(iex);
                } finally {
                    if (collector != null) {
                        collector.cancel();
                    }
                }
            }

        });
    }

    /**
     * Sends one query and collects result messages until the first non-message stanza, which
     * decides the page: an RsmPage gives its last id and last-page flag, an EmptyResultIQ gives an
     * empty final page, and anything else logs and returns null. A timeout or interruption becomes
     * an IOException.
     */
    @Override
    @Nullable
    public HistoryPage loadChatHistory(@Nonnull String userId, @Nonnull String beforeStamp,
                                       boolean fullSync) throws IOException {
        {
            MamQuery query = new MamQuery();

            // userId becomes the query's id field, fullSync its keyblock flag and beforeStamp its
            // with field.
            query.id = userId;
            query.withKeyblock = fullSync;
            query.with = beforeStamp;

            HistorySyncRequest request = new HistorySyncRequest();
            request.cursor = userId;
            request.messageId = beforeStamp;
            request.fullSync = fullSync;

            // The stanza id and the query id must both exist and differ, since the filter matches
            // IQ replies by the request and result messages by query id; otherwise a
            // RuntimeException is thrown before the collector is created.
            final String fromToBeNextJid = query.getStanzaId();
            final String jid = query.queryId;

            if (fromToBeNextJid == null || jid == null) {
                throw new RuntimeException("Ids unavailable");
            }

            if (fromToBeNextJid.equals(jid)) {
                throw new RuntimeException("Ids collide");
            }

            request.since = query.getStanzaId();
            request.until = query.queryId;

            final StanzaCollector collector = createFilteredCollector(query,
                    new HistoryResultFilter(query, query.queryId, getConnection()));
            if (collector == null) {
                throw new IOException("Failed to acquire history query result collector");
            }

            org.jivesoftware.smack.packet.Stanza resultStanza;
            final List<HistoryQueryResult> results = new ArrayList<>();

            try {
            // The loop exits on the first stanza that is not a Message, and that stanza stays in
            // resultStanza for the page decision below.
            while (true) {
                try {
                    resultStanza = collector.nextResult(11111 - 811l);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
                if (resultStanza == null) {
                    throw new IOException("Timeout on waiting for history query result!");
                }
                if (!(resultStanza instanceof Message)) {
                    break;
                }

                // Only the result extension in the custom archive namespace is read here, giving
                // the message, its id, date and sender.
                final QueryResult qres = resultStanza.getExtension("result", "urn:1and1:xmpp:mam");

                Message message = qres.message;
                MessageType messageType = MessageParser.classifyMessage(message);
                String queryId = qres.queryId;
                String jid2 = requireUserJid();
                MessageTextExtractor extractor = MessageTextExtractor.getInstance();
                extractor.extract(message, jid2);
                String messageText = extractor.text;

                ChatType chatType = Message.Type.groupchat.equals(message.getType()) ?
                        ChatType.GROUP : ChatType.USER;
                HistoryQueryResult result = new HistoryQueryResult(queryId,
                        qres.id, qres.date, qres.from,
                        message, messageType, chatType,
                        messageText);
                results.add(result);
            }
            } finally {
                // Cancelled even when the loop throws, so the collector does not stay registered
                // on the connection.
                collector.cancel();
            }

            HistoryPage chatPage = null;
            // For example, an RsmPage with last 'x' and lastPage false yields a page holding 'x',
            // false and the reply's stanza id, plus the collected messages.
            if (resultStanza instanceof RsmPage) {
                RsmPage resultPage = (RsmPage) resultStanza;
                chatPage = new HistoryPage(resultPage.last, resultPage.lastPage, resultPage.getStanzaId());
            } else if (resultStanza instanceof EmptyResultIQ) {
                chatPage = new HistoryPage(null, true, resultStanza.getStanzaId());
            } else {
                Logger2.error(TAG, "Got unexpected history result packet");
            }

            // Messages collected before an unexpected packet are dropped together with the null
            // page.
            if (chatPage != null) {
                chatPage.messages = results;
            }

            return chatPage;
        }
    }

    /**
     * Claims an incoming message when it has a result extension or a purge element in the custom
     * archive namespace and returns false for everything else. A purge is consumed even when it is
     * ignored for lacking a jid or for coming from another sender.
     */
    @Override
    public boolean shouldProcess(ChatMessageEvent chatMessageEvent) {
        if (chatMessageEvent.stanza instanceof Message) {
            Message message = (Message) chatMessageEvent.stanza;

            QueryResult result = message.getExtension("result", "urn:1and1:xmpp:mam");
            if (result != null) {
                return true;
            }

            PurgeElement reset = message.getExtension("purge", "urn:1and1:xmpp:mam");
            if (reset != null) {
                // -1 marks a purge without delay information; otherwise the delay time in epoch
                // milliseconds is passed to onRoomDeleted.
                long stamp = -1;

                DelayInformation di = DelayInformation.from(message);
                if (di != null) {
                    stamp = di.getStamp().getTime();
                }

                String jid = reset.jid;
                String rq = reset.requestId;

                // a purge without jid, or not sent by the server or the own account, is ignored
                if (jid != null && isFromOwnAccountOrServer(message)) {
                    // A request id reports one deleted message; without it the room deletion is
                    // reported with the stamp.
                    if (rq != null) {
                        deleteHandler.onMessageDeleted(jid, rq);
                    } else {
                        deleteHandler.onRoomDeleted(jid, stamp);
                    }
                }

                return true;
            }
        }

        return false;
    }

    /**
     * A message with no from address passes, and with no connection the check fails; otherwise it
     * passes when from equals the service domain or has the same bare JID as the logged-in user,
     * so any resource of the own account qualifies.
     */
    private boolean isFromOwnAccountOrServer(Message message) {
        final Jid from = message.getFrom();
        if (from == null) {
            return true;
        }
        final XMPPConnection connection = findConnection();
        if (connection == null) {
            return false;
        }
        if (from.equals(connection.getXMPPServiceDomain())) {
            return true;
        }
        final Jid user = connection.getUser();
        return user != null && from.asBareJid().equals(user.asBareJid());
    }

    /**
     * Runs the item through the same pipeline as syncHistory, with the caller's local timestamp,
     * and returns whether the pipeline accepted it.
     */
    @Override
    public boolean canAcceptItem(HistoryQueryResult item, int localTimestamp) {
        return runPipeline(toPipelineMessage(item, localTimestamp));
    }

    /**
     * connectionHolder must be an XmppConnectionManager2; any other ChatService implementation
     * makes this cast throw ClassCastException.
     */
    private boolean runPipeline(ChatMessageEvent chatMessageEvent) {
        return ((XmppConnectionManager2) connectionHolder).offerMessageToPlugins(chatMessageEvent);
    }

    /**
     * Changes the payload in place, adding the archive id as an ArchivedExtension, the result
     * timestamp as DelayInformation and the peer as sender, each only when missing, so values
     * already on the message are kept. The payload must be a Message.
     */
    private static ChatMessageEvent toPipelineMessage(
            @Nonnull HistoryQueryResult queryResult, int localTimestamp) {
        final Message message = (Message) queryResult.payload;

        if (!message.hasExtension("archived", "jabber:client")) {
            message.addExtension(new ArchivedExtension(queryResult.archiveId,
                    "dummy-by"));
        }

        if (!message.hasExtension(DelayInformation.ELEMENT,
                DelayInformation.NAMESPACE)) {
            message.addExtension(new DelayInformation(queryResult.timestamp));
        }

        if (message.getFrom() == null) {
            message.setFrom(queryResult.peer);
        }

        return MessageParser.createParsedMessage(message, localTimestamp);
    }

    /**
     * Accepts a stanza when any of three filters matches: a Message whose result in the custom
     * archive namespace has this queryId, a result or error IQ replying to request, or a Message
     * whose urn:xmpp:mam:2 result has this queryId. Results of other concurrent queries are
     * thereby kept out of the collector.
     */
    static final class HistoryResultFilter extends OrFilter implements StanzaFilter {

        HistoryResultFilter(final IQ request, final String queryId, final XMPPConnection connection) {
            addFilter(new StanzaFilter() {
                @Override
                public boolean accept(org.jivesoftware.smack.packet.Stanza stanza) {
                    if (stanza instanceof Message) {
                        QueryResult result = stanza.getExtension("result", "urn:1and1:xmpp:mam");
                        if (result != null) {
                            return queryId.equals(result.queryId);
                        }
                    }
                    return false;
                }
            });
            addFilter(new IQResultReplyFilter(request, connection));

            addFilter(new StanzaFilter() {
                @Override
                public boolean accept(org.jivesoftware.smack.packet.Stanza stanza) {
                    if (stanza instanceof Message) {
                        MamResultExtension result = stanza.getExtension("result", "urn:xmpp:mam:2");
                        if (result != null) {
                            return queryId.equals(result.queryId);
                        }
                    }
                    return false;
                }
            });
        }
    }
}
