/*
 * Binds chat items to rows, plus an optional trailing loading footer, and runs swipe-to-delete
 * with undo. A swipe enters markForRemoval, which either records the chat in pendingRemovalIds and
 * hands off to the listener for a dialog, or calls queueRemoval, which posts a PendingRemoval on a
 * main-thread Handler after REMOVAL_DELAY_MILLIS. When that runnable runs, or commit is called
 * directly, the chat leaves pendingRemovalIds and items and the listener is told to delete it;
 * cancelRemoval undoes either stage. onBindViewHolder reads pendingRemovalIds to pick the removed
 * view or the content, so changes to that set are paired with a notify call for the row.
 */
package com.meltarix.portal.mobilemessenger.library.ui.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.collection.SparseArrayCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.meltarix.portal.emojify.EmojiDetector;
import com.meltarix.portal.emojify.EmojiTextView;
import com.meltarix.portal.mobilemessenger.data.ChatMessage;
import com.meltarix.portal.mobilemessenger.library.AppResources;
import com.meltarix.portal.mobilemessenger.library.avatar.AvatarLoader;
import com.meltarix.portal.mobilemessenger.library.avatar.DateFormatter;
import com.meltarix.portal.mobilemessenger.library.avatar.TimeSource;
import com.meltarix.portal.mobilemessenger.library.data.ChatListItem;
import com.meltarix.portal.mobilemessenger.library.image2.ChatImageLoader;
import com.meltarix.portal.mobilemessenger.library.preferences.UserPreferences;
import com.meltarix.portal.mobilemessenger.library.ui.misc.Expandable;
import com.meltarix.portal.mobilemessenger.library.ui.misc.ItemListHolder;
import com.meltarix.portal.mobilemessenger.library.ui.view.RemovedItemView;
import com.meltarix.portal.mobilemessenger.library.ui.view.UserImageView;
import com.meltarix.portal.mobilemessenger.mime.MediaMimeTypes;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import dagger.Lazy;

/**
 * The conversation list of ChatListFragment: one row a chat and, while a page loads, a footer.
 * A swiped row shows its removed state with an undo button; the chat is deleted after a few
 * seconds (or when the screen pauses) unless the user undoes it. A swiped group asks first, unless
 * the user ticked "don't ask again" (preference GROUP_DELETE_CONFIRMATION).
 */
public final class ChatListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ItemListHolder<ChatListItem> {

    /**
     * Chat rows cover positions inside items; the footer takes the one position after them.
     */
    private static final int TYPE_CHAT = 0;
    private static final int TYPE_FOOTER = 1;
    /** How long a removed row can be undone before its chat is deleted. */
    private static final long REMOVAL_DELAY_MILLIS = 3000;

    /**
     * Set by the owner; each bind passes it to the row's message view.
     */
    public EmojiDetector emojiDetector;
    /**
     * Held weakly so the adapter does not keep its listener alive; every callback reads it and is
     * skipped when it is null, as it is until the owner sets one.
     */
    public WeakReference<ChatItemListener> listener = new WeakReference<>(null);
    /**
     * Replaced wholesale by setItems; removeItem works on a copy rather than changing the list it
     * was given.
     */
    public List<ChatListItem> items = new ArrayList<>();
    /** Chats whose rows show the removed state, whether their deletion is queued or awaits a dialog. */
    public final Set<Long> pendingRemovalIds = new HashSet<>();
    /** Queued deletions keyed by chat id; ChatListFragment commits and clears them on pause. */
    public final SparseArrayCompat<PendingRemoval> pendingRemovals = new SparseArrayCompat<>();

    private final LayoutInflater inflater;
    private final TimeSource timeSource;
    private final UserPreferences preferences;
    private final AvatarLoader avatarLoader;
    private final DateFormatter dateFormatter;
    /**
     * Main-looper handler, so queued deletions run on the main thread alongside binding and notify
     * calls.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * When true, getItemCount adds one position after the chats for the footer.
     */
    private boolean footerVisible;

    public ChatListAdapter(Context context, TimeSource timeSource, UserPreferences preferences,
                           Lazy<ChatImageLoader> imageLoader, AvatarLoader avatarLoader,
                           DateFormatter dateFormatter, MediaMimeTypes mimeTypes) {
        // The image loader and the MIME types are what the injection hands in; the rows need
        // neither.
        this.inflater = LayoutInflater.from(context);
        this.timeSource = timeSource;
        this.preferences = preferences;
        this.avatarLoader = avatarLoader;
        this.dateFormatter = dateFormatter;
    }

    @Override
    public List<ChatListItem> getItems() {
        return items;
    }

    @Override
    public void setItems(List<ChatListItem> items) {
        this.items = items;
    }

    public ChatListItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public int getItemCount() {
        return items.size() + (footerVisible ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        return position < items.size() ? TYPE_CHAT : TYPE_FOOTER;
    }

    @Override
    public long getItemId(int position) {
        // Stable ids come from the chat id; the footer gets the fixed Long.MIN_VALUE.
        return position < items.size() ? items.get(position).chat.getId() : Long.MIN_VALUE;
    }

    public void setFooterVisible(boolean visible) {
        // Returning early on no change keeps the notify below from reporting a footer that is
        // already there or already gone.
        if (footerVisible == visible) {
            return;
        }
        footerVisible = visible;
        if (visible) {
            // The footer's position is items.size(), the index right after the last chat: with 5
            // chats it is inserted or removed at 5.
            notifyItemInserted(items.size());
        } else {
            notifyItemRemoved(items.size());
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_FOOTER) {
            // The footer holder is an anonymous ViewHolder, so onBindViewHolder tells it apart by
            // its not being a ChatViewHolder and leaves it as inflated.
            return new RecyclerView.ViewHolder(inflater.inflate(AppResources.Layout2.view_loading_more, parent, false)) {
            };
        }
        return new ChatViewHolder(inflater.inflate(AppResources.Layout.row_chat_private_text_preview, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (!(holder instanceof ChatViewHolder)) {
            return;
        }
        final ChatViewHolder chatHolder = (ChatViewHolder) holder;
        final ChatListItem item = items.get(position);
        // Stored on the holder because isExpanded reads it; recomputed on every bind, since
        // holders are recycled between chats.
        chatHolder.removed = pendingRemovalIds.contains(item.chat.getId());
        chatHolder.removedView.setVisibility(chatHolder.removed ? View.VISIBLE : View.GONE);
        chatHolder.contentView.setVisibility(chatHolder.removed ? View.INVISIBLE : View.VISIBLE);
        // Listeners are rebound with this position's item on each bind, so a recycled row never
        // acts on its former chat.
        chatHolder.removedView.setUndoButtonOnClickListener(v -> onUndoClick(item));
        chatHolder.itemView.setOnClickListener(v -> onItemClick(item));

        final String title = item.getTitle();
        chatHolder.nameView.setText(title);
        // A null lastMessages list or a message with null text leaves the preview empty, and
        // getLastMessage is not called on a null list.
        final ChatMessage lastMessage = item.lastMessages != null ? item.getLastMessage() : null;
        chatHolder.messageView.setEmojiDetector(emojiDetector);
        chatHolder.messageView.setText(lastMessage != null && lastMessage.getMessage() != null ? lastMessage.getMessage() : "");
        final long lastMessageTime = item.chat.getLastMessageTimestamp();
        // Timestamps of 0 or less show no time.
        chatHolder.timeView.setText(lastMessageTime > 0 ? dateFormatter.format(lastMessageTime, false) : "");
        chatHolder.unreadView.setVisibility(item.unreadCount > 0 ? View.VISIBLE : View.GONE);
        // The count is written even when it is 0, but the view is then hidden.
        chatHolder.unreadView.setText(String.valueOf(item.unreadCount));
        // isMuted is given the current time from timeSource.
        chatHolder.muteIcon.setVisibility(item.chat.isMuted(timeSource.getTimeMillis()) ? View.VISIBLE : View.GONE);
        chatHolder.trustedIcon.setVisibility(item.trustedUser ? View.VISIBLE : View.GONE);
        chatHolder.avatarView.setIsMessengerUser(true);
        avatarLoader.loadPicture(item.chat.getName(), title, chatHolder.avatarView,
                AppResources.Dimen.two_line_item_avatar_size,
                AvatarLoader.Transformer.IDENTITY);
    }

    private void onItemClick(ChatListItem item) {
        ChatItemListener itemListener = listener.get();
        // Taps on a row in the removed state are ignored, so a chat awaiting deletion or
        // confirmation cannot be opened.
        if (itemListener != null && !pendingRemovalIds.contains(item.chat.getId())) {
            itemListener.onItemClick(item);
        }
    }

    private void onUndoClick(ChatListItem item) {
        // Undo only reports to the listener; pendingRemovalIds and any queued deletion stay as
        // they are until cancelRemoval is called.
        ChatItemListener itemListener = listener.get();
        if (itemListener != null) {
            itemListener.onRemovalCanceled(item);
        }
    }

    /**
     * A swiped row: a group chat asks for confirmation first (the listener calls queueRemoval or
     * cancelRemoval with the answer), any other chat is queued at once.
     */
    public void markForRemoval(ChatListItem item, int position) {
        // The dialog path needs a listener and GROUP_DELETE_CONFIRMATION false (the default when
        // unset); a group chat with no listener is queued at once like any other.
        ChatItemListener itemListener = listener.get();
        if (item.chat.isGroupChat() && itemListener != null
                && !preferences.preferences.getBoolean("GROUP_DELETE_CONFIRMATION", false)) {
            // Marked without a PendingRemoval, so the row shows as removed but nothing deletes it
            // until queueRemoval or cancelRemoval follows.
            pendingRemovalIds.add(item.chat.getId());
            notifyItemChanged(position);
            itemListener.onRemovalRequested(item);
        } else {
            queueRemoval(item);
        }
    }

    /** Shows the row as removed and deletes its chat once the undo time has passed. */
    public void queueRemoval(ChatListItem item) {
        if (item == null) {
            return;
        }
        // A group coming from the confirmation path already has its id here; adding it again
        // changes nothing, since this is a set.
        pendingRemovalIds.add(item.chat.getId());
        // The sparse array is keyed by the chat id cast to int; cancelRemoval and
        // PendingRemoval.run use the same cast, so they find the same entry.
        final int key = (int) item.chat.getId();
        final PendingRemoval old = pendingRemovals.get(key);
        // A second swipe on the same chat replaces its deletion: the old callback is removed so
        // only one runs, and the undo time starts over.
        if (old != null) {
            handler.removeCallbacks(old);
        }
        final PendingRemoval removal = new PendingRemoval(item);
        pendingRemovals.put(key, removal);
        handler.postDelayed(removal, REMOVAL_DELAY_MILLIS);
        // The row is found by chat id; if the chat is no longer in items, nothing is notified.
        notifyPosition(item);
    }

    /** Undoes a removal, queued or awaiting confirmation: the row shows the chat again. */
    public void cancelRemoval(ChatListItem item) {
        if (item == null) {
            return;
        }
        // Clearing both the set and the queue covers both stages: a group awaiting confirmation
        // has only the id, while a queued chat has both.
        pendingRemovalIds.remove(item.chat.getId());
        final int key = (int) item.chat.getId();
        final PendingRemoval removal = pendingRemovals.get(key);
        if (removal != null) {
            handler.removeCallbacks(removal);
            pendingRemovals.remove(key);
        }
        notifyPosition(item);
        // Reported whenever the queue is empty afterwards, including when nothing was queued for
        // this chat.
        notifyIfCleared();
    }

    /** Takes the chat's row out of the list without deleting the chat. */
    public void removeItem(ChatListItem item) {
        // Matches by chat id, not by object identity, so an item from an older list still finds
        // its row.
        final int position = indexOf(item);
        if (position >= 0) {
            // DiffingListUpdater sets a read-only list (ListWithDiff)
            items = new ArrayList<>(items);
            items.remove(position);
            notifyItemRemoved(position);
        }
    }

    /** Redraws a swiped row that is not removed, so it slides back into place. */
    public void animateRowBack(ChatViewHolder holder) {
        // A holder no longer bound to a position reports NO_POSITION and is left alone.
        final int position = holder.getAdapterPosition();
        if (position != RecyclerView.NO_POSITION) {
            notifyItemChanged(position);
        }
    }

    private void notifyPosition(ChatListItem item) {
        final int position = indexOf(item);
        if (position >= 0) {
            notifyItemChanged(position);
        }
    }

    private void notifyIfCleared() {
        ChatItemListener itemListener = listener.get();
        // Counts only queued deletions; chats awaiting a group dialog sit in pendingRemovalIds but
        // do not keep this from firing.
        if (pendingRemovals.size() == 0 && itemListener != null) {
            itemListener.onRemovalsCleared();
        }
    }

    private int indexOf(ChatListItem item) {
        // Linear scan by chat id; -1 when absent, which every caller treats as no row to update.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).chat.getId() == item.chat.getId()) {
                return i;
            }
        }
        return -1;
    }

    /** One queued deletion; running it after the undo time commits it. */
    public final class PendingRemoval implements Runnable {
        final ChatListItem item;

        PendingRemoval(ChatListItem item) {
            this.item = item;
        }

        @Override
        public void run() {
            // Run by the handler after the delay; the entry leaves the queue before commit, so
            // notifyIfCleared afterwards sees the updated count.
            pendingRemovals.remove((int) item.chat.getId());
            commit();
            notifyIfCleared();
        }

        /** Deletes the chat now: its row goes and the listener deletes the chat. */
        public void commit() {
            // Removing its own callback lets commit run early without the handler running it again
            // later; commit leaves the pendingRemovals entry in place, which run removes and a
            // direct caller must clear.
            handler.removeCallbacks(this);
            // The id leaves the set before removeItem, so if the row is bound again it is not
            // drawn as removed.
            pendingRemovalIds.remove(item.chat.getId());
            removeItem(item);
            ChatItemListener itemListener = listener.get();
            if (itemListener != null) {
                itemListener.onRemovalFinalized(item);
            }
        }
    }

    /**
     * Chat row holder; removed mirrors the last bind, so swipe handling can read it through
     * isExpanded.
     */
    public static final class ChatViewHolder extends RecyclerView.ViewHolder implements Expandable {
        final View contentView;
        final RemovedItemView removedView;
        final UserImageView avatarView;
        final TextView nameView;
        final EmojiTextView messageView;
        final TextView timeView;
        final TextView unreadView;
        final View muteIcon;
        final View trustedIcon;
        boolean removed;

        ChatViewHolder(View view) {
            super(view);
            contentView = view.findViewById(AppResources.Id.chat_list_content);
            removedView = view.findViewById(AppResources.Id.chat_list_removed);
            avatarView = view.findViewById(AppResources.Id.imgUserImage);
            nameView = view.findViewById(AppResources.Id.txtChatName);
            messageView = view.findViewById(AppResources.Id.txtStatusMessage);
            timeView = view.findViewById(AppResources.Id.chat_list_time);
            unreadView = view.findViewById(AppResources.Id.chat_list_unread);
            muteIcon = view.findViewById(AppResources.Id.mute_icon);
            trustedIcon = view.findViewById(AppResources.Id.trusted_icon);
        }

        /** A removed row cannot be swiped again. */
        @Override
        public boolean isExpanded() {
            return removed;
        }
    }

    /**
     * Calls from the adapter to its owner, each made only while the weak reference still holds a
     * listener: onRemovalRequested hands over a group swipe for confirmation, onRemovalFinalized
     * follows a committed deletion, and onRemovalsCleared fires once no queued deletions remain.
     */
    public interface ChatItemListener {
        void onItemClick(ChatListItem item);

        void onRemovalFinalized(ChatListItem item);

        void onRemovalsCleared();

        void onRemovalRequested(ChatListItem item);

        void onRemovalCanceled(ChatListItem item);
    }
}
