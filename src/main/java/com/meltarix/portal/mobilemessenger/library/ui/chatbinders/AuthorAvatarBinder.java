/*
 * Fills in the author name and avatar of one chat row. bindView must run first so that the two
 * views are found. bind then compares the row's author id with the ids from its secondary and
 * tertiary message data, and reads the shared separator-position map, to decide what is shown.
 * Avatar taps go through a weakly held adapter listener, which receives the author id.
 */
package com.meltarix.portal.mobilemessenger.library.ui.chatbinders;

import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.meltarix.portal.mobilemessenger.library.AppResources;
import com.meltarix.portal.mobilemessenger.library.avatar.AvatarLoader;
import com.meltarix.portal.mobilemessenger.library.data.ChatMessageItem;
import com.meltarix.portal.mobilemessenger.library.ui.adapter.ChatMessageAdapter;

import java.lang.ref.WeakReference;

import javax.inject.Inject;
import javax.inject.Named;

public final class AuthorAvatarBinder<T extends AuthorAvatarBinder.AuthorItem> implements ItemBinder<T> {
    /**
     * Shared with other binders through the named injection; a true entry marks an adapter
     * position that carries a date separator.
     */
    private final SparseBooleanArray separatorPositions;
    private final AvatarLoader avatarLoader;
    private TextView authorView;
    private ImageView avatarView;

    final WeakReference<ChatMessageAdapter.ChatAdapterListener> weakListener;

    @Inject
    public AuthorAvatarBinder(final AvatarLoader avatarLoader,
                       final WeakReference<ChatMessageAdapter.ChatAdapterListener> weakListener,
                       @Named("positionsOfSeparators") final SparseBooleanArray positionsOfSeparators) {
        this.avatarLoader = avatarLoader;
        this.weakListener = weakListener;
        this.separatorPositions = positionsOfSeparators;
    }

    @Override
    public final void bindView(final View root) {
        authorView = root.findViewById(AppResources.Id.message_author);
        avatarView = root.findViewById(AppResources.Id.imgUserImage);
    }

    @Override
    public final void bind(final T model) {
        final String authorId = getAuthorId(model.getMessageData());
        final String authorSubsequentId = getAuthorId(model.getSecondaryData());
        final String precedingAuthorId = getAuthorId(model.getTertiaryData());

        // in group chats the author's name is shown when the preceding message has another author
        if ("GROUP".equals(model.getSubtitle()) && !authorId.equals(precedingAuthorId)) {
            authorView.setVisibility(View.VISIBLE);
            authorView.setText(model.getEmotionText());
        } else {
            authorView.setVisibility(View.GONE);
        }

        // The avatar is hidden but keeps its space when the secondary message has the same author,
        // unless position minus one is a separator. Example: at position 7 with the same author
        // and no entry at 6, the avatar is hidden; a true entry at 6 shows it. Two items with no
        // sender both map to the empty id, so they count as the same author.
        if (authorId.equals(authorSubsequentId) && !separatorPositions.get(model.getPosition() - 1, false)) {
            avatarView.setVisibility(View.INVISIBLE);
            avatarView.setOnClickListener(null);
        } else {
            avatarView.setVisibility(View.VISIBLE);
            avatarLoader.loadUserPicture(authorId, avatarView, AppResources.Dimen.two_line_item_avatar_size);
            // Ids containing muc_light still get the picture but no click listener, and clearing
            // it here also drops any listener left on a recycled view.
            if (!authorId.contains("muc_light")) {
                avatarView.setOnClickListener(v -> onAvatarClick(authorId, v));
            } else {
                avatarView.setOnClickListener(null);
            }
        }
    }

    /**
     * Maps a missing item or a missing sender to the empty string, so the equals calls in bind
     * never receive null.
     */
    private static String getAuthorId(final ChatMessageItem model) {
        return model == null ? "" : (model.message.getFrom() == null ? "" : model.message.getFrom());
    }

    /**
     * Calls get on the weak reference at click time and forwards the author id to
     * onStringSelected.
     */
    private void onAvatarClick(final String authorId, final View view) {
        weakListener.get().onStringSelected(authorId);
    }

    public interface AuthorItem {

        String getSubtitle();

        String getEmotionText();

        ChatMessageItem getMessageData();

        ChatMessageItem getSecondaryData();

        ChatMessageItem getTertiaryData();

        int getPosition();
    }

}
