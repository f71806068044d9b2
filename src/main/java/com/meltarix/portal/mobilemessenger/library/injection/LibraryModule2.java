/*
 * Declares the dependency bindings for the messenger library. Static @Provides methods build
 * storage, networking, crypto, notification, image and push objects from other bindings. A few
 * instance methods read the Context, cache directory and pin-lock class captured when
 * Builder.build constructs the module. Methods marked @Singleton yield one shared object per
 * component, while unmarked ones run again on every injection. Several bindings only forward
 * another binding under a second type, such as SharedPreferences to EncryptedSharedPreferences,
 * Clock to TimeSource and AnalyticsTracker to BrainTracker. initNativeLibraries is a plain static
 * method, not a binding, and has to be called directly.
 */
package com.meltarix.portal.mobilemessenger.library.injection;

import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutManager;
import android.database.Cursor;
import android.os.Build;
import android.view.inputmethod.InputMethodManager;

import androidx.core.app.NotificationManagerCompat;

import com.getkeepsafe.relinker.ReLinker;
import com.squareup.okhttp.internal.tls.OkHostnameVerifier;
import com.meltarix.portal.android.lib.cache.FileStorage;
import com.meltarix.portal.android.lib.cache.ResultHandler;
import com.meltarix.portal.emojify.EmojiDetector;
import com.meltarix.portal.mobilemessenger.FileExchangeUseCase;
import com.meltarix.portal.mobilemessenger.crypto.CryptoHelper;
import com.meltarix.portal.mobilemessenger.crypto.MessageEncryptor;
import com.meltarix.portal.mobilemessenger.gateway.MailAccountLookup;
import com.meltarix.portal.mobilemessenger.gateway.ChatRepository;
import com.meltarix.portal.mobilemessenger.gateway.avatar.AvatarFileStore;
import com.meltarix.portal.mobilemessenger.gateway.history.ChatProvider;
import com.meltarix.portal.mobilemessenger.gateway.history.ChatProviderImpl;
import com.meltarix.portal.mobilemessenger.gateway.history.HistoryDeleteHandler;
import com.meltarix.portal.mobilemessenger.gateway.history.HistoryDeleteProcessor;
import com.meltarix.portal.mobilemessenger.gateway.crypto.Curve25519Implementation;
import com.meltarix.portal.mobilemessenger.gateway.crypto.EncryptedSharedPreferences;
import com.meltarix.portal.mobilemessenger.gateway.data.ChatGateway;
import com.meltarix.portal.mobilemessenger.gateway.data.ChatMessageStore;
import com.meltarix.portal.mobilemessenger.gateway.data.DataNotification;
import com.meltarix.portal.mobilemessenger.gateway.data.GatewayDataContract;
import com.meltarix.portal.mobilemessenger.gateway.data.UserDataStore;
import com.meltarix.portal.mobilemessenger.gateway.fileexchange.FileExchangeProvider;
import com.meltarix.portal.mobilemessenger.gateway.fileexchange.JavaFileExchangeProvider;
import com.meltarix.portal.mobilemessenger.gateway.log.Logger2;
import com.meltarix.portal.mobilemessenger.gateway.net.ContactsProvider;
import com.meltarix.portal.mobilemessenger.gateway.net.PhoneNumberFormatter;
import com.meltarix.portal.mobilemessenger.gateway.registration.LoginLogicProvider;
import com.meltarix.portal.mobilemessenger.gateway.socket.HostnameVerifyingSocketFactory;
import com.meltarix.portal.mobilemessenger.gateway.messaging.PictureStore;
import com.meltarix.portal.mobilemessenger.library.R;
import com.meltarix.portal.mobilemessenger.library.pinlock.BasePinLockFragment;
import com.meltarix.portal.mobilemessenger.library.pinlock.PinLockManager;
import com.meltarix.portal.mobilemessenger.library.avatar.AndroidLogPrinter;
import com.meltarix.portal.mobilemessenger.library.avatar.AvatarLoader;
import com.meltarix.portal.mobilemessenger.library.avatar.DateFormatter;
import com.meltarix.portal.mobilemessenger.library.avatar.PreviewCache;
import com.meltarix.portal.mobilemessenger.library.avatar.PreviewDownloader;
import com.meltarix.portal.mobilemessenger.library.avatar.RealClock;
import com.meltarix.portal.mobilemessenger.library.avatar.TimeSource;
import com.meltarix.portal.mobilemessenger.library.crash.CrashOptInCallbackListener;
import com.meltarix.portal.mobilemessenger.library.crash.CrashTrackingPreferences;
import com.meltarix.portal.mobilemessenger.library.crash.sentry.SentryLogAdapter;
import com.meltarix.portal.mobilemessenger.library.data.DisplayNameResolver;
import com.meltarix.portal.mobilemessenger.library.image2.ChatImageLoader;
import com.meltarix.portal.mobilemessenger.library.image2.GifDownloader;
import com.meltarix.portal.mobilemessenger.library.image2.ImageDependencies;
import com.meltarix.portal.mobilemessenger.library.manager.CacheManager;
import com.meltarix.portal.mobilemessenger.library.manager.ChatShortcutUpdater;
import com.meltarix.portal.mobilemessenger.library.manager.ConnectionManager;
import com.meltarix.portal.mobilemessenger.library.manager.DynamicShortcutUpdater;
import com.meltarix.portal.mobilemessenger.library.manager.NoOpShortcutUpdater;
import com.meltarix.portal.mobilemessenger.library.manager.OptInDialogLauncher;
import com.meltarix.portal.mobilemessenger.library.manager.OptInDisplay;
import com.meltarix.portal.mobilemessenger.library.prefs.CacheCleaner;
import com.meltarix.portal.mobilemessenger.library.prefs.CacheCleanupStep;
import com.meltarix.portal.mobilemessenger.library.presenter.ComponentRegistry;
import com.meltarix.portal.mobilemessenger.library.presenter.ConnectionStatePresenter;
import com.meltarix.portal.mobilemessenger.library.service.ConnectionHelper;
import com.meltarix.portal.mobilemessenger.library.service.HidFetchTask;
import com.meltarix.portal.mobilemessenger.library.service.JobManagerProvider;
import com.meltarix.portal.mobilemessenger.library.service.MessageService;
import com.meltarix.portal.mobilemessenger.library.service.ServerConnection;
import com.meltarix.portal.mobilemessenger.library.service.ServiceConnection;
import com.meltarix.portal.mobilemessenger.library.preferences.AppInfo;
import com.meltarix.portal.mobilemessenger.library.preferences.PushRegistrationStore;
import com.meltarix.portal.mobilemessenger.library.preferences.UserPreferences;
import com.meltarix.portal.mobilemessenger.library.tracking.BrainTracker;
import com.meltarix.portal.mobilemessenger.library.tracking.TrackingInfo;
import com.meltarix.portal.mobilemessenger.library.tracking2.PlaybackListener;
import com.meltarix.portal.mobilemessenger.library.chat.AndroidChatDisplayProvider;
import com.meltarix.portal.mobilemessenger.library.chat.ChatDisplayProvider;
import com.meltarix.portal.mobilemessenger.library.notify.UserProfile;
import com.meltarix.portal.mobilemessenger.library.notify.UserProfileImpl;
import com.meltarix.portal.mobilemessenger.mime.MediaMimeTypes;
import com.meltarix.portal.ogparser.OpenGraphParser;
import com.meltarix.portal.ogparser.downloader.Downloader;
import com.meltarix.portal.ogparser.downloader.UrlDownloader;
import com.meltarix.portal.ogparser.log.OgParserLog;
import com.meltarix.portal.ogparser.parser.HtmlMetadataParser;
import com.meltarix.portal.ogparser.parser.MetadataParser;
import com.meltarix.portal.giphy.GiphyService;
import com.meltarix.portal.mobilemessenger.common.Clock;
import com.meltarix.portal.mobilemessenger.crypto.CryptoDatabase;
import com.meltarix.portal.mobilemessenger.gateway.data.TransactionRunner;
import com.meltarix.portal.mobilemessenger.gateway.AnalyticsTracker;
import com.meltarix.portal.mobilemessenger.library.avatar.PictureSaver;
import com.meltarix.portal.mobilemessenger.library.manager.ChatMessageSender;
import com.meltarix.portal.mobilemessenger.library.manager.GiphySearchManager;
import com.meltarix.portal.mobilemessenger.library.notification.ChatNotificationManager;
import com.meltarix.portal.mobilemessenger.library.notification.NotificationBuilder;
import com.meltarix.portal.mobilemessenger.library.notification.NotificationDispatcherFactory;
import com.meltarix.portal.mobilemessenger.library.notification.NotificationManagerCompatFactory;
import com.meltarix.portal.mobilemessenger.library.notification.NotificationManagerFactory;
import com.meltarix.portal.mobilemessenger.library.notification.NotificationPreferences;
import com.meltarix.portal.mobilemessenger.library.notification.PreferencesStoreFactory;
import com.meltarix.portal.mobilemessenger.library.push.ContactStore;
import com.meltarix.portal.mobilemessenger.library.push.NewContactPushProcessor;
import com.meltarix.portal.mobilemessenger.library.push.NewMessagePushProcessor;
import com.meltarix.portal.mobilemessenger.library.push.PushProcessor;
import com.meltarix.portal.mobilemessenger.library.service.JobTask;
import com.meltarix.portal.mobilemessenger.library.service.PushTokenJob;
import com.meltarix.portal.mobilemessenger.library.storage.PushCallbacks;
import com.meltarix.portal.mobilemessenger.library.storage.PushHandler;
import com.meltarix.portal.mobilemessenger.library.sync2.OnlineStatusSync;
import com.meltarix.portal.mobilemessenger.library.sync2.OnlineStatusSyncer;
import com.meltarix.portal.mobilemessenger.library.sync2.OnlineStatusSyncerFactory;
import com.meltarix.portal.mobilemessenger.library.ui.adapter.GiphyChooserAdapter;
import com.meltarix.portal.mobilemessenger.library.ui.misc.ContainerScrollingManager;
import com.meltarix.portal.mobilemessenger.xmpp.model.ChatService;
import com.squareup.picasso.Picasso;

import dagger.Lazy;
import dagger.Module;
import dagger.Provides;
import dagger.multibindings.ClassKey;
import dagger.multibindings.IntoMap;
import dagger.multibindings.IntoSet;

import io.michaelrocks.libphonenumber.android.PhoneNumberUtil;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import javax.inject.Named;
import javax.inject.Provider;
import javax.inject.Singleton;
import javax.net.SocketFactory;
import javax.net.ssl.HostnameVerifier;

import net.sqlcipher.database.SQLiteDatabase;

import okhttp3.Cache;
import okhttp3.OkHttpClient;

import org.greenrobot.eventbus.EventBus;

/**
 * Static providers need no instance, but the instance methods and the factory delegations below
 * pass this. The component therefore needs a module object, made through Builder or a subclass,
 * since the constructor is protected.
 */
@Module
public class LibraryModule2 {

    /**
     * Guarded by the class lock that the synchronized initNativeLibraries takes. It is set to true
     * only after both native loads have returned.
     */
    private static boolean librariesLoaded;
    /**
     * Holds the application context, because the constructor calls getApplicationContext.
     * ContextFactory returns this field for every Context injection.
     */
    public final Context appContext;
    /**
     * Public and unsynchronized; provideMessengerSettingsInitialized reports its current value to
     * each injection site.
     */
    public boolean userPreferencesProvided;
    /**
     * Cache directory chosen by Builder.build, which defaults it to the context's own cache
     * directory.
     */
    final File cacheDir;
    /**
     * Pin-lock screen class handed in through Builder.applicationClass. It may be null, since
     * build does not check it.
     */
    final Class<? extends BasePinLockFragment> pinLockFragmentClass;

    /**
     * Precondition: context must be non-null, because getApplicationContext is called on it right
     * away. The other two arguments are stored as given.
     */
    protected LibraryModule2(Context context, Class<? extends BasePinLockFragment> pinLockFragmentClass, File cacheDir) {
        this.appContext = context.getApplicationContext();
        this.cacheDir = cacheDir;
        this.pinLockFragmentClass = pinLockFragmentClass;
    }

    /**
     * Lazy delays building the ResultHandler until the adapter first asks for it, then reuses that
     * one instance.
     */
    @Singleton
    @Provides
    public static SentryLogAdapter provideSentryLogAdapter(Lazy<ResultHandler> resultHandler) {
        return new SentryLogAdapter(resultHandler);
    }

    @Singleton
    @Provides
    public static AndroidLogPrinter provideLogPrinter() {
        return new AndroidLogPrinter();
    }

    /**
     * Unscoped, so every injection gets its own OptInDialogLauncher for the given context.
     */
    @Provides
    public static OptInDisplay provideOptInDisplay(Context context) {
        return new OptInDialogLauncher(context);
    }

    @Provides
    public static CrashTrackingPreferences provideCrashTrackingPreferences(Context context) {
        return new CrashTrackingPreferences(context);
    }

    /**
     * Only the crash-tracking preferences are lazy. UserPreferences and ResultHandler are resolved
     * before the listener is constructed.
     */
    @Provides
    public static CrashOptInCallbackListener provideCrashOptInCallbackListener(
            Lazy<CrashTrackingPreferences> preferencesProvider, UserPreferences userPreferences, ResultHandler resultHandler
    ) {
        return new CrashOptInCallbackListener(preferencesProvider, userPreferences, resultHandler);
    }

    @Named("BasicThreadExecutor")
    @Singleton
    @Provides
    public static ScheduledExecutorService provideBasicThreadExecutor() {
        // Runs on one worker thread, so tasks never overlap and a delayed task waits behind any
        // task already running.
        return Executors.newSingleThreadScheduledExecutor();
    }

    @Named("CachedExecutor")
    @Singleton
    @Provides
    public static ExecutorService provideCachedExecutor() {
        // Threads are created on demand and idle ones are reused, so bursts of work run in
        // parallel with no fixed thread limit.
        return Executors.newCachedThreadPool();
    }

    @Named("FileThreadExecutor")
    @Singleton
    @Provides
    public static ExecutorService provideFileThreadExecutor() {
        // A scheduled single-thread executor exposed only as ExecutorService. File work submitted
        // here runs one task at a time, in submission order.
        return Executors.newSingleThreadScheduledExecutor();
    }

    /**
     * Binds the wildcard PictureStore<?> to one AvatarFileStore over the shared FileStorage.
     * ChatService receives it through a Provider.
     */
    @Singleton
    @Provides
    public static PictureStore<?> provideAvatarFileStore(FileStorage fileStorage) {
        return new AvatarFileStore(fileStorage);
    }

    /**
     * Unscoped, so each injection constructs a new MessageService. The SharedPreferences here are
     * the encrypted store bound by provideSharedPreferences.
     */
    @Provides
    static MessageService provideMessageService(UserPreferences userPreferences, ChatMessageStore messageStore,
            SharedPreferences sharedPreferences, ConnectionHelper connectionHelper) {
        return new MessageService(userPreferences, messageStore, sharedPreferences, connectionHelper);
    }

    /**
     * MailAccountLookup is served by a ContactsProvider built from the context and the phone
     * number formatter. GatewayFactory calls this method.
     */
    @Provides
    public static MailAccountLookup provideGatewayClient(Context context, PhoneNumberFormatter phoneNumberFormatter) {
        return new ContactsProvider(context, phoneNumberFormatter);
    }

    @Provides
    public static SocketFactory provideSocketFactory(Context context, HostnameVerifier hostnameVerifier) {
        // The second argument comes from the boolean resource require_xmpps_port, so the value
        // follows the app's resource configuration, not code.
        return new HostnameVerifyingSocketFactory(hostnameVerifier,
                context.getResources().getBoolean(R.bool.require_xmpps_port));
    }

    @Provides
    public static HostnameVerifier provideHostnameVerifier() {
        // Every injection returns the same OkHostnameVerifier.INSTANCE. provideSocketFactory and
        // ChatService receive it through this binding.
        return OkHostnameVerifier.INSTANCE;
    }

    /**
     * Binds ChatProvider to a new ChatProviderImpl per injection, over the chat gateway, message
     * store and data contract.
     */
    @Provides
    public static ChatProvider provideChatProvider(ChatGateway chatGateway,
                                     ChatMessageStore chatMessageStore,
                                     GatewayDataContract gatewayDataContract) {
        return new ChatProviderImpl(chatGateway, chatMessageStore, gatewayDataContract);
    }

    /**
     * HistoryDeleteHandler is served by a new HistoryDeleteProcessor per injection, built over the
     * same gateway and message store.
     */
    @Provides
    public static HistoryDeleteHandler provideHistoryDeleteHandler(ChatGateway chatGateway,
            ChatMessageStore chatMessageStore) {
        return new HistoryDeleteProcessor(chatGateway, chatMessageStore);
    }

    /**
     * Singleton, so the client info read below is taken once, when the provider is first built, and
     * passed as a plain value.
     */
    @Singleton
    @Provides
    static FileExchangeProvider provideFileExchangeProvider(CacheManager cacheManager,
                                              UserPreferences userPreferences,
                                              CryptoHelper cryptoHelper,
                                              ChatMessageStore chatMessageStore) {
        // A change to the client info after the first build does not reach the provider, which was
        // given the string itself.
        String clientInfo = userPreferences.getClientInfo();
            File cacheDir = cacheManager.getCacheDirectory();
        // cacheDir comes from the CacheManager, while regular files go in a messenger-regular
        // folder under the app's files directory.
        File fileDir = new File(cacheManager.storageDirectories.getFilesDir(), "messenger-regular");
        // On first build the folder is created if absent, along with any missing parent folders,
        // before the provider is handed the path.
        if (!fileDir.exists()) {
            fileDir.mkdirs();
        }
        // The provider gets the crypto helper and message store directly, plus the two directories
        // computed above.
        return new JavaFileExchangeProvider(clientInfo, cacheDir, fileDir, cryptoHelper, chatMessageStore);
    }

    /**
     * One AppInfo per component, shared with PushRegistrationStore and the UserPreferences
     * factory.
     */
    @Singleton
    @Provides
    public static AppInfo provideAppInfo(Context context) {
        return new AppInfo(context);
    }

    @Provides
    public static EventBus provideEventBus() {
        // EventBus.getDefault returns the library's process-wide bus, so all posters and
        // subscribers share it even though this binding is unscoped.
        return EventBus.getDefault();
    }

    @Singleton
    @Provides
    static FileExchangeUseCase provideMessengerCore(ChatMessageStore chatMessageStore,
                                             ChatGateway chatGateway,
                                             MediaMimeTypes mediaMimeTypes,
                                             FileExchangeProvider fileExchangeProvider) {
        // The constructor order differs from the parameter order: the file exchange provider is
        // passed before the MIME types.
        return new FileExchangeUseCase(chatMessageStore, chatGateway, fileExchangeProvider, mediaMimeTypes);
    }

    @Singleton
    @Provides
    public static TimeSource provideTimeSource() {
        // The one RealClock per component. provideClock hands out the same object as a Clock.
        return new RealClock();
    }

    @Singleton
    @Provides
    static ConnectionManager provideConnectionManager(UserPreferences userPreferences) {
        // Singleton manager over UserPreferences. provideServiceConnectionManager receives it as
        // oldConnectionManager.
        return new ConnectionManager(userPreferences);
    }

    // Loads the SQLCipher and Curve25519 native libraries through ReLinker, once per process.
    public static synchronized void initNativeLibraries(Context context) {
        // The flag is checked under the class lock, so concurrent callers load the libraries only
        // once. If a load throws, the flag stays false and the next call tries again.
        if (!librariesLoaded) {
            // ReLinker messages go to logRelinker, and both libraries below are loaded with this
            // same logger.
            ReLinker.Logger logger = LibraryModule2::logRelinker;
            // SQLCipher supplies the names of the libraries it needs, and the callback makes
            // ReLinker do each load.
            SQLiteDatabase.loadLibs(context, relinkerLibraries -> LibraryModule2.loadRelinkerLibraries(logger, context, relinkerLibraries));
            Curve25519Implementation.loadNativeLibrary(context, logger);
            librariesLoaded = true;
        }
    }

    private static void logRelinker(String message) {
        // Every ReLinker message is logged at info level under the ReLinker tag.
        Logger2.info2("ReLinker", message);
    }

    private static void loadRelinkerLibraries(ReLinker.Logger logger,
                                              Context context, String[] libraryNames) {
        // Loads each name in the order SQLCipher gives them; an empty array loads nothing.
        for (String libraryName : libraryNames) {
            ReLinker.log(logger).loadLibrary(context, libraryName);
        }
    }

    /**
     * Singleton, so it keeps the GifDownloader injected when the loader was first built, not a
     * fresh one per use.
     */
    @Singleton
    @Provides
    public static ChatImageLoader provideChatImageLoader(Context context,
                                           ChatMessageStore chatMessageStore,
                                           ServiceConnection serviceConnection,
                                           FileStorage fileStorage,
                                           CryptoHelper cryptoHelper,
                                           GifDownloader gifDownloader,
                                           MediaMimeTypes mediaMimeTypes) {
        // The loader is given the FileStorage cache directory, the same root under which
        // provideHttpCache makes its http-cache folder.
        return new ChatImageLoader(context, chatMessageStore, serviceConnection, gifDownloader,
                fileStorage.getCacheDir(), cryptoHelper, mediaMimeTypes);
    }

    @Provides
    public static GifDownloader provideGifDownloader() {
        // Each GifDownloader gets its own new OkHttpClient, separate from the singleton
        // OkHttpClient binding.
        return new GifDownloader(new OkHttpClient());
    }

    @Provides
    public static ImageDependencies provideImageDependencies(GifDownloader gifDownloader, CacheManager cacheManager) {
        // Unscoped, like GifDownloader, so these dependencies hold a different downloader from the
        // one inside ChatImageLoader.
        return new ImageDependencies(gifDownloader, cacheManager);
    }

    /**
     * Instance methods such as this read appContext, so Dagger needs the module object to call
     * them. The system service is looked up on each injection.
     */
    @Provides
    public final InputMethodManager getInputMethodManager() {
        return (InputMethodManager) this.appContext.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    /**
     * Returns the application context's package manager on each injection.
     */
    @Provides
    public final PackageManager getPackageManager() {
        return this.appContext.getPackageManager();
    }

    @Provides
    public static PushRegistrationStore providePushRegistrationStore(SharedPreferences preferences,
                                                       AppInfo appInfo) {
        // Unscoped store over the encrypted SharedPreferences and the singleton AppInfo.
        return new PushRegistrationStore(preferences, appInfo);
    }

    @Singleton
    @Provides
    public static CacheManager provideCacheManager(Context context, FileStorage fileStorage) {
        return new CacheManager(context, fileStorage);
    }

    @Provides
    public static AvatarLoader provideAvatarLoader(Context context, UserDataStore userStore,
            Lazy<ChatImageLoader> chatImageLoader) {
        return new AvatarLoader(context, userStore, chatImageLoader);
    }

    @Provides
    public static DisplayNameResolver provideDisplayNameResolver(Context context, UserDataStore userStore) {
        // Unscoped; each resolver is built from the context and the user store.
        return new DisplayNameResolver(context, userStore);
    }

    @Provides
    public static ChatDisplayProvider provideChatDisplayProvider(Context context,
                                                   UserDataStore userStore,
                                                   ChatGateway chatGateway,
                                                   DisplayNameResolver resolver,
                                                   DateFormatter dateFormatter) {
        // Binds ChatDisplayProvider to AndroidChatDisplayProvider, which gets the name resolver
        // and date formatter alongside the stores.
        return new AndroidChatDisplayProvider(context, userStore, chatGateway, resolver, dateFormatter);
    }

    @Singleton
    @Provides
    public static CacheCleanupStep provideCacheCleanupStep(Context context,
                                             CacheManager cacheManager,
                                             ChatRepository<androidx.loader.content.CursorLoader, Cursor> vcardRepository,
                                             UserPreferences userPreferences,
                                             MessageEncryptor messageEncryptor,
                                             TrackingInfo trackingInfo,
                                             BrainTracker brainTracker,
                                             PushRegistrationStore pushRegistrationStore,
                                             SharedPreferences preferences,
                                             JobManagerProvider jobManagerProvider,
                                             OkHttpClient okHttpClient,
                                             PlaybackListener playbackListener,
                                             Lazy<DynamicShortcutUpdater> updaterProvider) {
        // CacheCleaner receives all these collaborators. The shortcut updater stays Lazy, so
        // building the cleanup step neither runs provideShortcutNotifier nor queries
        // ShortcutManager.
        return new CacheCleaner(context, cacheManager, vcardRepository,
                userPreferences, messageEncryptor, trackingInfo, brainTracker, pushRegistrationStore, preferences, jobManagerProvider, okHttpClient, playbackListener, updaterProvider);
    }

    @Provides
    public static PhoneNumberFormatter providePhoneNumberFormatter(Context context) {
        // Unscoped, so each formatter wraps a new PhoneNumberUtil created from the context.
        return new PhoneNumberFormatter(PhoneNumberUtil.createInstance(context));
    }

    @Singleton
    @Provides
    public static PreviewCache providePreviewCache(Downloader downloader) {
        // The parser config is filled in field by field, then read back into d and p before the
        // OpenGraphParser is built.
        OpenGraphParser.ParserConfig config = new OpenGraphParser.ParserConfig();
        config.downloader = downloader;
        HtmlMetadataParser parser = new HtmlMetadataParser();
        config.parser = parser;
        // With cacheEnabled false, the next line also switches the parser's shared log off, since
        // it passes the same flag.
        config.cacheEnabled = false;
        OgParserLog.instance.setEnabled(config.cacheEnabled);
        // For example, d is the injected PreviewDownloader and p is the HtmlMetadataParser created
        // just above, so neither fallback on the return line is taken in this method.
        Downloader d = config.downloader;
        MetadataParser p = config.parser;
        // falls back to the default downloader and parser when none is set
        return new PreviewCache(new OpenGraphParser(d != null ? d : new UrlDownloader(), p != null ? p : new HtmlMetadataParser(), (byte) 0));
    }

    @Singleton
    @Provides
    static Downloader provideDownloader() {
        // Singleton PreviewDownloader, used as the downloader inside PreviewCache.
        return new PreviewDownloader();
    }

    @Singleton
    @Provides
    public static ComponentRegistry provideComponentRegistry() {
        // One registry per component. provideConnectionStatePresenter passes it to
        // SingletonProvider.
        return new ComponentRegistry();
    }

    /**
     * Maximum size of the HTTP response cache: 5 * 1024 * 1024 = 5,242,880 bytes, that is 5 MiB.
     */
    static final long HTTP_CACHE_SIZE = 5 * 1024 * 1024;

    @Singleton
    @Provides
    public static EmojiDetector provideEmojiProcessor() {
        // One EmojiDetector shared across the component.
        return new EmojiDetector();
    }

    @Named("http-cache")
    @Singleton
    @Provides
    public static Cache provideHttpCache(FileStorage files) {
        // The cache lives in an http-cache folder under the FileStorage cache directory. The
        // folder is created if missing, before OkHttp's Cache is built over it.
        final File f = new File(files.getCacheDir(), "http-cache");
        if (!f.exists()) {
            f.mkdirs();
        }
        // Singleton, so one Cache object owns the folder. The @Named tag lets GiphyService ask for
        // exactly this cache.
        return new Cache(f, HTTP_CACHE_SIZE);
    }

    @Provides
    static MediaMimeTypes provideMediaMimeTypes() {
        // Unscoped, so each injection gets a new MediaMimeTypes.
        return new MediaMimeTypes();
    }


    @Singleton
    @Provides
    static com.meltarix.portal.mobilemessenger.library.service.ConnectionManager provideServiceConnectionManager(UserPreferences userPreferences,
                                                      ServerConnection serverConnection,
                                                      ConnectionManager oldConnectionManager,
                                                      ConnectionHelper connectionHelper, Context appContext) {
        // The constructor order differs from the parameter list: connectionHelper is passed before
        // oldConnectionManager.
        return new com.meltarix.portal.mobilemessenger.library.service.ConnectionManager(userPreferences, serverConnection, connectionHelper, oldConnectionManager, appContext);
    }

    @Provides
    static HidFetchTask provideHidFetchTask(LoginLogicProvider loginLogicProvider,
                                     UserPreferences userPreferences) {
        // Unscoped; a new task is built per injection from the login logic provider and user
        // preferences.
        return new HidFetchTask(loginLogicProvider, userPreferences);
    }

    @Singleton
    @TargetApi(Build.VERSION_CODES.N_MR1)
    @Provides
    static DynamicShortcutUpdater provideShortcutNotifier(Context appContext,
                                                   ChatGateway chatGateway,
                                                   DataNotification dataNotification,
                                                   AvatarLoader avatarLoader,
                                                   DisplayNameResolver displayNameResolver) {
        // Dynamic shortcuts exist only from API 25 (N_MR1). Older devices get a
        // NoOpShortcutUpdater, and no ShortcutManager lookup is made.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
            return new NoOpShortcutUpdater();
        } else {
            // @TargetApi only quiets lint; the version check above is what keeps this
            // ShortcutManager call off older versions.
            final ShortcutManager shortcutManager = (ShortcutManager) appContext.getSystemService(Context.SHORTCUT_SERVICE);
            // three shortcut slots are kept free
            int maxShortcuts = shortcutManager.getMaxShortcutCountPerActivity() - 3;
            // Worked example for maxShortcuts: if the system allows 5 shortcuts per activity, the
            // updater is told it may use 5 - 3 = 2.
            return new ChatShortcutUpdater(shortcutManager, chatGateway, appContext, maxShortcuts, dataNotification,
                    avatarLoader, displayNameResolver);
        }
    }

    @Provides
    static UserProfile provideUserProfile(UserPreferences userPreferences,
                                       UserDataStore userStore,
                                       ServiceConnection serviceConnection,
                                       TimeSource timeSource) {
        // Unscoped UserProfileImpl over preferences, user store, service connection and the shared
        // clock.
        return new UserProfileImpl(userPreferences, userStore, serviceConnection, timeSource);
    }

    @Provides
    public static SharedPreferences provideSharedPreferences(EncryptedSharedPreferences encryptedSharedPreferences) {
        // No new object is made: SharedPreferences injections get the EncryptedSharedPreferences
        // binding itself, so every consumer reads and writes through it.
        return encryptedSharedPreferences;
    }

    /**
     * Fields are set directly before build. context is required, while applicationClass and
     * cacheDir are optional.
     */
    public static final class Builder {
        public Context context;
        public Class<? extends BasePinLockFragment> applicationClass;
        public File cacheDir;

        public final LibraryModule2 build() {
            // A null cacheDir falls back to context.getCacheDir(). A null context throws a
            // NullPointerException here, or in the constructor if cacheDir was set.
            if (this.cacheDir == null) {
                this.cacheDir = this.context.getCacheDir();
            }
            // applicationClass becomes the module's pinLockFragmentClass.
            return new LibraryModule2(this.context, this.applicationClass, this.cacheDir);
        }
    }

    @Provides
    Context provideContext() {
        // Goes through ContextFactory, so a null appContext fails with the non-@Nullable message
        // instead of being injected.
        return ContextFactory.create(this).get();
    }

    @Provides
    @Singleton
    OkHttpClient provideOkHttpClient() {
        // Singleton: the client built by HttpClientFactory for this module is shared by every
        // OkHttpClient injection, including CacheCleanupStep.
        return HttpClientFactory.create(this).get();
    }

    @Provides
    @Named("pinLockManagerClass")
    Class<? extends BasePinLockFragment> providePinLockManagerClass() {
        // Supplied by LibraryDefaultActivityFactory for this module, under the pinLockManagerClass
        // name.
        return LibraryDefaultActivityFactory.create(this).get();
    }

    @Provides
    @Singleton
    UserPreferences provideUserPreferences(Provider<Context> context, Provider<SharedPreferences> preferences,
            Provider<AppInfo> appInfo) {
        // Dependencies are forwarded as Providers to ProvidePreferenceStoreFactory, and @Singleton
        // makes the resulting UserPreferences one per component.
        return ProvidePreferenceStoreFactory.create(this, context, preferences, appInfo).get();
    }

    /**
     * Unscoped, so each injection reads the flag as it stands then.
     */
    @Provides
    @Named("messengerSettingsInitialized")
    boolean provideMessengerSettingsInitialized() {
        // Starts false, and this class does not write it, so the value depends on whoever sets the
        // public field before injection.
        return userPreferencesProvided;
    }

    @Provides
    @Singleton
    BrainTracker provideBrainTracker(Provider<Context> context, Provider<UserPreferences> userPreferences,
            Provider<TrackingInfo> trackingInfo) {
        // One BrainTracker per component, built by ContactDatabaseFactory. provideAnalyticsTracker
        // hands out the same object.
        return ContactDatabaseFactory.create(this, context, userPreferences, trackingInfo).get();
    }

    @Provides
    PictureSaver providePictureSaver(Provider<ChatImageLoader> imageLoader, Provider<TimeSource> timeSource) {
        // Unscoped; the image loader and clock are passed as Providers to LibraryNetworkFactory.
        return LibraryNetworkFactory.create(this, imageLoader, timeSource).get();
    }

    /**
     * One ChatService, and so one XMPP connection, for the whole component.
     */
    @Provides
    @Singleton
    ChatService provideChatService(Provider<Context> context, Provider<SocketFactory> socketFactory,
            Provider<HostnameVerifier> hostnameVerifier, Provider<DisplayNameResolver> displayNameResolver,
            Provider<ChatMessageStore> chatMessageStore, Provider<CryptoDatabase> cryptoDatabase,
            Provider<ChatProvider> chatProvider, Provider<HistoryDeleteHandler> historyDeleteHandler,
            Provider<UserPreferences> userPreferences, Provider<MessageEncryptor> messageEncryptor,
            Provider<PictureStore<?>> pictureStore, @Named("CachedExecutor") Provider<ExecutorService> executor,
            @Named("FileThreadExecutor") Provider<ExecutorService> fileExecutor,
            Provider<FileExchangeUseCase> fileExchangeUseCase, Provider<ChatNotificationManager> notificationManager,
            Provider<MediaMimeTypes> mediaMimeTypes, Provider<UserDataStore> userDataStore,
            Provider<ChatGateway> chatGateway, Provider<TransactionRunner> transactionRunner,
            Provider<ChatMessageSender> chatMessageSender, Provider<ConnectionHelper> connectionHelper,
            Provider<SharedPreferences> preferences, Provider<ServiceConnection> serviceConnection,
            Provider<TimeSource> timeSource) {
        // All 24 providers are passed to ServiceClientFactory with this module, without calling
        // get on any of them. The two executors are chosen by name: CachedExecutor and
        // FileThreadExecutor.
        return ServiceClientFactory.create(this, context, socketFactory, hostnameVerifier, displayNameResolver,
                chatMessageStore, cryptoDatabase, chatProvider, historyDeleteHandler, userPreferences,
                messageEncryptor, pictureStore, executor, fileExecutor, fileExchangeUseCase, notificationManager,
                mediaMimeTypes, userDataStore, chatGateway, transactionRunner, chatMessageSender, connectionHelper,
                preferences, serviceConnection, timeSource).get();
    }

    @Provides
    static GiphyService provideGiphyService(@Named("http-cache") Provider<Cache> cache) {
        // Receives the 5 MiB http-cache through its named Provider.
        return GiphyClientFactory.create(cache).get();
    }

    @Provides
    static GiphySearchManager provideGiphySearchManager(Provider<GiphyService> giphyService) {
        // Unscoped; the manager factory gets a Provider of GiphyService.
        return GiphyImageFactory.create(giphyService).get();
    }

    @Provides
    static GiphyChooserAdapter provideGiphyChooserAdapter(Provider<ChatImageLoader> imageLoader) {
        // A new adapter per injection, given a Provider of the singleton ChatImageLoader.
        return AdapterFactory.create(imageLoader).get();
    }

    @Provides
    static ContactStore provideContactStore(Provider<Context> context, Provider<TimeSource> timeSource) {
        // Built on every injection by ContactStoreFactory, from a Provider-wrapped context and
        // clock.
        return ContactStoreFactory.create(context, timeSource).get();
    }

    @Provides
    static ContainerScrollingManager provideContainerScrollingManager() {
        return MiscFactory.create();
    }

    @Provides
    static Picasso providePicasso(ChatImageLoader imageLoader) {
        // Unscoped Picasso binding, built by PicassoFactory around the singleton ChatImageLoader.
        return PicassoFactory.create(imageLoader);
    }

    /**
     * One presenter per registry, shared by the chat and chat-list screens.
     */
    @Provides
    static ConnectionStatePresenter provideConnectionStatePresenter(ComponentRegistry componentRegistry,
            ServiceConnection serviceConnection, Context context) {
        // The binding is unscoped, so any reuse comes from SingletonProvider.getOrCreateSingleton,
        // which is given the singleton ComponentRegistry.
        return SingletonProvider.getOrCreateSingleton(componentRegistry, serviceConnection, context);
    }

    /**
     * The messaging services reach the push entry points through the component; one handler keeps
     * the pending registration.
     */
    @Provides
    @Singleton
    static PushCallbacks providePushCallbacks(PushHandler pushHandler) {
        // Returns the injected PushHandler as a PushCallbacks. @Singleton caches that first
        // instance for later PushCallbacks requests.
        return pushHandler;
    }

    @Provides
    @Named("PushToken")
    static JobTask providePushTokenTask(PushTokenJob pushTokenJob) {
        // The PushToken name separates this JobTask from others; the task is the PushTokenJob
        // itself.
        return pushTokenJob;
    }

    @Provides
    static Clock provideClock(TimeSource timeSource) {
        // Clock requests resolve to the singleton TimeSource, so they share the RealClock from
        // provideTimeSource.
        return timeSource;
    }

    @Provides
    static AnalyticsTracker provideAnalyticsTracker(BrainTracker brainTracker) {
        // AnalyticsTracker requests get the singleton BrainTracker.
        return brainTracker;
    }

    /**
     * Each notification binding here is unscoped and defers to its factory, passing
     * Provider-wrapped arguments.
     */
    @Provides
    static NotificationManagerCompat provideNotificationManagerCompat(Provider<Context> context) {
        return NotificationManagerCompatFactory.create(context).get();
    }

    @Provides
    static NotificationManager provideNotificationManager(Provider<Context> context) {
        return NotificationManagerFactory.create(context).get();
    }

    @Provides
    static NotificationPreferences provideNotificationPreferences(Provider<Context> context) {
        return PreferencesStoreFactory.create(context).get();
    }

    @Provides
    static NotificationBuilder provideNotificationBuilder(Provider<Context> context,
            Provider<PinLockManager> pinLockManager, Provider<MediaMimeTypes> mediaMimeTypes,
            Provider<NotificationManager> notificationManager, Provider<NotificationPreferences> preferences,
            Provider<UserPreferences> userPreferences, Provider<TimeSource> timeSource) {
        // The dispatcher factory is given seven Providers, including those for the
        // NotificationManager and NotificationPreferences bindings above.
        return NotificationDispatcherFactory.create(context, pinLockManager, mediaMimeTypes, notificationManager,
                preferences, userPreferences, timeSource).get();
    }

    /**
     * The synchronizers ServerConnection runs after each login, keyed by their class.
     */
    @Provides
    @IntoMap
    @ClassKey(OnlineStatusSyncer.class)
    static OnlineStatusSync provideOnlineStatusSyncer(Provider<UserPreferences> userPreferences) {
        // The map key is OnlineStatusSyncer.class, so a second contribution with the same key
        // would make Dagger fail the build.
        return OnlineStatusSyncerFactory.create(userPreferences).get();
    }

    /**
     * The processors PushPayloadHandler offers each push payload to.
     */
    @Provides
    @IntoSet
    static PushProcessor provideNewMessagePushProcessor(NewMessagePushProcessor processor) {
        // Contributes to the Set<PushProcessor>. The processor comes from its own binding and is
        // passed through unchanged.
        return processor;
    }

    @Provides
    @IntoSet
    static PushProcessor provideNewContactPushProcessor(NewContactPushProcessor processor) {
        // Adds a second member to the same set, so the set holds both the message and the contact
        // processors.
        return processor;
    }
}
