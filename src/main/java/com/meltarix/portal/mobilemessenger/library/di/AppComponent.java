/*
 * Lists what the application-wide Dagger graph exposes. Provision methods return services, stores,
 * preferences and the Context. Members-injection methods fill the @Inject fields of activities,
 * fragments, receivers, views and other objects that Dagger does not construct. Entry points open
 * child subcomponents that can use any binding of this graph. A screen either calls an inject
 * method with itself or opens a subcomponent through plus, addModule, chatComponentBuilder or
 * giphyComponentBuilder. Each inject method fills only the @Inject members of its parameter's
 * declared type, so a subclass needs its own method to have its own fields set.
 */
package com.meltarix.portal.mobilemessenger.library.di;

import android.content.Context;
import android.database.Cursor;

import com.meltarix.portal.android.lib.cache.CacheController;
import com.meltarix.portal.android.lib.cache.FileStorage;
import com.meltarix.portal.k9ui.chips.RecipientChipView;
import com.meltarix.portal.mobilemessenger.FileExchangeUseCase;
import com.meltarix.portal.mobilemessenger.crypto.MessageEncryptor;
import com.meltarix.portal.mobilemessenger.gateway.ChatRepository;
import com.meltarix.portal.mobilemessenger.gateway.crypto.EmergencyCleaner;
import com.meltarix.portal.mobilemessenger.gateway.data.ChatMessageStore;
import com.meltarix.portal.mobilemessenger.library.crypto.CryptoFileProvider;
import com.meltarix.portal.mobilemessenger.library.injection.ActivityModule;
import com.meltarix.portal.mobilemessenger.library.injection.ServiceModule;
import com.meltarix.portal.mobilemessenger.library.image2.ChatImageLoader;
import com.meltarix.portal.mobilemessenger.library.manager.CacheManager;
import com.meltarix.portal.mobilemessenger.library.notification.ChatNotificationManager;
import com.meltarix.portal.mobilemessenger.library.pinlock.BasePinLockFragment;
import com.meltarix.portal.mobilemessenger.library.preferences.PushRegistrationStore;
import com.meltarix.portal.mobilemessenger.library.preferences.UserPreferences;
import com.meltarix.portal.mobilemessenger.library.receiver.MuteChatBroadcastReceiver;
import com.meltarix.portal.mobilemessenger.library.receiver.TimeZoneChangedBroadcastReceiver;
import com.meltarix.portal.mobilemessenger.library.service.AgendaResetTask;
import com.meltarix.portal.mobilemessenger.library.service.AppUpdateReceiver;
import com.meltarix.portal.mobilemessenger.library.service.ConnectionManager;
import com.meltarix.portal.mobilemessenger.library.service.ContactService;
import com.meltarix.portal.mobilemessenger.library.service.HidFetchTask;
import com.meltarix.portal.mobilemessenger.library.service.JobManagerProvider;
import com.meltarix.portal.mobilemessenger.library.service.JobTask;
import com.meltarix.portal.mobilemessenger.library.service.MessageService;
import com.meltarix.portal.mobilemessenger.library.service.NotificationService;
import com.meltarix.portal.mobilemessenger.library.service.RealEmotionSyncJob;
import com.meltarix.portal.mobilemessenger.library.service.SyncManager;
import com.meltarix.portal.mobilemessenger.library.service.UploadService;
import com.meltarix.portal.mobilemessenger.library.storage.MessengerLibrary;
import com.meltarix.portal.mobilemessenger.library.storage.PushCallbacks;
import com.meltarix.portal.mobilemessenger.library.crash.CrashTrackingPreferences;
import com.meltarix.portal.mobilemessenger.library.ui.activities.ChatActivity;
import com.meltarix.portal.mobilemessenger.library.ui.activities.ContactsActivity;
import com.meltarix.portal.mobilemessenger.library.ui.activities.LibRegistrationActivity;
import com.meltarix.portal.mobilemessenger.library.ui.activities.MainActivity;
import com.meltarix.portal.mobilemessenger.library.ui.activities.MediaSendingConfirmationActivity;
import com.meltarix.portal.mobilemessenger.library.ui.activities.NewConversationActivity;
import com.meltarix.portal.mobilemessenger.library.ui.activities.PictureCroppingActivity;
import com.meltarix.portal.mobilemessenger.library.ui.activities.RoomMembersSelectionActivity;
import com.meltarix.portal.mobilemessenger.library.ui.activities.VideoActivity;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.AboutFragment;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.ContactsInvitationFragment;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.ContactsListFragment;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.ContactsSelectionFragment;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.CountryPickerFragment;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.DownloadDialogFragment;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.FreeMessageIdFragment;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.GroupNameFragment;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.MainPreferenceFragment;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.MediaSelectionFragment;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.MediaSendingConfirmationFragment;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.MembersSelectionFragment;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.NotificationPreferencesFragment;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.PhoneNumberFragment;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.PictureFragment;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.ProfilePictureFragment;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.FeedbackDialog;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.RegistrationVerificationCodeFragment;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.RoomSettingsFragment;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.SimplifiedChatsFragment;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.TimeZoneDialogFragment;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.TrustedUsersFragment;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.VideoPrepDialogFragment;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.WelcomeFragment;
import com.meltarix.portal.mobilemessenger.library.ui.view.MessageBox;
import com.meltarix.portal.mobilemessenger.mime.MediaMimeTypes;
import com.meltarix.portal.mobilemessenger.xmpp.model.ChatService;

import javax.inject.Named;
import javax.inject.Provider;
import javax.inject.Singleton;

@Singleton
public interface AppComponent {

	PushCallbacks getPushCallbacks();

	CacheController getAppConfig();

	FileStorage getCompatConfig();

	/**
	 * This is an unqualified CacheManager request. mediaStorage below asks for the same key, so
	 * both go through one binding, and they return one instance only if that binding is scoped.
	 */
	CacheManager getMessageStore();

	/** The same CacheManager, under the name the media screens use. */
	CacheManager mediaStorage();

	MediaMimeTypes mimeTypes();

	/**
	 * The services and jobs from here to getUpdateCleanUpTask are plain provision methods. Each
	 * call asks the graph again, so whether repeated calls share an instance depends on each
	 * binding's scope.
	 */
	SyncManager getContactsSyncManager();

	RealEmotionSyncJob getEmotionSyncJob();

	NotificationService getNotificationService();

	/**
	 * The "PushToken" qualifier selects one JobTask binding; JobTask bindings under other names,
	 * or one without a qualifier, cannot be reached through this method.
	 */
	@Named("PushToken") JobTask getPushUploadTask();

	ConnectionManager getUserService();

	HidFetchTask getHidFetchTask();

	ContactService getContactService();

	JobManagerProvider getAccountService();

	MessageService getMessageService();

	AgendaResetTask getUpdateCleanUpTask();

	PushRegistrationStore getDatabaseHelper();

	CrashTrackingPreferences crashTrackingPreferences();

	/**
	 * This is a subcomponent factory method: every call builds a new FragmentInjector around the
	 * given ActivityModule. Nothing links the results of two calls, so objects scoped to one
	 * injector are not shared with another.
	 */
	FragmentInjector plus(ActivityModule activityModule);

	/**
	 * Works the same way for EditProfileInjector with a ServiceModule. The module is a required
	 * parameter, so this subcomponent cannot be obtained without supplying one.
	 */
	EditProfileInjector addModule(ServiceModule serviceModule);

	/** dependencies of MessengerLibrary */
	void injectMessengerLibrary(MessengerLibrary messengerLibrary);

	/** dependencies of CryptoFileProvider */
	void injectCryptoFileProvider(CryptoFileProvider cryptoFileProvider);

	/** dependencies of MuteChatBroadcastReceiver */
	void inject(MuteChatBroadcastReceiver muteChatBroadCastReceiver);

	/** dependencies of TimeZoneChangedBroadcastReceiver */
	void inject(TimeZoneChangedBroadcastReceiver timeZoneChangedBroadcastReceiver);

	/** dependencies of AppUpdateReceiver */
	void inject(AppUpdateReceiver appUpdateReceiver);

	/** dependencies of UploadService */
	void inject(UploadService uploadService);

	/** dependencies of ChatActivity */
	void inject(ChatActivity chatActivity);

	/** dependencies of ContactsActivity */
	void inject(ContactsActivity contactsActivity);

	/** dependencies of LibRegistrationActivity */
	void inject(LibRegistrationActivity libRegistrationActivity);

	/** dependencies of MainActivity  */
	void inject(MainActivity mainActivity);

	/** dependencies of MediaSendingConfirmationActivity */
	void inject(MediaSendingConfirmationActivity mediaSendingConfirmationActivity);

	/** dependencies of NewConversationActivity */
	void inject(NewConversationActivity newConversationActivity);

    /** dependencies of PictureCroppingActivity */
    void inject(PictureCroppingActivity pictureCroppingActivity);

	/** dependencies of RoomMembersSelectionActivity */
	void inject(RoomMembersSelectionActivity roomMembersSelectionActivity);

	/** dependencies of VideoActivity */
	void inject(VideoActivity videoActivity);

	/** dependencies of AboutFragment */
	void inject(AboutFragment aboutFragment);

	/** dependencies of ProfilePictureFragment */
	void inject(ProfilePictureFragment profilePictureFragment);

	/** dependencies of PhoneNumberFragment */
	void inject(PhoneNumberFragment phoneNumberFragment);

	/** dependencies of RegistrationVerificationCodeFragment */
	void inject(RegistrationVerificationCodeFragment registrationVerificationCodeFragment);

	/** dependencies of GroupNameFragment */
	void inject(GroupNameFragment groupNameFragment);

	/** dependencies of MembersSelectionFragment */
	void inject(MembersSelectionFragment membersSelectionFragment);

	/** dependencies of RoomSettingsFragment */
	void inject(RoomSettingsFragment roomSettingsFragment);

	/** dependencies of SimplifiedChatsFragment */
	void inject(SimplifiedChatsFragment simplifiedChatsFragment);

	/** dependencies of ContactsListFragment */
	void inject(ContactsListFragment contactsListFragment);

	/** dependencies of TimeZoneDialogFragment */
	void inject(TimeZoneDialogFragment timeZoneDialogFragment);

	/** dependencies of TrustedUsersFragment */
	void inject(TrustedUsersFragment trustedUsersFragment);

	/** dependencies of VideoPrepDialogFragment */
	void inject(VideoPrepDialogFragment videoPrepDialogFragment);

	/** dependencies of WelcomeFragment */
	void inject(WelcomeFragment welcomeFragment);

	/** dependencies of DownloadDialogFragment */
	void inject(DownloadDialogFragment downloadDialogFragment);

	/** dependencies of ContactsInvitationFragment */
	void inject(ContactsInvitationFragment contactsInvitationFragment);

	/** dependencies of ContactsSelectionFragment */
	void inject(ContactsSelectionFragment contactsSelectionFragment);

	/** dependencies of CountryPickerFragment */
	void inject(CountryPickerFragment countryPickerFragment);

	/** dependencies of FeedbackDialog */
	void inject(FeedbackDialog ratingDialogFragment);

	/** dependencies of MainPreferenceFragment */
	void inject(MainPreferenceFragment mainPreferenceFragment);

	/** dependencies of MediaSendingConfirmationFragment */
	void inject(MediaSendingConfirmationFragment mediaSendingConfirmationFragment);

	/** dependencies of MediaSelectionFragment */
	void inject(MediaSelectionFragment mediaSelectionFragment);

	/** dependencies of FreeMessageIdFragment */
	void inject(FreeMessageIdFragment freeMessageIdFragment);

	/** dependencies of NotificationPreferencesFragment */
	void inject(NotificationPreferencesFragment notificationPreferencesFragment);

	/** dependencies of PictureFragment */
	void inject(PictureFragment pictureFragment);

	/** dependencies of RecipientChipView */
	void injectRecipientChipView(RecipientChipView recipientChipView);

	/** dependencies of MessageBox */
	void inject(MessageBox messageBox);

	/**
	 * Each call returns a new builder. The UiComponent it builds hands out AdapterDependencies
	 * through createComponent, so the adapter's graph sits two levels below this one.
	 */
	UiComponent.Builder chatComponentBuilder();

	/** The profile screen's name for chatComponentBuilder: the same subcomponent. */
	default UiComponent.Builder profileComponentBuilder() {
		// Only forwards the call, so the profile screen and the chat screen get builders for the
		// same UiComponent type. Neither shares a builder with the other, because each call yields
		// a new one.
		return chatComponentBuilder();
	}

	/**
	 * Returns the builder for GiphyViewInjector. That subcomponent declares no module, so it draws
	 * only on bindings reachable from this graph.
	 */
	GiphyViewInjector.Builder giphyComponentBuilder();

	FileExchangeUseCase getAppMessenger();

	/**
	 * The type arguments are part of the binding key, so the module must bind exactly
	 * ChatRepository<androidx.loader.content.CursorLoader, Cursor>, not a raw ChatRepository or
	 * one with another loader type.
	 */
	ChatRepository<androidx.loader.content.CursorLoader, Cursor> getGatewayMapper();

	ChatMessageStore getGatewayDataStore();

	/**
	 * This Context has no qualifier, so only one Context binding may exist in this graph; a second
	 * Context here would need its own qualifier.
	 */
	Context getContext();

	/**
	 * Returns a Provider rather than ChatService itself. Each get() resolves the binding again,
	 * which gives a new ChatService per call unless the binding is scoped, and lets callers put
	 * off creation until they need one.
	 */
	Provider<ChatService> getSettingsProvider();

	UserPreferences userPreferences();

	EmergencyCleaner getCryptoKeyProvider();

	/**
	 * Dagger treats boolean and Boolean as the same key, so a module may provide either a
	 * primitive or a boxed value under "messengerSettingsInitialized".
	 */
	@Named("messengerSettingsInitialized") boolean isMessengerSettingsInitialized();

	MessageEncryptor getConfigProvider();

	ChatNotificationManager chatNotificationManager();

    ChatImageLoader imageLoader();

    /**
     * Hands out a Class, not a fragment instance, so callers must create the pin lock fragment
     * from it themselves. The binding must be declared with the same wildcard type, Class<?
     * extends BasePinLockFragment>, to match.
     */
    @Named("pinLockManagerClass") Class<? extends BasePinLockFragment> getPinLockManagerClass();
}
