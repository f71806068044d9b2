/*
 * Lists room members in a RecyclerView and treats the item at position 0 as the room owner. Each
 * bind works out the shown name, whether the kick and add buttons are visible, and a dimmed look
 * for inactive members, using the item and currentUserId. Taps on the row, the kick button and the
 * add button go to the GroupNameListener as onStringSelected, onTitlesUpdated and onTitleEdited
 * respectively, each carrying the member's jid.
 */
package com.meltarix.portal.mobilemessenger.library.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.RequestCreator;
import com.meltarix.portal.mobilemessenger.gateway.log.Logger2;
import com.meltarix.portal.mobilemessenger.library.AppResources;
import com.meltarix.portal.mobilemessenger.library.avatar.AvatarLoader;
import com.meltarix.portal.mobilemessenger.library.data.RoomMemberListItem;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.GroupNameListener;

import java.util.ArrayList;
import java.util.List;

public final class RoomMemberAdapter extends RecyclerView.Adapter<RoomMemberAdapter.RoomMemberViewHolder> {
    private final String currentUserId;
    private final LayoutInflater inflater;
    /**
     * Callers fill this list with the owner first; ownership and kick rights are derived from that
     * order.
     */
    public final List<RoomMemberListItem> members;
    private final AvatarLoader avatarLoader;
    private final String ownerLabel;
    private final String meLabel;
    private final GroupNameListener roomSettingsFragment;

    public RoomMemberAdapter(
            Context context,
            LayoutInflater inflater,
            AvatarLoader avatarLoader,
            String currentUserId,
            GroupNameListener roomSettingsFragment) {

        this.inflater = inflater;
        this.avatarLoader = avatarLoader;
        this.currentUserId = currentUserId;
        this.roomSettingsFragment = roomSettingsFragment;
        members = new ArrayList<>();
        // Both labels are resolved once at construction and are not refreshed later.
        ownerLabel = context.getString(AppResources.string.msg_roomsettings_owner);
        meLabel = context.getString(AppResources.string.msg_roomsettings_me);
    }

    @Override
    public RoomMemberViewHolder onCreateViewHolder(
            ViewGroup parent, int viewType) {
        return new RoomMemberViewHolder(inflater.inflate(AppResources.Layout.row_room_member, parent, false));
    }


    @Override
    public void onBindViewHolder(RoomMemberViewHolder holder, int position) {
        Logger2.debug("Room", String.valueOf(position));
        RoomMemberListItem item = members.get(position);
        String jid = item.jid;
        final boolean isOwner = position == 0;
        String memberName = item.memberName;
        // jid must be non-null because equals is called on it; the current user's own row shows
        // meLabel instead of the stored name.
        if (jid.equals(currentUserId)) {
            memberName = meLabel;
        }
        String userDisplayName;
        userDisplayName = memberName;
        // Example: if the current user is the owner, the row reads meLabel followed by a space and
        // ownerLabel.
        if (isOwner) {
            userDisplayName += " " + ownerLabel;
        }
        holder.nameText.setText(userDisplayName);
        // The avatar request is given the stored member name, not meLabel.
        String ownerName = item.memberName;
        avatarLoader.loadPicture(jid, ownerName, holder.avatarImage, AppResources.Dimen.two_line_item_avatar_size, RoomMemberAdapter::applyPlaceholder);
        final boolean isOwner1 = position == 0;
        String memberName1 = item.memberName;
        // Kick shows only when the current user is the member at position 0 and this row is not
        // position 0; the isEmpty check guards get(0).
        boolean displayKickButton = !members.isEmpty() && currentUserId.equals(members.get(0).jid) && !isOwner1;
        holder.kickButton.setVisibility(displayKickButton ? View.VISIBLE : View.GONE);
        // The kick button hands the jid and the stored name to onTitlesUpdated through
        // onAddMember.
        holder.kickButton.setOnClickListener(v -> onAddMember(jid, memberName1, v));

        boolean isInAdressBook = item.known;

        // Add shows for any member other than the current user who is not known.
        boolean displayAddButton = !currentUserId.equals(jid) && !isInAdressBook;
        holder.addButton.setVisibility(displayAddButton ? View.VISIBLE : View.GONE);
        // The add button hands the jid to onTitleEdited through onKickMember.
        holder.addButton.setOnClickListener(v -> onKickMember(jid, v));

        boolean inactive = item.inActive;
        // The current user is never dimmed, even when marked inactive; other inactive members drop
        // to 0.4 alpha.
        if (jid.equals(currentUserId)) {
            holder.avatarImage.setAlpha(1.0f);
            holder.nameText.setAlpha(1.0f);
        } else {
            holder.avatarImage.setAlpha(inactive ? 0.4f : 1.0f);
            holder.nameText.setAlpha(inactive ? 0.4f : 1.0f);
        }

        holder.itemView.setOnClickListener(v -> onAvatarClick(jid, v));

    }

    private void onAvatarClick(String jid, View v) {
        roomSettingsFragment.onStringSelected(jid);
    }

    @Override
    public int getItemCount() {
        return members.size();
    }


    /**
     * Static placeholder for avatar loads, passed as a method reference in place of a transformer
     * object.
     */
    private static RequestCreator applyPlaceholder(RequestCreator requestCreator) {
        return requestCreator.placeholder(AppResources.drawable.ic_single_chat);
    }

    private void onAddMember(String jid, String memberName, View v) {
        roomSettingsFragment.onTitlesUpdated(jid, memberName);
    }


    private void onKickMember(String jid, View v) {
        roomSettingsFragment.onTitleEdited(jid);

    }


    static final class RoomMemberViewHolder extends RecyclerView.ViewHolder {
        ImageView avatarImage;
        TextView nameText;

        ImageButton kickButton;

        ImageButton addButton;

        RoomMemberViewHolder(View view) {
            super(view);
            avatarImage = view.findViewById(AppResources.Id.room_member_image);
            nameText = view.findViewById(AppResources.Id.room_member_name);
            kickButton = view.findViewById(AppResources.Id.room_member_kick);
            addButton = view.findViewById(AppResources.Id.room_member_unknown_add);
        }
    }


}
