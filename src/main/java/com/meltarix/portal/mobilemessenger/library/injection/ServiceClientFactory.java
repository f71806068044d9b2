/*
 * Assembles an XmppConnectionManager2 and returns it as the ChatService. get resolves the injected
 * providers and builds the connection over the socket factory and hostname verifier. It then
 * registers plug-ins for keyblocks, incoming messages, typing, presence, delivery acks,
 * invitations, sending, profiles, rooms, history and file transfer, and last an outbox manager.
 * Three objects are built once and shared: keyblockManager feeds the room manager and the sender,
 * profileManager feeds the room manager, and messageSender is both a plug-in and the sender behind
 * the outbox's text processor. The constructor is private, so create is the way to obtain the
 * factory.
 */
package com.meltarix.portal.mobilemessenger.library.injection;

import android.content.Context;
import android.content.SharedPreferences;

import com.meltarix.portal.mobilemessenger.FileExchangeUseCase;
import com.meltarix.portal.mobilemessenger.crypto.CryptoDatabase;
import com.meltarix.portal.mobilemessenger.crypto.MessageEncryptor;
import com.meltarix.portal.mobilemessenger.gateway.history.ChatProvider;
import com.meltarix.portal.mobilemessenger.gateway.history.HistoryDeleteHandler;
import com.meltarix.portal.mobilemessenger.gateway.data.ChatGateway;
import com.meltarix.portal.mobilemessenger.gateway.data.ChatMessageStore;
import com.meltarix.portal.mobilemessenger.gateway.data.TransactionRunner;
import com.meltarix.portal.mobilemessenger.gateway.data.UserDataStore;
import com.meltarix.portal.mobilemessenger.gateway.messaging.PictureStore;
import com.meltarix.portal.mobilemessenger.library.data.DisplayNameResolver;
import com.meltarix.portal.mobilemessenger.library.manager.ChatMessageSender;
import com.meltarix.portal.mobilemessenger.library.notification.ChatNotificationManager;
import com.meltarix.portal.mobilemessenger.library.preferences.UserPreferences;
import com.meltarix.portal.mobilemessenger.library.service.ConnectionHelper;
import com.meltarix.portal.mobilemessenger.library.service.ServiceConnection;
import com.meltarix.portal.mobilemessenger.library.avatar.TimeSource;
import com.meltarix.portal.mobilemessenger.mime.MediaMimeTypes;
import com.meltarix.portal.mobilemessenger.xmpp.model.ChatService;
import com.meltarix.portal.mobilemessenger.crypto.KeyblockManager;
import com.meltarix.portal.mobilemessenger.gateway.history.HistoryManager;
import com.meltarix.portal.mobilemessenger.gateway.messaging.ProfileManager;
import com.meltarix.portal.mobilemessenger.gateway.outbox.component.AcknowledgementOutboxComponent;
import com.meltarix.portal.mobilemessenger.gateway.outbox.component.SendingOutboxComponent;
import com.meltarix.portal.mobilemessenger.gateway.outbox.manager.DefaultOutboxManager;
import com.meltarix.portal.mobilemessenger.gateway.outbox.processor.ChatMessageOutboxItemProcessor;
import com.meltarix.portal.mobilemessenger.gateway.outbox.processor.ExpiredMessageHandler;
import com.meltarix.portal.mobilemessenger.gateway.outbox.processor.ExpiringItemProcessor;
import com.meltarix.portal.mobilemessenger.gateway.outbox.processor.MessageStoreProcessor;
import com.meltarix.portal.mobilemessenger.library.outbox.FileChatMessageOutboxItemProcessor;
import com.meltarix.portal.mobilemessenger.library.outbox.InviteChatMessageOutboxItemProcessor;
import com.meltarix.portal.mobilemessenger.library.outbox.NotifyingChatMessageTimeoutManager;
import com.meltarix.portal.mobilemessenger.library.outbox.component.FileMessageSendingOutboxComponent;
import com.meltarix.portal.mobilemessenger.library.outbox.component.InviteMessageSendingOutboxComponent;
import com.meltarix.portal.mobilemessenger.gateway.room.MucRoomClient;
import com.meltarix.portal.mobilemessenger.gateway.room.RoomManagerImpl;
import com.meltarix.portal.mobilemessenger.gateway.sending.XmppMessageDeliveredAcknowledger;
import com.meltarix.portal.mobilemessenger.gateway.sending.XmppMessageSender;
import com.meltarix.portal.mobilemessenger.history.mam.XmppHistoryBackend;
import com.meltarix.portal.mobilemessenger.library.avatar.RoomNameComposer;
import com.meltarix.portal.mobilemessenger.library.manager.FileTransferManager;
import com.meltarix.portal.mobilemessenger.util.Clock;
import com.meltarix.portal.mobilemessenger.xmpp.InvitationBackend;
import com.meltarix.portal.mobilemessenger.xmpp.KeyblockBackend;
import com.meltarix.portal.mobilemessenger.xmpp.PresenceBackend;
import com.meltarix.portal.mobilemessenger.xmpp.ProfileBackend;
import com.meltarix.portal.mobilemessenger.xmpp.XmppChatMessageProcessor;
import com.meltarix.portal.mobilemessenger.xmpp.XmppConnectionManager2;
import com.meltarix.portal.mobilemessenger.xmpp.model.PresenceManager;
import com.meltarix.portal.mobilemessenger.xmpp.model.TypingNotifier;

import java.util.concurrent.ExecutorService;

import javax.inject.Provider;
import javax.net.SocketFactory;
import javax.net.ssl.HostnameVerifier;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Dagger factory for the ChatService. Every get() call builds a new XmppConnectionManager2 and a
 * new set of plug-ins. Nothing here caches the result, so any sharing has to come from a scope
 * around this factory.
 */
public final class ServiceClientFactory implements Factory {
  private final LibraryModule2 module;

  private final Provider<Context> context;

  private final Provider<SocketFactory> socketFactory;

  private final Provider<HostnameVerifier> hostnameVerifier;

  private final Provider<DisplayNameResolver> dataStore;

  private final Provider<ChatMessageStore> gatewayDataStore;

  private final Provider<CryptoDatabase> settings;

  private final Provider<ChatProvider> gatewayConnector;

  private final Provider<HistoryDeleteHandler> gatewayConfig;

  private final Provider<UserPreferences> accountStore;

  private final Provider<MessageEncryptor> sessionManager;

  private final Provider<PictureStore<?>> requestHandler;

  private final Provider<ExecutorService> executor;

  private final Provider<ExecutorService> backgroundExecutor;

  private final Provider<FileExchangeUseCase> appRegistry;

  private final Provider<ChatNotificationManager> localStorage;

  private final Provider<MediaMimeTypes> tracker;

  private final Provider<UserDataStore> messageRepository;

  private final Provider<ChatGateway> conversationStore;

  private final Provider<TransactionRunner> accountRepository;

  private final Provider<ChatMessageSender> syncController;

  private final Provider<ConnectionHelper> serviceController;

  private final Provider<SharedPreferences> preferences;

  private final Provider<ServiceConnection> sessionStore;

  private final Provider<TimeSource> notifier;

  /**
   * Only stores the providers. None is resolved here, so creating the factory builds none of the
   * dependencies; that waits until get.
   */
  private ServiceClientFactory(
      LibraryModule2 module,
      Provider<Context> context,
      Provider<SocketFactory> socketFactory,
      Provider<HostnameVerifier> hostnameVerifier,
      Provider<DisplayNameResolver> dataStore,
      Provider<ChatMessageStore> gatewayDataStore,
      Provider<CryptoDatabase> settings,
      Provider<ChatProvider> gatewayConnector,
      Provider<HistoryDeleteHandler> gatewayConfig,
      Provider<UserPreferences> accountStore,
      Provider<MessageEncryptor> sessionManager,
      Provider<PictureStore<?>> requestHandler,
      Provider<ExecutorService> executor,
      Provider<ExecutorService> backgroundExecutor,
      Provider<FileExchangeUseCase> appRegistry,
      Provider<ChatNotificationManager> localStorage,
      Provider<MediaMimeTypes> tracker,
      Provider<UserDataStore> messageRepository,
      Provider<ChatGateway> conversationStore,
      Provider<TransactionRunner> accountRepository,
      Provider<ChatMessageSender> syncController,
      Provider<ConnectionHelper> serviceController,
      Provider<SharedPreferences> preferences,
      Provider<ServiceConnection> sessionStore,
      Provider<TimeSource> notifier) {
    this.module = module;
    this.context = context;
    this.socketFactory = socketFactory;
    this.hostnameVerifier = hostnameVerifier;
    this.dataStore = dataStore;
    this.gatewayDataStore = gatewayDataStore;
    this.settings = settings;
    this.gatewayConnector = gatewayConnector;
    this.gatewayConfig = gatewayConfig;
    this.accountStore = accountStore;
    this.sessionManager = sessionManager;
    this.requestHandler = requestHandler;
    this.executor = executor;
    this.backgroundExecutor = backgroundExecutor;
    this.appRegistry = appRegistry;
    this.localStorage = localStorage;
    this.tracker = tracker;
    this.messageRepository = messageRepository;
    this.conversationStore = conversationStore;
    this.accountRepository = accountRepository;
    this.syncController = syncController;
    this.serviceController = serviceController;
    this.preferences = preferences;
    this.sessionStore = sessionStore;
    this.notifier = notifier;
  }

  @Override
  public Object get() {
    // The providers the plug-ins take are resolved before anything is built. If one throws, it
    // does so before a partly wired connection exists. The outbox's four are resolved where it is
    // built; notifier is never resolved.
    Context context = this.context.get();
    // The socket factory and hostname verifier are used only by the XmppConnectionManager2
    // constructor below; every plug-in then works through that one connection.
    SocketFactory socketFactory = this.socketFactory.get();
    HostnameVerifier hostnameVerifier = this.hostnameVerifier.get();
    DisplayNameResolver dataStore = this.dataStore.get();
    ChatMessageStore gatewayDataStore = this.gatewayDataStore.get();
    CryptoDatabase settings = this.settings.get();
    ChatProvider gatewayConnector = this.gatewayConnector.get();
    // gatewayConfig, a HistoryDeleteHandler, is used only by XmppHistoryBackend, and
    // gatewayConnector only by HistoryManager itself.
    HistoryDeleteHandler gatewayConfig = this.gatewayConfig.get();
    // accountStore is the widest-shared dependency. It reaches KeyblockBackend, RoomNameComposer,
    // the room manager's label, the message sender, the history backend, and the text and
    // invitation outbox components.
    UserPreferences accountStore = this.accountStore.get();
    MessageEncryptor sessionManager = this.sessionManager.get();
    PictureStore<?> requestHandler = this.requestHandler.get();
    ExecutorService executor = this.executor.get();
    ExecutorService backgroundExecutor = this.backgroundExecutor.get();
    FileExchangeUseCase appRegistry = this.appRegistry.get();
    // tracker, a MediaMimeTypes, is passed only to KeyblockManager.
    MediaMimeTypes tracker = this.tracker.get();
    UserDataStore messageRepository = this.messageRepository.get();
    ChatGateway conversationStore = this.conversationStore.get();
    TransactionRunner accountRepository = this.accountRepository.get();
    // serviceController is shared by FileTransferManager and the file outbox component, so both
    // file paths use the same ConnectionHelper.
    ConnectionHelper serviceController = this.serviceController.get();

    // Builds the connection manager and adds every plug-in that callers look up with getService.
    // The order decides who takes a stanza first: keyblocks before the message processor, which
    // takes every server ack.
    XmppConnectionManager2 connection = new XmppConnectionManager2(socketFactory, hostnameVerifier);
    // Kept in a local rather than built inline, because the same instance must reach the room
    // manager and the sender below. That way sending and room code consult the manager that
    // receives keyblock stanzas.
    KeyblockManager keyblockManager =
        new KeyblockManager(
            conversationStore,
            messageRepository,
            gatewayDataStore,
            settings,
            accountRepository,
            new KeyblockBackend(connection, accountStore),
            sessionManager,
            tracker);
    connection.addPlugin(keyblockManager);
    // The message processor and the delivered acknowledger both get gatewayDataStore. The sender,
    // room manager, history and outbox also get this same ChatMessageStore, so all of them read
    // and write one message store.
    connection.addPlugin(new XmppChatMessageProcessor(connection, gatewayDataStore));
    // Two classes named TypingNotifier meet here. The imported model one wraps the xmpp one, which
    // has to be written with its full package to avoid the name clash.
    connection.addPlugin(new TypingNotifier(new com.meltarix.portal.mobilemessenger.xmpp.TypingNotifier(connection)));
    // Each build gives the presence backend its own new Clock, together with the connection.
    connection.addPlugin(new PresenceManager(new PresenceBackend(connection, new Clock())));
    connection.addPlugin(new XmppMessageDeliveredAcknowledger(connection, gatewayDataStore));
    connection.addPlugin(new InvitationBackend(connection));
    // executor goes to ProfileManager and backgroundExecutor to FileTransferManager. Both are
    // ExecutorService, so swapping them still compiles.
    ProfileManager profileManager =
        new ProfileManager(
            new ProfileBackend(connection), messageRepository, conversationStore, requestHandler, executor);
    // The room manager keeps the own JID read here, once, when the ChatService is built.
    RoomManagerImpl roomManager =
        new RoomManagerImpl(
            new MucRoomClient(connection),
            new RoomNameComposer(context, accountStore, dataStore),
            conversationStore,
            gatewayDataStore,
            messageRepository,
            keyblockManager,
            profileManager,
            accountStore.getLabel());
    // Needs both keyblockManager and roomManager, so it must be created after them. This one
    // instance is registered as a plug-in and also drives ChatMessageOutboxItemProcessor, so
    // direct sends and outbox resends share it.
    XmppMessageSender messageSender = new XmppMessageSender(connection, gatewayDataStore, accountStore, keyblockManager, roomManager);
    // The sender, profile manager and room manager were created earlier but are added only here,
    // after the six plug-ins above. It is this add order, not the order of construction, that sets
    // their place in the plug-in sequence.
    connection.addPlugin(messageSender);
    connection.addPlugin(profileManager);
    connection.addPlugin(roomManager);
    // History needs the connection only through XmppHistoryBackend; the manager itself works
    // against the chat provider, the gateway and the message store.
    connection.addPlugin(
        new HistoryManager(
            new XmppHistoryBackend(connection, accountStore, conversationStore, gatewayConfig),
            gatewayConnector,
            conversationStore,
            gatewayDataStore));
    // File transfer runs on backgroundExecutor and takes the connection as a constructor argument
    // as well as being registered on it.
    connection.addPlugin(
        new FileTransferManager(backgroundExecutor, gatewayDataStore, appRegistry, serviceController, connection));
    // The outbox resends what is left to send (text, file and invitation messages, the latter by
    // SMS) and acknowledges delivered messages, when the outbox job processes it.
    DefaultOutboxManager outbox = new DefaultOutboxManager();
    // One timeout manager is shared by the text and file processors through ExpiringItemProcessor.
    // It reports expired items through ExpiredMessageHandler, the notification manager and the
    // shared preferences.
    NotifyingChatMessageTimeoutManager expiry =
        new NotifyingChatMessageTimeoutManager(
            new ExpiredMessageHandler(gatewayDataStore), localStorage.get(), preferences.get(), conversationStore);
    // Four components are registered. The invitation processor is not wrapped in
    // ExpiringItemProcessor, so invitation items skip the timeout manager. The acknowledgement
    // component sends through a MessageStoreProcessor over the connection.
    outbox.addComponents(
        new SendingOutboxComponent(gatewayDataStore, accountStore,
            new ExpiringItemProcessor<>(new ChatMessageOutboxItemProcessor(messageSender, gatewayDataStore), expiry)),
        new FileMessageSendingOutboxComponent(gatewayDataStore, serviceController,
            new ExpiringItemProcessor<>(new FileChatMessageOutboxItemProcessor(sessionStore.get()), expiry)),
        new InviteMessageSendingOutboxComponent(gatewayDataStore, accountStore,
            new InviteChatMessageOutboxItemProcessor(syncController.get(), gatewayDataStore)),
        new AcknowledgementOutboxComponent(gatewayDataStore, new MessageStoreProcessor(connection)));
    // The outbox is added last, once all its components are in place, so it is complete by the
    // time it joins the plug-in sequence.
    connection.addPlugin(outbox);
    return (ChatService)
        Preconditions.checkNotNull(
            connection, "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Forwards every argument by position to the constructor. executor and backgroundExecutor share
   * a type, so their order in both parameter lists must stay matched: executor goes to
   * ProfileManager and backgroundExecutor to FileTransferManager.
   */
  public static Factory<ChatService> create(
      LibraryModule2 module,
      Provider<Context> context,
      Provider<SocketFactory> socketFactory,
      Provider<HostnameVerifier> hostnameVerifier,
      Provider<DisplayNameResolver> dataStore,
      Provider<ChatMessageStore> gatewayDataStore,
      Provider<CryptoDatabase> settings,
      Provider<ChatProvider> gatewayConnector,
      Provider<HistoryDeleteHandler> gatewayConfig,
      Provider<UserPreferences> accountStore,
      Provider<MessageEncryptor> sessionManager,
      Provider<PictureStore<?>> requestHandler,
      Provider<ExecutorService> executor,
      Provider<ExecutorService> backgroundExecutor,
      Provider<FileExchangeUseCase> appRegistry,
      Provider<ChatNotificationManager> localStorage,
      Provider<MediaMimeTypes> tracker,
      Provider<UserDataStore> messageRepository,
      Provider<ChatGateway> conversationStore,
      Provider<TransactionRunner> accountRepository,
      Provider<ChatMessageSender> syncController,
      Provider<ConnectionHelper> serviceController,
      Provider<SharedPreferences> preferences,
      Provider<ServiceConnection> sessionStore,
      Provider<TimeSource> notifier) {
    return new ServiceClientFactory(
        module,
        context,
        socketFactory,
        hostnameVerifier,
        dataStore,
        gatewayDataStore,
        settings,
        gatewayConnector,
        gatewayConfig,
        accountStore,
        sessionManager,
        requestHandler,
        executor,
        backgroundExecutor,
        appRegistry,
        localStorage,
        tracker,
        messageRepository,
        conversationStore,
        accountRepository,
        syncController,
        serviceController,
        preferences,
        sessionStore,
        notifier);
  }
}
