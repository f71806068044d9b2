/*
 * Keeps Android dynamic launcher shortcuts in step with recent chats. refresh() loads the first
 * page of chats, sized by maxShortcuts, on the io scheduler. It turns each chat id into a
 * ShortcutItem, adds an avatar bitmap, converts the item to ShortcutInfo and replaces the whole
 * dynamic shortcut set. After the first applied refresh, a single listener on DataNotification's
 * chat id subject updates or disables one shortcut per chat change, and it triggers a full refresh
 * for chats that still exist. remove() disables all current dynamic shortcuts and cancels both the
 * pending refresh and the listener; the next refresh then installs the listener again.
 */
package com.meltarix.portal.mobilemessenger.library.manager;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.os.Build;

import com.squareup.picasso.RequestCreator;
import com.meltarix.portal.mobilemessenger.data.Chat;
import com.meltarix.portal.mobilemessenger.gateway.data.ChatGateway;
import com.meltarix.portal.mobilemessenger.gateway.data.DataNotification;
import com.meltarix.portal.mobilemessenger.gateway.log.Logger2;
import com.meltarix.portal.mobilemessenger.library.AppResources;
import com.meltarix.portal.mobilemessenger.library.avatar.AvatarLoader;
import com.meltarix.portal.mobilemessenger.library.avatar.BitmapUtils;
import com.meltarix.portal.mobilemessenger.library.avatar.MessengerUtils;
import com.meltarix.portal.mobilemessenger.library.data.DisplayNameResolver;
import com.meltarix.portal.mobilemessenger.library.ui.activities.ChatActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import rx.Observable;
import rx.Single;
import rx.Subscription;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

/**
 * ShortcutManager and ShortcutInfo require API level 25 (N_MR1), and the annotation declares that
 * level for lint.
 */
@TargetApi(Build.VERSION_CODES.N_MR1)
public class ChatShortcutUpdater implements DynamicShortcutUpdater {

    static final String TAG = "c";

    final ShortcutManager shortcutManager;
    final ChatGateway chatStore;
    private final Context context;
    /**
     * Page size passed to getChatPage, which caps how many shortcuts one refresh can build.
     */
    private final int maxShortcuts;
    private final DataNotification chatUpdates;
    private final AvatarLoader avatarGenerator;
    private final DisplayNameResolver nameResolver;
    /**
     * Holds at most the latest refresh pipeline; both refresh() and remove() clear it.
     */
    private CompositeSubscription subscriptions;
    private Subscription refreshSubscription;

    public ChatShortcutUpdater(ShortcutManager shortcutManager,
            ChatGateway chatStore,
            Context context,
            int maxShortcuts,
            DataNotification chatUpdates,
            AvatarLoader avatarGenerator,
            DisplayNameResolver nameResolver) {
        this.shortcutManager = shortcutManager;
        this.chatStore = chatStore;
        // Stores the application context instead of the one passed in, so the updater does not
        // retain the caller's context.
        this.context = context.getApplicationContext();
        this.maxShortcuts = maxShortcuts;
        this.chatUpdates = chatUpdates;
        this.avatarGenerator = avatarGenerator;
        this.nameResolver = nameResolver;
        this.subscriptions = new CompositeSubscription();
    }

    /**
     * Shortcut ids are the chat id as a decimal string, matching toShortcutInfo, so a deleted chat
     * disables exactly its own shortcut. For any other chat, that single shortcut is updated first
     * and then refresh() rebuilds the whole set.
     */
    private void handleChatEvent(ShortcutItem shortcutItem) {
        Logger2.debug2(TAG, "Received new item: ".concat(String.valueOf(shortcutItem)));
        if (shortcutItem.chatState == ChatState.DELETED) {
            shortcutManager.disableShortcuts(Collections.singletonList(Long.toString(shortcutItem.chatId)));
        } else {
            shortcutManager.updateShortcuts(Collections.singletonList(toShortcutInfo(shortcutItem)));
            refresh();
        }
    }

    private static void logUpdateError(Throwable e) {
        Logger2.warn(TAG, "Error on chat updated event", e);
    }

    private Single<ShortcutItem> loadShortcutItem(final long id) {
        return Single.fromCallable(() -> buildShortcutItem(id));
    }

    /**
     * A missing chat becomes a DELETED item with no name, label or image. One-to-one chats use the
     * display name resolved from the chat name as their label, and group chats use the chat title.
     * The bitmap is always null here; resolveAvatar fills it in.
     */
    private ShortcutItem buildShortcutItem(long id) throws Exception {
        Chat c = chatStore.getChatById(id);
        if (c == null) {
            return new ShortcutItem(id, null, null, false, ChatState.DELETED, null);
        } else if (c.isOneToOneChat()) {
            return new ShortcutItem(id, c.getName(), nameResolver.getName(c.getName(), null), c.isOneToOneChat(), ChatState.EXISTING, null);
        }
        return new ShortcutItem(id, c.getName(), c.getTitle(), c.isOneToOneChat(), ChatState.EXISTING, null);
    }

    private Single<ShortcutItem> buildWithAvatar(final ShortcutItem item) {
        return Single.fromCallable(() -> resolveAvatar(item));
    }

    /**
     * DELETED items pass through unchanged with a null image. One-to-one chats get the contact
     * avatar at the two-line item avatar size, cropped to a circle by titleTransformer. Group
     * chats get the generic group icon, tinted with the theme's generalTintColor. A new item is
     * returned in both of these cases, since ShortcutItem fields are final.
     */
    private ShortcutItem resolveAvatar(ShortcutItem item) throws Exception {
        if (item.chatState == ChatState.DELETED) {
            return item;
        } else if (item.isOneToOneChat) {
            Drawable drawable = avatarGenerator.fetchDrawable(item.chatName,
                    item.label,
                    AppResources.Dimen.two_line_item_avatar_size,
                    titleTransformer);
            Bitmap chatImage = BitmapUtils.drawableToBitmap(drawable);
            // The label is resolved again from chatName instead of being reused from the incoming
            // item.
            return new ShortcutItem(item.chatId, item.chatName, nameResolver.getName(item.chatName, null), true, item.chatState, chatImage);
        } else {
            Drawable drawable = context.getResources().getDrawable(AppResources.DrawableRes.ic_group_chat);
            drawable.setTint(MessengerUtils.getThemeColor(MessengerUtils.getThemedContext(context), AppResources.Attr.generalTintColor));
            Bitmap chatImage = BitmapUtils.drawableToBitmap(drawable);
            return new ShortcutItem(item.chatId, item.chatName, item.label, false, item.chatState, chatImage);
        }
    }

    @Override
    public final void refresh() {
        Logger2.debug2(TAG, "Size of current dynamic shortcuts: " + shortcutManager.getDynamicShortcuts().size());
        // One list of chats becomes a stream of chat ids. Each id is looked up and given an
        // avatar, and all the ShortcutInfo values are collected into one list. As a result,
        // setDynamicShortcuts is called once per refresh with the full set, or not at all if any
        // stage fails.
        Subscription loadChats = Observable.fromCallable(this::loadRecentChats)
                .flatMap(Observable::from)
                .map(Chat::getId)
                .flatMapSingle(this::loadShortcutItem)
                .flatMapSingle(this::buildWithAvatar)
                .map(this::toShortcutInfo)
                .toList()
                .subscribeOn(Schedulers.io())
                .subscribe(
                        this::applyShortcuts,
                        ChatShortcutUpdater::logFailure
                );

        // Kept so remove() can cancel a refresh still in flight. A newer refresh supersedes
        // the previous one, so earlier entries are released first.
        subscriptions.clear();
        subscriptions.add(loadChats);
    }

    private List<Chat> loadRecentChats() throws Exception {
        return chatStore.getChatPage(1, maxShortcuts);
    }

    private void applyShortcuts(List list) {
        // Replaces all dynamic shortcuts with this list, so a shortcut missing from it is dropped.
        boolean updateMayBeRateLimited = shortcutManager.setDynamicShortcuts(list);
        Logger2.info2(TAG, "Updating shortcuts is not rate limited: " + updateMayBeRateLimited);
        // The chat-update listener is subscribed once, after the first applied refresh. Later
        // refreshes do not stack listeners.
        if (refreshSubscription == null || refreshSubscription.isUnsubscribed()) {
            refreshSubscription = chatUpdates.chatIdSubject
                    .flatMapSingle(this::loadShortcutItem)
                    .flatMapSingle(this::buildWithAvatar)
                    .subscribeOn(Schedulers.io())
                    .subscribe(this::handleChatEvent, ChatShortcutUpdater::logUpdateError);
        }
    }

    private static void logFailure(Throwable e) {
        Logger2.warn(TAG, "Failed to update dynamic shortcuts", e);
    }

    @Override
    public final void remove() {
        // Disables every current dynamic shortcut by id before the refresh and listener
        // subscriptions are cancelled.
        List<ShortcutInfo> currentShortcuts = shortcutManager.getDynamicShortcuts();
        List<String> shortcutIDs = new ArrayList<>(currentShortcuts.size());
        for (ShortcutInfo si : currentShortcuts) {
            shortcutIDs.add(si.getId());
        }
        shortcutManager.disableShortcuts(shortcutIDs);
        this.subscriptions.clear();
        if (refreshSubscription != null) {
            refreshSubscription.unsubscribe();
            // Nulling the field lets the next applyShortcuts subscribe a fresh listener.
            refreshSubscription = null;
        }
    }

    /**
     * The shortcut id is the chat id as a string, and both the short and long labels use
     * item.label. The intent opens that chat in ChatActivity, and the category marks it as a
     * conversation shortcut.
     */
    ShortcutInfo toShortcutInfo(ShortcutItem item) {
        return new ShortcutInfo.Builder(context, Long.toString(item.chatId))
                .setShortLabel(item.label)
                .setLongLabel(item.label)
                .setIcon(Icon.createWithBitmap(item.chatImage))
                .setIntent(ChatActivity.viewChatIntent(context, item.chatId))
                .setCategories(Collections.singleton("android.shortcut.conversation"))
                .build();
    }

    private static RequestCreator transform(RequestCreator requestCreator) {
        return requestCreator.transform(BitmapUtils.circleTransformation());
    }

    /**
     * Shared by every one-to-one avatar load; it applies a circle crop to the Picasso request.
     */
    private static final AvatarLoader.Transformer titleTransformer = ChatShortcutUpdater::transform;

    /**
     * Immutable snapshot of one chat used to build a shortcut. label holds the resolved display
     * name or the chat title, and chatImage stays null until resolveAvatar runs, and for DELETED
     * chats.
     */
    static final class ShortcutItem {
        public final long chatId;
        public final String chatName;
        public final String label;
        public final boolean isOneToOneChat;

        public final ChatState chatState;
        public final Bitmap chatImage;

        ShortcutItem(long chatId,
                String chatName,
                String title,
                boolean isOneToOneChat,
                ChatState chatState,
                Bitmap chatImage) {
            this.chatId = chatId;
            this.chatName = chatName;
            this.label = title;
            this.isOneToOneChat = isOneToOneChat;
            this.chatState = chatState;
            this.chatImage = chatImage;
        }

        @Override
        public String toString() {
            return "ShortcutItem{" +
                    "chatId=" + chatId +
                    ", chatName='" + chatName + '\'' +
                    ", label='" + label + '\'' +
                    ", isOneToOneChat=" + isOneToOneChat +
                    ", chatImage=" + chatImage +
                    ", chatState=" + chatState +
                    '}';
        }
    }

    /**
     * DELETED marks a chat id that the chat store no longer has; such an item disables its
     * shortcut instead of updating it.
     */
    enum ChatState {
        EXISTING,
        DELETED
    }
}
