package com.meltarix.portal.mobilemessenger.library.injection;

import android.content.Context;
import android.content.SharedPreferences;

import com.meltarix.portal.mobilemessenger.FileExchangeUseCase;
import com.meltarix.portal.mobilemessenger.crypto.CryptoDatabase;
import com.meltarix.portal.mobilemessenger.encryption.EncryptionHandler;
import com.meltarix.portal.mobilemessenger.crypto.MessageEncryptor;
import com.meltarix.portal.mobilemessenger.gateway.chat.ChatManager;
import com.meltarix.portal.mobilemessenger.gateway.history.ChatProvider;
import com.meltarix.portal.mobilemessenger.gateway.history.HistoryDeleteHandler;
import com.meltarix.portal.mobilemessenger.gateway.data.ChatGateway;
import com.meltarix.portal.mobilemessenger.gateway.data.ChatMessageStore;
import com.meltarix.portal.mobilemessenger.gateway.data.TransactionRunner;
import com.meltarix.portal.mobilemessenger.gateway.data.UserDataStore;
import com.meltarix.portal.mobilemessenger.gateway.event.ChatEventHandler;
import com.meltarix.portal.mobilemessenger.gateway.event.ChatStateHandler;
import com.meltarix.portal.mobilemessenger.gateway.message.MessageReceiver;
import com.meltarix.portal.mobilemessenger.gateway.sending.MessageSender;
import com.meltarix.portal.mobilemessenger.gateway.picture.PictureHandler;
import com.meltarix.portal.mobilemessenger.gateway.messaging.PictureStore;
import com.meltarix.portal.mobilemessenger.gateway.push.dispatcher.DefaultPushDispatcher;
import com.meltarix.portal.mobilemessenger.gateway.push.dispatcher.PushDispatcher;
import com.meltarix.portal.mobilemessenger.gateway.push.filter.ChatEventFilter;
import com.meltarix.portal.mobilemessenger.gateway.push.filter.CombinedFilter;
import com.meltarix.portal.mobilemessenger.gateway.push.filter.ConnectionFilter;
import com.meltarix.portal.mobilemessenger.gateway.push.filter.KnownMessageFilter;
import com.meltarix.portal.mobilemessenger.gateway.push.handler.ConnectionPushHandler;
import com.meltarix.portal.mobilemessenger.gateway.push.handler.MessagePushHandler;
import com.meltarix.portal.mobilemessenger.library.data.DisplayNameResolver;
import com.meltarix.portal.mobilemessenger.library.messaging.BackgroundSyncHandler;
import com.meltarix.portal.mobilemessenger.library.manager.ChatMessageSender;
import com.meltarix.portal.mobilemessenger.library.notification.ChatNotificationManager;
import com.meltarix.portal.mobilemessenger.library.preferences.UserPreferences;
import com.meltarix.portal.mobilemessenger.library.push.filter.NotificationFilter;
import com.meltarix.portal.mobilemessenger.library.push.filter.SenderFilter;
import com.meltarix.portal.mobilemessenger.library.push.filter.ServiceFilter;
import com.meltarix.portal.mobilemessenger.library.push.handler.ServicePushHandler;
import com.meltarix.portal.mobilemessenger.library.push.handler.SyncPushHandler;
import com.meltarix.portal.mobilemessenger.library.service.ConnectionHelper;
import com.meltarix.portal.mobilemessenger.library.service.ServiceConnection;
import com.meltarix.portal.mobilemessenger.library.util.ContactInfoProvider;
import com.meltarix.portal.mobilemessenger.library.avatar.TimeSource;
import com.meltarix.portal.mobilemessenger.mime.MediaMimeTypes;
import com.meltarix.portal.mobilemessenger.xmpp.model.ChatService;
import com.meltarix.portal.mobilemessenger.xmpp.PresenceModule;
import com.meltarix.portal.mobilemessenger.xmpp.TimeSyncModule;
import com.meltarix.portal.mobilemessenger.xmpp.connection.MessageArchiveHandler;
import com.meltarix.portal.mobilemessenger.xmpp.connection.PingHandler;
import com.meltarix.portal.mobilemessenger.xmpp.connection.PresenceSender;
import com.meltarix.portal.mobilemessenger.xmpp.connection.SessionHandler;
import com.meltarix.portal.mobilemessenger.xmpp.connection.StanzaSender;
import com.meltarix.portal.mobilemessenger.xmpp.connection.TimeSyncHandler;
import com.meltarix.portal.mobilemessenger.xmpp.connection.XmppConnection;
import com.meltarix.portal.mobilemessenger.xmpp.connection.extension.history.HistoryRequester;

import java.util.concurrent.ExecutorService;

import javax.inject.Provider;
import javax.net.SocketFactory;
import javax.net.ssl.HostnameVerifier;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Dagger factory for the ChatService. Every get() call builds a new XmppConnection and a new set
 * of handlers. Nothing here caches the result, so any sharing has to come from a scope around this
 * factory.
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
    // All 24 providers are resolved before anything is built. If a provider throws, it does so
    // before a partly wired connection exists.
    Context context = this.context.get();
    SocketFactory socketFactory = this.socketFactory.get();
    HostnameVerifier hostnameVerifier = this.hostnameVerifier.get();
    DisplayNameResolver dataStore = this.dataStore.get();
    ChatMessageStore gatewayDataStore = this.gatewayDataStore.get();
    CryptoDatabase settings = this.settings.get();
    ChatProvider gatewayConnector = this.gatewayConnector.get();
    HistoryDeleteHandler gatewayConfig = this.gatewayConfig.get();
    UserPreferences accountStore = this.accountStore.get();
    MessageEncryptor sessionManager = this.sessionManager.get();
    PictureStore<?> requestHandler = this.requestHandler.get();
    // executor goes to PictureHandler and backgroundExecutor to BackgroundSyncHandler. Both are
    // ExecutorService, so swapping them still compiles.
    ExecutorService executor = this.executor.get();
    ExecutorService backgroundExecutor = this.backgroundExecutor.get();
    FileExchangeUseCase appRegistry = this.appRegistry.get();
    ChatNotificationManager localStorage = this.localStorage.get();
    MediaMimeTypes tracker = this.tracker.get();
    UserDataStore messageRepository = this.messageRepository.get();
    ChatGateway conversationStore = this.conversationStore.get();
    TransactionRunner accountRepository = this.accountRepository.get();
    ChatMessageSender syncController = this.syncController.get();
    ConnectionHelper serviceController = this.serviceController.get();
    SharedPreferences preferences = this.preferences.get();
    ServiceConnection sessionStore = this.sessionStore.get();
    TimeSource notifier = this.notifier.get();

    // Builds the connection and registers every handler on it.
    XmppConnection connection = new XmppConnection(socketFactory, hostnameVerifier);
    // sessionHandler is not registered on the connection here. It is only handed to
    // EncryptionHandler.
    SessionHandler sessionHandler = new SessionHandler(connection, accountStore);
    // encryptionHandler must be built before MessageReceiver and ChatEventHandler, because both
    // take it as a constructor argument.
    EncryptionHandler encryptionHandler =
        new EncryptionHandler(
            conversationStore,
            messageRepository,
            gatewayDataStore,
            settings,
            accountRepository,
            sessionHandler,
            sessionManager,
            tracker);
    connection.register(encryptionHandler);
    // StanzaSender and MessageSender each wrap the same connection. Neither is registered; they
    // only feed the handlers built after them.
    StanzaSender stanzaSender = new StanzaSender(connection);
    PictureHandler pictureHandler =
        new PictureHandler(
            stanzaSender, messageRepository, conversationStore, requestHandler, executor);
    connection.register(pictureHandler);
    connection.register(new PingHandler(connection));
    MessageSender messageSender = new MessageSender(connection);
    ContactInfoProvider contactInfoProvider =
        new ContactInfoProvider(context, accountStore, dataStore);
    // accountStore.getAccount() is called once, while get() runs. MessageReceiver receives that
    // returned value, not the UserPreferences it came from.
    MessageReceiver messageReceiver =
        new MessageReceiver(
            messageSender,
            contactInfoProvider,
            conversationStore,
            gatewayDataStore,
            messageRepository,
            encryptionHandler,
            pictureHandler,
            accountStore.getAccount());
    connection.register(messageReceiver);
    // This ChatEventHandler instance is registered on the connection and also wrapped by
    // ChatEventFilter further down. Both places must use the same object.
    ChatEventHandler chatEventHandler =
        new ChatEventHandler(
            connection, gatewayDataStore, accountStore, encryptionHandler, messageReceiver);
    connection.register(chatEventHandler);
    connection.register(new ChatStateHandler(connection, gatewayDataStore));
    HistoryRequester historyRequester =
        new HistoryRequester(connection, accountStore, conversationStore, gatewayConfig);
    // historyRequester is not registered itself; it reaches the connection only through
    // chatManager.
    ChatManager chatManager =
        new ChatManager(historyRequester, gatewayConnector, conversationStore, gatewayDataStore);
    // messageReceiver is registered on the connection directly and is also a ChatManager listener.
    // It must exist before this line.
    chatManager.listeners.add(messageReceiver);
    connection.register(chatManager);

    // Three push handlers share one NotificationFilter. Each combines it with its own filter: chat
    // events, service, or sender. The connection push handler uses only connectionFilter.
    PushDispatcher pushDispatcher = new DefaultPushDispatcher();
    // knownMessageFilter is used only inside notificationFilter, so every path that includes
    // notificationFilter also checks it.
    KnownMessageFilter knownMessageFilter = new KnownMessageFilter(gatewayDataStore);
    NotificationFilter notificationFilter =
        new NotificationFilter(knownMessageFilter, localStorage, preferences, conversationStore);
    ChatEventFilter chatEventFilter = new ChatEventFilter(chatEventHandler, gatewayDataStore);
    MessagePushHandler messagePushHandler =
        new MessagePushHandler(
            gatewayDataStore,
            accountStore,
            new CombinedFilter<>(chatEventFilter, notificationFilter));
    ServiceFilter serviceFilter = new ServiceFilter(sessionStore);
    ServicePushHandler servicePushHandler =
        new ServicePushHandler(
            gatewayDataStore,
            serviceController,
            new CombinedFilter<>(serviceFilter, notificationFilter));
    SenderFilter senderFilter = new SenderFilter(syncController, gatewayDataStore);
    SyncPushHandler syncPushHandler =
        new SyncPushHandler(
            gatewayDataStore, accountStore, new CombinedFilter<>(senderFilter, notificationFilter));
    ConnectionFilter connectionFilter = new ConnectionFilter(connection);
    // Handlers are set before the dispatcher is registered, so it never sits on the connection
    // without them. The order given here is the order setHandlers receives them.
    pushDispatcher.setHandlers(
        messagePushHandler,
        servicePushHandler,
        syncPushHandler,
        new ConnectionPushHandler(gatewayDataStore, connectionFilter));
    connection.register(pushDispatcher);

    connection.register(new MessageArchiveHandler(connection, gatewayDataStore));
    // Only the TimeSyncModule and PresenceModule wrappers are registered. The handler and sender
    // inside them are not registered on their own.
    TimeSyncHandler timeSyncHandler = new TimeSyncHandler(connection, notifier);
    connection.register(new TimeSyncModule(timeSyncHandler));
    PresenceSender presenceSender = new PresenceSender(connection);
    connection.register(new PresenceModule(presenceSender));
    // This is the only user of backgroundExecutor and appRegistry.
    connection.register(
        new BackgroundSyncHandler(
            backgroundExecutor, gatewayDataStore, appRegistry, serviceController, connection));
    // connection comes straight from new, so this null check never fails. The cast exposes the
    // connection as ChatService.
    return (ChatService)
        Preconditions.checkNotNull(
            connection, "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Stores the providers unresolved. Nothing is looked up until get() runs.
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
