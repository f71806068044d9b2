/*
 * Runs one Smack XMPP client session. The static block registers the parsers for custom stanza
 * children. sendReceipt opens a TCP connection and sendInvitation starts a background login. The
 * package-private onAuthWaiting, onOnline and onOffline callbacks move the state kept in holder
 * and pass each change on to the registered MessageTransport listeners and plugins. Several server
 * requests are wrapped in Runnables that are queued on executor with a required ConnectionState,
 * and they report back through callbacks. sendReceipt asserts OFFLINE and sendInvitation asserts
 * WAITING_FOR_AUTH, so a connection must be opened before login.
 */
package com.meltarix.portal.mobilemessenger.xmpp;

import com.meltarix.portal.mobilemessenger.LoginErrorType;
import com.meltarix.portal.mobilemessenger.MessageTransport;
import com.meltarix.portal.mobilemessenger.SuccessErrorCallback;
import com.meltarix.portal.mobilemessenger.data.ChatMessage;
import com.meltarix.portal.mobilemessenger.data.TypingIndication;
import com.meltarix.portal.mobilemessenger.data.XFile;
import com.meltarix.portal.mobilemessenger.gateway.GatewayException;
import com.meltarix.portal.mobilemessenger.gateway.log.Logger2;
import com.meltarix.portal.mobilemessenger.xmpp.model.AddressEntry;
import com.meltarix.portal.mobilemessenger.xmpp.model.ChatMessageEvent;
import com.meltarix.portal.mobilemessenger.xmpp.model.ChatService;
import com.meltarix.portal.mobilemessenger.xmpp.model.LifecycleCallback;
import com.meltarix.portal.mobilemessenger.xmpp.model.PresenceCallbacks;
import com.meltarix.portal.mobilemessenger.xmpp.model.RosterListener;
import com.meltarix.portal.mobilemessenger.xmpp.model.StanzaFilter2;
import com.meltarix.portal.mobilemessenger.xmpp.packet.query.ArchivedExtension;
import com.meltarix.portal.mobilemessenger.xmpp.packet.query.QueryResult;
import com.meltarix.portal.mobilemessenger.xmpp.packet.query.RsmPage;
import com.meltarix.portal.mobilemessenger.xmpp.iq.request.BuddyResultIq;
import com.meltarix.portal.mobilemessenger.xmpp.packet.query.iq.AgendaManager;
import com.meltarix.portal.mobilemessenger.xmpp.chatstate.ChatStateElement;
import com.meltarix.portal.mobilemessenger.xmpp.encryption.EncryptedTextElement;
import com.meltarix.portal.mobilemessenger.xmpp.encryption.KeyBlockElement;
import com.meltarix.portal.mobilemessenger.xmpp.encryption.PublicKeyResultIq;
import com.meltarix.portal.mobilemessenger.encryption.payload.FileExchangeManager;
import com.meltarix.portal.mobilemessenger.encryption.payload.FileTransferElement;
import com.meltarix.portal.mobilemessenger.fileexchange.iq.UploadRequestIq;
import com.meltarix.portal.mobilemessenger.fileexchange.iq.UploadResultIq;
import com.meltarix.portal.mobilemessenger.fileexchange.provider.DownloadResultProvider;
import com.meltarix.portal.mobilemessenger.fileexchange.provider.UploadResultProvider;
import com.meltarix.portal.mobilemessenger.xmpp.lastonline.LastActivityIQ;
import com.meltarix.portal.mobilemessenger.history.mam.MamFinIq;
import com.meltarix.portal.mobilemessenger.history.mam.MamResultExtension;
import com.meltarix.portal.mobilemessenger.xmpp.muclight.MucLightConfigElement;
import com.meltarix.portal.mobilemessenger.xmpp.muclight.MucLightItemsElement;
import com.meltarix.portal.mobilemessenger.xmpp.profile.ProfileQueryResultIQ;
import com.meltarix.portal.mobilemessenger.xmpp.profile.ProfileSyncResultIQ;
import com.meltarix.portal.mobilemessenger.purge.PurgeElement;
import com.meltarix.portal.mobilemessenger.xmpp.push.PushManager;
import com.meltarix.portal.mobilemessenger.xmpp.realemotion.RealEmotionElement;
import com.meltarix.portal.mobilemessenger.xmpp.sms.RegisterIQ;
import com.meltarix.portal.mobilemessenger.xmpp.sms.SmsExtension;
import com.meltarix.portal.mobilemessenger.xmpp.sms.UserJidExtension;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nonnull;
import javax.net.SocketFactory;
import javax.net.ssl.HostnameVerifier;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.ExceptionCallback;
import org.jivesoftware.smack.ReconnectionManager;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.chat.ChatManager;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.receipts.DeliveryReceipt;
import org.jxmpp.jid.impl.JidCreate;

/**
 * Service concrete XMPP connection manager.
 */
public final class XmppConnectionManager2 implements ChatService {

    static {
        // disable default delayed stanza support
        ProviderManager.removeExtensionProvider("x", "jabber:x:delay");

        //providers

        ProviderManager.addExtensionProvider(TypingIndication.Indication.COMPOSING.name().toLowerCase(Locale.ROOT), "http://jabber.org/protocol/chatstates", new ChatStateElement.ChatStateProvider());

        // Each parser is keyed by element name plus namespace, so the same name, as with result or
        // x, can map to different parsers under different namespaces.
        ProviderManager.addExtensionProvider("archived", "jabber:client", new ArchivedExtension.Provider());
        ProviderManager.addExtensionProvider("result", "urn:1and1:xmpp:mam", new QueryResult.Provider());
        ProviderManager.addExtensionProvider("result", "urn:xmpp:mam:2", new MamResultExtension.MamResultProvider());
        ProviderManager.addExtensionProvider("filetransfer", "urn:1and1:xmpp:encrypted", new FileTransferElement.FileTransferProvider());
        ProviderManager.addExtensionProvider("text", "urn:1and1:xmpp:encrypted", new EncryptedTextElement.EncryptedTextProvider());
        ProviderManager.addExtensionProvider("keyblock", "urn:1and1:xmpp:encrypted", new KeyBlockElement.KeyBlockProvider());
        ProviderManager.addExtensionProvider("purge", "urn:1and1:xmpp:mam", new PurgeElement.PurgeElementProvider());
        ProviderManager.addExtensionProvider("user-jid", "urn:1and1:xmpp:sms", new UserJidExtension.UserJidProvider());
        ProviderManager.addExtensionProvider("x", "mongooseim:muc:light", new MucLightItemsElement.MucLightItemsProvider());
        ProviderManager.addExtensionProvider("x", "mongooseim:muc:light:config_change", new MucLightConfigElement.MucLightConfigProvider());
        ProviderManager.addExtensionProvider("sms", "urn:1and1:xmpp:sms", new SmsExtension.SmsExtensionProvider());
        ProviderManager.addExtensionProvider("real-emotion", "urn:1and1:xmpp:real-emotion-v2", new RealEmotionElement.RealEmotionProvider());

        //iq providers
        ProviderManager.addIQProvider("query", "urn:1and1:xmpp:last", new LastActivityIQ.LastActivityProvider());

        // IQ providers are keyed the same way and turn the child element of IQ replies into typed
        // IQ objects.
        ProviderManager.addIQProvider("upload", "urn:1and1:xmpp:fileexchange", new UploadResultProvider());
        ProviderManager.addIQProvider("download", "urn:1and1:xmpp:fileexchange", new DownloadResultProvider());

        ProviderManager.addIQProvider("set", "http://jabber.org/protocol/rsm1and1", new RsmPage.Provider());
        ProviderManager.addIQProvider("fin", "urn:xmpp:mam:2", new MamFinIq.MamFinProvider());

        ProviderManager.addIQProvider("key", "urn:1and1:xmpp:publickey", new PublicKeyResultIq.PublicKeyResultProvider());

        ProviderManager.addIQProvider("query", "urn:1and1:xmpp:profile", new ProfileQueryResultIQ.ProfileQueryResultProvider());
        ProviderManager.addIQProvider("query", "urn:1and1:xmpp:profile#sync", new ProfileSyncResultIQ.ProfileSyncResultProvider());


    }

    /**
     * Holds tasks until the connection reaches the ConnectionState passed to enqueue; it is built
     * with this manager and handed to holder.
     */
    protected XmppEventQueue executor;
    /**
     * Owns the live Smack connection, the current ConnectionState, the last login error and the
     * socket settings; most methods here read or write them through it.
     */
    protected XmppConnectionManager holder;

    /**
     * Searched by getService and hasService and sent lifecycle and message events; addPlugin
     * allows at most one instance per exact class.
     */
    private List<Object> plugins = new ArrayList<>();
    /**
     * Listeners are notified in registration order. The same listener may appear more than once.
     * Copy-on-write: a listener may go while they are told (ServerConnection's login waiter does).
     */
    private List<MessageTransport> connectionListeners = new CopyOnWriteArrayList<>();

    /**
     * Full JID of the logged-in user as set by updateUserJid; it is null unless the state is
     * ONLINE and the connection reports a user.
     */
    String jid;
    /**
     * Both listener objects are created once and attached to each new connection, so they outlive
     * any single connection.
     */
    private XmppConnectionListener connectionListener = new XmppConnectionListener(this);
    private XmppChatListener chatListener = new XmppChatListener(this);

    /**
     * Calling a static method forces SmackConfiguration's class initialization to run now; the
     * returned version is discarded.
     */
    public static void initSmack() {
        SmackConfiguration.getVersion();
    }

    /**
     * Create a new connection manager.

     * @param socketFactory socket factory
     * @param hostnameVerifier hostname verifier
     */
    public XmppConnectionManager2(final SocketFactory socketFactory, final HostnameVerifier hostnameVerifier) {
        executor = new XmppEventQueue(this);

        this.holder = new XmppConnectionManager(socketFactory, hostnameVerifier, executor);

        // Smack's debug output follows the app logger's enabled flag, read once at construction.
        SmackConfiguration.DEBUG = Logger2.isEnabled();
    }

    @Override
    public final void sendInvitation(final String jid, final String password, final String deviceResource) throws IOException {
        // Asserts the WAITING_FOR_AUTH state that onAuthWaiting sets; the chat and group-chat
        // listeners are attached before the login task starts, so they are in place when login
        // completes.
        holder.assertState(ConnectionState.WAITING_FOR_AUTH);
        if (jid != null && password != null) {
            ChatManager.getInstanceFor(holder.connection).addChatListener(chatListener);
            AbstractXMPPConnection connection = holder.connection;
            if (connection != null) {
                connection.addAsyncStanzaListener(chatListener, MessageTypeFilter.GROUPCHAT);
            }
            // login runs in the background
            XmppConnectionManager.executeTask(new LoginTask(holder, jid, password, deviceResource));
        } else {
            // Unless both credentials are present, no login is attempted and holder reports the
            // missing credentials instead.
            holder.onMissingCredentials();
        }
        updateUserJid();
    }


    @Override
    public final void sendReceipt(final String domain, final String host, final int port) throws IOException {
        // The login error is reset first, so a failure later passed on by onOffline starts from
        // UNKNOWN; a new connection is only built while OFFLINE.
        holder.loginError = LoginErrorType.UNKNOWN;
        holder.assertState(ConnectionState.OFFLINE);
        // The reply timeout is 10000 ms, or 10 seconds, and it is global to Smack; it is set
        // before the connection is built so the new connection takes it up.
        SmackConfiguration.setDefaultReplyTimeout(10000);
        XMPPTCPConnectionConfiguration configuration = XmppConnectionManager.createConnectionConfiguration(holder.socketFactory, holder.hostnameVerifier, domain, host, port);
        XMPPTCPConnection tcpConnection = new XMPPTCPConnection(configuration);
        // Stream management and its resumption are both off, so a dropped stream cannot be
        // resumed.
        tcpConnection.setUseStreamManagementResumption(false);
        tcpConnection.setUseStreamManagement(false);
        holder.connection = tcpConnection;
        AbstractXMPPConnection connection = holder.connection;
        if (connection != null) {
            // The listener is added before connect so that events raised while connecting already
            // reach it.
            connection.addConnectionListener(connectionListener);
        }
        connection = holder.connection;
        if (connection != null) {
            try {
                connection.connect();
            } catch (IOException e) {
                // On failure the half-open connection is closed; an IOException keeps its type and
                // any other exception is wrapped with its cause attached.
                connection.disconnect();
                throw e;
            } catch (Exception e) {
                connection.disconnect();
                throw new IOException("Could not connect", e);
            }
        }

        // disable roster loading at login
        Roster roster = Roster.getInstanceFor(holder.connection);
        // Both settings apply to the Smack helpers bound to this connection: the roster is not
        // fetched during login, because fetchRoster requests buddies itself, and Smack will not
        // reconnect on its own.
        roster.setRosterLoadedAtLogin(false);
        //disable reconnection manager
        ReconnectionManager manager = ReconnectionManager.getInstanceFor(holder.connection);
        manager.disableAutomaticReconnection();
        updateUserJid();
    }

    /**
     * Example: with a connection in state WAITING_FOR_AUTH this gives null; with state ONLINE and
     * getUser returning a JID it gives that JID's string form, resource included.
     */
    private void updateUserJid() {
        XMPPConnection connection = holder.connection;
        if (connection == null || holder.state != ConnectionState.ONLINE)
            jid = null;
        else
            jid = (connection.getUser() == null ? null : connection.getUser().toString());
    }

    @Override
    public final void connect() {
        // Only closes the current connection, if there is one, and never opens one; onOffline
        // calls it after setting OFFLINE.
        AbstractXMPPConnection connection = holder.connection;
        if (connection != null) {
            connection.disconnect();
        }
    }

    @Override
    public final void addAddress(MessageTransport newListener) {
        connectionListeners.add(newListener);
    }

    @Override
    public final void removeAddress(MessageTransport formerListener) {
        // List.remove drops only the first occurrence, so a listener added twice must be removed
        // twice.
        connectionListeners.remove(formerListener);
    }


    /**
     * Send a delivery receipt in response to an incoming message.
     *
     * @param message the received message to acknowledge.
     */
    @Override
    public final void sendMessage(@Nonnull ChatMessage message) {
        try {
            // Builds and sends a delivery receipt. It requires ONLINE and a non-null message ID,
            // which the receipt echoes back.
            holder.assertState(ConnectionState.ONLINE);

            String messageId = message.getMessageId();
            if (messageId == null) {
                throw new NullPointerException();
            }
            Logger2.debug("XMPPConnectionManager", "Acknowledging message with ID " + messageId);


            // The receipt goes to the sender's bare JID, not to a specific resource, as a
            // normal-type message.
            final Message ack = new Message(JidCreate.entityBareFrom(message.getFrom()), Message.Type.normal);
            ack.addExtension(new DeliveryReceipt(message.getMessageId()));

            try {
                XMPPConnection connection = holder.connection;
                if (connection != null) {
                    connection.sendStanza(ack);
                }
            } catch (Exception e) {
                throw new IOException("Sending of delivery receipt failed due to a connection error.");
            }
        } catch (Exception e) {
            // checked exceptions pass through unchanged although this method declares none
            throw XmppConnectionManager2.<RuntimeException>sneakyThrow(e);
        }
    }

    @Override
    public final XMPPConnection getConnection() {
        return holder.connection;
    }

    @Override
    public final void fetchHistory(final String key, final String password, final LifecycleCallback callback) {
        // Queued until ONLINE and checked again when it runs, since the state can change between
        // queueing and running. The result OK calls onOpen, any other result calls onClose, and a
        // null callback is allowed.
        executor.enqueue(ConnectionState.ONLINE, new Runnable() {

            @Override
            public final void run() {
                holder.assertState(ConnectionState.ONLINE);
                int result = new PushManager(holder.connection).register(key, password);
                if (callback != null) {
                    if (result == PushManager.RegistrationResult.OK) {
                        callback.onOpen();
                    } else {
                        callback.onClose();
                    }
                }
            }

        });
    }

    @Override
    public final void registerCallback(final SuccessErrorCallback<Void, Throwable> callback) {
        // The callback is used without a null check. Any Throwable from sending RegisterIQ goes to
        // onError, including an exception thrown by onSuccess itself; onSuccess gets null because
        // there is no result value.
        executor.enqueue(ConnectionState.ONLINE, new Runnable() {

            @Override
            public final void run() {
                holder.assertState(ConnectionState.ONLINE);
                PushManager pushManager = new PushManager(holder.connection);
                try {
                    pushManager.sendRequest(new RegisterIQ());
                    callback.onSuccess(null);
                } catch (Throwable e) {
                    callback.onError(e);
                }
            }
        });
    }

    @Override
    public final void syncAddresses(final List<AddressEntry> addresses, final RosterListener buddy) {
        executor.enqueue(ConnectionState.ONLINE, new Runnable() {

            @Override
            public final void run() {
                holder.assertState(ConnectionState.ONLINE);
                try {
                    // A reply delivers its version and buddy list; only an IOException maps to
                    // onSync, and other exceptions escape run.
                    BuddyResultIq buddyResult = new AgendaManager(holder.connection).addContacts(addresses);
                    buddy.onRosterUpdate(buddyResult.version, buddyResult.buddies);
                } catch (IOException e) {
                    buddy.onSync();
                }
            }
        });
    }

    @Override
    public final void fetchRoster(final String key, final String password, final RosterListener buddyListener) {
        executor.enqueue(ConnectionState.ONLINE, new Runnable() {

            @Override
            public final void run() {
                holder.assertState(ConnectionState.ONLINE);
                // key is the version the caller already has; a non-null password is taken as the
                // server's current version and skips the first request.
                String serverVersion = password;
                try {
                    if (serverVersion == null) {
                        AbstractXMPPConnection connection = holder.connection;
                        // Without a logged-in user no lookup is made, and the GatewayException
                        // ends in onSync below.
                        if ((connection != null ? connection.getUser() : null) == null) {
                            throw new GatewayException("User unavailable");
                        }
                        // The first request, with argument true, is used only for its version; a
                        // null reply leaves serverVersion null, which never equals key, so the
                        // full fetch follows.
                        BuddyResultIq versionResult = new AgendaManager(connection).requestBuddies(true);
                        serverVersion = versionResult != null ? versionResult.version : null;
                    }
                    // the known version is still current, so no buddy list is needed
                    if (key != null && key.equals(serverVersion)) {
                        // Example: key "7" and server version "7" give onRosterUpdate("7", null);
                        // a server version of "8" triggers requestBuddies(false), and that reply's
                        // version and buddies are passed on instead.
                        buddyListener.onRosterUpdate(serverVersion, null);
                    } else {
                        BuddyResultIq buddyResult = new AgendaManager(holder.connection).requestBuddies(false);
                        buddyListener.onRosterUpdate(buddyResult.version, buddyResult.buddies);
                    }
                } catch (Exception e) {
                    // Any failure, including a null reply to the second request, is reported as
                    // onSync.
                    buddyListener.onSync();
                }
                // Runs after either outcome: each PresenceCallbacks plugin is stopped once the
                // roster attempt ends, while onOnline starts them.
                for (Object plugin : plugins) {
                    if (plugin instanceof PresenceCallbacks) {
                        ((PresenceCallbacks) plugin).stop();
                    }
                }
            }
        });
    }

    final void onAuthWaiting() {
        // Sets WAITING_FOR_AUTH, which sendInvitation requires, then calls disconnect on each
        // listener in registration order.
        holder.setState(ConnectionState.WAITING_FOR_AUTH);
        for (MessageTransport l : connectionListeners) {
            l.disconnect();
        }
    }

    final void onOnline() {
        // Plugins are started before the listeners are told through close.
        holder.setState(ConnectionState.ONLINE);
        for (Object plugin : plugins) {
            if (plugin instanceof PresenceCallbacks) {
                ((PresenceCallbacks) plugin).start();
            }
        }
        for (MessageTransport l : connectionListeners) {
            l.close();
        }
    }

    final void onOffline() {
        // The guard turns repeated offline events into no-ops; the first one closes the connection
        // and hands holder.loginError to each listener.
        if (holder.state != ConnectionState.OFFLINE) {
            holder.setState(ConnectionState.OFFLINE);
            connect();
            for (MessageTransport l : connectionListeners) {
                l.addListener(holder.loginError);
            }
            for (Object plugin : plugins) {
            }
        }
    }

    @Override
    public final void saveMessage(final ChatMessage message) {
        // Passes the message to each listener's sendMessage in registration order.
        for (MessageTransport l : connectionListeners) {
            l.sendMessage(message);
        }
    }

    @Override
    public final void disconnect() {
        // Calls connect on each listener and leaves the connection itself alone.
        for (MessageTransport l : connectionListeners) {
            l.connect();
        }
    }

    @Override
    public final ConnectionState getRepository() {
        return holder.state;
    }

    @Override
    public final void uploadFiles(final List<XFile> files, final String from, final SuccessErrorCallback<List<XFile>, Throwable> uploadUrlsListener) {
        // Runs on the caller's thread and blocks while it waits for the reply. The state check
        // sits outside the try, so its failure is thrown rather than sent to onError.
        holder.assertState(ConnectionState.ONLINE);
        try {
            FileExchangeManager xmppFileExchangeManager = new FileExchangeManager(holder.connection);

            UploadRequestIq uploadRequestIQ = new UploadRequestIq(files, from, holder.connection.getServiceName().toString());

            // nextResultOrThrow waits at most the connection's reply timeout and throws on an
            // error reply or on no reply, which ends in onError.
            UploadResultIq fileExchangeIq = holder.connection.createStanzaCollectorAndSend(uploadRequestIQ).nextResultOrThrow(holder.connection.getPacketReplyTimeout());

            List<XFile> responseFiles = fileExchangeIq.files;


            // Example: two files sent and one returned fail here, before any file is changed.
            if (files.size() != responseFiles.size()) {
                throw new Exception("Incorrect number of XFile received");
            }

            for (final XFile xFile : files) {
                for (final XFile responseFile : responseFiles) {
                    // Files are paired by ID with Objects.equals, so two null IDs also match; if
                    // several replies share an ID, the last one's values remain.
                    if (Objects.equals(xFile.getFileId(), responseFile.getFileId())) {
                        xFile.setChunked(responseFile.getChunked());
                        xFile.setChunkSize(responseFile.getChunkSize());
                        xFile.setUploadUrl(responseFile.getUploadUrl());
                        xFile.setUploadedChunks(0);
                    }
                }
            }

            for (final XFile xFile : files) {
                // An unmatched file keeps its earlier values, so this check catches it only if
                // those values were null.
                if (xFile.getChunkSize() == null || xFile.getUploadUrl() == null) {
                    throw new Exception("Chunksize or uploadurl missing");
                }
            }

            // The caller's own list, updated in place, is passed back.
            uploadUrlsListener.onSuccess(files);

        } catch (Exception e) {
            uploadUrlsListener.onError(e);
        }
    }


    @Override
    public final XFile uploadFile(final XFile file, String from) throws IOException {
        // Delegates to holder.fetchDownloadUrl; its IOException reaches the caller.
        return holder.fetchDownloadUrl(file, from);
    }

    /**
     * Queues the IQ until the required state is reached, then sends it only if the state is ONLINE
     * at run time. Otherwise a GatewayException goes to callback, and so does any exception raised
     * while sending.
     */
    final void sendIq(final IQ iq, ConnectionState required, final StanzaListener listener, final ExceptionCallback callback) {
        executor.enqueue(required, new Runnable() {

            @Override
            public final void run() {
                try {
                    if (holder.state == ConnectionState.ONLINE) {
                        holder.connection.sendIqWithResponseCallback(iq, listener, callback);
                    } else {
                        throw new GatewayException();
                    }
                } catch (Exception e) {
                    callback.processException(e);
                }
            }
        });
    }

    @Override
    @Nonnull
    public final <T> T getService(@Nonnull Class<T> clazz) {
        // Returns the first plugin, in addPlugin order, whose class is clazz or a subtype, using
        // an unchecked cast. If there is none, a RuntimeException is thrown, so hasService can be
        // asked first.
        for (Object plugin : plugins) {
            if (clazz.isAssignableFrom(plugin.getClass())) {
                return (T) plugin;
            }
        }
        throw new RuntimeException("No plug-in available for " + clazz);
    }

    @Override
    public final <T> boolean hasService(@Nonnull Class<T> clazz) {
        // Uses the same assignability test as getService, so true means getService will not throw
        // for that class.
        for (Object plugin : plugins) {
            if (clazz.isAssignableFrom(plugin.getClass())) {
                return true;
            }
        }
        return false;
    }

    public final void addPlugin(Object newPlugin) {
        // Duplicates are judged by exact class, so a subclass of an existing plugin is accepted,
        // and getService for the base class then returns whichever was added first.
        for (Object plugin : plugins) {
            if (plugin.getClass().equals(newPlugin.getClass())) {
                throw new IllegalStateException("Plugin of same class already added: " + plugin);
            }
        }
        plugins.add(newPlugin);
    }

    public final boolean offerMessageToPlugins(ChatMessageEvent event) {
        for (Object plugin : plugins) {
            // Plugins are asked in order, and the first StanzaFilter2 that accepts the event
            // consumes it, so later plugins never see it; false means no plugin took it.
            if (plugin instanceof StanzaFilter2 && ((StanzaFilter2) plugin).accept(event)) {
                Logger2.debug2("XMPPProtocol", "Plugin " + plugin.getClass().getSimpleName() + " consumed message " + event);
                return true;
            }
        }
        return false;
    }

    /**
     * The cast to T is erased, so the original Throwable is thrown as it is; the RuntimeException
     * return type only lets callers write throw sneakyThrow(e).
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }


}
