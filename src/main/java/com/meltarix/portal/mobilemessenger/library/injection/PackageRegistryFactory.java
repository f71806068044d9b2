/*
 * Builds the chat repository from twelve collaborators, ranging from the Android Context and
 * PackageManager to the message store, gateway, sender, change notifier and notification manager.
 * They are handed to ServiceProviders.createPackageRegistry, which constructs a ChatPresenter and
 * returns it typed as ChatRepository. The static create takes ready values, while an instance
 * keeps one provider per collaborator and resolves all twelve whenever get is called. Nothing is
 * cached here, and createPackageRegistry uses new, so each get produces a separate ChatPresenter.
 */
package com.meltarix.portal.mobilemessenger.library.injection;

import android.content.Context;
import android.content.pm.PackageManager;

import com.meltarix.portal.mobilemessenger.gateway.data.ChatGateway;
import com.meltarix.portal.mobilemessenger.gateway.data.ChatMessageStore;
import com.meltarix.portal.mobilemessenger.gateway.data.MessageChangeNotifier;
import com.meltarix.portal.mobilemessenger.gateway.realemotion.RealEmotionManager;
import com.meltarix.portal.mobilemessenger.library.avatar.LinkParser;
import com.meltarix.portal.mobilemessenger.library.avatar.PreviewCache;
import com.meltarix.portal.mobilemessenger.library.chat.ChatRepository;
import com.meltarix.portal.mobilemessenger.library.data.DisplayNameResolver;
import com.meltarix.portal.mobilemessenger.library.image2.ImageDependencies;
import com.meltarix.portal.mobilemessenger.library.manager.ChatMessageSender;
import com.meltarix.portal.mobilemessenger.library.notification.ChatNotificationManager;

import javax.inject.Provider;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class PackageRegistryFactory implements Factory<ChatRepository> {

    /**
     * There is one provider per constructor argument of ChatPresenter, in the same order. The
     * field avatarCacheProvider is the one that yields the LinkParser.
     */
    private Provider<Context> contextProvider;
    private Provider<PackageManager> packageManagerProvider;
    private Provider<PreviewCache> previewCacheProvider;
    private Provider<ChatMessageStore> messageStoreProvider;
    private Provider<ChatGateway> chatGatewayProvider;
    private Provider<DisplayNameResolver> displayNameResolverProvider;
    private Provider<LinkParser> avatarCacheProvider;
    private Provider<ChatMessageSender> messageSenderProvider;
    private Provider<RealEmotionManager> realEmotionManagerProvider;
    private Provider<MessageChangeNotifier> messageChangeNotifierProvider;
    private Provider<ImageDependencies> imageDependenciesProvider;
    private Provider<ChatNotificationManager> notificationManagerProvider;

    /**
     * The constructor stores the providers without calling them, so building this factory
     * constructs no collaborators; that work waits until get.
     */
    public PackageRegistryFactory(Provider<Context> contextProvider,
            Provider<PackageManager> packageManagerProvider,
            Provider<PreviewCache> previewCacheProvider,
            Provider<ChatMessageStore> messageStoreProvider,
            Provider<ChatGateway> chatGatewayProvider,
            Provider<DisplayNameResolver> displayNameResolverProvider,
            Provider<LinkParser> avatarCacheProvider,
            Provider<ChatMessageSender> messageSenderProvider,
            Provider<RealEmotionManager> realEmotionManagerProvider,
            Provider<MessageChangeNotifier> messageChangeNotifierProvider,
            Provider<ImageDependencies> imageDependenciesProvider,
            Provider<ChatNotificationManager> notificationManagerProvider) {
        this.contextProvider = contextProvider;
        this.packageManagerProvider = packageManagerProvider;
        this.previewCacheProvider = previewCacheProvider;
        this.messageStoreProvider = messageStoreProvider;
        this.chatGatewayProvider = chatGatewayProvider;
        this.displayNameResolverProvider = displayNameResolverProvider;
        this.avatarCacheProvider = avatarCacheProvider;
        this.messageSenderProvider = messageSenderProvider;
        this.realEmotionManagerProvider = realEmotionManagerProvider;
        this.messageChangeNotifierProvider = messageChangeNotifierProvider;
        this.imageDependenciesProvider = imageDependenciesProvider;
        this.notificationManagerProvider = notificationManagerProvider;
    }

    /**
     * Forwards its arguments unchanged, in declaration order, and returns the module's result
     * directly, without the null check that get applies.
     */
    public static ChatRepository create(Context context,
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
                                        ChatNotificationManager notificationManager) {

        // The same twelve-argument order appears here, in get and in createPackageRegistry. Adding
        // or removing a collaborator means updating the parameter list, the fields, the
        // constructor and both call sites together.
        return ServiceProviders.createPackageRegistry(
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
                notificationManager
        );
    }

    @Override
    public final ChatRepository get() {
        // Arguments are evaluated left to right, so the Context provider runs first and the
        // notification manager provider last. If any provider throws, the later ones are not
        // called and no ChatPresenter is made. A null result would raise a NullPointerException
        // with the message below, though new never gives null.
        return Preconditions.checkNotNull(ServiceProviders.createPackageRegistry(
                contextProvider.get(),
                packageManagerProvider.get(),
                previewCacheProvider.get(),
                messageStoreProvider.get(),
                chatGatewayProvider.get(),
                displayNameResolverProvider.get(),
                avatarCacheProvider.get(),
                messageSenderProvider.get(),
                realEmotionManagerProvider.get(),
                messageChangeNotifierProvider.get(),
                imageDependenciesProvider.get(),
                notificationManagerProvider.get()
        ), "Cannot return null from a non-@Nullable @Provides method");
    }
}
