/*
 * Shows a preview for the first link of a message in a LinkPreviewView. Parsed metadata is read
 * from a cache keyed by message id; while it is missing, a loading state is shown and the adapter
 * listener is asked to fetch it, with the ids already asked kept in an injected set. Once the
 * cache holds the id, a later bind picks an image, file, page or empty preview from the metadata.
 * When previews are turned off in the user preferences, a disabled view is shown whose tap asks
 * the listener to retry.
 */
package com.meltarix.portal.mobilemessenger.library.ui.chatbinders;

import android.view.View;

import androidx.collection.LongSparseArray;

import com.squareup.picasso.Picasso;
import com.meltarix.portal.mobilemessenger.gateway.log.Logger2;
import com.meltarix.portal.mobilemessenger.library.AppResources;
import com.meltarix.portal.mobilemessenger.library.preferences.UserPreferences;
import com.meltarix.portal.mobilemessenger.library.ui.adapter.ChatMessageAdapter;
import com.meltarix.portal.mobilemessenger.library.ui.view.LinkPreviewView;
import com.meltarix.portal.ogparser.metadata.OGParseResult;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Named;

/**
 * Renders the preview of the first link of a message
 */
public class LinkPreviewRenderer<T extends LinkPreviewRenderer.LinkPreviewItem> implements
        ItemBinder<T> {
    /** The log tag associated to this class */
    private static final String TAG = "g";

    private final UserPreferences settings;

    private final Picasso picasso;

    /**
     * Only read here, never written by this class; a key present for the message id means the
     * preview can be drawn.
     */
    private final LongSparseArray<OGParseResult> metadataCache;

    /**
     * Ids are added here and never removed by this class, so each id triggers at most one request
     * from this renderer.
     */
    private final Set<Long> requestedIds;

    /**
     * Set in bindView; bind writes to it, so bindView must come first.
     */
    public LinkPreviewView previewView;

    WeakReference<ChatMessageAdapter.ChatAdapterListener> actionsRef;

    @Inject
    public LinkPreviewRenderer(final UserPreferences settings,
                               final Picasso picasso,
                               final WeakReference<ChatMessageAdapter.ChatAdapterListener> weakRef,
                               final LongSparseArray<OGParseResult> metadataCache,
                               @Named("requestingPreviewMetadata") final Set<Long> requestedMetadata) {
        this.settings = settings;
        this.picasso = picasso;
        this.actionsRef = weakRef;
        this.metadataCache = metadataCache;
        this.requestedIds = requestedMetadata;
    }

    @Override
    public void bindView(final View view) {
        previewView = (LinkPreviewView) view.findViewById(AppResources.Id.link_preview_layout);
    }

    @Override
    public void bind(final T item) {
        //no links -> show nothing
        if (item.getLinks().isEmpty()) {
            previewView.setVisibility(View.GONE);
            return;
        }

        // Unboxed once and used as the key for the cache, the request set and the listener call.
        final long messageId = item.getMessageId();

        if (settings.isShowLinkPreview()) {
            previewView.setVisibility(View.VISIBLE);
            previewView.setLinkPreviewEnabled(true);

            // indexOfKey returns a negative value when the id has no cache entry.
            final boolean hasMetadataAttached = metadataCache.indexOfKey(messageId) >= 0;

            if (hasMetadataAttached) {

                previewView.setIsLoadingViewVisible(false);

                final OGParseResult metadata = metadataCache.get(messageId, null);

                Logger2.debug2(TAG,
                        "Attaching metadata to message " + messageId + ": " + metadata);

                final LinkPreviewView view = previewView;
                // When the view already holds equal metadata nothing is redrawn, so repeated binds
                // of the same message leave the preview as it is.
                if (metadata.equals(view.metadata)) {
                    Logger2.debug2("LinkPreviewView", "Same metadata attached, ignoring");
                    return;
                }
                view.metadata = metadata;
                view.setIsLoadingViewVisible(false);
                // With neither page metadata nor a MIME type, nothing can be shown beyond the empty
                // preview.
                if (metadata.metadata == null && metadata.contentMimeType == null) {
                    view.showNoPreview();
                    return;
                }
                final String mimeType = metadata.contentMimeType;
                // An image MIME type draws the image from initialUrl, a type that
                // isSupportedContentType rejects draws a file entry, and a supported type falls
                // through to the page metadata below.
                if (mimeType != null) {
                    // the link itself points to an image
                    if (LinkPreviewView.isImageType(mimeType)) {
                        view.showImagePreview(metadata.initialUrl, picasso);
                        return;
                    }
                    // Non-HTML, non-image content is shown as a file that opens the URL.
                    if (!LinkPreviewView.isSupportedContentType(mimeType)) {
                        view.showFilePreview(metadata.initialUrl);
                        return;
                    }
                }
                // HTML pages, or metadata without a MIME type, show the page's metadata if there
                // is any.
                if (metadata.metadata == null) {
                    view.showNoPreview();
                    return;
                }
                // Reached only with non-null page metadata and either no MIME type or a supported
                // one.
                view.showLinkPreview(metadata.metadata, picasso);
            } else {
                // The loading view is shown on every bind until the cache holds this id.
                previewView.setIsLoadingViewVisible(true);

                if (!requestedIds.contains(messageId)) {
                    // Marked before the request is sent, so a bind that runs while the request is
                    // pending does not send it again.
                    requestedIds.add(messageId);
                    // Only the first link is previewed; any later links are ignored.
                    final String link = item.getLinks().get(0);
                    Logger2.debug2(TAG,
                            "Loading preview for message " + messageId + " with link <" + link + ">");
                    actionsRef.get().updateMessageText(messageId, link);
                }
            }
        } else {
            Logger2.debug2(TAG,
                    "On message " + messageId + ", preview is disabled");

            // Kept visible in its disabled state, and a tap on it calls onRetryRequested on the
            // listener.
            previewView.setVisibility(View.VISIBLE);
            previewView.setLinkPreviewEnabled(false);
            previewView.setPreviewDisabledViewClickListener(view -> actionsRef.get().onRetryRequested());
        }
    }

    /**
     * Contract for the delegate
     */
    public interface LinkPreviewItem {

        Long getMessageId();

        List<String> getLinks();
    }
}
