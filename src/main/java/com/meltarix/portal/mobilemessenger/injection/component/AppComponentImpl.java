/*
 * Wires the messenger's object graph. A Builder collects module objects. The private constructor
 * turns them into provider fields, each built from providers assigned above it, so the order of
 * assignment follows the order of dependencies. One cycle, between the connection service and its
 * launcher, is closed by assigning a placeholder first and completing it once the service provider
 * exists. Accessor and inject methods then read these providers or assemble new objects on each
 * call. Nested components for chat, adapter delegates, Giphy, lock screen, sharing, profile
 * editing and conversations read the same outer provider fields instead of building their own.
 */
package com.meltarix.portal.mobilemessenger.injection.component;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.util.SparseBooleanArray;
import android.view.inputmethod.InputMethodManager;

import com.squareup.picasso.Picasso;
import com.meltarix.portal.android.lib.forceupdate.ForceUpdateChecker;
import com.meltarix.portal.android.lib.monitoring.logging.CrashReporter;
import com.meltarix.portal.android.lib.monitoring.logging.EventLogger;
import com.meltarix.portal.android.lib.monitoring.logging.MonitoringConfig;
import com.meltarix.portal.android.lib.monitoring.tracking.EventTracker;
import com.meltarix.portal.android.lib.monitoring.tracking.PageTracker;
import com.meltarix.portal.android.lib.monitoring.tracking.TrackingConsent;
import com.meltarix.portal.android.lib.monitoring.tracking.TrackingDispatcher;
import com.meltarix.portal.emojify.EmojiProvider;
import com.meltarix.portal.giphy.GiphyClient;
import com.meltarix.portal.k9ui.chips.RecipientChipView;
import com.meltarix.portal.mobilemessenger.MessengerApplication;
import com.meltarix.portal.mobilemessenger.MessengerController;
import com.meltarix.portal.mobilemessenger.connection.XmppConnection;
import com.meltarix.portal.mobilemessenger.core.ChatStore;
import com.meltarix.portal.mobilemessenger.core.CryptoManager;
import com.meltarix.portal.mobilemessenger.core.DeviceKeyStore;
import com.meltarix.portal.mobilemessenger.core.KeyManager;
import com.meltarix.portal.mobilemessenger.core.SecretKeyStore;
import com.meltarix.portal.mobilemessenger.executor.AppExecutors;
import com.meltarix.portal.mobilemessenger.gateway.CursorLoaderSource;
import com.meltarix.portal.mobilemessenger.gateway.GatewayAccount;
import com.meltarix.portal.mobilemessenger.gateway.account.AccountStore;
import com.meltarix.portal.mobilemessenger.gateway.crypto.CryptoStore;
import com.meltarix.portal.mobilemessenger.gateway.crypto.CryptoStoreImpl;
import com.meltarix.portal.mobilemessenger.gateway.crypto.CryptoStoreImplFactory;
import com.meltarix.portal.mobilemessenger.gateway.crypto.PreferenceEncryption;
import com.meltarix.portal.mobilemessenger.gateway.dao.DaoSession;
import com.meltarix.portal.mobilemessenger.gateway.data.AttachmentRepository;
import com.meltarix.portal.mobilemessenger.gateway.data.ChatRepository;
import com.meltarix.portal.mobilemessenger.gateway.data.ContactRepository;
import com.meltarix.portal.mobilemessenger.gateway.data.DataNotification;
import com.meltarix.portal.mobilemessenger.gateway.data.DatabaseOpenHelper;
import com.meltarix.portal.mobilemessenger.gateway.data.FileRepository;
import com.meltarix.portal.mobilemessenger.gateway.data.MessageRepository;
import com.meltarix.portal.mobilemessenger.gateway.data.PresenceStore;
import com.meltarix.portal.mobilemessenger.gateway.data.RealEmotionRepository;
import com.meltarix.portal.mobilemessenger.gateway.fileexchange.FileExchangeClient;
import com.meltarix.portal.mobilemessenger.gateway.handler.MessageHandler;
import com.meltarix.portal.mobilemessenger.gateway.handler.ReceiptHandler;
import com.meltarix.portal.mobilemessenger.gateway.realemotion.RealEmotionApi;
import com.meltarix.portal.mobilemessenger.gateway.realemotion.RealEmotionCache;
import com.meltarix.portal.mobilemessenger.gateway.realemotion.RealEmotionDownloader;
import com.meltarix.portal.mobilemessenger.gateway.realemotion.RealEmotionManager;
import com.meltarix.portal.mobilemessenger.gateway.registration.LoginLogicProvider;
import com.meltarix.portal.mobilemessenger.gateway.registration.RegistrationManager;
import com.meltarix.portal.mobilemessenger.gateway.registration.RegistrationProvider;
import com.meltarix.portal.mobilemessenger.gateway.request.RequestQueue;
import com.meltarix.portal.mobilemessenger.gateway.token.TokenProvider;
import com.meltarix.portal.mobilemessenger.injection.module.ActivityModule;
import com.meltarix.portal.mobilemessenger.injection.module.ChatActivityClassFactory;
import com.meltarix.portal.mobilemessenger.injection.module.ForceUpdateCheckerFactory;
import com.meltarix.portal.mobilemessenger.injection.module.LockManagerFactory;
import com.meltarix.portal.mobilemessenger.injection.module.LockModule;
import com.meltarix.portal.mobilemessenger.injection.module.LockScreenModule;
import com.meltarix.portal.mobilemessenger.injection.module.LogoutManagerFactory;
import com.meltarix.portal.mobilemessenger.injection.module.LogoutModule;
import com.meltarix.portal.mobilemessenger.injection.module.OnboardingModule;
import com.meltarix.portal.mobilemessenger.injection.module.OnboardingStateFactory;
import com.meltarix.portal.mobilemessenger.injection.module.PinStoreFactory;
import com.meltarix.portal.mobilemessenger.injection.module.PinValidatorFactory;
import com.meltarix.portal.mobilemessenger.injection.module.ProfileActivityClassFactory;
import com.meltarix.portal.mobilemessenger.injection.module.RatingManagerFactory;
import com.meltarix.portal.mobilemessenger.injection.module.RatingModule;
import com.meltarix.portal.mobilemessenger.injection.module.RegistrationActivityClassFactory;
import com.meltarix.portal.mobilemessenger.injection.module.SettingsActivityClassFactory;
import com.meltarix.portal.mobilemessenger.injection.module.ShareTargetResolverFactory;
import com.meltarix.portal.mobilemessenger.injection.module.SharingModule;
import com.meltarix.portal.mobilemessenger.injection.module.StandaloneModule;
import com.meltarix.portal.mobilemessenger.injection.module.UpdateHandlerFactory;
import com.meltarix.portal.mobilemessenger.injection.module.UpdateModule;
import com.meltarix.portal.mobilemessenger.library.analytics.AnalyticsDispatcher;
import com.meltarix.portal.mobilemessenger.gateway.AnalyticsTracker;
import com.meltarix.portal.mobilemessenger.library.analytics.AnalyticsTrackerFactory;
import com.meltarix.portal.mobilemessenger.library.crypto.CryptoFileProvider;
import com.meltarix.portal.mobilemessenger.library.data.ChatSynchronizer;
import com.meltarix.portal.mobilemessenger.library.data.ChatSynchronizerFactory;
import com.meltarix.portal.mobilemessenger.library.data.MediaResolver;
import com.meltarix.portal.mobilemessenger.library.encoder.MediaEncoder;
import com.meltarix.portal.mobilemessenger.library.image.ImageCacheConfig;
import com.meltarix.portal.mobilemessenger.library.image.ImageLoader;
import com.meltarix.portal.mobilemessenger.library.injection.component.ChatAdapterComponent;
import com.meltarix.portal.mobilemessenger.library.injection.component.ChatComponent;
import com.meltarix.portal.mobilemessenger.library.injection.component.ConversationComponent;
import com.meltarix.portal.mobilemessenger.library.injection.component.EditProfileComponent;
import com.meltarix.portal.mobilemessenger.library.injection.component.GiphyComponent;
import com.meltarix.portal.mobilemessenger.library.injection.module.AccountStoreFactory;
import com.meltarix.portal.mobilemessenger.library.injection.module.AnalyticsDispatcherFactory;
import com.meltarix.portal.mobilemessenger.library.injection.module.AppExecutorsFactory;
import com.meltarix.portal.mobilemessenger.library.injection.module.AttachmentRepositoryFactory;
import com.meltarix.portal.mobilemessenger.library.injection.module.AvatarLoaderFactory;
import com.meltarix.portal.mobilemessenger.library.injection.module.AvatarPickerFactory;
import com.meltarix.portal.mobilemessenger.library.injection.module.BadgeUpdaterFactory;
import com.meltarix.portal.mobilemessenger.library.injection.module.CallFactoryFactory;
import com.meltarix.portal.mobilemessenger.library.injection.module.ChatAdapterModule;
import com.meltarix.portal.mobilemessenger.library.injection.module.ChatHeaderModelFactory;
import com.meltarix.portal.mobilemessenger.library.injection.module.ChatInputModelFactory;
import com.meltarix.portal.mobilemessenger.library.injection.module.ChatModelFactory;
import com.meltarix.portal.mobilemessenger.library.injection.module.ChatModule;
import com.meltarix.portal.mobilemessenger.library.injection.module.ChatRepositoryFactory;
import com.meltarix.portal.mobilemessenger.library.injection.module.ChatScrollStateFactory;
import com.meltarix.portal.mobilemessenger.library.injection.module.ChatStoreFactory;
import com.meltarix.portal.mobilemessenger.library.injection.module.ClipboardHelperFactory;
import com.meltarix.portal.mobilemessenger.library.injection.module.ClockFactory;
import com.meltarix.portal.mobilemessenger.library.injection.module.ConnectionServiceFactory;
import com.meltarix.portal.mobilemessenger.library.injection.module.ConnectivityCheckerFactory;
import com.meltarix.portal.mobilemessenger.library.injection.module.ContactRepositoryFactory;
import com.meltarix.portal.mobilemessenger.library.injection.ContextFactory;
import com.meltarix.portal.mobilemessenger.library.injection.module.ConversationModelFactory;
import com.meltarix.portal.mobilemessenger.library.injection.module.ConversationModule;
import com.meltarix.portal.mobilemessenger.library.injection.module.ConversationPresenterFactory;
import com.meltarix.portal.mobilemessenger.library.injection.module.ConversationScrollStateFactory;
import com.meltarix.portal.mobilemessenger.library.injection.module.ConversationToolbarFactory;
import com.meltarix.portal.mobilemessenger.library.injection.module.CrashReporterFactory;
import com.meltarix.portal.mobilemessenger.library.injection.CryptoManagerFactory;
import com.meltarix.portal.mobilemessenger.library.injection.CryptoModule;
import com.meltarix.portal.mobilemessenger.library.injection.module.CursorLoaderSourceFactory;
import com.meltarix.portal.mobilemessenger.library.injection.module.DaoSessionFactory;
import com.meltarix.portal.mobilemessenger.library.injection.DataNotificationFactory;
import com.meltarix.portal.mobilemessenger.library.injection.module.DatabaseOpenHelperFactory;
import com.meltarix.portal.mobilemessenger.library.injection.module.DeviceKeyStoreFactory;
import com.meltarix.portal.mobilemessenger.library.injection.module.DevicePreferencesFactory;
import com.meltarix.portal.mobilemessenger.library.injection.DownloaderFactory;
import com.meltarix.portal.mobilemessenger.library.injection.module.DraftManagerFactory;
import com.meltarix.portal.mobilemessenger.library.injection.module.EditProfileModelFactory;
import com.meltarix.portal.mobilemessenger.library.injection.module.EditProfileModule;
import com.meltarix.portal.mobilemessenger.library.injection.module.EmojiProviderFactory;
import com.meltarix.portal.mobilemessenger.library.injection.module.ErrorReporterFactory;
import com.meltarix.portal.mobilemessenger.library.injection.EventBusFactory;
import com.meltarix.portal.mobilemessenger.library.injection.module.EventLoggerFactory;
import com.meltarix.portal.mobilemessenger.library.injection.module.EventTrackerFactory;
import com.meltarix.portal.mobilemessenger.library.injection.module.ExpandedItemsFactory;
import com.meltarix.portal.mobilemessenger.library.injection.module.FileExchangeClientFactory;
import com.meltarix.portal.mobilemessenger.library.injection.module.FileRepositoryFactory;
import com.meltarix.portal.mobilemessenger.library.injection.module.GatewayAccountFactory;
import com.meltarix.portal.mobilemessenger.library.injection.module.GifEncoderFactory;
import com.meltarix.portal.mobilemessenger.library.injection.module.GiphyAdapterFactory;
import com.meltarix.portal.mobilemessenger.library.injection.GiphyClientFactory;
import com.meltarix.portal.mobilemessenger.library.injection.module.GiphyManagerFactory;
import com.meltarix.portal.mobilemessenger.library.injection.HostnameVerifierFactory;
import com.meltarix.portal.mobilemessenger.library.injection.HttpClientFactory;
import com.meltarix.portal.mobilemessenger.library.injection.module.ImageCacheConfigFactory;
import com.meltarix.portal.mobilemessenger.library.injection.module.ImageLoaderFactory;
import com.meltarix.portal.mobilemessenger.library.injection.module.ItemClickListenerFactory;
import com.meltarix.portal.mobilemessenger.library.injection.module.JpegEncoderFactory;
import com.meltarix.portal.mobilemessenger.library.injection.module.KeyManagerFactory;
import com.meltarix.portal.mobilemessenger.library.injection.LibraryModule;
import com.meltarix.portal.mobilemessenger.library.injection.module.LinkDetectorFactory;
import com.meltarix.portal.mobilemessenger.library.injection.module.LinkPreviewLoaderFactory;
import com.meltarix.portal.mobilemessenger.library.injection.module.LockActivityClassFactory;
import com.meltarix.portal.mobilemessenger.library.injection.module.LoginCheckerFactory;
import com.meltarix.portal.mobilemessenger.library.injection.LoginLogicProviderFactory;
import com.meltarix.portal.mobilemessenger.library.injection.module.LogoutHandlerFactory;
import com.meltarix.portal.mobilemessenger.library.injection.module.MediaFileManagerFactory;
import com.meltarix.portal.mobilemessenger.library.injection.module.MediaResolverFactory;
import com.meltarix.portal.mobilemessenger.library.injection.module.MessageHandlerFactory;
import com.meltarix.portal.mobilemessenger.library.injection.MessageRepositoryFactory;
import com.meltarix.portal.mobilemessenger.library.injection.module.MessengerControllerFactory;
import com.meltarix.portal.mobilemessenger.library.injection.module.MessengerPreferencesFactory;
import com.meltarix.portal.mobilemessenger.library.injection.module.MonitoringModule;
import com.meltarix.portal.mobilemessenger.library.injection.module.OpenGraphCacheFactory;
import com.meltarix.portal.mobilemessenger.library.injection.module.PageTrackerFactory;
import com.meltarix.portal.mobilemessenger.library.injection.module.PhotoPickerModule;
import com.meltarix.portal.mobilemessenger.library.injection.PicassoFactory;
import com.meltarix.portal.mobilemessenger.library.injection.module.PinPreferencesFactory;
import com.meltarix.portal.mobilemessenger.library.injection.module.PngEncoderFactory;
import com.meltarix.portal.mobilemessenger.library.injection.module.PreferenceEncryptionFactory;
import com.meltarix.portal.mobilemessenger.library.injection.module.PresenceStoreFactory;
import com.meltarix.portal.mobilemessenger.library.injection.module.PresenceUpdaterFactory;
import com.meltarix.portal.mobilemessenger.library.injection.module.ProfileModelFactory;
import com.meltarix.portal.mobilemessenger.library.injection.module.ProfileNameValidatorFactory;
import com.meltarix.portal.mobilemessenger.library.injection.module.PushNotificationSettingsFactory;
import com.meltarix.portal.mobilemessenger.library.injection.module.RatingConfigFactory;
import com.meltarix.portal.mobilemessenger.library.injection.module.RatingTriggerFactory;
import com.meltarix.portal.mobilemessenger.library.injection.RealEmotionApiFactory;
import com.meltarix.portal.mobilemessenger.library.injection.module.RealEmotionCacheFactory;
import com.meltarix.portal.mobilemessenger.library.injection.module.RealEmotionDownloaderFactory;
import com.meltarix.portal.mobilemessenger.library.injection.module.RealEmotionManagerFactory;
import com.meltarix.portal.mobilemessenger.library.injection.RealEmotionModule;
import com.meltarix.portal.mobilemessenger.library.injection.module.RealEmotionRepositoryFactory;
import com.meltarix.portal.mobilemessenger.library.injection.module.RealEmotionSyncFactory;
import com.meltarix.portal.mobilemessenger.library.injection.module.ReceiptHandlerFactory;
import com.meltarix.portal.mobilemessenger.library.injection.module.ReceivedImageDelegateFactory;
import com.meltarix.portal.mobilemessenger.library.injection.module.ReceivedLocationDelegateFactory;
import com.meltarix.portal.mobilemessenger.library.injection.module.ReceivedStickerDelegateFactory;
import com.meltarix.portal.mobilemessenger.library.injection.module.ReceivedTextDelegateFactory;
import com.meltarix.portal.mobilemessenger.library.injection.module.ReceivedVideoDelegateFactory;
import com.meltarix.portal.mobilemessenger.library.injection.RegistrationManagerFactory;
import com.meltarix.portal.mobilemessenger.library.injection.RegistrationModule;
import com.meltarix.portal.mobilemessenger.library.injection.RegistrationProviderFactory;
import com.meltarix.portal.mobilemessenger.library.injection.module.RepositoryModule;
import com.meltarix.portal.mobilemessenger.library.injection.module.RequestQueueFactory;
import com.meltarix.portal.mobilemessenger.library.injection.ScheduledExecutorFactory;
import com.meltarix.portal.mobilemessenger.library.injection.module.SecretKeyStoreFactory;
import com.meltarix.portal.mobilemessenger.library.injection.module.SelectedMessageIdsFactory;
import com.meltarix.portal.mobilemessenger.library.injection.module.SentImageDelegateFactory;
import com.meltarix.portal.mobilemessenger.library.injection.module.SentLocationDelegateFactory;
import com.meltarix.portal.mobilemessenger.library.injection.module.SentStickerDelegateFactory;
import com.meltarix.portal.mobilemessenger.library.injection.module.SentTextDelegateFactory;
import com.meltarix.portal.mobilemessenger.library.injection.module.SentVideoDelegateFactory;
import com.meltarix.portal.mobilemessenger.library.injection.SharedPreferencesFactory;
import com.meltarix.portal.mobilemessenger.library.injection.module.ShortcutManagerFactory;
import com.meltarix.portal.mobilemessenger.library.injection.module.SingleThreadExecutorFactory;
import com.meltarix.portal.mobilemessenger.library.injection.SocketFactoryFactory;
import com.meltarix.portal.mobilemessenger.library.injection.module.StickerManagerFactory;
import com.meltarix.portal.mobilemessenger.library.injection.module.ThreadPoolFactory;
import com.meltarix.portal.mobilemessenger.library.injection.module.ThumbnailLoaderFactory;
import com.meltarix.portal.mobilemessenger.library.injection.TokenProviderFactory;
import com.meltarix.portal.mobilemessenger.library.injection.module.TrackingConsentFactory;
import com.meltarix.portal.mobilemessenger.library.injection.module.TrackingDispatcherFactory;
import com.meltarix.portal.mobilemessenger.library.injection.module.TypingItemsFactory;
import com.meltarix.portal.mobilemessenger.library.injection.module.UnreadMessageIdsFactory;
import com.meltarix.portal.mobilemessenger.library.injection.module.VideoEncoderFactory;
import com.meltarix.portal.mobilemessenger.library.injection.module.XmppConnectionFactory;
import com.meltarix.portal.mobilemessenger.library.job.CleanupJobCreator;
import com.meltarix.portal.mobilemessenger.library.job.CleanupJobCreatorFactory;
import com.meltarix.portal.mobilemessenger.library.job.JobCreator;
import com.meltarix.portal.mobilemessenger.library.lock.LockActivity;
import com.meltarix.portal.mobilemessenger.library.lock.LockManager;
import com.meltarix.portal.mobilemessenger.library.logout.LogoutHandler;
import com.meltarix.portal.mobilemessenger.library.logout.LogoutManager;
import com.meltarix.portal.mobilemessenger.library.manager.ConnectionManager;
import com.meltarix.portal.mobilemessenger.library.manager.ConnectionManagerFactory;
import com.meltarix.portal.mobilemessenger.library.manager.DraftManager;
import com.meltarix.portal.mobilemessenger.library.manager.GiphyManager;
import com.meltarix.portal.mobilemessenger.library.manager.MediaFileManager;
import com.meltarix.portal.mobilemessenger.library.manager.SendManager;
import com.meltarix.portal.mobilemessenger.library.manager.SendManagerFactory;
import com.meltarix.portal.mobilemessenger.library.manager.ShortcutManager;
import com.meltarix.portal.mobilemessenger.library.manager.StickerManager;
import com.meltarix.portal.mobilemessenger.library.model.chat.ChatHeaderModel;
import com.meltarix.portal.mobilemessenger.library.model.chat.ChatInputModel;
import com.meltarix.portal.mobilemessenger.library.model.chat.ChatModel;
import com.meltarix.portal.mobilemessenger.library.model.conversation.ConversationModel;
import com.meltarix.portal.mobilemessenger.library.model.profile.ProfileModel;
import com.meltarix.portal.mobilemessenger.library.notification.MessageNotifier;
import com.meltarix.portal.mobilemessenger.library.notification.MessageNotifierFactory;
import com.meltarix.portal.mobilemessenger.library.notification.MuteNotificationHelper;
import com.meltarix.portal.mobilemessenger.library.notification.NotificationBuilderFactory;
import com.meltarix.portal.mobilemessenger.library.notification.NotificationCanceller;
import com.meltarix.portal.mobilemessenger.library.notification.NotificationCancellerFactory;
import com.meltarix.portal.mobilemessenger.library.notification.NotificationChannels;
import com.meltarix.portal.mobilemessenger.library.notification.NotificationChannelsFactory;
import com.meltarix.portal.mobilemessenger.library.notification.NotificationManagerCompatFactory;
import com.meltarix.portal.mobilemessenger.library.notification.NotificationManagerFactory;
import com.meltarix.portal.mobilemessenger.library.onboarding.OnboardingState;
import com.meltarix.portal.mobilemessenger.library.preferences.DevicePreferences;
import com.meltarix.portal.mobilemessenger.library.preferences.MessengerPreferences;
import com.meltarix.portal.mobilemessenger.library.preferences.PinPreferences;
import com.meltarix.portal.mobilemessenger.library.push.ChatPushHandler;
import com.meltarix.portal.mobilemessenger.library.push.CompositePushHandler;
import com.meltarix.portal.mobilemessenger.library.push.MessagePushHandler;
import com.meltarix.portal.mobilemessenger.library.push.PushDispatcherFactory;
import com.meltarix.portal.mobilemessenger.library.push.PushNotificationSettings;
import com.meltarix.portal.mobilemessenger.library.rating.RatingConfig;
import com.meltarix.portal.mobilemessenger.library.rating.RatingManager;
import com.meltarix.portal.mobilemessenger.library.rating.RatingPrompt;
import com.meltarix.portal.mobilemessenger.library.rating.reporting.ErrorReporter;
import com.meltarix.portal.mobilemessenger.library.receiver.MuteChatBroadcastReceiver;
import com.meltarix.portal.mobilemessenger.library.receiver.TimeZoneChangedBroadcastReceiver;
import com.meltarix.portal.mobilemessenger.library.service.AlarmScheduler;
import com.meltarix.portal.mobilemessenger.library.service.AppUpdateReceiver;
import com.meltarix.portal.mobilemessenger.library.service.BadgeUpdater;
import com.meltarix.portal.mobilemessenger.library.service.ChatActionHandler;
import com.meltarix.portal.mobilemessenger.library.service.ChatActionHandlerFactory;
import com.meltarix.portal.mobilemessenger.library.service.ConnectionService;
import com.meltarix.portal.mobilemessenger.library.service.ConnectionServiceLauncher;
import com.meltarix.portal.mobilemessenger.library.service.ConnectionServiceLauncherFactory;
import com.meltarix.portal.mobilemessenger.library.service.DefaultPushProcessor;
import com.meltarix.portal.mobilemessenger.library.service.LoginChecker;
import com.meltarix.portal.mobilemessenger.library.service.NotificationProcessor;
import com.meltarix.portal.mobilemessenger.library.service.NotificationProcessorFactory;
import com.meltarix.portal.mobilemessenger.library.service.ProfileSync;
import com.meltarix.portal.mobilemessenger.library.service.PushProcessor;
import com.meltarix.portal.mobilemessenger.library.service.RealEmotionSync;
import com.meltarix.portal.mobilemessenger.library.service.SchedulerFactory;
import com.meltarix.portal.mobilemessenger.library.service.ServiceRestarter;
import com.meltarix.portal.mobilemessenger.library.service.SyncController;
import com.meltarix.portal.mobilemessenger.library.service.SyncControllerFactory;
import com.meltarix.portal.mobilemessenger.library.service.UnreadCounter;
import com.meltarix.portal.mobilemessenger.library.service.UnreadCounterFactory;
import com.meltarix.portal.mobilemessenger.library.service.UploadService;
import com.meltarix.portal.mobilemessenger.library.settings.ConnectionStatus;
import com.meltarix.portal.mobilemessenger.library.settings.ConnectionStatusFactory;
import com.meltarix.portal.mobilemessenger.library.settings.SettingsRepository;
import com.meltarix.portal.mobilemessenger.library.settings.SettingsRepositoryImpl;
import com.meltarix.portal.mobilemessenger.library.settings.SettingsRepositoryImplFactory;
import com.meltarix.portal.mobilemessenger.library.settings.SettingsScreen;
import com.meltarix.portal.mobilemessenger.library.ui.activities.ChatActivity;
import com.meltarix.portal.mobilemessenger.library.ui.activities.ContactsActivity;
import com.meltarix.portal.mobilemessenger.library.ui.activities.LibRegistrationActivity;
import com.meltarix.portal.mobilemessenger.library.ui.activities.MainActivity;
import com.meltarix.portal.mobilemessenger.library.ui.activities.MediaSendingConfirmationActivity;
import com.meltarix.portal.mobilemessenger.library.ui.activities.NewConversationActivity;
import com.meltarix.portal.mobilemessenger.library.ui.activities.PictureCroppingActivity;
import com.meltarix.portal.mobilemessenger.library.ui.activities.RoomMembersSelectionActivity;
import com.meltarix.portal.mobilemessenger.library.ui.activities.VideoActivity;
import com.meltarix.portal.mobilemessenger.library.ui.adapter.GiphyAdapter;
import com.meltarix.portal.mobilemessenger.library.ui.adapter.delegate.ContactDelegate;
import com.meltarix.portal.mobilemessenger.library.ui.adapter.delegate.DateDelegate;
import com.meltarix.portal.mobilemessenger.library.ui.adapter.delegate.EmptyDelegate;
import com.meltarix.portal.mobilemessenger.library.ui.adapter.delegate.FooterDelegate;
import com.meltarix.portal.mobilemessenger.library.ui.adapter.delegate.ImageMessageDelegate;
import com.meltarix.portal.mobilemessenger.library.ui.adapter.delegate.InfoDelegate;
import com.meltarix.portal.mobilemessenger.library.ui.adapter.delegate.LinkPreviewDelegate;
import com.meltarix.portal.mobilemessenger.library.ui.adapter.delegate.LoadingDelegate;
import com.meltarix.portal.mobilemessenger.library.ui.adapter.delegate.LocationMessageDelegate;
import com.meltarix.portal.mobilemessenger.library.ui.adapter.delegate.MessageFormatter;
import com.meltarix.portal.mobilemessenger.library.ui.adapter.delegate.SelectionDelegate;
import com.meltarix.portal.mobilemessenger.library.ui.adapter.delegate.StickerMessageDelegate;
import com.meltarix.portal.mobilemessenger.library.ui.adapter.delegate.SystemMessageDelegate;
import com.meltarix.portal.mobilemessenger.library.ui.adapter.delegate.TextDelegate;
import com.meltarix.portal.mobilemessenger.library.ui.adapter.delegate.TextMessageDelegate;
import com.meltarix.portal.mobilemessenger.library.ui.adapter.delegate.TypingDelegate;
import com.meltarix.portal.mobilemessenger.library.ui.adapter.delegate.UnreadDelegate;
import com.meltarix.portal.mobilemessenger.library.ui.adapter.delegate.VideoMessageDelegate;
import com.meltarix.portal.mobilemessenger.library.ui.adapter.item.ChatItem;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.AboutFragment;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.AccountFragment;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.AccountSettingsFragment;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.BlockedContactsFragment;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.ChatDetailsFragment;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.ChatFragment;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.ChatInfoFragment;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.ChatListFragment;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.ContactListFragment;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.ContactPickerFragment;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.ContactSearchFragment;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.ConversationFragment;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.DebugFragment;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.EditProfileFragment;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.EmojiKeyboardFragment;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.ImagePreviewFragment;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.MediaGalleryFragment;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.MediaPreviewFragment;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.NewChatContactsFragment;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.NotificationSettingsFragment;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.OnboardingFragment;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.PrivacyFragment;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.RegistrationFragment;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.RoomMemberPickerFragment;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.SearchFragment;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.ShareFragment;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.VerificationFragment;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.WelcomeFragment;
import com.meltarix.portal.mobilemessenger.library.ui.misc.ShareTargetResolver;
import com.meltarix.portal.mobilemessenger.library.ui.view.GiphyListChooserView;
import com.meltarix.portal.mobilemessenger.library.ui.view.MessageBox;
import com.meltarix.portal.mobilemessenger.library.update.UpdateHandler;
import com.meltarix.portal.mobilemessenger.library.usecase.AvatarPicker;
import com.meltarix.portal.mobilemessenger.library.usecase.ChatInfoUseCase;
import com.meltarix.portal.mobilemessenger.library.usecase.ChatUseCase;
import com.meltarix.portal.mobilemessenger.library.usecase.DeleteAccountUseCase;
import com.meltarix.portal.mobilemessenger.library.usecase.StartChatUseCase;
import com.meltarix.portal.mobilemessenger.library.avatar.AvatarLoader;
import com.meltarix.portal.mobilemessenger.library.util.Clock;
import com.meltarix.portal.mobilemessenger.library.util.ConnectivityChecker;
import com.meltarix.portal.mobilemessenger.library.util.LinkPreviewLoader;
import com.meltarix.portal.mobilemessenger.library.util.MimeTypeResolver;
import com.meltarix.portal.mobilemessenger.library.util.ThumbnailLoader;
import com.meltarix.portal.mobilemessenger.library.util.TimeFormatter;
import com.meltarix.portal.mobilemessenger.library.util.TimeFormatterFactory;
import com.meltarix.portal.mobilemessenger.notification.NotificationRefresher;
import com.meltarix.portal.mobilemessenger.security.PinStore;
import com.meltarix.portal.mobilemessenger.service.BootReceiver;
import com.meltarix.portal.mobilemessenger.ui.activities.LockScreenActivity;
import com.meltarix.portal.mobilemessenger.ui.activities.SharingActivity;
import com.meltarix.portal.mobilemessenger.ui.activities.StandaloneMainActivity;
import com.meltarix.portal.mobilemessenger.ui.activities.StandaloneProfileActivity;
import com.meltarix.portal.mobilemessenger.ui.activities.StandaloneRegistrationActivity;
import com.meltarix.portal.mobilemessenger.ui.lock.PinValidator;
import com.meltarix.portal.mobilemessenger.ui.preferences.PreferencesFragment;
import com.meltarix.portal.ogparser.downloader.Downloader;
import com.meltarix.portal.ogparser.model.OpenGraphData;

import d.x;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;

import javax.inject.Provider;
import javax.net.SocketFactory;
import javax.net.ssl.HostnameVerifier;

/**
 * Implements AppComponent by handing out objects and by filling fields of the fragments,
 * activities, services, receivers and views passed to the inject overloads. The constructor is
 * private, so an instance exists only through Builder.build, after the three required modules have
 * been checked.
 */
public final class AppComponentImpl implements AppComponent {
    /**
     * Nearly every factory below takes this provider, and so do the nested components. That is why
     * the constructor assigns it before anything else.
     */
    Provider<Context> contextProvider;
    private Provider<DeviceKeyStore> deviceKeyStoreProvider;
    private Provider<SecretKeyStore> secretKeyStoreProvider;
    private Provider<EventLogger> eventLoggerProvider;
    private Provider<CryptoManager> cryptoManagerProvider;
    private Provider<PreferenceEncryption> preferenceEncryptionProvider;
    /**
     * Built from preferenceEncryptionProvider, so preference access here depends on the whole
     * crypto chain. It is separate from the private sharedPreferences() method, which builds its
     * instance through LibraryModule directly.
     */
    Provider<SharedPreferences> sharedPreferencesProvider;
    private Provider<DevicePreferences> devicePreferencesProvider;
    Provider<MessengerPreferences> messengerPreferencesProvider;
    /**
     * Kept after construction because isStandaloneApp, inputMethodManager and the chat component's
     * chatModel read fields of this module instance or call methods on it.
     */
    LibraryModule libraryModule;
    private Provider<DatabaseOpenHelper> databaseOpenHelperProvider;
    private Provider<DaoSession> daoSessionProvider;
    Provider<DataNotification> dataNotificationProvider;
    Provider<ContactRepository> contactRepositoryProvider;
    Provider<PresenceStore> presenceStoreProvider;
    Provider<Clock> clockProvider;
    Provider<OnboardingState> onboardingStateProvider;
    Provider<ChatRepository> chatRepositoryProvider;
    Provider<MessageRepository> messageRepositoryProvider;
    /**
     * The type arguments are used as the interface declares them. This provider feeds the send
     * managers, logout handling, sync control, VideoActivity and every contact-list fragment.
     */
    private Provider<CursorLoaderSource<androidx.g.b.b_2, Cursor>> cursorLoaderSourceProvider;
    private Provider<ConnectionService> connectionServiceProvider;
    private Provider<ConnectionServiceLauncher> connectionServiceLauncherProvider;
    private Provider<HostnameVerifier> hostnameVerifierProvider;
    private Provider<SocketFactory> socketFactoryProvider;
    private Provider<MediaResolver> mediaResolverProvider;
    private Provider<ChatStore> chatStoreProvider;
    private Provider<AttachmentRepository> attachmentRepositoryProvider;
    private Provider<FileRepository> fileRepositoryProvider;
    private Provider<MessageHandler> messageHandlerProvider;
    private Provider<ReceiptHandler> receiptHandlerProvider;
    private Provider<KeyManager> keyManagerProvider;
    /**
     * Held with a wildcard type argument. Only the XMPP connection factory receives it.
     */
    private Provider<RequestQueue<?>> requestQueueProvider;
    /**
     * This field and the next one share the ExecutorService type and are told apart only by field.
     * The thread pool also reaches MessengerApplication and StandaloneMainActivity, while the
     * single-thread executor goes only to the XMPP connection.
     */
    private Provider<ExecutorService> threadPoolProvider;
    private Provider<ExecutorService> singleThreadExecutorProvider;
    Provider<MediaFileManager> mediaFileManagerProvider;
    private Provider<FileExchangeClient> fileExchangeClientProvider;
    private Provider<MessengerController> messengerControllerProvider;
    private Provider<androidx.core.app.j> notificationManagerCompatProvider;
    private Provider<LockManager> lockManagerProvider;
    private Provider<NotificationManager> notificationManagerProvider;
    private Provider<NotificationChannels> notificationChannelsProvider;
    /**
     * Declared as a raw Provider, so its element type is not checked where it goes to
     * MessageNotifierFactory, NotificationBuilder users and notificationCanceller.
     */
    private Provider notificationBuilderProvider;
    private Provider<TimeFormatter> timeFormatterProvider;
    private Provider<ChatHeaderModel> chatHeaderModelProvider;
    /**
     * Read directly by ChatFragment, BootReceiver, NotificationRefresher, the push handler and the
     * conversation presenter. That is why it is not private.
     */
    Provider<MessageNotifier> messageNotifierProvider;
    private Provider<AnalyticsTracker> analyticsTrackerProvider;
    Provider<AccountStore> accountStoreProvider;
    private Provider<SendManager> sendManagerProvider;
    Provider<UnreadCounter> unreadCounterProvider;
    private Provider<XmppConnection> xmppConnectionProvider;
    private Provider<GatewayAccount> gatewayAccountProvider;
    private Provider<ChatSynchronizer> chatSynchronizerProvider;
    /**
     * Only chatActionHandlerProvider and syncControllerProvider receive this field. The inject
     * methods and the chatActionHandler() method call the static eventBus() instead.
     */
    private Provider<org.greenrobot.eventbus.c_2> eventBusProvider;
    private Provider<ChatActionHandler> chatActionHandlerProvider;
    private Provider<TokenProvider> tokenProviderProvider;
    private Provider<AnalyticsDispatcher> analyticsDispatcherProvider;
    private Provider<PinPreferences> pinPreferencesProvider;
    /**
     * The client type is used as it stands. The logout handler and both real-emotion network
     * factories take this provider.
     */
    private Provider<x> httpClientProvider;
    private Provider<ImageCacheConfig> imageCacheConfigProvider;
    Provider<ImageLoader> imageLoaderProvider;
    private Provider<AvatarLoader> avatarLoaderProvider;
    private Provider<ShortcutManager> shortcutManagerProvider;
    private Provider<LogoutHandler> logoutHandlerProvider;
    private Provider<LogoutManager> logoutManagerProvider;
    private Provider<ConnectionManager> connectionManagerProvider;
    private Provider<ConnectionStatus> connectionStatusProvider;
    private Provider<ScheduledExecutorService> scheduledExecutorProvider;
    private Provider<CleanupJobCreator> cleanupJobCreatorProvider;
    /**
     * Holds a map with a single entry, keyed by CleanupJobCreator.class. The constructor builds it
     * for the sync controller.
     */
    private Provider<Map<Class<?>, JobCreator>> jobCreatorsProvider;
    private Provider<SyncController> syncControllerProvider;
    Provider<StickerManager> stickerManagerProvider;
    private Provider<CrashReporter> crashReporterProvider;
    private Provider<ErrorReporter> errorReporterProvider;
    private Provider<ConnectivityChecker> connectivityCheckerProvider;
    private Provider<ThumbnailLoader> thumbnailLoaderProvider;
    Provider<EmojiProvider> emojiProviderProvider;
    /**
     * Class tokens for activities are resolved through activityModule. Fragments and activities
     * receive the Class object, not an activity instance.
     */
    Provider<Class<? extends androidx.appcompat.app.b_2>> profileActivityClassProvider;
    private Provider<RegistrationProvider> registrationProviderProvider;
    private Provider<LoginLogicProvider> loginLogicProviderProvider;
    private Provider<RegistrationManager> registrationManagerProvider;
    Provider<Class<? extends androidx.appcompat.app.b_2>> chatActivityClassProvider;
    private Provider<Class<? extends androidx.appcompat.app.b_2>> registrationActivityClassProvider;
    private Provider<RatingConfig> ratingConfigProvider;
    private Provider<PageTracker> pageTrackerProvider;
    Provider<Class<? extends androidx.appcompat.app.b_2>> settingsActivityClassProvider;
    private Provider<UpdateHandler> updateHandlerProvider;
    /**
     * The interface-typed cryptoStoreProvider is created by wrapping this provider, so both
     * resolve through CryptoStoreImplFactory.
     */
    private Provider<CryptoStoreImpl> cryptoStoreImplProvider;
    private Provider<CryptoStore> cryptoStoreProvider;
    private Provider<Class<? extends LockActivity>> lockActivityClassProvider;
    /**
     * Typed to the implementation class. settingsRepository() returns it through the
     * SettingsRepository interface, and ConversationFragment receives the instance directly.
     */
    Provider<SettingsRepositoryImpl> settingsRepositoryProvider;
    private Provider<EventTracker> eventTrackerProvider;
    private Provider<TrackingConsent> trackingConsentProvider;
    /**
     * Kept so monitoringConfig and eventLogger can read this module after construction, instead of
     * going through eventLoggerProvider.
     */
    private MonitoringModule monitoringModule;
    private Provider<TrackingDispatcher> trackingDispatcherProvider;
    private RealEmotionModule realEmotionModule;
    private Provider<RealEmotionRepository> realEmotionRepositoryProvider;
    private Provider<RealEmotionApi> realEmotionApiProvider;
    private Provider<RealEmotionDownloader> realEmotionDownloaderProvider;
    private Provider<RealEmotionCache> realEmotionCacheProvider;
    Provider<RealEmotionManager> realEmotionManagerProvider;
    private Provider<PushNotificationSettings> pushNotificationSettingsProvider;
    private LockModule lockModule;
    private StandaloneModule standaloneModule;
    /**
     * Read by the chat, edit-profile and conversation components for their photo pickers and
     * profile editing.
     */
    Provider<AvatarPicker> avatarPickerProvider;
    private Provider<DraftManager> draftManagerProvider;
    Provider<RatingManager> ratingManagerProvider;
    private Provider<Downloader> downloaderProvider;
    Provider<LinkPreviewLoader> linkPreviewLoaderProvider;
    /**
     * The call-factory type is used as it stands. Only the Giphy component's client provider
     * consumes it.
     */
    Provider<d.c_2> callFactoryProvider;

    /**
     * Every provider reference is passed by value at the moment of the call. A field must
     * therefore be assigned before any later line hands it to a factory; moving a line above one
     * of its inputs would pass null into that factory.
     */
    private AppComponentImpl(Builder builder) {
        // Assigned first because almost every later factory and nested component takes the context
        // provider.
        contextProvider = a.a.c_2.a(ContextFactory.create(builder.libraryModule));
        // The device key store depends only on cryptoModule, so it opens the crypto chain.
        deviceKeyStoreProvider = a.a.c_2.a(DeviceKeyStoreFactory.create(builder.cryptoModule));
        // The secret key store receives the device key store provider, so it must follow the line
        // above.
        secretKeyStoreProvider = a.a.c_2.a(SecretKeyStoreFactory.create(builder.cryptoModule, deviceKeyStoreProvider));
        // Unlike its neighbours, this factory result is stored without a.a.c_2.a. The
        // eventLogger() method further down bypasses it and asks monitoringModule directly.
        eventLoggerProvider = EventLoggerFactory.create(builder.monitoringModule);
        // Combines both key stores and the event logger, so it comes after all three.
        cryptoManagerProvider = a.a.c_2.a(CryptoManagerFactory.create(builder.cryptoModule, secretKeyStoreProvider,
                deviceKeyStoreProvider, eventLoggerProvider));
        // Preference encryption depends on the crypto manager. Shared preferences on the next line
        // depend on it in turn, so this order cannot change.
        preferenceEncryptionProvider = a.a.c_2.a(PreferenceEncryptionFactory.create(builder.cryptoModule,
                cryptoManagerProvider));
        // Stored without a.a.c_2.a. The messenger preferences, lock manager, pin preferences, XMPP
        // connection and logout handler all receive this provider.
        sharedPreferencesProvider = SharedPreferencesFactory.create(builder.libraryModule, preferenceEncryptionProvider);
        // Device preferences need only the context. Token provider, pin preferences, sync control
        // and the push dispatcher read them later.
        devicePreferencesProvider = a.a.c_2.a(DevicePreferencesFactory.create(builder.libraryModule, contextProvider));
        // Messenger preferences take the shared and device preferences built on the two preceding
        // lines. Most of the graph below depends on them.
        messengerPreferencesProvider = a.a.c_2.a(MessengerPreferencesFactory.create(builder.libraryModule,
                contextProvider, sharedPreferencesProvider, devicePreferencesProvider));
        // Stored so that methods running after construction can still reach the module.
        libraryModule = builder.libraryModule;
        // The database helper receives the secret key store provider, which ties database access
        // to the crypto chain built above.
        databaseOpenHelperProvider = a.a.c_2.a(DatabaseOpenHelperFactory.create(contextProvider,
                secretKeyStoreProvider));
        // The DAO session wraps the database helper. Repositories, chat store and the loader
        // source each take it.
        daoSessionProvider = a.a.c_2.a(DaoSessionFactory.create(databaseOpenHelperProvider));
        dataNotificationProvider = a.a.c_2.a(DataNotificationFactory.create(contextProvider));
        // The contact repository needs the DAO session and the data notification built on the two
        // lines above.
        contactRepositoryProvider = a.a.c_2.a(ContactRepositoryFactory.create(daoSessionProvider,
                dataNotificationProvider));
        // The presence store takes no inputs. Its position only has to precede the repositories
        // and models that receive it.
        presenceStoreProvider = a.a.c_2.a(PresenceStoreFactory.create());
        // The clock depends only on libraryModule. Onboarding, notifications, lock manager and
        // many screens read it.
        clockProvider = a.a.c_2.a(ClockFactory.create(builder.libraryModule));
        // Onboarding state uses the crypto manager and clock as well as the context, so it follows
        // both.
        onboardingStateProvider = a.a.c_2.a(OnboardingStateFactory.create(builder.onboardingModule, contextProvider,
                clockProvider, cryptoManagerProvider));
        // The chat and message repositories receive the same six providers from repositoryModule.
        // Both must therefore come after presence store, contacts, onboarding and preferences.
        chatRepositoryProvider = a.a.c_2.a(ChatRepositoryFactory.create(builder.repositoryModule,
                dataNotificationProvider, daoSessionProvider, presenceStoreProvider, contactRepositoryProvider,
                onboardingStateProvider, messengerPreferencesProvider));
        messageRepositoryProvider = a.a.c_2.a(MessageRepositoryFactory.create(builder.repositoryModule,
                dataNotificationProvider, daoSessionProvider, presenceStoreProvider, contactRepositoryProvider,
                onboardingStateProvider, messengerPreferencesProvider));
        // Requires all three repositories, so it can only follow the chat and message repository
        // assignments.
        cursorLoaderSourceProvider = a.a.c_2.a(CursorLoaderSourceFactory.create(contextProvider, daoSessionProvider,
                chatRepositoryProvider, messageRepositoryProvider, contactRepositoryProvider));
        // the connection service and its launcher depend on each other, so the service is reached through a delegate
        this.connectionServiceProvider = new a.a.b_2<>();
        // The field here still holds the placeholder from the line above, so the launcher factory
        // captures that placeholder object. The placeholder is given the real service provider
        // near the end of the constructor.
        connectionServiceLauncherProvider = ConnectionServiceLauncherFactory.create(this.connectionServiceProvider);
        // The hostname verifier is created before the socket factory, which takes it on the next
        // line.
        hostnameVerifierProvider = HostnameVerifierFactory.create(builder.libraryModule);
        // The socket factory and the XMPP connection both receive the hostname verifier provider.
        socketFactoryProvider = SocketFactoryFactory.create(builder.libraryModule, contextProvider,
                hostnameVerifierProvider);
        // Stored without a.a.c_2.a. The mediaResolver() method calls LibraryModule separately for
        // fragments.
        mediaResolverProvider = MediaResolverFactory.create(builder.libraryModule, contextProvider,
                contactRepositoryProvider);
        // The chat store reads only the DAO session. It is handed to the XMPP connection and to
        // PrivacyFragment.
        chatStoreProvider = a.a.c_2.a(ChatStoreFactory.create(daoSessionProvider));
        attachmentRepositoryProvider = AttachmentRepositoryFactory.create(daoSessionProvider);
        // The file repository wraps the attachment repository provider, which is stored without
        // a.a.c_2.a.
        fileRepositoryProvider = a.a.c_2.a(FileRepositoryFactory.create(daoSessionProvider,
                attachmentRepositoryProvider));
        // The message and receipt handlers both depend on the chat and message repositories. The
        // message handler also needs the file repository, so it follows that line.
        messageHandlerProvider = MessageHandlerFactory.create(builder.libraryModule, chatRepositoryProvider,
                messageRepositoryProvider, fileRepositoryProvider);
        receiptHandlerProvider = ReceiptHandlerFactory.create(builder.libraryModule, chatRepositoryProvider,
                messageRepositoryProvider);
        // The key manager combines the crypto manager with the device key store. Registration,
        // verification, logout and privacy screens use it.
        keyManagerProvider = a.a.c_2.a(KeyManagerFactory.create(builder.cryptoModule, cryptoManagerProvider,
                deviceKeyStoreProvider));
        // The request queue takes the event logger provider and is consumed only by the XMPP
        // connection.
        requestQueueProvider = a.a.c_2.a(RequestQueueFactory.create(builder.libraryModule, eventLoggerProvider));
        threadPoolProvider = a.a.c_2.a(ThreadPoolFactory.create(builder.libraryModule));
        singleThreadExecutorProvider = a.a.c_2.a(SingleThreadExecutorFactory.create(builder.libraryModule));
        // The media file manager is shared later by file exchange, logout, crypto store, image
        // encoders and several media screens.
        mediaFileManagerProvider = a.a.c_2.a(MediaFileManagerFactory.create(builder.libraryModule, contextProvider,
                eventLoggerProvider));
        // File exchange combines media files, preferences, crypto manager and message repository.
        // The messenger controller on the next assignment needs it.
        fileExchangeClientProvider = a.a.c_2.a(FileExchangeClientFactory.create(builder.libraryModule,
                mediaFileManagerProvider, messengerPreferencesProvider, cryptoManagerProvider,
                messageRepositoryProvider));
        // AppExecutorsFactory.create() is called inline at each use instead of being read from a
        // field, so each consumer receives the result of its own create call.
        messengerControllerProvider = a.a.c_2.a(MessengerControllerFactory.create(builder.libraryModule,
                messageRepositoryProvider, chatRepositoryProvider, AppExecutorsFactory.create(),
                fileExchangeClientProvider));
        // The compat notification manager feeds the message notifier, notificationCanceller and
        // the mute helper.
        notificationManagerCompatProvider = a.a.c_2.a(NotificationManagerCompatFactory.create(contextProvider));
        // This provider uses lockModule and sharedPreferencesProvider. The lockManager() method
        // below calls LockModule statically with sharedPreferences() instead.
        lockManagerProvider = LockManagerFactory.create(builder.lockModule, contextProvider, sharedPreferencesProvider,
                clockProvider);
        notificationManagerProvider = a.a.c_2.a(NotificationManagerFactory.create(contextProvider));
        notificationChannelsProvider = a.a.c_2.a(NotificationChannelsFactory.create(contextProvider));
        // The notification builder needs the lock manager, notification manager and channels, so
        // it follows all three.
        notificationBuilderProvider = a.a.c_2.a(NotificationBuilderFactory.create(contextProvider, lockManagerProvider,
                AppExecutorsFactory.create(), notificationManagerProvider, notificationChannelsProvider,
                messengerPreferencesProvider, clockProvider));
        // Stored without a.a.c_2.a. The timeFormatter() method creates formatters with new instead
        // of reading this provider.
        timeFormatterProvider = TimeFormatterFactory.create(contextProvider, clockProvider);
        // This provider feeds only the message notifier. The chatHeaderModel() method builds its
        // own model through LibraryModule for fragments.
        chatHeaderModelProvider = ChatHeaderModelFactory.create(builder.libraryModule, contextProvider,
                contactRepositoryProvider, chatRepositoryProvider, mediaResolverProvider, timeFormatterProvider);
        // Combines the notification stack with repositories, preferences, clock and the chat
        // header model, so it must follow all of them.
        messageNotifierProvider = a.a.c_2.a(MessageNotifierFactory.create(notificationManagerCompatProvider,
                notificationBuilderProvider, notificationChannelsProvider, chatRepositoryProvider,
                mediaResolverProvider, messengerPreferencesProvider, clockProvider, chatHeaderModelProvider));
        // Stored without a.a.c_2.a. The private analyticsTracker() method creates a new tracker
        // directly instead of reading it.
        analyticsTrackerProvider = AnalyticsTrackerFactory.create(contextProvider);
        // Wrapped with a.a.j.a, while most providers here use a.a.c_2.a.
        accountStoreProvider = a.a.j.a(AccountStoreFactory.create(builder.libraryModule, contextProvider));
        // Receives the launcher provider built from the placeholder, not a launcher instance. The
        // send manager therefore depends on the launcher without the real service provider
        // existing yet.
        sendManagerProvider = SendManagerFactory.create(cursorLoaderSourceProvider, analyticsTrackerProvider,
                accountStoreProvider, messageRepositoryProvider, messengerPreferencesProvider,
                connectionServiceLauncherProvider);
        // The unread counter reads preferences and the message repository. The XMPP connection,
        // badge updater, chat use case and connection service all take it.
        unreadCounterProvider = a.a.c_2.a(UnreadCounterFactory.create(messengerPreferencesProvider,
                messageRepositoryProvider));
        // The XMPP connection draws on most of the graph built so far, including send manager,
        // unread counter and launcher, so it has to follow every one of them. Moving any of its
        // inputs below this line would pass null.
        xmppConnectionProvider = a.a.c_2.a(XmppConnectionFactory.create(builder.libraryModule, contextProvider,
                socketFactoryProvider, hostnameVerifierProvider, mediaResolverProvider, messageRepositoryProvider,
                chatStoreProvider, messageHandlerProvider, receiptHandlerProvider, messengerPreferencesProvider,
                keyManagerProvider, requestQueueProvider, threadPoolProvider, singleThreadExecutorProvider,
                messengerControllerProvider, messageNotifierProvider, AppExecutorsFactory.create(),
                contactRepositoryProvider, chatRepositoryProvider, attachmentRepositoryProvider, sendManagerProvider,
                unreadCounterProvider, sharedPreferencesProvider, connectionServiceLauncherProvider, clockProvider));
        // The gateway account takes the account store, so it follows that assignment.
        gatewayAccountProvider = GatewayAccountFactory.create(builder.libraryModule, contextProvider,
                accountStoreProvider);
        // The chat synchronizer needs the XMPP connection and the gateway account, so it follows
        // both.
        chatSynchronizerProvider = ChatSynchronizerFactory.create(contextProvider, contactRepositoryProvider,
                chatRepositoryProvider, messengerPreferencesProvider, xmppConnectionProvider, gatewayAccountProvider,
                analyticsTrackerProvider);
        // The event bus provider is built from libraryModule. It is passed only to the chat action
        // handler and sync controller providers.
        eventBusProvider = EventBusFactory.create(builder.libraryModule);
        // Takes the same inputs that the chatActionHandler() method passes by hand, but here
        // through the event bus provider field and the chat synchronizer provider.
        chatActionHandlerProvider = ChatActionHandlerFactory.create(connectionServiceLauncherProvider,
                contactRepositoryProvider, chatRepositoryProvider, messengerPreferencesProvider,
                chatSynchronizerProvider, analyticsTrackerProvider, eventBusProvider);
        // The token provider reads messenger and device preferences through registrationModule.
        // Both registration and sync control use it.
        tokenProviderProvider = a.a.c_2.a(TokenProviderFactory.create(builder.registrationModule,
                messengerPreferencesProvider, devicePreferencesProvider));
        // The analytics dispatcher takes the analytics tracker provider. SettingsScreen receives
        // this provider itself, not an instance.
        analyticsDispatcherProvider = a.a.c_2.a(AnalyticsDispatcherFactory.create(builder.libraryModule,
                contextProvider, messengerPreferencesProvider, analyticsTrackerProvider));
        // Stored without a.a.c_2.a. The pinPreferences() method builds its own instance through
        // LibraryModule with sharedPreferences().
        pinPreferencesProvider = PinPreferencesFactory.create(builder.libraryModule, sharedPreferencesProvider,
                devicePreferencesProvider);
        httpClientProvider = a.a.c_2.a(HttpClientFactory.create(builder.libraryModule));
        imageCacheConfigProvider = ImageCacheConfigFactory.create(builder.libraryModule);
        // The image loader combines messages, launcher, logger, crypto manager and cache config.
        // Thumbnail loading, avatars, encoders and many screens depend on it.
        imageLoaderProvider = a.a.c_2.a(ImageLoaderFactory.create(builder.libraryModule, contextProvider,
                messageRepositoryProvider, connectionServiceLauncherProvider, eventLoggerProvider,
                cryptoManagerProvider, imageCacheConfigProvider, AppExecutorsFactory.create()));
        // This avatar loader provider feeds only the shortcut manager. The avatarLoader() method
        // builds separately for screens.
        avatarLoaderProvider = AvatarLoaderFactory.create(builder.libraryModule, contextProvider,
                contactRepositoryProvider, imageLoaderProvider);
        shortcutManagerProvider = a.a.c_2.a(ShortcutManagerFactory.create(builder.libraryModule, contextProvider,
                chatRepositoryProvider, dataNotificationProvider, avatarLoaderProvider, mediaResolverProvider));
        // Logout handling gathers media files, cursor source, keys, analytics, pin preferences,
        // HTTP client, onboarding and shortcuts. SchedulerFactory.create() is called inline here,
        // as it is elsewhere.
        logoutHandlerProvider = a.a.c_2.a(LogoutHandlerFactory.create(builder.libraryModule, contextProvider,
                mediaFileManagerProvider, cursorLoaderSourceProvider, messengerPreferencesProvider, keyManagerProvider,
                analyticsTrackerProvider, analyticsDispatcherProvider, pinPreferencesProvider,
                sharedPreferencesProvider, SchedulerFactory.create(), httpClientProvider, onboardingStateProvider,
                shortcutManagerProvider));
        // The logout manager wraps the handler provider. The tracking dispatcher and sync
        // controller receive it later, so it must stay above both.
        logoutManagerProvider = a.a.c_2.a(LogoutManagerFactory.create(builder.logoutModule, contextProvider,
                logoutHandlerProvider));
        // The connection manager depends on the launcher provider that still holds the placeholder
        // at this point.
        connectionManagerProvider = a.a.c_2.a(ConnectionManagerFactory.create(messengerPreferencesProvider,
                connectionServiceLauncherProvider));
        // Connection status reads the connection manager. SettingsScreen receives its resolved
        // value.
        connectionStatusProvider = a.a.c_2.a(ConnectionStatusFactory.create(connectionManagerProvider));
        scheduledExecutorProvider = a.a.c_2.a(ScheduledExecutorFactory.create(builder.libraryModule));
        cleanupJobCreatorProvider = CleanupJobCreatorFactory.create(messengerPreferencesProvider);
        // The map is built through a.a.g_2 with CleanupJobCreator.class as its key and the cleanup
        // job creator provider as its value.
        jobCreatorsProvider = a.a.g_2.a().a(CleanupJobCreator.class, cleanupJobCreatorProvider).a();
        // The sync controller needs logout, connection status, XMPP connection, scheduled executor
        // and the job-creator map. It must in turn exist before the connection service provider
        // that takes it.
        syncControllerProvider = SyncControllerFactory.create(cursorLoaderSourceProvider, contextProvider,
                contactRepositoryProvider, chatRepositoryProvider, chatActionHandlerProvider, devicePreferencesProvider,
                messengerPreferencesProvider, gatewayAccountProvider, unreadCounterProvider, tokenProviderProvider,
                eventBusProvider, messageNotifierProvider, analyticsTrackerProvider, SchedulerFactory.create(),
                logoutManagerProvider, connectionStatusProvider, xmppConnectionProvider, scheduledExecutorProvider,
                jobCreatorsProvider);
        // The sticker manager reads only preferences. It is placed here because the connection
        // service provider below receives it.
        stickerManagerProvider = a.a.c_2.a(StickerManagerFactory.create(builder.libraryModule,
                messengerPreferencesProvider));
        // The field is declared as Provider<ConnectionService>, so it is cast back to the
        // placeholder type. This keeps a handle on the placeholder before the assignment below
        // overwrites the field.
        a.a.b_2<ConnectionService> azBuilder = (a.a.b_2) this.connectionServiceProvider;
        // The real connection service provider takes sync controller, sticker manager and unread
        // counter, which is why it is built this late.
        this.connectionServiceProvider = a.a.c_2.a(ConnectionServiceFactory.create(builder.libraryModule,
                messengerPreferencesProvider, syncControllerProvider, stickerManagerProvider, unreadCounterProvider,
                contextProvider));
        // Gives the real provider to the placeholder that the launcher factory captured earlier.
        // Without this call, every launcher built through connectionServiceLauncherProvider would
        // hold a placeholder that was never given its target.
        azBuilder.a(this.connectionServiceProvider);
        crashReporterProvider = a.a.c_2.a(CrashReporterFactory.create(builder.monitoringModule));
        // The error reporter wraps the crash reporter built on the line above. SettingsScreen
        // receives its provider.
        errorReporterProvider = a.a.c_2.a(ErrorReporterFactory.create(builder.libraryModule, crashReporterProvider));
        connectivityCheckerProvider = a.a.c_2.a(ConnectivityCheckerFactory.create(builder.libraryModule));
        // The thumbnail loader depends on the image loader, so it must stay below the image loader
        // assignment.
        thumbnailLoaderProvider = a.a.c_2.a(ThumbnailLoaderFactory.create(builder.libraryModule, imageLoaderProvider,
                clockProvider));
        // Emoji provider is handed out mostly as the provider itself, so many screens receive this
        // field and not an instance.
        emojiProviderProvider = a.a.c_2.a(EmojiProviderFactory.create(builder.libraryModule));
        // The profile, chat, registration and settings activity classes all resolve through
        // activityModule.
        profileActivityClassProvider = a.a.c_2.a(ProfileActivityClassFactory.create(builder.activityModule));
        registrationProviderProvider = a.a.c_2.a(RegistrationProviderFactory.create(builder.registrationModule,
                contextProvider, messengerPreferencesProvider));
        loginLogicProviderProvider = a.a.c_2.a(LoginLogicProviderFactory.create(builder.registrationModule,
                contextProvider));
        // The registration manager combines the registration provider, token provider and login
        // logic provider, all assigned on the lines above.
        registrationManagerProvider = a.a.c_2.a(RegistrationManagerFactory.create(builder.registrationModule,
                registrationProviderProvider, tokenProviderProvider, loginLogicProviderProvider));
        chatActivityClassProvider = a.a.c_2.a(ChatActivityClassFactory.create(builder.activityModule));
        registrationActivityClassProvider = a.a.c_2.a(RegistrationActivityClassFactory.create(builder.activityModule));
        // Stored without a.a.c_2.a. ratingPrompt passes it through a.a.c_2.b, while ratingConfig()
        // calls LibraryModule directly.
        ratingConfigProvider = RatingConfigFactory.create(builder.libraryModule, contextProvider);
        pageTrackerProvider = a.a.c_2.a(PageTrackerFactory.create(builder.monitoringModule));
        settingsActivityClassProvider = a.a.c_2.a(SettingsActivityClassFactory.create(builder.activityModule));
        // The update handler depends only on updateModule. AppUpdateReceiver receives it.
        updateHandlerProvider = a.a.c_2.a(UpdateHandlerFactory.create(builder.updateModule));
        cryptoStoreImplProvider = CryptoStoreImplFactory.create(contextProvider, mediaFileManagerProvider,
                SchedulerFactory.create());
        // The interface-typed provider is built from the implementation provider above.
        // cryptoStore() reads this one.
        cryptoStoreProvider = a.a.c_2.a(cryptoStoreImplProvider);
        // The lock activity class comes from libraryModule, unlike the other activity classes,
        // which come from activityModule.
        lockActivityClassProvider = a.a.c_2.a(LockActivityClassFactory.create(builder.libraryModule));
        // The settings repository combines messenger and pin preferences, both assigned earlier.
        settingsRepositoryProvider = a.a.c_2.a(SettingsRepositoryImplFactory.create(contextProvider,
                messengerPreferencesProvider, pinPreferencesProvider));
        eventTrackerProvider = a.a.c_2.a(EventTrackerFactory.create(builder.monitoringModule));
        trackingConsentProvider = a.a.c_2.a(TrackingConsentFactory.create(builder.monitoringModule));
        monitoringModule = builder.monitoringModule;
        // The tracking dispatcher depends on logoutManagerProvider, assigned earlier in the
        // constructor.
        trackingDispatcherProvider = a.a.c_2.a(TrackingDispatcherFactory.create(builder.monitoringModule,
                logoutManagerProvider));
        realEmotionModule = builder.realEmotionModule;
        // The real-emotion chain is ordered repository, API, downloader, cache, manager. The cache
        // needs the repository and downloader, and the manager needs all four.
        realEmotionRepositoryProvider = a.a.c_2.a(RealEmotionRepositoryFactory.create(contextProvider,
                daoSessionProvider, dataNotificationProvider));
        realEmotionApiProvider = a.a.c_2.a(RealEmotionApiFactory.create(builder.realEmotionModule,
                httpClientProvider));
        realEmotionDownloaderProvider = a.a.c_2.a(RealEmotionDownloaderFactory.create(builder.realEmotionModule,
                eventLoggerProvider, httpClientProvider));
        realEmotionCacheProvider = a.a.c_2.a(RealEmotionCacheFactory.create(builder.realEmotionModule,
                realEmotionRepositoryProvider, realEmotionDownloaderProvider));
        // The real-emotion manager is read by realEmotionSync, chatModel and ChatFragment.
        realEmotionManagerProvider = a.a.c_2.a(RealEmotionManagerFactory.create(builder.realEmotionModule,
                realEmotionRepositoryProvider, realEmotionApiProvider, realEmotionCacheProvider,
                realEmotionDownloaderProvider));
        // Push notification settings are handed to the push dispatcher in pushProcessor().
        pushNotificationSettingsProvider = a.a.c_2.a(PushNotificationSettingsFactory.create(contextProvider,
                clockProvider));
        lockModule = builder.lockModule;
        standaloneModule = builder.standaloneModule;
        // The avatar picker feeds photo pickers and profile editing in the nested components.
        avatarPickerProvider = a.a.c_2.a(AvatarPickerFactory.create(builder.libraryModule));
        draftManagerProvider = DraftManagerFactory.create(builder.libraryModule, contextProvider);
        // The rating manager depends on the draft manager provider created on the line above.
        ratingManagerProvider = a.a.c_2.a(RatingManagerFactory.create(builder.ratingModule, ratingConfigProvider,
                draftManagerProvider));
        downloaderProvider = a.a.c_2.a(DownloaderFactory.create(builder.libraryModule));
        // The link preview loader is built on the downloader. chatModel() reads it.
        linkPreviewLoaderProvider = a.a.c_2.a(LinkPreviewLoaderFactory.create(builder.libraryModule,
                downloaderProvider));
        // Used only by the Giphy component's client provider.
        callFactoryProvider = a.a.c_2.a(CallFactoryFactory.create(eventLoggerProvider));
    }

    /**
     * Callers must set the library, crypto and monitoring modules on the returned builder before
     * build, or build throws IllegalStateException.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Creates a new launcher on every call. It runs only after construction, so at that point the
     * field holds the real service provider, not the placeholder.
     */
    final ConnectionServiceLauncher connectionServiceLauncher() {
        return new ConnectionServiceLauncher(a.a.c_2.b(connectionServiceProvider));
    }

    /**
     * Builds a profile model on each call from preferences, contacts, a new launcher and the
     * clock. The account, profile editing, time-zone and account deletion paths each call it.
     */
    final ProfileModel profileModel() {
        return a.a.h.a(ProfileModelFactory.provideProfileModel(messengerPreferencesProvider.get(),
                contactRepositoryProvider.get(), connectionServiceLauncher(), clockProvider.get()),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    /**
     * Assembles a new handler on every call, with a new launcher and the static eventBus() in
     * place of the event bus provider field.
     */
    final ChatActionHandler chatActionHandler() {
        return new ChatActionHandler(connectionServiceLauncher(), contactRepositoryProvider.get(),
                chatRepositoryProvider.get(), messengerPreferencesProvider.get(), a.a.c_2.b(chatSynchronizerProvider),
                a.a.c_2.b(analyticsTrackerProvider), eventBus());
    }

    /**
     * Creates a new formatter per call, so fragments and delegates each receive their own.
     */
    final TimeFormatter timeFormatter() {
        return new TimeFormatter(contextProvider.get(), clockProvider.get());
    }

    /**
     * Unlike chatHeaderModelProvider, this goes through LibraryModule with the mediaResolver() and
     * timeFormatter() methods. Each call therefore builds a model with a new formatter.
     */
    final ChatHeaderModel chatHeaderModel() {
        return a.a.h.a(LibraryModule.provideChatHeaderModel(contextProvider.get(), contactRepositoryProvider.get(),
                chatRepositoryProvider.get(), mediaResolver(), timeFormatter()),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    /**
     * Used by both main activities. It combines rating config, messenger preferences and the crash
     * reporter.
     */
    private RatingPrompt ratingPrompt() {
        return a.a.h.a(LibraryModule.provideRatingPrompt(a.a.c_2.b(ratingConfigProvider),
                messengerPreferencesProvider.get(), crashReporterProvider.get()),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    /**
     * Has the same inputs as sendManagerProvider, except that the analytics tracker and launcher
     * are created anew on every call.
     */
    final SendManager sendManager() {
        return new SendManager(cursorLoaderSourceProvider.get(), analyticsTracker(), accountStoreProvider.get(),
                messageRepositoryProvider.get(), messengerPreferencesProvider.get(), connectionServiceLauncher());
    }

    /**
     * Pairs the compat notification manager with the notification builder provider's result.
     * ChatFragment and the chat push handler each receive one.
     */
    final NotificationCanceller notificationCanceller() {
        return NotificationCancellerFactory.newInstance(notificationManagerCompatProvider.get(),
                notificationBuilderProvider.get());
    }

    /**
     * Each call returns a new builder, so each chat screen gets its own modules and chat
     * component.
     */
    @Override
    public final ChatComponent.Builder chatComponentBuilder() {
        return new SubcomponentBuilder();
    }

    /**
     * Each call returns a new Giphy builder, and each build creates its own wrapped providers.
     */
    @Override
    public final GiphyComponent.Builder giphyComponentBuilder() {
        return new GiphyChooserComponentBuilder();
    }

    /**
     * Calls AppExecutorsFactory.provideAppExecutors on every request. ChatFragment and other
     * screens call the same factory method directly.
     */
    @Override
    public final AppExecutors appExecutors() {
        return a.a.h.a(AppExecutorsFactory.provideAppExecutors(),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public final CursorLoaderSource<androidx.g.b.b_2, Cursor> cursorLoaderSource() {
        return cursorLoaderSourceProvider.get();
    }

    @Override
    public final MessageRepository messageRepository() {
        return messageRepositoryProvider.get();
    }

    @Override
    public final Context context() {
        return contextProvider.get();
    }

    /**
     * Returns the provider itself, not an instance, so the connection is obtained only when the
     * caller calls get.
     */
    @Override
    public final Provider<XmppConnection> xmppConnectionProvider() {
        return xmppConnectionProvider;
    }

    @Override
    public final MessengerPreferences messengerPreferences() {
        return messengerPreferencesProvider.get();
    }

    @Override
    public final CryptoStore cryptoStore() {
        return cryptoStoreProvider.get();
    }

    /**
     * Reads a plain field of the module that the constructor kept.
     */
    @Override
    public final boolean isStandaloneApp() {
        return libraryModule.standaloneApp;
    }

    /**
     * Static, so it reads no component state. The nested classes call it as
     * AppComponentImpl.eventBus().
     */
    public static org.greenrobot.eventbus.c_2 eventBus() {
        return a.a.h.a(LibraryModule.provideEventBus(), "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public final KeyManager keyManager() {
        return keyManagerProvider.get();
    }

    /**
     * Builds preferences through LibraryModule from the encryption provider, separately from
     * sharedPreferencesProvider. Profile sync, badge updates, pin preferences, the lockManager
     * method and PreferencesFragment use this path.
     */
    private SharedPreferences sharedPreferences() {
        return a.a.h.a(LibraryModule.provideSharedPreferences(preferenceEncryptionProvider.get()),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public final MessageNotifier messageNotifier() {
        return messageNotifierProvider.get();
    }

    @Override
    public final ImageLoader imageLoader() {
        return imageLoaderProvider.get();
    }

    /**
     * An instance method on the stored library module, which is why libraryModule is kept after
     * construction.
     */
    public final InputMethodManager inputMethodManager() {
        return a.a.h.a(libraryModule.provideInputMethodManager(),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public final Class<? extends LockActivity> lockActivityClass() {
        return lockActivityClassProvider.get();
    }

    @Override
    public final SettingsRepository settingsRepository() {
        return settingsRepositoryProvider.get();
    }

    /**
     * Reads the module's config field instead of calling a factory.
     */
    @Override
    public final MonitoringConfig monitoringConfig() {
        return a.a.h.a(monitoringModule.config, "Cannot return null from a non-@Nullable @Provides method");
    }

    /**
     * Asks the monitoring module on each call instead of reading eventLoggerProvider.
     */
    @Override
    public final EventLogger eventLogger() {
        return a.a.h.a(monitoringModule.eventLogger(), "Cannot return null from a non-@Nullable @Provides method");
    }

    /**
     * Private and creates a new tracker on each call. Send managers and RegistrationFragment each
     * get their own.
     */
    private AnalyticsTracker analyticsTracker() {
        return new AnalyticsTracker(contextProvider.get());
    }

    @Override
    public final MediaFileManager mediaFileManager() {
        return mediaFileManagerProvider.get();
    }

    /**
     * Calls LibraryModule again on every request. chatHeaderModel, chatModel, conversationModel
     * and many fragments use it.
     */
    public final MediaResolver mediaResolver() {
        return a.a.h.a(LibraryModule.provideMediaResolver(contextProvider.get(), contactRepositoryProvider.get()),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    /**
     * Passes the image loader through a.a.c_2.b instead of calling get.
     */
    public final AvatarLoader avatarLoader() {
        return a.a.h.a(LibraryModule.provideAvatarLoader(contextProvider.get(), contactRepositoryProvider.get(),
                a.a.c_2.b(imageLoaderProvider)), "Cannot return null from a non-@Nullable @Provides method");
    }

    /**
     * Combines messenger preferences with the real-emotion manager.
     */
    @Override
    public final RealEmotionSync realEmotionSync() {
        return a.a.h.a(RealEmotionSyncFactory.provideRealEmotionSync(messengerPreferencesProvider.get(),
                realEmotionManagerProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
    }

    /**
     * Creates a new instance per call, using the sharedPreferences() method, not the provider
     * field.
     */
    @Override
    public final ProfileSync profileSync() {
        return new ProfileSync(sharedPreferences(), contactRepositoryProvider.get(), messengerPreferencesProvider.get());
    }

    /**
     * Needs preferences, the message repository, shared preferences and the unread counter.
     */
    @Override
    public final BadgeUpdater badgeUpdater() {
        return a.a.h.a(BadgeUpdaterFactory.provideBadgeUpdater(messengerPreferencesProvider.get(),
                messageRepositoryProvider.get(), sharedPreferences(), unreadCounterProvider.get()),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public final ConnectionService connectionService() {
        return connectionServiceProvider.get();
    }

    /**
     * Login checking pairs the login logic provider with messenger preferences.
     */
    @Override
    public final LoginChecker loginChecker() {
        return a.a.h.a(LoginCheckerFactory.provideLoginChecker(loginLogicProviderProvider.get(),
                messengerPreferencesProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
    }

    /**
     * The composite is built from two handlers added in this order: message push first, chat push
     * second. Each gets its own new launcher, canceller or chat action handler.
     */
    @Override
    public final NotificationProcessor notificationProcessor() {
        return NotificationProcessorFactory.newInstance(new CompositePushHandler(new a.a.i<>()
                .a(new MessagePushHandler(contextProvider.get(), messageNotifierProvider.get(),
                        messageRepositoryProvider.get(), connectionServiceLauncher()))
                .a(new ChatPushHandler(notificationCanceller(), contactRepositoryProvider.get(), chatActionHandler(),
                        contextProvider.get())).a()));
    }

    /**
     * Creates a new restarter with a new launcher and the context.
     */
    @Override
    public final ServiceRestarter serviceRestarter() {
        return new ServiceRestarter(connectionServiceLauncher(), contextProvider.get());
    }

    /**
     * AlarmScheduler takes no dependencies here.
     */
    @Override
    public final AlarmScheduler alarmScheduler() {
        return new AlarmScheduler();
    }

    /**
     * Uses the sharedPreferences() method, while pinPreferencesProvider in the constructor uses
     * sharedPreferencesProvider.
     */
    @Override
    public final PinPreferences pinPreferences() {
        return a.a.h.a(LibraryModule.providePinPreferences(sharedPreferences(), devicePreferencesProvider.get()),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    /**
     * Calls LibraryModule directly. The account deletion use case receives the result.
     */
    @Override
    public final RatingConfig ratingConfig() {
        return a.a.h.a(LibraryModule.provideRatingConfig(contextProvider.get()),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    /**
     * Built through LockModule statically with sharedPreferences(), not through
     * lockManagerProvider. BootReceiver receives it.
     */
    @Override
    public final LockManager lockManager() {
        return a.a.h.a(LockModule.provideLockManager(contextProvider.get(), sharedPreferences(), clockProvider.get()),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    /**
     * The force-update check goes through ForceUpdateCheckerFactory with only the context.
     */
    @Override
    public final ForceUpdateChecker forceUpdateChecker() {
        return a.a.h.a(ForceUpdateCheckerFactory.provideForceUpdateChecker(contextProvider.get()),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    /**
     * Each call creates a new conversation component holding the given module.
     */
    @Override
    public final ConversationComponent conversationComponent(ConversationModule module) {
        return new FragmentComponentImpl(module);
    }

    /**
     * Each call creates a new edit-profile component around the given module.
     */
    @Override
    public final EditProfileComponent editProfileComponent(EditProfileModule module) {
        return new EditProfileComponentImpl(module);
    }

    /**
     * Each call creates a new sharing component. Its share target resolver is created from the
     * given module.
     */
    @Override
    public final SharingComponent sharingComponent(SharingModule module) {
        return new SharingComponentImpl(module);
    }

    /**
     * Each call creates a new lock screen component, with its own pin store and validator
     * providers.
     */
    @Override
    public final LockScreenComponent lockScreenComponent(LockScreenModule module) {
        return new LockScreenComponentImpl(module);
    }

    /**
     * Each inject overload assigns fields directly on the passed object. The account screen gets
     * preferences and a new profile model.
     */
    @Override
    public final void inject(AccountFragment fragment) {
        fragment.preferences = messengerPreferencesProvider.get();
        fragment.profileModel = profileModel();
    }

    @Override
    public final void inject(AboutFragment fragment) {
        fragment.preferences = messengerPreferencesProvider.get();
    }

    @Override
    public final void inject(NotificationSettingsFragment fragment) {
        // Only notification channels are injected here.
        fragment.notificationChannels = notificationChannelsProvider.get();
    }

    /**
     * Receives three providers, not instances, plus a resolved connection status.
     */
    @Override
    public final void inject(SettingsScreen screen) {
        screen.analyticsDispatcherProvider = analyticsDispatcherProvider;
        screen.errorReporterProvider = errorReporterProvider;
        screen.connectivityCheckerProvider = connectivityCheckerProvider;
        screen.connectionStatus = connectionStatusProvider.get();
    }

    @Override
    public final void inject(ImagePreviewFragment fragment) {
        // The image preview gets both the image loader and the thumbnail loader built from it.
        fragment.imageLoader = imageLoaderProvider.get();
        fragment.thumbnailLoader = thumbnailLoaderProvider.get();
    }

    /**
     * emojiProvider receives the provider itself, while the other fields receive instances or
     * objects created per call.
     */
    @Override
    public final void inject(ContactListFragment fragment) {
        fragment.loaderSource = cursorLoaderSourceProvider.get();
        fragment.contactRepository = contactRepositoryProvider.get();
        fragment.preferences = messengerPreferencesProvider.get();
        fragment.chatActionHandler = chatActionHandler();
        fragment.avatarLoader = avatarLoader();
        fragment.mediaResolver = mediaResolver();
        fragment.emojiProvider = emojiProviderProvider;
        fragment.accountStore = accountStoreProvider.get();
    }

    /**
     * Injects the same fields as ContactListFragment, plus the event bus.
     */
    @Override
    public final void inject(ContactPickerFragment fragment) {
        fragment.loaderSource = cursorLoaderSourceProvider.get();
        fragment.contactRepository = contactRepositoryProvider.get();
        fragment.preferences = messengerPreferencesProvider.get();
        fragment.chatActionHandler = chatActionHandler();
        fragment.avatarLoader = avatarLoader();
        fragment.mediaResolver = mediaResolver();
        fragment.emojiProvider = emojiProviderProvider;
        fragment.accountStore = accountStoreProvider.get();
        fragment.eventBus = eventBus();
    }

    /**
     * The start-chat use case is assembled here from a new launcher, preferences, contacts, media
     * resolver, data notification and chat repository.
     */
    @Override
    public final void inject(ChatDetailsFragment fragment) {
        fragment.profileActivityClass = profileActivityClassProvider.get();
        fragment.chatRepository = chatRepositoryProvider.get();
        fragment.mediaResolver = mediaResolver();
        fragment.chatHeaderModel = chatHeaderModel();
        fragment.preferences = messengerPreferencesProvider.get();
        fragment.avatarLoader = avatarLoader();
        fragment.clock = clockProvider.get();
        fragment.startChatUseCase = new StartChatUseCase(connectionServiceLauncher(), messengerPreferencesProvider.get(),
                contactRepositoryProvider.get(), mediaResolver(), dataNotificationProvider.get(),
                chatRepositoryProvider.get());
    }

    /**
     * Both preferences and memberPreferences are filled from messengerPreferencesProvider.
     */
    @Override
    public final void inject(RoomMemberPickerFragment fragment) {
        fragment.loaderSource = cursorLoaderSourceProvider.get();
        fragment.contactRepository = contactRepositoryProvider.get();
        fragment.preferences = messengerPreferencesProvider.get();
        fragment.chatActionHandler = chatActionHandler();
        fragment.avatarLoader = avatarLoader();
        fragment.mediaResolver = mediaResolver();
        fragment.emojiProvider = emojiProviderProvider;
        fragment.accountStore = accountStoreProvider.get();
        fragment.eventBus = eventBus();
        fragment.memberPreferences = messengerPreferencesProvider.get();
    }

    @Override
    public final void inject(SearchFragment fragment) {
        // Search needs only the input method manager from the library module.
        fragment.inputMethodManager = inputMethodManager();
    }

    /**
     * The crypto file provider gets the crypto manager and, through eventLogger(), a logger from
     * the monitoring module.
     */
    @Override
    public final void inject(CryptoFileProvider provider) {
        provider.cryptoManager = cryptoManagerProvider.get();
        provider.eventLogger = eventLogger();
    }

    /**
     * Registration gets a new analytics tracker, together with registration manager, key manager
     * and account store.
     */
    @Override
    public final void inject(RegistrationFragment fragment) {
        fragment.analyticsTracker = analyticsTracker();
        fragment.preferences = messengerPreferencesProvider.get();
        fragment.registrationManager = registrationManagerProvider.get();
        fragment.keyManager = keyManagerProvider.get();
        fragment.accountStore = accountStoreProvider.get();
        fragment.inputMethodManager = inputMethodManager();
    }

    /**
     * The upload service gets executors, repositories, preferences, a launcher and a set of
     * encoders.
     */
    @Override
    public final void inject(UploadService service) {
        service.eventBus = eventBus();
        service.appExecutors = appExecutors();
        service.messageRepository = messageRepositoryProvider.get();
        service.preferences = messengerPreferencesProvider.get();
        service.connectionServiceLauncher = connectionServiceLauncher();
        // Encoders are keyed by MIME type string. Each takes the context, crypto manager and media
        // file manager; JPEG and PNG also take the image loader, MP4 takes the event bus, and GIF
        // takes nothing more. A type outside these four keys has no entry.
        service.encoders = new a.a.f_2<>()
                .a("image/jpeg",
                (MediaEncoder) a.a.h.a(JpegEncoderFactory.provideJpegEncoder(contextProvider.get(),
                cryptoManagerProvider.get(), mediaFileManagerProvider.get(), imageLoaderProvider.get()),
                "Cannot return null from a non-@Nullable @Provides method"))
                .a("image/png",
                (MediaEncoder) a.a.h.a(PngEncoderFactory.providePngEncoder(contextProvider.get(),
                cryptoManagerProvider.get(), mediaFileManagerProvider.get(), imageLoaderProvider.get()),
                "Cannot return null from a non-@Nullable @Provides method"))
                .a("video/mp4",
                (MediaEncoder) a.a.h.a(VideoEncoderFactory.provideVideoEncoder(contextProvider.get(),
                cryptoManagerProvider.get(), mediaFileManagerProvider.get(), eventBus()),
                "Cannot return null from a non-@Nullable @Provides method"))
                .a("image/gif",
                (MediaEncoder) a.a.h.a(GifEncoderFactory.provideGifEncoder(contextProvider.get(),
                cryptoManagerProvider.get(), mediaFileManagerProvider.get()),
                "Cannot return null from a non-@Nullable @Provides method")).a();
        // The clock is injected after the encoders.
        service.clock = clockProvider.get();
    }

    @Override
    public final void inject(VerificationFragment fragment) {
        // Verification shares the key manager and registration manager with RegistrationFragment.
        fragment.keyManager = keyManagerProvider.get();
        fragment.registrationManager = registrationManagerProvider.get();
        fragment.preferences = messengerPreferencesProvider.get();
        fragment.inputMethodManager = inputMethodManager();
        fragment.clock = clockProvider.get();
    }

    /**
     * Contact repository and image loader go through a.a.c_2.b instead of get.
     */
    @Override
    public final void inject(MainActivity activity) {
        activity.chatActivityClass = chatActivityClassProvider.get();
        activity.registrationActivityClass = registrationActivityClassProvider.get();
        activity.preferences = messengerPreferencesProvider.get();
        activity.contactRepository = a.a.c_2.b(contactRepositoryProvider);
        activity.imageLoader = a.a.c_2.b(imageLoaderProvider);
        activity.ratingPrompt = ratingPrompt();
    }

    /**
     * The library registration activity receives login logic, onboarding state and a new launcher
     * and chat action handler.
     */
    @Override
    public final void inject(LibRegistrationActivity activity) {
        activity.contactRepository = contactRepositoryProvider.get();
        activity.chatActionHandler = chatActionHandler();
        activity.connectionServiceLauncher = connectionServiceLauncher();
        activity.loginLogicProvider = loginLogicProviderProvider.get();
        activity.preferences = messengerPreferencesProvider.get();
        activity.onboardingState = onboardingStateProvider.get();
    }

    @Override
    public final void inject(RoomMembersSelectionActivity activity) {
        activity.eventBus = eventBus();
    }

    @Override
    public final void inject(RecipientChipView view) {
        // The recipient chip only needs an avatar loader.
        view.avatarLoader = avatarLoader();
    }

    /**
     * emojiProvider here gets an instance through get(), unlike the other contact lists, which
     * receive the provider.
     */
    @Override
    public final void inject(ContactSearchFragment fragment) {
        fragment.loaderSource = cursorLoaderSourceProvider.get();
        fragment.contactRepository = contactRepositoryProvider.get();
        fragment.avatarLoader = avatarLoader();
        fragment.eventBus = eventBus();
        fragment.mediaResolver = mediaResolver();
        fragment.emojiProvider = emojiProviderProvider.get();
    }

    /**
     * The privacy screen gets the chat store, key manager and account store alongside contacts.
     */
    @Override
    public final void inject(PrivacyFragment fragment) {
        fragment.preferences = messengerPreferencesProvider.get();
        fragment.contactRepository = contactRepositoryProvider.get();
        fragment.chatStore = chatStoreProvider.get();
        fragment.keyManager = keyManagerProvider.get();
        fragment.mediaResolver = mediaResolver();
        fragment.accountStore = accountStoreProvider.get();
    }

    @Override
    public final void inject(WelcomeFragment fragment) {
        fragment.chatActivityClass = chatActivityClassProvider.get();
    }

    @Override
    public final void inject(MessageBox box) {
        // The message box gets the logger, input method manager and executors.
        box.eventLogger = eventLogger();
        box.inputMethodManager = inputMethodManager();
        box.appExecutors = appExecutors();
    }

    @Override
    public final void inject(VideoActivity activity) {
        // Video playback gets the loader source, crypto manager and media file manager.
        activity.loaderSource = cursorLoaderSourceProvider.get();
        activity.cryptoManager = cryptoManagerProvider.get();
        activity.mediaFileManager = mediaFileManagerProvider.get();
    }

    /**
     * connectionServiceLauncher() is called twice here, so the fragment and its deletion use case
     * hold separate launcher objects.
     */
    @Override
    public final void inject(AccountSettingsFragment fragment) {
        fragment.preferences = messengerPreferencesProvider.get();
        fragment.connectionServiceLauncher = connectionServiceLauncher();
        fragment.settingsActivityClass = settingsActivityClassProvider.get();
        fragment.logoutManager = logoutManagerProvider.get();
        fragment.pinPreferences = pinPreferences();
        // Account deletion combines a new launcher, a profile model, preferences, the logout
        // manager, the crash reporter and the rating config.
        fragment.deleteAccountUseCase = new DeleteAccountUseCase(connectionServiceLauncher(), profileModel(),
                messengerPreferencesProvider.get(), logoutManagerProvider.get(), crashReporterProvider.get(),
                ratingConfig());
    }

    @Override
    public final void inject(PictureCroppingActivity activity) {
        activity.eventLogger = eventLogger();
        activity.imageLoader = imageLoaderProvider.get();
    }

    @Override
    public final void inject(ContactsActivity activity) {
        activity.eventBus = eventBus();
        activity.chatRepository = chatRepositoryProvider.get();
    }

    @Override
    public final void inject(NewConversationActivity activity) {
        // NewConversationActivity gets the chat activity class and a new launcher to start a chat.
        activity.chatRepository = chatRepositoryProvider.get();
        activity.eventBus = eventBus();
        activity.preferences = messengerPreferencesProvider.get();
        activity.connectionServiceLauncher = connectionServiceLauncher();
        activity.chatActivityClass = chatActivityClassProvider.get();
    }

    @Override
    public final void inject(EmojiKeyboardFragment fragment) {
        // emojiProvider receives the provider itself, not an instance.
        fragment.emojiProvider = emojiProviderProvider;
        fragment.eventBus = eventBus();
        fragment.inputMethodManager = inputMethodManager();
    }

    @Override
    public final void inject(MediaPreviewFragment fragment) {
        fragment.imageLoader = imageLoaderProvider.get();
        fragment.appExecutors = appExecutors();
    }

    @Override
    public final void inject(BlockedContactsFragment fragment) {
        // blockListPreferences is also filled from messengerPreferencesProvider, and sendManager
        // is created new for this fragment.
        fragment.loaderSource = cursorLoaderSourceProvider.get();
        fragment.contactRepository = contactRepositoryProvider.get();
        fragment.preferences = messengerPreferencesProvider.get();
        fragment.chatActionHandler = chatActionHandler();
        fragment.avatarLoader = avatarLoader();
        fragment.mediaResolver = mediaResolver();
        fragment.emojiProvider = emojiProviderProvider;
        fragment.accountStore = accountStoreProvider.get();
        fragment.blockListPreferences = messengerPreferencesProvider.get();
        fragment.sendManager = sendManager();
    }

    @Override
    public final void inject(MediaGalleryFragment fragment) {
        fragment.loaderSource = cursorLoaderSourceProvider.get();
        fragment.eventLogger = eventLogger();
        fragment.imageLoader = imageLoaderProvider.get();
        fragment.preferences = messengerPreferencesProvider.get();
    }

    @Override
    public final void inject(ShareFragment fragment) {
        fragment.eventBus = eventBus();
    }

    /**
     * The chat list receives both the connection service instance and a new launcher.
     */
    @Override
    public final void inject(ChatListFragment fragment) {
        fragment.chatRepository = chatRepositoryProvider.get();
        fragment.messageRepository = messageRepositoryProvider.get();
        fragment.chatHeaderModel = chatHeaderModel();
        fragment.avatarLoader = avatarLoader();
        fragment.contactRepository = contactRepositoryProvider.get();
        fragment.preferences = messengerPreferencesProvider.get();
        fragment.eventBus = eventBus();
        fragment.clock = clockProvider.get();
        fragment.connectionService = connectionServiceProvider.get();
        fragment.connectionServiceLauncher = connectionServiceLauncher();
    }

    @Override
    public final void inject(NewChatContactsFragment fragment) {
        fragment.loaderSource = cursorLoaderSourceProvider.get();
        fragment.contactRepository = contactRepositoryProvider.get();
        fragment.preferences = messengerPreferencesProvider.get();
        fragment.chatActionHandler = chatActionHandler();
        fragment.avatarLoader = avatarLoader();
        fragment.mediaResolver = mediaResolver();
        fragment.emojiProvider = emojiProviderProvider;
        fragment.accountStore = accountStoreProvider.get();
        fragment.eventBus = eventBus();
    }

    /**
     * The mute receiver gets a new MuteNotificationHelper built on the compat notification
     * manager.
     */
    @Override
    public final void inject(MuteChatBroadcastReceiver receiver) {
        receiver.chatRepository = chatRepositoryProvider.get();
        receiver.clock = clockProvider.get();
        receiver.muteNotificationHelper = new MuteNotificationHelper(notificationManagerCompatProvider.get());
    }

    @Override
    public final void inject(ChatActivity activity) {
        activity.chatRepository = chatRepositoryProvider.get();
    }

    @Override
    public final void inject(OnboardingFragment fragment) {
        fragment.onboardingState = onboardingStateProvider.get();
    }

    @Override
    public final void inject(DebugFragment fragment) {
        fragment.preferences = messengerPreferencesProvider.get();
    }

    @Override
    public final void inject(MediaSendingConfirmationActivity activity) {
        activity.appExecutors = appExecutors();
    }

    @Override
    public final void inject(TimeZoneChangedBroadcastReceiver receiver) {
        // On a time-zone change the receiver gets the clock, preferences and a new profile model.
        receiver.clock = clockProvider.get();
        receiver.preferences = messengerPreferencesProvider.get();
        receiver.profileModel = profileModel();
    }

    @Override
    public final void inject(AppUpdateReceiver receiver) {
        receiver.updateHandler = updateHandlerProvider.get();
    }

    /**
     * Wraps a push dispatcher built from preferences, pin preferences, a new launcher, push
     * settings and the clock.
     */
    @Override
    public final PushProcessor pushProcessor() {
        return new DefaultPushProcessor(PushDispatcherFactory.newInstance(contextProvider.get(),
                messengerPreferencesProvider.get(), devicePreferencesProvider.get(), pinPreferences(),
                connectionServiceLauncher(), pushNotificationSettingsProvider.get(), clockProvider.get()));
    }

    /**
     * Injects the same first six fields as MainActivity, then clock, thread pool, shortcut manager
     * and preferencesLazy, the last two through a.a.c_2.b.
     */
    @Override
    public final void inject(StandaloneMainActivity activity) {
        activity.chatActivityClass = chatActivityClassProvider.get();
        activity.registrationActivityClass = registrationActivityClassProvider.get();
        activity.preferences = messengerPreferencesProvider.get();
        activity.contactRepository = a.a.c_2.b(contactRepositoryProvider);
        activity.imageLoader = a.a.c_2.b(imageLoaderProvider);
        activity.ratingPrompt = ratingPrompt();
        activity.clock = clockProvider.get();
        activity.threadPool = threadPoolProvider.get();
        activity.shortcutManager = a.a.c_2.b(shortcutManagerProvider);
        activity.preferencesLazy = a.a.c_2.b(messengerPreferencesProvider);
    }

    /**
     * Injects the same fields as LibRegistrationActivity, plus the clock.
     */
    @Override
    public final void inject(StandaloneRegistrationActivity activity) {
        activity.contactRepository = contactRepositoryProvider.get();
        activity.chatActionHandler = chatActionHandler();
        activity.connectionServiceLauncher = connectionServiceLauncher();
        activity.loginLogicProvider = loginLogicProviderProvider.get();
        activity.preferences = messengerPreferencesProvider.get();
        activity.onboardingState = onboardingStateProvider.get();
        activity.clock = clockProvider.get();
    }

    /**
     * The application gets the thread pool and the crash reporter, the latter through a.a.c_2.b.
     */
    @Override
    public final void inject(MessengerApplication application) {
        application.threadPool = threadPoolProvider.get();
        application.crashReporter = a.a.c_2.b(crashReporterProvider);
    }

    @Override
    public final void inject(BootReceiver receiver) {
        // BootReceiver gets the message notifier and a lock manager built through lockManager().
        receiver.messageNotifier = messageNotifierProvider.get();
        receiver.lockManager = lockManager();
    }

    @Override
    public final void inject(PreferencesFragment fragment) {
        // Receives preferences from the sharedPreferences() method, not from the provider field.
        fragment.sharedPreferences = sharedPreferences();
    }

    @Override
    public final void inject(StandaloneProfileActivity activity) {
        activity.clock = clockProvider.get();
    }

    @Override
    public final void inject(NotificationRefresher refresher) {
        refresher.messageNotifier = messageNotifierProvider.get();
    }

    /**
     * Field initializers run in declaration order when an instance is built. giphyClientProvider
     * must therefore be declared before giphyManagerProvider, which is created from it.
     */
    final class GiphyChooserComponentImpl implements GiphyComponent {
        /**
         * Built each time a GiphyChooserComponentImpl is constructed, from the outer image loader
         * provider.
         */
        private Provider<GiphyAdapter> giphyAdapterProvider = a.a.c_2.a(GiphyAdapterFactory.create(imageLoaderProvider));
        /**
         * The Giphy client is created from the outer call factory provider.
         */
        private Provider<GiphyClient> giphyClientProvider = GiphyClientFactory.create(callFactoryProvider);
        private Provider<GiphyManager> giphyManagerProvider = a.a.c_2.a(GiphyManagerFactory.create(giphyClientProvider));

        private GiphyChooserComponentImpl() {
        }

        @Override
        public final void inject(GiphyListChooserView view) {
            // The chooser view gets the adapter and the manager.
            view.giphyAdapter = giphyAdapterProvider.get();
            view.giphyManager = giphyManagerProvider.get();
        }
    }

    /**
     * Has no state. build returns a new Giphy component each time.
     */
    final class GiphyChooserComponentBuilder implements GiphyComponent.Builder {
        private GiphyChooserComponentBuilder() {
        }

        @Override
        public final GiphyComponent build() {
            return new GiphyChooserComponentImpl();
        }
    }

    /**
     * Holds the modules from its builder. Its methods reach outer provider fields through the
     * enclosing AppComponentImpl instance.
     */
    final class SubcomponentImpl implements ChatComponent {
        private ChatModule chatModule;
        private PhotoPickerModule photoPickerModule;

        private SubcomponentImpl(SubcomponentBuilder builder) {
            chatModule = builder.chatModule;
            photoPickerModule = builder.photoPickerModule;
        }

        /**
         * Assembles a new chat model on each call. The package manager comes from the library
         * module's context, not from the context provider.
         */
        private ChatModel chatModel() {
            Context context = contextProvider.get();
            PackageManager manager = a.a.h.a(libraryModule.context.getPackageManager(),
                    "Cannot return null from a non-@Nullable @Provides method");
            LinkPreviewLoader linkPreviewLoader = linkPreviewLoaderProvider.get();
            MessageRepository messageRepository = messageRepositoryProvider.get();
            ChatRepository chatRepository = chatRepositoryProvider.get();
            MediaResolver mediaResolver = mediaResolver();
            MimeTypeResolver mimeTypeResolver = new MimeTypeResolver();
            SendManager sendManager = sendManager();
            RealEmotionManager realEmotionManager = realEmotionManagerProvider.get();
            PresenceStore presenceStore = presenceStoreProvider.get();
            // Alias for the enclosing component, used to reach mediaFileManagerProvider for the
            // media saver.
            AppComponentImpl component = AppComponentImpl.this;
            // The media saver is built inside out: directory first, then the saver from the
            // directory and the media file manager. The saver is passed just before the message
            // notifier.
            return a.a.h.a(ChatModelFactory.provideChatModel(context, manager, linkPreviewLoader, messageRepository,
                    chatRepository, mediaResolver, mimeTypeResolver, sendManager, realEmotionManager, presenceStore,
                    a.a.h.a(LibraryModule.provideMediaSaver(a.a.h.a(LibraryModule.provideMediaDirectory(),
                    "Cannot return null from a non-@Nullable @Provides method"),
                    component.mediaFileManagerProvider.get()), "Cannot return null from a non-@Nullable @Provides method"),
                    messageNotifierProvider.get()),
                    "Cannot return null from a non-@Nullable @Provides method");
        }

        /**
         * The chat input model takes only a new launcher.
         */
        private ChatInputModel chatInputModel() {
            return a.a.h.a(ChatInputModelFactory.provideChatInputModel(connectionServiceLauncher()),
                    "Cannot return null from a non-@Nullable @Provides method");
        }

        /**
         * Each call creates a new adapter component around the given module.
         */
        @Override
        public final ChatAdapterComponent chatAdapterComponent(ChatAdapterModule module) {
            return new ChatAdapterComponentImpl(module);
        }

        /**
         * ChatFragment gets repositories, notification helpers, loaders, a new send manager and a
         * use case built from a new chat model.
         */
        @Override
        public final void inject(ChatFragment fragment) {
            fragment.preferences = messengerPreferencesProvider.get();
            fragment.chatRepository = chatRepositoryProvider.get();
            fragment.contactRepository = contactRepositoryProvider.get();
            fragment.messageRepository = messageRepositoryProvider.get();
            fragment.eventBus = AppComponentImpl.eventBus();
            fragment.messageNotifier = messageNotifierProvider.get();
            fragment.notificationCanceller = notificationCanceller();
            fragment.imageLoader = imageLoaderProvider.get();
            fragment.avatarLoader = avatarLoader();
            fragment.profileActivityClass = profileActivityClassProvider.get();
            fragment.sendManager = sendManager();
            fragment.dataNotification = dataNotificationProvider.get();
            fragment.timeFormatter = timeFormatter();
            fragment.emojiProvider = emojiProviderProvider;
            // The use case receives its own send manager and several new launchers, separate from
            // the fragment's sendManager field, plus a presence updater built from presence store
            // and preferences.
            fragment.chatUseCase = new ChatUseCase(chatModel(),
                    a.a.h.a(ClipboardHelperFactory.provideClipboardHelper(contextProvider.get()),
                    "Cannot return null from a non-@Nullable @Provides method"), dataNotificationProvider.get(),
                    connectionServiceLauncher(), chatHeaderModel(), chatInputModel(),
                    a.a.h.a(PresenceUpdaterFactory.providePresenceUpdater(connectionServiceLauncher(),
                    presenceStoreProvider.get(), messengerPreferencesProvider.get()),
                    "Cannot return null from a non-@Nullable @Provides method"), sendManager(),
                    messageRepositoryProvider.get(), clockProvider.get(), messengerPreferencesProvider.get(),
                    contactRepositoryProvider.get(), chatActionHandler(), unreadCounterProvider.get());
            // The photo picker combines the avatar picker, a new launcher and the context.
            fragment.photoPicker = a.a.h.a(PhotoPickerModule.providePhotoPicker(avatarPickerProvider.get(),
                    connectionServiceLauncher(), contextProvider.get()),
                    "Cannot return null from a non-@Nullable @Provides method");
            fragment.realEmotionManager = realEmotionManagerProvider.get();
            fragment.chatScrollState = a.a.h.a(ChatScrollStateFactory.provideChatScrollState(),
                    "Cannot return null from a non-@Nullable @Provides method");
            fragment.appExecutors = a.a.h.a(AppExecutorsFactory.provideAppExecutors(),
                    "Cannot return null from a non-@Nullable @Provides method");
            fragment.linkDetector = a.a.h.a(LinkDetectorFactory.provideLinkDetector(),
                    "Cannot return null from a non-@Nullable @Provides method");
        }

        /**
         * The chat info screen builds its own chat model through chatModel(), separate from any
         * ChatFragment's.
         */
        @Override
        public final void inject(ChatInfoFragment fragment) {
            // The chat info loader comes from ChatModule statically, fed with repositories and a
            // new launcher.
            fragment.chatInfoUseCase = new ChatInfoUseCase(dataNotificationProvider.get(), chatHeaderModel(),
                    chatInputModel(),
                    a.a.h.a(ChatModule.provideChatInfoLoader(chatRepositoryProvider.get(),
                    contactRepositoryProvider.get(), connectionServiceLauncher()),
                    "Cannot return null from a non-@Nullable @Provides method"),
                    mediaResolver(), chatModel(), messengerPreferencesProvider.get(), chatActionHandler(),
                    connectionServiceLauncher());
            fragment.avatarLoader = avatarLoader();
            fragment.eventBus = AppComponentImpl.eventBus();
            fragment.profileActivityClass = profileActivityClassProvider.get();
            fragment.settingsActivityClass = settingsActivityClassProvider.get();
            fragment.preferences = messengerPreferencesProvider.get();
            fragment.clock = clockProvider.get();
            fragment.accountStore = accountStoreProvider.get();
            fragment.timeFormatter = timeFormatter();
        }

        /**
         * Each delegate method builds a new delegate. The item collections and listeners come from
         * factories that receive this module.
         */
        final class ChatAdapterComponentImpl implements ChatAdapterComponent {
            private final ChatAdapterModule chatAdapterModule;

            private ChatAdapterComponentImpl(ChatAdapterModule module) {
                // Stores the module passed in through a.a.h.a.
                chatAdapterModule = a.a.h.a(module);
            }

            /**
             * Builds Picasso through PicassoFactory from the outer image loader on every call.
             */
            private Picasso picasso() {
                return a.a.h.a(PicassoFactory.providePicasso(imageLoaderProvider.get()),
                        "Cannot return null from a non-@Nullable @Provides method");
            }

            /**
             * The cache type is used as it stands. It is obtained from the adapter module through
             * OpenGraphCacheFactory.
             */
            @Override
            public final androidx.b.d_2<OpenGraphData> openGraphCache() {
                return a.a.h.a(OpenGraphCacheFactory.provideOpenGraphCache(chatAdapterModule),
                        "Cannot return null from a non-@Nullable @Provides method");
            }

            @Override
            public final Set<Long> selectedMessageIds() {
                return a.a.h.a(SelectedMessageIdsFactory.provideSelectedMessageIds(chatAdapterModule),
                        "Cannot return null from a non-@Nullable @Provides method");
            }

            /**
             * Both selectionDelegate and contactDelegate call this. Whether they share one array
             * depends on what ExpandedItemsFactory returns for this module.
             */
            @Override
            public final SparseBooleanArray expandedItems() {
                return a.a.h.a(ExpandedItemsFactory.provideExpandedItems(chatAdapterModule),
                        "Cannot return null from a non-@Nullable @Provides method");
            }

            @Override
            public final SparseBooleanArray typingItems() {
                return a.a.h.a(TypingItemsFactory.provideTypingItems(chatAdapterModule),
                        "Cannot return null from a non-@Nullable @Provides method");
            }

            @Override
            public final Set<Long> unreadMessageIds() {
                return a.a.h.a(UnreadMessageIdsFactory.provideUnreadMessageIds(chatAdapterModule),
                        "Cannot return null from a non-@Nullable @Provides method");
            }

            /**
             * The date delegate reads context and messenger preferences.
             */
            @Override
            public final DateDelegate<ChatItem> dateDelegate() {
                return new DateDelegate<>(contextProvider.get(), messengerPreferencesProvider.get());
            }

            @Override
            public final EmptyDelegate<ChatItem> emptyDelegate() {
                return new EmptyDelegate<>();
            }

            @Override
            public final SelectionDelegate<ChatItem> selectionDelegate() {
                // Pairs a new time formatter with the expanded-items array.
                return new SelectionDelegate<>(timeFormatter(), expandedItems());
            }

            @Override
            public final UnreadDelegate<ChatItem> unreadDelegate() {
                // Pairs a new time formatter with the unread message ids.
                return new UnreadDelegate<>(timeFormatter(), unreadMessageIds());
            }

            @Override
            public final LoadingDelegate<ChatItem> loadingDelegate() {
                return new LoadingDelegate<>();
            }

            @Override
            public final SystemMessageDelegate<ChatItem> systemMessageDelegate() {
                // The item click listener is requested again from the module for each delegate
                // that needs one.
                return new SystemMessageDelegate<>(a.a.h.a(ItemClickListenerFactory.provideItemClickListener(chatAdapterModule),
                        "Cannot return null from a non-@Nullable @Provides method"));
            }

            @Override
            public final ContactDelegate<ChatItem> contactDelegate() {
                return new ContactDelegate<>(avatarLoader(),
                        a.a.h.a(ItemClickListenerFactory.provideItemClickListener(chatAdapterModule),
                        "Cannot return null from a non-@Nullable @Provides method"), expandedItems());
            }

            @Override
            public final InfoDelegate<ChatItem> infoDelegate() {
                return new InfoDelegate<>(a.a.h.a(ItemClickListenerFactory.provideItemClickListener(chatAdapterModule),
                        "Cannot return null from a non-@Nullable @Provides method"));
            }

            @Override
            public final TextDelegate<ChatItem> textDelegate() {
                // A new MessageFormatter is created for each text delegate.
                return new TextDelegate<>(new MessageFormatter(), emojiProviderProvider.get());
            }

            @Override
            public final TypingDelegate<ChatItem> typingDelegate() {
                return new TypingDelegate<>(typingItems());
            }

            @Override
            public final LinkPreviewDelegate<ChatItem> linkPreviewDelegate() {
                // Combines preferences, Picasso, the click listener, the Open Graph cache and the
                // selected message ids.
                return new LinkPreviewDelegate<>(messengerPreferencesProvider.get(), picasso(),
                        a.a.h.a(ItemClickListenerFactory.provideItemClickListener(chatAdapterModule),
                        "Cannot return null from a non-@Nullable @Provides method"), openGraphCache(),
                        selectedMessageIds());
            }

            @Override
            public final FooterDelegate<ChatItem> footerDelegate() {
                return new FooterDelegate<>();
            }

            @Override
            public final TextMessageDelegate<ChatItem> receivedTextDelegate() {
                // The received and sent text delegates take identical arguments and differ only in
                // the factory called.
                return a.a.h.a(ReceivedTextDelegateFactory.provideReceivedTextDelegate(contextProvider.get(),
                        emojiProviderProvider.get(), imageLoaderProvider.get(), new MessageFormatter(),
                        a.a.h.a(LinkDetectorFactory.provideLinkDetector(),
                        "Cannot return null from a non-@Nullable @Provides method")),
                        "Cannot return null from a non-@Nullable @Provides method");
            }

            @Override
            public final TextMessageDelegate<ChatItem> sentTextDelegate() {
                return a.a.h.a(SentTextDelegateFactory.provideSentTextDelegate(contextProvider.get(),
                        emojiProviderProvider.get(), imageLoaderProvider.get(), new MessageFormatter(),
                        a.a.h.a(LinkDetectorFactory.provideLinkDetector(),
                        "Cannot return null from a non-@Nullable @Provides method")),
                        "Cannot return null from a non-@Nullable @Provides method");
            }

            @Override
            public final ImageMessageDelegate<ChatItem> receivedImageDelegate() {
                // The received and sent image delegates differ only in factory. Both use Picasso,
                // the click listener and a new formatter.
                return a.a.h.a(ReceivedImageDelegateFactory.provideReceivedImageDelegate(contextProvider.get(),
                        a.a.h.a(ItemClickListenerFactory.provideItemClickListener(chatAdapterModule),
                        "Cannot return null from a non-@Nullable @Provides method"), picasso(),
                        new MessageFormatter()),
                        "Cannot return null from a non-@Nullable @Provides method");
            }

            @Override
            public final ImageMessageDelegate<ChatItem> sentImageDelegate() {
                return a.a.h.a(SentImageDelegateFactory.provideSentImageDelegate(contextProvider.get(),
                        a.a.h.a(ItemClickListenerFactory.provideItemClickListener(chatAdapterModule),
                        "Cannot return null from a non-@Nullable @Provides method"), picasso(),
                        new MessageFormatter()),
                        "Cannot return null from a non-@Nullable @Provides method");
            }

            @Override
            public final StickerMessageDelegate<ChatItem> receivedStickerDelegate() {
                // Sticker delegates take the image loader, executors, sticker manager, link
                // detector and a new formatter.
                return a.a.h.a(ReceivedStickerDelegateFactory.provideReceivedStickerDelegate(imageLoaderProvider.get(),
                        a.a.h.a(AppExecutorsFactory.provideAppExecutors(),
                        "Cannot return null from a non-@Nullable @Provides method"), stickerManagerProvider.get(),
                        a.a.h.a(LinkDetectorFactory.provideLinkDetector(),
                        "Cannot return null from a non-@Nullable @Provides method"),
                        new MessageFormatter()),
                        "Cannot return null from a non-@Nullable @Provides method");
            }

            @Override
            public final StickerMessageDelegate<ChatItem> sentStickerDelegate() {
                return a.a.h.a(SentStickerDelegateFactory.provideSentStickerDelegate(imageLoaderProvider.get(),
                        a.a.h.a(AppExecutorsFactory.provideAppExecutors(),
                        "Cannot return null from a non-@Nullable @Provides method"), stickerManagerProvider.get(),
                        a.a.h.a(LinkDetectorFactory.provideLinkDetector(),
                        "Cannot return null from a non-@Nullable @Provides method"),
                        new MessageFormatter()),
                        "Cannot return null from a non-@Nullable @Provides method");
            }

            @Override
            public final VideoMessageDelegate<ChatItem> receivedVideoDelegate() {
                // Video delegates take the click listener first and the context last, in a
                // different order from the image delegates.
                return a.a.h.a(ReceivedVideoDelegateFactory.provideReceivedVideoDelegate(
                        a.a.h.a(ItemClickListenerFactory.provideItemClickListener(chatAdapterModule),
                        "Cannot return null from a non-@Nullable @Provides method"),
                        new MessageFormatter(), picasso(), contextProvider.get()),
                        "Cannot return null from a non-@Nullable @Provides method");
            }

            @Override
            public final VideoMessageDelegate<ChatItem> sentVideoDelegate() {
                return a.a.h.a(SentVideoDelegateFactory.provideSentVideoDelegate(
                        a.a.h.a(ItemClickListenerFactory.provideItemClickListener(chatAdapterModule),
                        "Cannot return null from a non-@Nullable @Provides method"),
                        new MessageFormatter(), picasso(), contextProvider.get()),
                        "Cannot return null from a non-@Nullable @Provides method");
            }

            @Override
            public final LocationMessageDelegate<ChatItem> receivedLocationDelegate() {
                // Location delegates need only the context, Picasso and a new formatter.
                return a.a.h.a(ReceivedLocationDelegateFactory.provideReceivedLocationDelegate(contextProvider.get(),
                        picasso(), new MessageFormatter()),
                        "Cannot return null from a non-@Nullable @Provides method");
            }

            @Override
            public final LocationMessageDelegate<ChatItem> sentLocationDelegate() {
                return a.a.h.a(SentLocationDelegateFactory.provideSentLocationDelegate(contextProvider.get(),
                        picasso(), new MessageFormatter()),
                        "Cannot return null from a non-@Nullable @Provides method");
            }
        }
    }

    /**
     * Exposes a setter only for chatModule. Any module still null when build runs gets a default
     * instance.
     */
    final class SubcomponentBuilder implements ChatComponent.Builder {
        ChatModule chatModule;
        PhotoPickerModule photoPickerModule;

        private SubcomponentBuilder() {
        }

        /**
         * Fills in default modules before constructing the component, so the component never
         * receives null module fields.
         */
        @Override
        public final ChatComponent build() {
            if (chatModule == null) {
                chatModule = new ChatModule();
            }
            if (photoPickerModule == null) {
                photoPickerModule = new PhotoPickerModule();
            }
            return new SubcomponentImpl(this);
        }

        @Override
        public final ChatComponent.Builder chatModule(ChatModule module) {
            // Stores the given module through a.a.h.a and returns this so calls can be chained.
            chatModule = a.a.h.a(module);
            return this;
        }
    }

    /**
     * Builds its pin store and pin validator providers once per component, from the module given
     * at construction.
     */
    final class LockScreenComponentImpl implements LockScreenComponent {
        private final LockScreenModule lockScreenModule;
        private Provider<PinStore> pinStoreProvider;
        private Provider<PinValidator> pinValidatorProvider;

        private LockScreenComponentImpl(LockScreenModule module) {
            lockScreenModule = a.a.h.a(module);
            // The pin store uses the outer sharedPreferencesProvider and contextProvider with the
            // lock screen module.
            pinStoreProvider = a.a.c_2.a(PinStoreFactory.create(lockScreenModule, sharedPreferencesProvider,
                    contextProvider));
            pinValidatorProvider = a.a.c_2.a(PinValidatorFactory.create(lockScreenModule));
        }

        @Override
        public final void inject(LockScreenActivity activity) {
            // The lock screen activity gets the pin store, the validator and the outer input
            // method manager.
            activity.pinStore = pinStoreProvider.get();
            activity.pinValidator = pinValidatorProvider.get();
            activity.inputMethodManager = inputMethodManager();
        }
    }

    /**
     * Resolves share targets from its module and fills the sharing activity with outer providers.
     */
    final class SharingComponentImpl implements SharingComponent {
        private final SharingModule sharingModule;
        private Provider<ShareTargetResolver> shareTargetResolverProvider;

        private SharingComponentImpl(SharingModule module) {
            sharingModule = a.a.h.a(module);
            // Wrapped with a.a.j.a, as the account store provider is.
            shareTargetResolverProvider = a.a.j.a(ShareTargetResolverFactory.create(sharingModule));
        }

        @Override
        public final void inject(SharingActivity activity) {
            activity.eventBus = AppComponentImpl.eventBus();
            activity.preferences = messengerPreferencesProvider.get();
            activity.shareTargetResolver = shareTargetResolverProvider.get();
            activity.mediaFileManager = mediaFileManagerProvider.get();
            activity.chatRepository = chatRepositoryProvider.get();
            // The sharing activity gets a new launcher, along with chat repository and media file
            // manager.
            activity.connectionServiceLauncher = connectionServiceLauncher();
        }
    }

    /**
     * Keeps the module it was given. The profile editing graph is assembled inside inject.
     */
    final class EditProfileComponentImpl implements EditProfileComponent {
        private final EditProfileModule editProfileModule;

        private EditProfileComponentImpl(EditProfileModule module) {
            editProfileModule = a.a.h.a(module);
        }

        @Override
        public final void inject(EditProfileFragment fragment) {
            fragment.imageLoader = imageLoaderProvider.get();
            fragment.chatActivityClass = chatActivityClassProvider.get();
            fragment.profileActivityClass = profileActivityClassProvider.get();
            // The edit-profile model combines the avatar picker, a new profile model, a name
            // validator built on the account store, a new launcher, the context and a new
            // formatter.
            fragment.editProfileModel = a.a.h.a(EditProfileModelFactory.provideEditProfileModel(avatarPickerProvider.get(),
                    profileModel(),
                    a.a.h.a(ProfileNameValidatorFactory.provideProfileNameValidator(accountStoreProvider.get()),
                    "Cannot return null from a non-@Nullable @Provides method"),
                    connectionServiceLauncher(), contextProvider.get(), timeFormatter()),
                    "Cannot return null from a non-@Nullable @Provides method");
            fragment.inputMethodManager = inputMethodManager();
            fragment.emojiProvider = emojiProviderProvider;
            fragment.timeFormatter = timeFormatter();
        }
    }

    /**
     * Creates a PhotoPickerModule itself, because this component is built only from a conversation
     * module.
     */
    final class FragmentComponentImpl implements ConversationComponent {
        private final ConversationModule conversationModule;
        private final PhotoPickerModule photoPickerModule;

        private FragmentComponentImpl(ConversationModule module) {
            conversationModule = a.a.h.a(module);
            // A new PhotoPickerModule is created for every component, regardless of the module
            // passed in.
            photoPickerModule = new PhotoPickerModule();
        }

        /**
         * Builds a new conversation model on each call from repositories, preferences, onboarding,
         * notification, presence and a new launcher.
         */
        private ConversationModel conversationModel() {
            return a.a.h.a(ConversationModelFactory.provideConversationModel(chatRepositoryProvider.get(),
                    mediaResolver(), chatHeaderModel(), messengerPreferencesProvider.get(),
                    contactRepositoryProvider.get(), messageRepositoryProvider.get(), onboardingStateProvider.get(),
                    dataNotificationProvider.get(), presenceStoreProvider.get(), connectionServiceLauncher()),
                    "Cannot return null from a non-@Nullable @Provides method");
        }

        /**
         * The conversation screen gets a toolbar, a presenter, a photo picker and the rating
         * manager.
         */
        @Override
        public final void inject(ConversationFragment fragment) {
            fragment.contactRepository = contactRepositoryProvider.get();
            fragment.eventBus = AppComponentImpl.eventBus();
            fragment.preferences = messengerPreferencesProvider.get();
            fragment.chatActivityClass = chatActivityClassProvider.get();
            fragment.pinPreferences = pinPreferences();
            fragment.settingsRepository = settingsRepositoryProvider.get();
            // The toolbar is built from the conversation module with the clock, preferences, image
            // loader, avatar loader, a new formatter and executors.
            fragment.conversationToolbar = a.a.h.a(ConversationToolbarFactory.provideConversationToolbar(
                    conversationModule, clockProvider.get(), messengerPreferencesProvider.get(),
                    a.a.c_2.b(imageLoaderProvider), avatarLoader(), timeFormatter(),
                    a.a.h.a(AppExecutorsFactory.provideAppExecutors(),
                    "Cannot return null from a non-@Nullable @Provides method")),
                    "Cannot return null from a non-@Nullable @Provides method");
            // conversationModel() is called twice in this expression, so the presenter and its
            // rating trigger each get a separate model instance.
            fragment.conversationPresenter = a.a.h.a(ConversationPresenterFactory.provideConversationPresenter(
                    connectionServiceLauncher(), avatarPickerProvider.get(), chatActionHandler(), conversationModel(),
                    messengerPreferencesProvider.get(), AppComponentImpl.eventBus(), messageNotifierProvider.get(),
                    a.a.c_2.b(imageLoaderProvider),
                    a.a.h.a(RatingTriggerFactory.provideRatingTrigger(conversationModel(),
                    messengerPreferencesProvider.get(), ratingManagerProvider.get()),
                    "Cannot return null from a non-@Nullable @Provides method")),
                    "Cannot return null from a non-@Nullable @Provides method");
            fragment.emojiProvider = emojiProviderProvider;
            fragment.conversationScrollState = a.a.h.a(ConversationScrollStateFactory.provideConversationScrollState(),
                    "Cannot return null from a non-@Nullable @Provides method");
            fragment.photoPicker = a.a.h.a(PhotoPickerModule.providePhotoPicker(avatarPickerProvider.get(),
                    connectionServiceLauncher(), contextProvider.get()),
                    "Cannot return null from a non-@Nullable @Provides method");
            fragment.ratingManager = ratingManagerProvider.get();
        }
    }

    /**
     * Only the library, crypto and monitoring modules have setters here. The other module fields
     * are package-private and get defaults in build when left null.
     */
    public static final class Builder {
        LibraryModule libraryModule;
        CryptoModule cryptoModule;
        MonitoringModule monitoringModule;
        OnboardingModule onboardingModule;
        RepositoryModule repositoryModule;
        LockModule lockModule;
        RegistrationModule registrationModule;
        LogoutModule logoutModule;
        ActivityModule activityModule;
        UpdateModule updateModule;
        RealEmotionModule realEmotionModule;
        StandaloneModule standaloneModule;
        RatingModule ratingModule;

        private Builder() {
        }

        /**
         * Checks the required modules first, then replaces each missing optional module with a
         * default instance before constructing the component.
         */
        public final AppComponent build() {
            // A missing required module throws IllegalStateException with the module's canonical
            // class name in the message, for example LibraryModule followed by must be set.
            if (libraryModule == null) {
                throw new IllegalStateException(LibraryModule.class.getCanonicalName() + " must be set");
            }
            if (cryptoModule == null) {
                throw new IllegalStateException(CryptoModule.class.getCanonicalName() + " must be set");
            }
            if (monitoringModule == null) {
                throw new IllegalStateException(MonitoringModule.class.getCanonicalName() + " must be set");
            }
            // The ten optional modules, from onboarding to rating, are created with their
            // no-argument constructors when unset.
            if (onboardingModule == null) {
                onboardingModule = new OnboardingModule();
            }
            if (repositoryModule == null) {
                repositoryModule = new RepositoryModule();
            }
            if (lockModule == null) {
                lockModule = new LockModule();
            }
            if (registrationModule == null) {
                registrationModule = new RegistrationModule();
            }
            if (logoutModule == null) {
                logoutModule = new LogoutModule();
            }
            if (activityModule == null) {
                activityModule = new ActivityModule();
            }
            if (updateModule == null) {
                updateModule = new UpdateModule();
            }
            if (realEmotionModule == null) {
                realEmotionModule = new RealEmotionModule();
            }
            if (standaloneModule == null) {
                standaloneModule = new StandaloneModule();
            }
            if (ratingModule == null) {
                ratingModule = new RatingModule();
            }
            // The builder's fields now hold every module, and the constructor reads them from this
            // builder.
            return new AppComponentImpl(this);
        }

        /**
         * Each setter stores the module through a.a.h.a and returns the builder for chaining.
         */
        public final Builder libraryModule(LibraryModule module) {
            libraryModule = a.a.h.a(module);
            return this;
        }

        public final Builder cryptoModule(CryptoModule module) {
            cryptoModule = a.a.h.a(module);
            return this;
        }

        public final Builder monitoringModule(MonitoringModule module) {
            monitoringModule = a.a.h.a(module);
            return this;
        }
    }
}
