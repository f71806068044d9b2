/*
 * Shows a list of chats in a RecyclerView, using one row layout for chats whose type is "USER" and
 * another for "GROUP". getItemViewType maps the type to view type 0 or 1, onCreateViewHolder
 * inflates the matching layout, and onBindViewHolder fills in the row. Every row gets its name,
 * mute icon and click handler, while type 0 rows also get an avatar and the flag icon. Callers
 * fill the public chats list directly and set listener to receive taps.
 */
package com.meltarix.portal.mobilemessenger.library.ui.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.RequestCreator;
import com.meltarix.portal.mobilemessenger.data.Chat;
import com.meltarix.portal.mobilemessenger.gateway.data.UserDataStore;
import com.meltarix.portal.mobilemessenger.library.AppResources;
import com.meltarix.portal.mobilemessenger.library.avatar.AvatarLoader;
import com.meltarix.portal.mobilemessenger.library.avatar.DrawableUtils;
import com.meltarix.portal.mobilemessenger.library.avatar.MessengerUtils;
import com.meltarix.portal.mobilemessenger.library.avatar.TimeSource;
import com.meltarix.portal.mobilemessenger.library.chat.ChatDisplayProvider;
import com.meltarix.portal.mobilemessenger.library.ui.view.UserImageView;

import java.util.ArrayList;
import java.util.List;

public final class ChatListAdapter2 extends RecyclerView.Adapter<ChatListAdapter2.ChatViewHolder> {

    /**
     * Read on every count, type and bind call, so after changing it callers must issue
     * RecyclerView notify calls to keep the rows in step.
     */
    public final List<Chat> chats;
    /**
     * Reads placeholder only when transform runs, which is after the constructor has assigned it,
     * so the avatar request always sees the tinted drawable.
     */
    AvatarLoader.Transformer avatarTransform = new AvatarLoader.Transformer() {
        @Override
        public RequestCreator transform(RequestCreator requestCreator) {
            return requestCreator.placeholder(placeholder);
        }
    };
    private final ChatDisplayProvider nameFormatter;
    private final AvatarLoader avatarLoader;
    private final UserDataStore trustedUsers;
    private final LayoutInflater inflater;
    private final TimeSource notificationSettings;
    final Drawable placeholder;
    public OnChatClickListener listener;

    /**
     * Takes the inflater and tint colour explicitly; the public constructor derives both from the
     * context.
     */
    private ChatListAdapter2(
            Context context,
            ChatDisplayProvider nameFormatter,
            AvatarLoader avatarLoader,
            UserDataStore trustedUsers,
            TimeSource notificationSettings,
            LayoutInflater inflater,
            int tintColor) {
        this.nameFormatter = nameFormatter;
        this.avatarLoader = avatarLoader;
        this.trustedUsers = trustedUsers;
        this.inflater = inflater;
        this.notificationSettings = notificationSettings;
        this.chats = new ArrayList<>();
        // Tinted once here and then shared by every avatar request through avatarTransform.
        this.placeholder = DrawableUtils.tint(
                ContextCompat.getDrawable(context, AppResources.drawable.ic_chat_placeholder),
                tintColor
        );
    }

    public ChatListAdapter2(
            Context context,
            ChatDisplayProvider nameFormatter,
            AvatarLoader avatarLoader,
            UserDataStore trustedUsers,
            TimeSource notificationSettings) {

        this(context, nameFormatter, avatarLoader, trustedUsers, notificationSettings, LayoutInflater.from(context),
                MessengerUtils.getThemeColor(context, AppResources.Attr.generalTintColor));
    }

    @Override
    public ChatViewHolder onCreateViewHolder(
            ViewGroup parent,
            int viewType) {
        // Only the two values returned by getItemViewType are accepted; any other value throws.
        switch (viewType) {
            case 0:
                return new ChatViewHolder(inflater.inflate(AppResources.Layout.row_simple_private_chat, parent, false));

            case 1:
                return new ChatViewHolder(inflater.inflate(AppResources.Layout.row_simple_group_chat, parent, false));

            default:
                throw new IllegalArgumentException("Unexpected viewType: " + viewType);
        }
    }

    @Override
    public int getItemViewType(int position) {
        Chat chat = chats.get(position);

        // Matching is on exact strings, so a null type, or for example a lowercase "user", throws
        // IllegalArgumentException rather than falling back to a layout.
        if ("USER".equals(chat.getType())) {
            return 0;
        } else if ("GROUP".equals(chat.getType())) {
            return 1;
        } else {
            throw new IllegalArgumentException("Unexpected chat type: " + chat.getType());
        }
    }

    @Override
    public void onBindViewHolder(ChatViewHolder holder, int position) {
        // Recomputing the view type repeats the type check, so a chat whose type has become
        // unknown throws here as well.
        int itemViewType = getItemViewType(position);
        Chat chat = chats.get(position);
        String displayName = nameFormatter.getDisplayName(chat.getName());
        holder.nameText.setText(displayName);
        // Only private-chat rows load an avatar and set the flag icon; group rows are bound with
        // the name, mute icon and click handler alone.
        if (itemViewType == 0) {
            avatarLoader.loadPicture(chat.getName(), displayName, holder.icon, AppResources.Dimen.two_line_item_avatar_size, avatarTransform);
            holder.icon.setIsMessengerUser(true);
            if (trustedUsers.isFlagged(chat.getName())) {
                holder.trustedIcon.setVisibility(View.VISIBLE);
            } else {
                holder.trustedIcon.setVisibility(View.GONE);
            }
        }
        // Mute state is evaluated against this time only at bind, so the icon does not change when
        // a mute expires until the row is rebound.
        long currentTime = notificationSettings.getTimeMillis();

        boolean isMuted = chat.isMuted(currentTime);
        holder.muteIcon.setVisibility(isMuted ? View.VISIBLE : View.GONE);
        // Replaced on every bind so a recycled view always reports the chat now at its position;
        // the listener field itself is read only when the tap happens.
        holder.itemView.setOnClickListener(v -> onChatClick(chat, v));
    }

    @Override
    public int getItemCount() {
        return chats.size();
    }

    /**
     * A tap that arrives before any listener is set is dropped.
     */
    private void onChatClick(Chat chat, View v) {
        if (listener != null) {
            listener.onChatClicked(chat);
        }
    }


    public interface OnChatClickListener {
        void onChatClicked(Chat chat);
    }

    /**
     * Views are looked up once per inflated row; if the layout lacks one of these ids,
     * findViewById leaves that field null.
     */
    static final class ChatViewHolder extends RecyclerView.ViewHolder {
        final UserImageView icon;
        final TextView nameText;
        final View trustedIcon;
        final View muteIcon;

        ChatViewHolder(View view) {
            super(view);
            icon = view.findViewById(AppResources.Id.chat_icon);
            nameText = view.findViewById(AppResources.Id.chat_name);
            trustedIcon = view.findViewById(AppResources.Id.trusted_icon);
            muteIcon = view.findViewById(AppResources.Id.mute_icon);
        }
    }

}
