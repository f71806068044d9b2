package com.meltarix.portal.mobilemessenger.library.di;

import android.content.Context;
import android.database.Cursor;

import com.meltarix.portal.android.lib.cache.CacheController;
import com.meltarix.portal.android.lib.cache.FileStorage;
import com.meltarix.portal.k9ui.chips.RecipientChipView;
import com.meltarix.portal.mobilemessenger.core.AppMessenger;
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
import com.meltarix.portal.mobilemessenger.library.ui.fragments.RatingDialogFragment;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.RegistrationVerificationCodeFragment;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.RoomSettingsFragment;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.SimplifiedChatsFragment;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.TimeZoneDialogFragment;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.TrustedUsersFragment;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.VideoPrepDialogFragment;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.WelcomeFragment;
import com.meltarix.portal.mobilemessenger.library.ui.view.MessageBox;
import com.meltarix.portal.mobilemessenger.xmpp.model.ChatService;

import javax.inject.Named;
import javax.inject.Provider;
import javax.inject.Singleton;

@Singleton
public interface AppComponent {

	/**
	 * The provision getters from here on return whatever is bound for their return type plus any
	 * qualifier. The method name plays no part in which object comes back, so rename freely but
	 * never change a return type casually.
	 */
	PushCallbacks getChatSettings();

	CacheController getAppConfig();

	FileStorage getCompatConfig();

	CacheManager getMessageStore();

	RealEmotionSyncJob getRoomService();

	NotificationService getNotificationService();

	/**
	 * The "PushToken" qualifier picks one JobTask binding. An unqualified JobTask would be a
	 * separate binding and is not what this returns.
	 */
	@Named("PushToken") JobTask getPushTokenProvider();

	ConnectionManager getUserService();

	HidFetchTask getUploadManager();

	ContactService getContactService();

	JobManagerProvider getAccountService();

	MessageService getMessageService();

	AgendaResetTask getAgendaResetTask();

	PushRegistrationStore getDatabaseHelper();

	CrashTrackingPreferences getEncryptionManager();

	/**
	 * FragmentInjector has no other way to receive an ActivityModule, so every call must pass one.
	 * The result only injects ChatListFragment.
	 */
	FragmentInjector getFragmentInjector(ActivityModule activityModule);

	/**
	 * EditProfileInjector gets its ServiceModule only through this argument. The result only
	 * injects EditProfileFragment.
	 */
	EditProfileInjector getEditProfileInjector(ServiceModule serviceModule);

	/** dependencies of MessengerLibrary */
	void injectMessengerLibrary(MessengerLibrary messengerLibrary);

	/** dependencies of CryptoFileProvider */
	void injectCryptoFileProvider(CryptoFileProvider cryptoFileProvider);

	/** dependencies of MuteChatBroadcastReceiver */
	void injectMuteChatBroadcastReceiver(MuteChatBroadcastReceiver muteChatBroadCastReceiver);

	/** dependencies of TimeZoneChangedBroadcastReceiver */
	void injectTimeZoneChangedBroadcastReceiver(TimeZoneChangedBroadcastReceiver timeZoneChangedBroadcastReceiver);

	/** dependencies of AppUpdateReceiver */
	void injectAppUpdateReceiver(AppUpdateReceiver appUpdateReceiver);

	/** dependencies of UploadService */
	void injectUploadService(UploadService uploadService);

	/** dependencies of ChatActivity */
	void injectChatActivity(ChatActivity chatActivity);

	/** dependencies of ContactsActivity */
	void injectContactsActivity(ContactsActivity contactsActivity);

	/** dependencies of LibRegistrationActivity */
	void injectLibRegistrationActivity(LibRegistrationActivity libRegistrationActivity);

	/** dependencies of MainActivity  */
	void injectMainActivity(MainActivity mainActivity);

	/** dependencies of MediaSendingConfirmationActivity */
	void injectMediaSendingConfirmationActivity(MediaSendingConfirmationActivity mediaSendingConfirmationActivity);

	/** dependencies of NewConversationActivity */
	void injectNewConversationActivity(NewConversationActivity newConversationActivity);

    /** dependencies of PictureCroppingActivity */
    void injectPictureCroppingActivity(PictureCroppingActivity pictureCroppingActivity);

	/** dependencies of RoomMembersSelectionActivity */
	void injectRoomMembersSelectionActivity(RoomMembersSelectionActivity roomMembersSelectionActivity);

	/** dependencies of VideoActivity */
	void injectVideoActivity(VideoActivity videoActivity);

	/** dependencies of AboutFragment */
	void injectAboutFragment(AboutFragment aboutFragment);

	/** dependencies of ProfilePictureFragment */
	void injectProfilePictureFragment(ProfilePictureFragment profilePictureFragment);

	/** dependencies of PhoneNumberFragment */
	void injectPhoneNumberFragment(PhoneNumberFragment phoneNumberFragment);

	/** dependencies of RegistrationVerificationCodeFragment */
	void injectRegistrationVerificationCodeFragment(RegistrationVerificationCodeFragment registrationVerificationCodeFragment);

	/** dependencies of GroupNameFragment */
	void injectGroupNameFragment(GroupNameFragment groupNameFragment);

	/** dependencies of MembersSelectionFragment */
	void injectMembersSelectionFragment(MembersSelectionFragment membersSelectionFragment);

	/** dependencies of RoomSettingsFragment */
	void injectRoomSettingsFragment(RoomSettingsFragment roomSettingsFragment);

	/** dependencies of SimplifiedChatsFragment */
	void injectSimplifiedChatsFragment(SimplifiedChatsFragment simplifiedChatsFragment);

	/** dependencies of ContactsListFragment */
	void injectContactsListFragment(ContactsListFragment contactsListFragment);

	/** dependencies of TimeZoneDialogFragment */
	void injectTimeZoneDialogFragment(TimeZoneDialogFragment timeZoneDialogFragment);

	/** dependencies of TrustedUsersFragment */
	void injectTrustedUsersFragment(TrustedUsersFragment trustedUsersFragment);

	/** dependencies of VideoPrepDialogFragment */
	void injectVideoPrepDialogFragment(VideoPrepDialogFragment videoPrepDialogFragment);

	/** dependencies of WelcomeFragment */
	void injectWelcomeFragment(WelcomeFragment welcomeFragment);

	/** dependencies of DownloadDialogFragment */
	void injectDownloadDialogFragment(DownloadDialogFragment downloadDialogFragment);

	/** dependencies of ContactsInvitationFragment */
	void injectContactsInvitationFragment(ContactsInvitationFragment contactsInvitationFragment);

	/** dependencies of ContactsSelectionFragment */
	void injectContactsSelectionFragment(ContactsSelectionFragment contactsSelectionFragment);

	/** dependencies of CountryPickerFragment */
	void injectCountryPickerFragment(CountryPickerFragment countryPickerFragment);

	/** dependencies of RatingDialogFragment */
	void injectRatingDialogFragment(RatingDialogFragment ratingDialogFragment);

	/** dependencies of MainPreferenceFragment */
	void injectMainPreferenceFragment(MainPreferenceFragment mainPreferenceFragment);

	/** dependencies of MediaSendingConfirmationFragment */
	void injectMediaSendingConfirmationFragment(MediaSendingConfirmationFragment mediaSendingConfirmationFragment);

	/** dependencies of MediaSelectionFragment */
	void injectMediaSelectionFragment(MediaSelectionFragment mediaSelectionFragment);

	/** dependencies of FreeMessageIdFragment */
	void injectFreeMessageIdFragment(FreeMessageIdFragment freeMessageIdFragment);

	/** dependencies of NotificationPreferencesFragment */
	void injectNotificationPreferencesFragment(NotificationPreferencesFragment notificationPreferencesFragment);

	/** dependencies of PictureFragment */
	void injectPictureFragment(PictureFragment pictureFragment);

	/** dependencies of RecipientChipView */
	void injectRecipientChipView(RecipientChipView recipientChipView);

	/** dependencies of MessageBox */
	void injectMessageBox(MessageBox messageBox);

	/**
	 * The returned builder takes ServiceProviders through withMessageRequest before build(). The
	 * built UiComponent injects ChatFragment and OtherUserProfileFragment and creates
	 * AdapterDependencies.
	 */
	UiComponent.Builder getAuthInjectorBuilder();

	/**
	 * The built GiphyViewInjector injects only GiphyListChooserView.
	 */
	GiphyViewInjector.Builder getFileInjectorBuilder();

	AppMessenger getAppMessenger();

	/**
	 * The generic arguments are part of the binding key. A ChatRepository bound with other type
	 * arguments would not satisfy this getter.
	 */
	ChatRepository<androidx.g.b.b_2, Cursor> getGatewayMapper();

	ChatMessageStore getGatewayDataStore();

	Context getContext();

	/**
	 * This returns a Provider, not a ChatService. Each get() asks the injector again, and whether
	 * that yields a new ChatService depends on the scope of its binding.
	 */
	Provider<ChatService> getSettingsProvider();

	UserPreferences getDatabaseProvider();

	EmergencyCleaner getCryptoKeyProvider();

	/**
	 * A qualified primitive boolean cannot be null. The qualifier keeps it apart from any other
	 * boolean binding.
	 */
	@Named("messengerSettingsInitialized") boolean isMessengerSettingsInitialized();

	MessageEncryptor getConfigProvider();

	ChatNotificationManager getNetworkMonitor();

    ChatImageLoader getSessionManager();

    /**
     * This supplies a Class object bounded by BasePinLockFragment, not a fragment instance. Any
     * bound class must extend BasePinLockFragment to compile.
     */
    @Named("pinLockManagerClass") Class<? extends BasePinLockFragment> getPinLockManagerClass();
}
