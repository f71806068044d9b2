/*
 * A stateless Dagger module of static provider methods that map interfaces to concrete classes:
 * ChatRepository to ChatPresenter, ChatContactSource to DefaultChatContactSource, CameraInfo to
 * AndroidCameraInfo, BuddyPresenceSource to XmppBuddyPresenceSource and TypingIndicationService to
 * DefaultTypingIndicationService. It also builds a SortedIndexList keyed by message id. The
 * factory classes in this package call these methods directly, so a signature change here must be
 * mirrored in the matching factory's create and get. None of the methods is scoped, and each uses
 * new, so every request builds a new object.
 */
package com.meltarix.portal.mobilemessenger.library.injection;

import dagger.Module;
import dagger.Provides;

import android.content.Context;
import android.content.pm.PackageManager;

import com.meltarix.portal.mobilemessenger.gateway.data.ChatGateway;
import com.meltarix.portal.mobilemessenger.gateway.data.ChatMessageStore;
import com.meltarix.portal.mobilemessenger.gateway.data.MessageChangeNotifier;
import com.meltarix.portal.mobilemessenger.gateway.data.UserDataStore;
import com.meltarix.portal.mobilemessenger.gateway.realemotion.RealEmotionManager;
import com.meltarix.portal.mobilemessenger.library.avatar.LinkParser;
import com.meltarix.portal.mobilemessenger.library.avatar.PreviewCache;
import com.meltarix.portal.mobilemessenger.library.chat.AndroidCameraInfo;
import com.meltarix.portal.mobilemessenger.library.chat.BuddyPresenceSource;
import com.meltarix.portal.mobilemessenger.library.chat.CameraInfo;
import com.meltarix.portal.mobilemessenger.library.chat.ChatContactSource;
import com.meltarix.portal.mobilemessenger.library.chat.ChatPresenter;
import com.meltarix.portal.mobilemessenger.library.chat.ChatRepository;
import com.meltarix.portal.mobilemessenger.library.chat.DefaultChatContactSource;
import com.meltarix.portal.mobilemessenger.library.chat.DefaultTypingIndicationService;
import com.meltarix.portal.mobilemessenger.library.chat.TypingIndicationService;
import com.meltarix.portal.mobilemessenger.library.chat.XmppBuddyPresenceSource;
import com.meltarix.portal.mobilemessenger.library.preferences.UserPreferences;
import com.meltarix.portal.mobilemessenger.library.data.ChatMessageItem;
import com.meltarix.portal.mobilemessenger.library.data.DisplayNameResolver;
import com.meltarix.portal.mobilemessenger.library.image2.ImageDependencies;
import com.meltarix.portal.mobilemessenger.library.manager.ChatMessageSender;
import com.meltarix.portal.mobilemessenger.library.notification.ChatNotificationManager;
import com.meltarix.portal.mobilemessenger.library.service.ServiceConnection;
import com.meltarix.portal.mobilemessenger.library.ui.misc.SortedIndexList;

@Module
public final class ServiceProviders {

    /**
     * Passes the twelve parameters to ChatPresenter in the order they arrive;
     * PackageRegistryFactory depends on this exact list.
     */
    @Provides
    static ChatRepository createPackageRegistry(Context context,
                                                PackageManager packageManager,
                                                PreviewCache previewCache,
                                                ChatMessageStore messageStore,
                                                ChatGateway chatGateway,
                                                DisplayNameResolver displayNameResolver,
                                                LinkParser avatarCache,
                                                ChatMessageSender messageSender,
                                                RealEmotionManager realEmotionManager,
                                                MessageChangeNotifier messageChangeNotifier,
                                                ImageDependencies imageDependencies,
                                                ChatNotificationManager chatNotificationManager) {
        return new ChatPresenter(
                context,
                packageManager,
                previewCache,
                messageStore,
                chatGateway,
                displayNameResolver,
                avatarCache,
                messageSender,
                realEmotionManager,
                messageChangeNotifier,
                imageDependencies,
                chatNotificationManager
        );
    }

    /**
     * Public, unlike the other providers here; it combines the gateway, the user data store and
     * the service connection into a DefaultChatContactSource.
     */
    @Provides
    public static ChatContactSource createAccountSession(ChatGateway chatGateway,
                                                         UserDataStore userDataStore,
                                                         ServiceConnection serviceConnection) {
        return new DefaultChatContactSource(chatGateway,
                                            userDataStore,
                                            serviceConnection);
    }

    @Provides
    static CameraInfo createAppContextHelper(Context context) {
        // Whatever Context is passed, even an Activity, the camera helper receives the application
        // context. That context lives as long as the process, so the helper does not keep a
        // shorter-lived context from being released.
        return new AndroidCameraInfo(context.getApplicationContext());
    }

    @Provides
    static SortedIndexList<ChatMessageItem> createIdExtractor() {
        // The list gets the method reference extractId as its key function, so the key it uses for
        // each item is that item's message id.
        return new SortedIndexList<>(ServiceProviders::extractId);
    }

    private static Long extractId(ChatMessageItem chatMessageItem) {
        // Throws a NullPointerException when the item or its message field is null; the id comes
        // back as a Long.
        return chatMessageItem.message.getId();
    }

    @Provides
    static BuddyPresenceSource createServiceBinder(ServiceConnection serviceConnection) {
        return new XmppBuddyPresenceSource(serviceConnection);
    }

    @Provides
    static TypingIndicationService createMessageSync(ServiceConnection serviceConnection,
                                                     MessageChangeNotifier changeNotifier,
                                                     UserPreferences userPreferences) {
        // Each call constructs a new service, so two injections of TypingIndicationService receive
        // separate instances.
        return new DefaultTypingIndicationService(serviceConnection, changeNotifier, userPreferences);
    }
}
