/*
 * Drives a RecyclerView that shows a chat's messages followed by one trailing header row.
 * getItemViewType sorts each ChatMessageItem into a row kind from its message type, sender, MIME
 * type, emoji-only text, links, emotion and whether chatJid is a JID. onCreateViewHolder uses that
 * kind to pick a layout, build an ordered list of ItemBinders and tint the bubble.
 * onBindViewHolder works out separators, highlight and spacing, then hands one ChatCellModel to
 * every binder in that order. The position-keyed sets and id-keyed caches come from
 * AdapterDependencies and may be shared with other objects, so setItems clears the position-keyed
 * ones whenever the list is replaced.
 */
package com.meltarix.portal.mobilemessenger.library.ui.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.collection.LongSparseArray;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.vdurmont.emoji.EmojiManager;
import com.meltarix.portal.emojify.EmojiDetector;
import com.meltarix.portal.emojify.EmojiTextView;
import com.meltarix.portal.mobilemessenger.data.Chat;
import com.meltarix.portal.mobilemessenger.data.ChatMessage;
import com.meltarix.portal.mobilemessenger.data.XFile;
import com.meltarix.portal.mobilemessenger.mime.MediaMimeTypes;
import com.meltarix.portal.mobilemessenger.gateway.log.Logger2;
import com.meltarix.portal.mobilemessenger.library.R;
import com.meltarix.portal.mobilemessenger.library.avatar.DrawableUtils;
import com.meltarix.portal.mobilemessenger.library.avatar.MessengerUtils;
import com.meltarix.portal.mobilemessenger.library.preferences.UserPreferences;
import com.meltarix.portal.mobilemessenger.library.data.ChatMessageItem;
import com.meltarix.portal.mobilemessenger.library.di.AdapterDependencies;
import com.meltarix.portal.mobilemessenger.library.di.UiComponent;
import com.meltarix.portal.mobilemessenger.library.injection.ViewHolderModule;
import com.meltarix.portal.mobilemessenger.library.ui.adapter.model.ChatCellModel;
import com.meltarix.portal.mobilemessenger.library.ui.chatbinders.ItemBinder;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.StringSelectionListener;
import com.meltarix.portal.mobilemessenger.library.ui.misc.ItemListHolder;
import com.meltarix.portal.ogparser.metadata.OGParseResult;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import rx.Single;

/**
 * Positions 0 to items.size()-1 are messages and position items.size() is the header, so every
 * position-based method must check for that final index before calling getItem.
 */
public final class ChatMessageAdapter extends RecyclerView.Adapter
        implements ItemListHolder<ChatMessageItem> {

    /**
     * The numeric values matter: the type arrays below are searched with Arrays.binarySearch, so a
     * new constant has to be inserted into each array at its sorted place.
     */
    private static final int TYPE_MESSAGE_SELF = 0;
    private static final int TYPE_SMS_SELF = 1;
    private static final int TYPE_MESSAGE_OTHER = 2;
    private static final int TYPE_LINK_SELF = 3;
    private static final int TYPE_LINK_SMS_SELF = 4;
    private static final int TYPE_LINK_OTHER = 5;
    private static final int TYPE_GIF_SELF = 6;
    private static final int TYPE_GIF_OTHER = 7;
    private static final int TYPE_IMAGE_SELF = 8;
    private static final int TYPE_IMAGE_OTHER = 9;
    private static final int TYPE_VIDEO_SELF = 10;
    private static final int TYPE_VIDEO_OTHER = 11;
    private static final int TYPE_EMOJI_SELF = 12;
    private static final int TYPE_EMOJI_OTHER = 13;
    private static final int TYPE_EMOJI_SMS_SELF = 14;
    private static final int TYPE_REAL_EMOTION_SELF = 15;
    private static final int TYPE_REAL_EMOTION_OTHER = 16;
    private static final int TYPE_STATUS = 17;
    private static final int TYPE_HEADER = 18;
    private static final int TYPE_FILE_SELF = 19;
    private static final int TYPE_FILE_OTHER = 20;
    private static final int TYPE_OG_PREVIEW = 21;

    /**
     * 600000 ms; a message more than this much later than the item after it gets a timestamp
     * separator in onBindViewHolder.
     */
    static final long GROUP_WINDOW_MS = TimeUnit.MINUTES.toMillis(10);

    // The type arrays must stay sorted for Arrays.binarySearch
    private static final int[] SMS_TYPES = new int[]{
            TYPE_SMS_SELF, TYPE_LINK_SMS_SELF, TYPE_EMOJI_SMS_SELF};

    /**
     * The SMS types appear here too, so isSelfType is true for SMS rows and code that must tell
     * them apart has to test isSmsType first.
     */
    private static final int[] SELF_TYPES = new int[]{
            TYPE_MESSAGE_SELF, TYPE_SMS_SELF, TYPE_LINK_SELF, TYPE_LINK_SMS_SELF,
            TYPE_GIF_SELF, TYPE_IMAGE_SELF, TYPE_VIDEO_SELF, TYPE_EMOJI_SELF,
            TYPE_EMOJI_SMS_SELF, TYPE_REAL_EMOTION_SELF, TYPE_FILE_SELF
    };

    private static final int[] PARTNER_TYPES = new int[]{
            TYPE_MESSAGE_OTHER, TYPE_LINK_OTHER, TYPE_GIF_OTHER,
            TYPE_IMAGE_OTHER, TYPE_VIDEO_OTHER, TYPE_EMOJI_OTHER,
            TYPE_REAL_EMOTION_OTHER, TYPE_FILE_OTHER, TYPE_OG_PREVIEW
    };

    /**
     * Only the emoji-only row kinds; in onCreateViewHolder they alone receive the video binder.
     */
    private static final int[] SPECIAL_TYPES = new int[] {
            TYPE_EMOJI_SELF, TYPE_EMOJI_OTHER, TYPE_EMOJI_SMS_SELF
    };

    /**
     * Rows of these kinds get no tinted bubble background; every other kind is given one at the
     * end of onCreateViewHolder.
     */
    private static final int[] MEDIA_TYPES = new int[] {
            TYPE_GIF_SELF, TYPE_GIF_OTHER,
            TYPE_IMAGE_SELF, TYPE_IMAGE_OTHER,
            TYPE_VIDEO_SELF, TYPE_VIDEO_OTHER,
            TYPE_REAL_EMOTION_SELF, TYPE_REAL_EMOTION_OTHER,
            TYPE_FILE_SELF, TYPE_FILE_OTHER
    };

    /**
     * Message rows in adapter-position order; the header row is never stored here.
     */
    final List<ChatMessageItem> items;
    private final UserPreferences chatSettings;
    /**
     * Marks positions known to need a timestamp separator; only true results are stored, so an
     * absent key means "not yet known" and is worked out again on each bind.
     */
    final SparseBooleanArray timestampPositions;
    /**
     * Positions whose message id equals highlightedMessage's id; like timestampPositions, only
     * hits are stored.
     */
    public final SparseBooleanArray highlightedPositions;
    public ChatMessage highlightedMessage;
    /**
     * Ids toggled by taps on a row's container; the set comes from AdapterDependencies, so other
     * holders of it see the same selection.
     */
    final Set<Long> selectedIds;
    /**
     * Link preview results keyed by message id; an entry that is present but null makes
     * getItemViewType choose a plain row rather than a link row.
     */
    public final LongSparseArray<OGParseResult> linkPreviews;

    public String partnerName;
    /**
     * Chat.isJid on this value decides whether own text messages use the chat or the SMS row
     * kinds; it is also passed to every ChatCellModel.
     */
    public String chatJid;
    public final Set<Long> expandedIds;
    /**
     * This and the public fields around it are copied into a new ChatCellModel on each bind, so a
     * change shows only after the affected rows are rebound.
     */
    public boolean showSender;
    public int unreadCount;
    /**
     * Only tested for null: while it is null, no message is treated as emoji-only.
     */
    public EmojiDetector emojiProcessor;
    private final AdapterDependencies dependencies;
    private final MediaMimeTypes mimeTypeMatcher;
    private final String selfName;
    /**
     * Prefix that isOwnSender matches against a message's sender.
     */
    private final String ownJid;
    /**
     * Pixel sizes read once in the constructor and used as the top padding between grouped and
     * ungrouped messages.
     */
    private final int marginXxsmall;
    private final int marginMedium;

    /**
     * The listener is held only through the WeakReference passed to ViewHolderModule; the adapter
     * keeps no direct reference to it.
     */
    public ChatMessageAdapter(Context context,
                              UserPreferences chatSettings,
                              String jid,
                              String chatName,
                              String selfName,
                              String partnerName,
                              MediaMimeTypes mimeTypeMatcher,
                              WeakReference<ChatAdapterListener> activity,
                              UiComponent daggerLevel,
                              ChatMessage highlightedMessage) {

        this.chatSettings = chatSettings;
        this.ownJid = jid;
        this.chatJid = chatName;
        this.selfName = selfName;
        this.partnerName = partnerName;
        this.mimeTypeMatcher = mimeTypeMatcher;
        this.highlightedMessage = highlightedMessage;

        // All binders and shared collections come from this component, so it must exist before the
        // fields below are read from it.
        dependencies = daggerLevel.createComponent(new ViewHolderModule(activity));
        items = new ArrayList<>();
        timestampPositions = dependencies.getSeparatorPositions();
        highlightedPositions = dependencies.getUnreadPositions();
        selectedIds = dependencies.getExpandedMessageIds();
        linkPreviews = dependencies.getLinkPreviewCache();
        expandedIds = dependencies.getPreviewRequestIds();

        // Read once here; a configuration change that alters these dimensions needs a new adapter.
        Resources resources = context.getResources();
        marginXxsmall = resources.getDimensionPixelSize(R.dimen.margin_xxsmall);
        marginMedium = resources.getDimensionPixelSize(R.dimen.margin_medium);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false below because RecyclerView attaches the returned view itself.
        final LayoutInflater inflater = (LayoutInflater) parent.getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view;

        final List<ItemBinder<ChatCellModel>> cellBinders;
        // Status and header rows return early with one binder each, so they get no tinting and
        // none of the message binders.
        switch (viewType) {
            case TYPE_STATUS:
                view = inflater.inflate(R.layout.row_message_status, parent, false);
                cellBinders = Collections.singletonList(dependencies.getStatusProvider());
                return new ChatViewHolder(view, cellBinders);

            case TYPE_HEADER:
                view = inflater.inflate(R.layout.view_chat_header, parent, false);
                cellBinders = Collections.singletonList(dependencies.getEventBinder());
                return new ChatViewHolder(view, cellBinders);

            // The layout is picked first; the binder list is then built in a fixed order, since
            // binders run in list order both in bindView and in bind.
            default:
                final int styleId;
                switch (viewType) {
                    case TYPE_MESSAGE_SELF:
                    case TYPE_LINK_SELF:
                    case TYPE_EMOJI_SELF:
                        styleId = R.layout.row_message_self;
                        break;

                    case TYPE_SMS_SELF:
                    case TYPE_LINK_SMS_SELF:
                    case TYPE_EMOJI_SMS_SELF:
                        styleId = R.layout.row_message_sms;
                        break;

                    case TYPE_MESSAGE_OTHER:
                    case TYPE_LINK_OTHER:
                    case TYPE_EMOJI_OTHER:
                    case TYPE_OG_PREVIEW:
                        styleId = R.layout.row_message_other;
                        break;

                    case TYPE_GIF_SELF:
                        styleId = R.layout.row_message_gif_self;
                        break;

                    case TYPE_GIF_OTHER:
                        styleId = R.layout.row_message_gif_other;
                        break;

                    case TYPE_IMAGE_SELF:
                        styleId = R.layout.row_message_image_self;
                        break;

                    case TYPE_IMAGE_OTHER:
                        styleId = R.layout.row_message_image_other;
                        break;

                    case TYPE_VIDEO_SELF:
                        styleId = R.layout.row_message_video_self;
                        break;

                    case TYPE_VIDEO_OTHER:
                        styleId = R.layout.row_message_video_other;
                        break;

                    case TYPE_REAL_EMOTION_SELF:
                        styleId = R.layout.row_message_real_emotion_self;
                        break;

                    case TYPE_REAL_EMOTION_OTHER:
                        styleId = R.layout.row_message_real_emotion_other;
                        break;

                    case TYPE_STATUS:
                        styleId = R.layout.row_message_status;
                        break;

                    case TYPE_FILE_SELF:
                        styleId = R.layout.row_message_file_self;
                        break;

                    case TYPE_FILE_OTHER:
                        styleId = R.layout.row_message_file_other;
                        break;

                    default:
                        throw new IllegalStateException("Chat cell view type not defined for view "
                                + "type: " + viewType);
                }

                view = inflater.inflate(styleId, parent, false);
                AdapterDependencies deps = this.dependencies;

                // Computed once and reused below to pick the self or other variant of several
                // binders.
                boolean selfRow = isSelfType(viewType);
                List<ItemBinder<ChatCellModel>> binders = new LinkedList<>();
                binders.add(deps.getDeliveryProvider());
                binders.add(deps.getTimeProvider());

                // Self rows get reaction and text binders, while other rows get the separator
                // provider in that slot instead.
                if (selfRow) {
                    binders.add(deps.getReactionProvider());
                    binders.add(deps.getTextBinder());
                }
                else {
                    binders.add(deps.getSeparatorProvider());
                }

                // For example, TYPE_LINK_SMS_SELF (4) is in SMS_TYPES, so its row gets no image
                // binder.
                if (!isSmsType(viewType)) {
                    binders.add(deps.getImageBinder());
                }

                // binarySearch returns a non-negative index only when viewType is in the sorted
                // array.
                final boolean isSpecial = Arrays.binarySearch(SPECIAL_TYPES, viewType) >= 0;
                if (isSpecial) {
                    binders.add(deps.getVideoBinder());
                }

                // Adds the binders particular to each kind; real-emotion rows have no shared
                // pairing, so each gets its own provider.
                switch (viewType) {
                    case TYPE_MESSAGE_SELF:
                    case TYPE_SMS_SELF:
                    case TYPE_MESSAGE_OTHER:
                    case TYPE_LINK_SELF:
                    case TYPE_LINK_SMS_SELF:
                    case TYPE_LINK_OTHER:
                    case TYPE_EMOJI_SELF:
                    case TYPE_EMOJI_OTHER:
                    case TYPE_EMOJI_SMS_SELF:
                        binders.add(deps.getReadProvider());
                        binders.add(deps.getAttachmentProvider());
                        binders.add(deps.getAudioBinder());
                        break;

                    case TYPE_GIF_SELF:
                    case TYPE_GIF_OTHER:
                        binders.add(selfRow
                                ? deps.getSelfImageBinder()
                                : deps.getOtherImageBinder());
                        break;

                    case TYPE_IMAGE_SELF:
                    case TYPE_IMAGE_OTHER:
                        binders.add(selfRow
                                ? deps.getSelfVideoBinder()
                                : deps.getOtherVideoBinder());
                        break;

                    case TYPE_VIDEO_SELF:
                    case TYPE_VIDEO_OTHER:
                        binders.add(selfRow
                                ? deps.getSelfSenderProvider()
                                : deps.getOtherSenderProvider());
                        break;

                    case TYPE_REAL_EMOTION_SELF:
                        binders.add(deps.getSelfProvider());
                        break;

                    case TYPE_REAL_EMOTION_OTHER:
                        binders.add(deps.getOtherProvider());
                        break;

                    case TYPE_FILE_SELF:
                    case TYPE_FILE_OTHER:
                        binders.add(selfRow
                                ? deps.getSelfMessageQueue()
                                : deps.getOtherMessageQueue());
                        break;

                    default:
                        break;
                }

                cellBinders = binders;
                break;
        }

        // The holder copies the list and calls bindView on each binder before looking up its own
        // views.
        ChatViewHolder viewHolder = new ChatViewHolder(view, cellBinders);

        // Non-media rows always have a messageTextView to carry the tinted bubble; the drawable
        // switch below throws for any non-media kind it does not list.
        final boolean isMedia = Arrays.binarySearch(MEDIA_TYPES, viewType) >= 0;
        if (!isMedia) {
            final TextView messageView = viewHolder.messageTextView;
            final Context context = messageView.getContext();

            final Drawable baseDrawable;
            switch (viewType) {
                case TYPE_MESSAGE_SELF:
                case TYPE_SMS_SELF:
                case TYPE_EMOJI_SELF:
                case TYPE_EMOJI_SMS_SELF:
                    baseDrawable = ContextCompat.getDrawable(context, R.drawable.chat_bubble_self);
                    break;

                case TYPE_MESSAGE_OTHER:
                case TYPE_EMOJI_OTHER:
                    baseDrawable = ContextCompat.getDrawable(context, R.drawable.chat_bubble_partner);
                    break;

                case TYPE_LINK_SELF:
                case TYPE_LINK_SMS_SELF:
                case TYPE_LINK_OTHER:
                    baseDrawable = ContextCompat.getDrawable(context, R.drawable.chat_link_bubble);
                    break;

                default:
                    throw new IllegalStateException("Bubble Drawable not defined for view type: "
                            + viewType);
            }

            // SMS is tested before self because SMS kinds also belong to SELF_TYPES; reversing the
            // order would give SMS bubbles the self color.
            final int styleResId;
            if (isSmsType(viewType)) {
                styleResId = R.attr.bubbleSmsColor;
            }
            else if (isPartnerType(viewType)) {
                styleResId = R.attr.bubbleYouColor;
            }
            else if (isSelfType(viewType)) {
                styleResId = R.attr.bubbleMeColor;
            }
            else {
                throw new IllegalStateException("Bubble Drawable not defined for view type: "
                        + viewType);
            }

            // Reads the color from the current theme attribute, so the same drawable takes a
            // different tint under each theme.
            final int bubbleColor = MessengerUtils.getThemeColor(context, styleResId);
            final Drawable tintedDrawable = DrawableUtils.tint(baseDrawable, bubbleColor);
            ViewCompat.setBackground(messageView, tintedDrawable);
        }

        return viewHolder;
    }

    @Override
    public int getItemCount() {
        // The extra row is the chat header at the end.
        return items.size() + 1;
    }

    @Override
    public long getItemId(int position) {
        // The header gets the fixed id -1; message rows use their message id, so those ids must
        // not be -1.
        final long itemId;

        if (position == getItemCount() - 1) {
            itemId = -1;
        }
        else {
            itemId = getItem(position).message.getId();
        }

        return itemId;
    }

    @Override
    public List<ChatMessageItem> getItems() {
        // Returns a copy, so callers cannot change the adapter's list through it.
        return new ArrayList<>(items);
    }

    @Override
    public void setItems(List<ChatMessageItem> items) {
        // This adds no change notification of its own, so the caller has to notify the
        // RecyclerView after replacing the list.
        this.items.clear();
        this.items.addAll(items);
        // Both sets are keyed by position, so entries from the previous list would point at the
        // wrong messages.
        timestampPositions.clear();
        highlightedPositions.clear();
    }

    public ChatMessageItem getItem(int position) {
        return items.get(position);
    }

    /**
     * The bound excludes the header row. Every message with a matching id is passed to notifyItemChanged, not just
     * the first.
     */
    public void removeById(long id) {
        final int itemCount = getItemCount() - 1;
        for (int i = 0; i < itemCount; i++) {
            ChatMessageItem item = getItem(i);
            // getId() is unboxed here, so a message with a null id throws a NullPointerException;
            // the list itself is left unchanged and only a rebind is requested.
            if (item.message.getId().longValue() == id) {
                notifyItemChanged(i);
            }
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Every holder comes from onCreateViewHolder, so the cast cannot fail.
        final ChatViewHolder viewHolder = (ChatViewHolder) holder;
        final ChatMessageItem item;
        final int viewType = getItemViewType(position);

        if (viewType != TYPE_HEADER) {
            item = getItem(position);

            // Skipped when a separator is already recorded for this position, so a true result
            // stays cached until setItems clears it.
            final int timesIndex = timestampPositions.indexOfKey(position);
            if (timesIndex < 0) {
                long preTimeMs = item.message.getProperTime();

                long postTimeMs;
                // The last message has no following item, so postTimeMs = -1 forces a separator
                // there.
                if (position < getLastMessageIndex()) {
                    postTimeMs = getItem(position + 1).message.getProperTime();
                }
                else {
                    postTimeMs = -1;
                }

                // Example: this message at 12:30 and the next at 12:15 gives 12:25 < 12:30, so a
                // separator; with the next at 12:25, 12:35 is not earlier, so no separator.
                if (postTimeMs == -1 || postTimeMs + GROUP_WINDOW_MS < preTimeMs) {
                    timestampPositions.put(position, true);
                }
            }

            // Ids are compared with equals because they are boxed; a null highlightedMessage means
            // no position is marked.
            final int unreadIndex = highlightedPositions.indexOfKey(position);
            if (unreadIndex < 0) {
                final boolean highlighted =
                        highlightedMessage != null && item.message.getId().equals(highlightedMessage.getId());
                if (highlighted) {
                    highlightedPositions.put(position, true);
                }
            }

            View headerView = viewHolder.itemView;
            final int distance;

            // Rows showing a separator, and the last message, get zero top padding; position + 1
            // here is always a message, never the header.
            if (position < getLastMessageIndex() && !timestampPositions.get(position)) {
                final ChatMessageItem previousItem = getItem(position + 1);
                // The first variable holds this row's type and the second the type at position +
                // 1.
                final int previousViewType = getItemViewType(position);
                final int currentViewType = getItemViewType(position + 1);

                // Status rows on either side remove the gap completely.
                if (previousViewType == TYPE_STATUS || currentViewType == TYPE_STATUS) {
                    distance = 0;
                }
                else {
                    final boolean sameGroup;

                    // Every self message groups with an adjacent self message, while partner
                    // messages group only when getFrom strings match exactly.
                    if (isSelfType(previousViewType) && isSelfType(currentViewType)) {
                        sameGroup = true;
                    }
                    else if (isPartnerType(previousViewType) && isPartnerType(currentViewType)) {
                        sameGroup = item.message.getFrom().equals(previousItem.message.getFrom());
                    }
                    else {
                        sameGroup = false;
                    }

                    if (sameGroup) {
                        distance = marginXxsmall;
                    }
                    else {
                        distance = marginMedium;
                    }
                }
            }
            else {
                distance = 0;
            }

            // Only the top padding changes; bottom padding is always set to 0 and left/right are
            // kept from the layout.
            headerView.setPadding(headerView.getPaddingLeft(), distance, headerView.getPaddingRight(), 0);

            if (viewType != TYPE_STATUS) {
                // The lambda captures this bind's item, so a tap toggles that message even if the
                // row has since moved.
                viewHolder.containerView.setOnClickListener((view) -> toggleSelection(viewHolder, item, view));
            }
        }
        else {
            item = null;
        }

        // Neighbors are the items at position - 1 and position + 1; for the header, the first is
        // the last message and the second is null.
        final ChatCellModel model = new ChatCellModel(
                item,
                position > 0 ? getItem(position - 1) : null,
                position < getLastMessageIndex() ? getItem(position + 1) : null,
                position,
                viewType,
                chatJid,
                partnerName,
                selfName,
                showSender,
                unreadCount
        );
        // Binders run in the order built in onCreateViewHolder, and all of them share the same
        // model instance.
        for (ItemBinder<ChatCellModel> binder : viewHolder.cellBinders) {
            binder.bind(model);
        }
    }

    @Override
    public int getItemViewType(int position) {
        final int viewType;

        if (position == getItemCount() - 1) {
            // The last position is the chat header
            viewType = TYPE_HEADER;
        }
        else {
            final ChatMessageItem item = getItem(position);
            String sender = item.message.getFrom();
            // A null sender throws here rather than failing later inside isOwnSender's startsWith.
            if (sender == null) {
                throw new IllegalStateException("Message has no sender!");
            }

            switch (item.message.getType()) {
                default:
                    throw new IllegalStateException("Unknown view type for position: " + position);

                case TEXT:
                case FILE:
                case UNKNOWN:
                    final String body = item.message.getMessage();
                    // The length limit of 6 counts UTF-16 chars, so one emoji built from several
                    // code points can take up much of it.
                    final boolean emojiOnly =
                            body != null && emojiProcessor != null && body.length() <= 6 && EmojiManager.isOnlyEmojis(body);

                    switch (item.message.getType()) {
                        default:
                            viewType = -1;
                            break;

                        case FILE:
                            final boolean fromSelf = isOwnSender(sender);
                            final String fileType = item.message.getMimeType();

                            // Image is tested before GIF and video, so a MIME type that passes
                            // both isImage and isGif gets an image row.
                            if (MediaMimeTypes.isImage(fileType)) {
                                viewType = (fromSelf
                                        ? TYPE_IMAGE_SELF
                                        : TYPE_IMAGE_OTHER);
                            }
                            else if (MediaMimeTypes.isGif(fileType)) {
                                viewType = (fromSelf
                                        ? TYPE_GIF_SELF
                                        : TYPE_GIF_OTHER);
                            }
                            else if (MediaMimeTypes.isVideo(fileType)) {
                                viewType = (fromSelf
                                        ? TYPE_VIDEO_SELF
                                        : TYPE_VIDEO_OTHER);
                            }
                            else {
                                viewType = (fromSelf
                                        ? TYPE_FILE_SELF
                                        : TYPE_FILE_OTHER);
                            }
                            break;

                        case UNKNOWN:
                        case TEXT:
                            final String text = item.message.getMessage();
                            if (emojiOnly) {
                                Logger2.debug2("ChatMessageAdapter", "Recognized message <" + text + "> as emoji-only");
                            }

                            final boolean hasPreview;

                            // A link row is chosen whenever links exist, unless previews are
                            // enabled and the cache holds a null entry for this id; an uncached id
                            // still counts as having a preview.
                            if (!emojiOnly && !Collections.unmodifiableList(item.links).isEmpty()) {
                                if (chatSettings.isShowLinkPreview()) {
                                    final long id = item.message.getId();
                                    if (linkPreviews.indexOfKey(id) >= 0) {
                                        final OGParseResult result = linkPreviews.get(id, null);
                                        hasPreview = result != null;
                                    }
                                    else {
                                        hasPreview = true;
                                    }
                                }
                                else {
                                    hasPreview = true;
                                }
                            }
                            else {
                                hasPreview = false;
                            }

                            // Always equals hasPreview, because hasPreview is already false for
                            // emoji-only text.
                            final boolean isPreview = !emojiOnly && hasPreview;
                            // Real-emotion rows outrank emoji and link rows, but own messages in a
                            // non-JID chat never use them.
                            final boolean isRealEmotion = item.emotion != null;

                            if (isOwnSender(sender)) {
                                // Own messages in a chat whose chatJid is not a JID are shown as
                                // SMS rows.
                                if (Chat.isJid(chatJid)) {
                                    if (isRealEmotion) {
                                        viewType = TYPE_REAL_EMOTION_SELF;
                                    }
                                    else if (emojiOnly) {
                                        viewType = TYPE_EMOJI_SELF;
                                    }
                                    else if (isPreview) {
                                        viewType = TYPE_LINK_SELF;
                                    }
                                    else {
                                        viewType = TYPE_MESSAGE_SELF;
                                    }
                                }
                                else {
                                    if (emojiOnly) {
                                        viewType = TYPE_EMOJI_SMS_SELF;
                                    }
                                    else if (isPreview) {
                                        viewType = TYPE_LINK_SMS_SELF;
                                    }
                                    else {
                                        viewType = TYPE_SMS_SELF;
                                    }
                                }
                            }
                            else {
                                if (isRealEmotion) {
                                    viewType = TYPE_REAL_EMOTION_OTHER;
                                }
                                else if (emojiOnly) {
                                    viewType = TYPE_EMOJI_OTHER;
                                }
                                else if (isPreview) {
                                    viewType = TYPE_LINK_OTHER;
                                }
                                else {
                                    viewType = TYPE_MESSAGE_OTHER;
                                }
                            }
                            break;
                    }
                    break;

                case ROOM_STATUS:
                    viewType = TYPE_STATUS;
                    break;
            }
        }

        return viewType;
    }

    /**
     * Prefix match, so a sender such as "user@host/phone" is treated as own when ownJid is
     * "user@host".
     */
    final boolean isOwnSender(String sender) {
        return sender.startsWith(ownJid);
    }

    private void toggleSelection(
            ChatViewHolder viewHolder,
            ChatMessageItem item,
            @SuppressWarnings("unused") View ig) {

        // -1 is RecyclerView.NO_POSITION, which the holder reports while it is detached or waiting
        // for layout, so no rebind can be requested.
        final int position = viewHolder.getAdapterPosition();
        if (position != -1) {
            final long recordId = item.message.getId();
            boolean selected = selectedIds.contains(recordId);

            if (selected) {
                selectedIds.remove(recordId);
            }
            else {
                selectedIds.add(recordId);
            }

            // Repaint the item so the selection change shows
            notifyItemChanged(position);
        }
    }

    /**
     * All three helpers depend on their arrays staying sorted; an unsorted array can make
     * binarySearch miss members.
     */
    private static boolean isPartnerType(int viewType) {
        return Arrays.binarySearch(PARTNER_TYPES, viewType) >= 0;
    }

    private static boolean isSelfType(int viewType) {
        return Arrays.binarySearch(SELF_TYPES, viewType) >= 0;
    }

    public static boolean isSmsType(int viewType) {
        return Arrays.binarySearch(SMS_TYPES, viewType) >= 0;
    }

    public int getLastMessageIndex() {
        // With no messages this returns -1, so every "position < getLastMessageIndex()" test
        // fails.
        return getItemCount() - 1 - 1; // The last position is the header
    }

    /**
     * Keeps the binders created for its row kind, so recycled holders are bound again by the same
     * binders.
     */
    public static final class ChatViewHolder extends RecyclerView.ViewHolder {

        final View containerView;
        public final EmojiTextView messageTextView;
        final List<ItemBinder<ChatCellModel>> cellBinders;

        ChatViewHolder(View itemView, List<ItemBinder<ChatCellModel>> cellBinders) {
            super(itemView);
            // A private copy, so later changes to the list passed in do not affect this holder.
            this.cellBinders = new ArrayList<>(cellBinders);
            // bindView runs once for each holder, before any bind(model) call, so binders can look
            // up their views here.
            for (ItemBinder<ChatCellModel> binder : cellBinders) {
                binder.bindView(itemView);
            }
            // Either lookup may be null in a layout without that id; onCreateViewHolder relies on
            // messageTextView only for non-media rows.
            containerView = itemView.findViewById(R.id.chat_cell_container);
            messageTextView = itemView.findViewById(R.id.chat_cell);
        }
    }

    /**
     * Callbacks that reach the binders only through the WeakReference given to ViewHolderModule;
     * getMessageFile may throw IOException and checkFileAvailable answers asynchronously as an rx
     * Single.
     */
    public interface ChatAdapterListener extends StringSelectionListener {
        Single<Boolean> checkFileAvailable(ChatMessage message);

        File getMessageFile(ChatMessage message, XFile.FileType fileType) throws IOException;

        void onItemSelected(ChatMessageItem item);

        void onItemRetry(ChatMessageItem item);

        void onRetryRequested();

        boolean isMessageSelected(long id);

        void onClearSelection();

        void loadImageInto(ImageView targetView, long messageId, String key);

        void onMessageRemoved(long id);

        void updateMessageText(long id, String text);
    }

    /**
     * An inner class, so it reads this adapter's items and must be registered with this adapter to
     * take effect.
     */
    public final class SenderGroupingObserver extends RecyclerView.AdapterDataObserver {

        // Repaints the following row when it comes from the same partner
        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            // Only the first inserted row and the row right after it are compared; with itemCount
            // > 1 that next row is itself one of the inserted ones.
            final int position = positionStart + 1;
            // Comparing against items.size() keeps the header position out of range, since getItem
            // would fail there.
            if (position < items.size()) {
                final String sender = getItem(positionStart).message.getFrom();
                String groupCandidate = getItem(position).message.getFrom();

                // The row after the insert receives the new message as its position - 1 neighbor
                // in ChatCellModel, so it is rebound when both come from the same partner.
                if (!isOwnSender(groupCandidate) && groupCandidate.equals(sender)) {
                    notifyItemChanged(position);
                }
            }
        }
    }
}
