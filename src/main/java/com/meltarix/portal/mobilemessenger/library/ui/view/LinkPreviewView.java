/*
 * Shows a preview for a link in chat: a loading state, a disabled state, a short "file" or "no
 * preview" row, a full image, or a card with title, description, host and icon. The show and set
 * methods switch which child layout is visible, and Picasso loads images into two Target fields.
 * When the public metadata has an image MIME type, dispatchDraw renders the children into an
 * offscreen bitmap, passes it through an overlay transformation sized in onSizeChanged, and caches
 * the result. Every method that changes the content or the size resets that cache so the next draw
 * builds it again. Tapping the image, file row or card opens its URL in another app.
 */
package com.meltarix.portal.mobilemessenger.library.ui.view;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.squareup.picasso.Transformation;
import com.meltarix.portal.mobilemessenger.gateway.log.Logger2;
import com.meltarix.portal.mobilemessenger.library.AppResources;
import com.meltarix.portal.mobilemessenger.library.avatar.BitmapUtils;
import com.meltarix.portal.ogparser.downloader.Downloader;
import com.meltarix.portal.ogparser.metadata.BasicMetadata;
import com.meltarix.portal.ogparser.metadata.Metadata;
import com.meltarix.portal.ogparser.metadata.OGParseResult;
import com.meltarix.portal.ogparser.metadata.OptionalMetadata;

public class LinkPreviewView extends FrameLayout {
    private static final String TAG = "LinkPreviewView";
    ImageView image;
    @Nullable
    public OGParseResult metadata;
    ImageView icon;
    /**
     * Cached result of the overlay transformation. It is built in dispatchDraw and set to null
     * wherever the drawn content or the size changes.
     */
    Bitmap previewBitmap;
    private View previewContainer;
    private TextView titleText;
    private TextView descriptionText;
    private TextView urlText;
    private ImageView shortIcon;
    private TextView shortText;
    private View disabledLayout;
    private View loadingLayout;
    private View shortLayout;
    private Transformation backgroundTransform;
    /**
     * Kept in fields because Picasso holds targets only weakly; a target made inside a method call
     * could be collected before the load finishes.
     */
    private final Target iconTarget = new Target() {
        @Override
        public void onBitmapLoaded(final Bitmap bitmap, final Picasso.LoadedFrom from) {
            Logger2.debug2(TAG, "Icon loaded successfully for " + hashCode() + ", from = " + from);
            // Each Picasso callback changes a child image, so the cached overlay bitmap is dropped
            // and rebuilt on the next draw.
            previewBitmap = null;

            icon.setImageBitmap(bitmap);
        }

        @Override
        public void onBitmapFailed(final Exception e, final Drawable errorDrawable) {
            Logger2.debug2(TAG, "Icon loading failed for " + hashCode());
            previewBitmap = null;

            icon.setImageDrawable(errorDrawable);
        }

        @Override
        public void onPrepareLoad(final Drawable placeHolderDrawable) {
            previewBitmap = null;

            icon.setImageDrawable(placeHolderDrawable);
        }
    };
    private int urlTextColor;
    @DrawableRes
    private int backgroundResId;
    private final Target imageTarget = new Target() {
        @Override
        public void onBitmapLoaded(final Bitmap bitmap, final Picasso.LoadedFrom from) {
            Logger2.debug2(TAG, "Image link loaded successfully for " + hashCode() + ", from = " + from);
            previewBitmap = null;

            image.setImageBitmap(bitmap);
        }

        @Override
        public void onBitmapFailed(final Exception e, final Drawable errorDrawable) {
            Logger2.debug2(TAG, "Image link loading failed for " + hashCode());
            previewBitmap = null;

            image.setImageDrawable(errorDrawable);
        }

        @Override
        public void onPrepareLoad(final Drawable placeHolderDrawable) {
            previewBitmap = null;

            image.setImageDrawable(placeHolderDrawable);
        }
    };

    public LinkPreviewView(final Context context) {
        this(context, null);
    }

    public LinkPreviewView(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        inflate(getContext(), AppResources.Layout2.view_message_link_preview, this);
        final TypedArray typedArray = getContext().obtainStyledAttributes(attrs, AppResources.Styleable.LinkPreviewView);

        // Missing attributes give 0: a fully transparent URL text colour and no background
        // resource id.
        urlTextColor = typedArray.getColor(AppResources.Styleable.LinkPreviewView_lpv_urlTextColor, 0);
        backgroundResId = typedArray.getResourceId(AppResources.Styleable.LinkPreviewView_lpv_background, 0);
        int overlayResId = typedArray.getResourceId(AppResources.Styleable.LinkPreviewView_lpv_outline_overlay, 0);

        typedArray.recycle();

        // The outline overlay becomes the FrameLayout foreground, drawn above the children; with
        // no attribute the foreground is cleared.
        setForeground(overlayResId != 0 ? ContextCompat.getDrawable(getContext(), overlayResId) : null);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        previewContainer = findViewById(AppResources.Id.link_preview_container);

        titleText = findViewById(AppResources.Id.link_preview_title);
        descriptionText = findViewById(AppResources.Id.link_preview_description);

        urlText = findViewById(AppResources.Id.link_preview_url);
        // The colour was read in the constructor, and urlText exists only once inflation has
        // finished, so it is applied here.
        urlText.setTextColor(urlTextColor);
        icon = findViewById(AppResources.Id.link_preview_icon);

        disabledLayout = findViewById(AppResources.Id.link_preview_disabled_layout);
        loadingLayout = findViewById(AppResources.Id.link_preview_loading_layout);
        shortLayout = findViewById(AppResources.Id.link_preview_short_layout);

        shortText = findViewById(AppResources.Id.link_preview_short_text);
        shortIcon = findViewById(AppResources.Id.link_preview_short_icon);
        image = findViewById(AppResources.Id.link_preview_image);
    }

    public void setIsLoadingViewVisible(final boolean isLoadingViewVisible) {
        Logger2.debug2(TAG, "Setting isLoadingViewVisible to " + isLoadingViewVisible);
        boolean viewIsVisible = loadingLayout.getVisibility() == View.VISIBLE;
        boolean viewIsGone = loadingLayout.getVisibility() == View.GONE;
        // Returns early when already in the requested state. If the layout is INVISIBLE, both
        // flags are false, so either request goes on to set it.
        if ((isLoadingViewVisible && viewIsVisible) || (!isLoadingViewVisible && viewIsGone)) {
            Logger2.debug2(TAG, "Already " + (viewIsVisible ? "visible" : "gone") + ", ignoring");
            return;
        }

        loadingLayout.setVisibility(isLoadingViewVisible ? View.VISIBLE : View.GONE);
        if (isLoadingViewVisible) {
            // Showing the loading layout hides the card, short row and image; hiding it shows none
            // of them again, so a show method must follow.
            previewContainer.setVisibility(View.GONE);
            shortLayout.setVisibility(View.GONE);
            image.setVisibility(View.GONE);
        }

        previewBitmap = null;
    }

    public void setLinkPreviewEnabled(final boolean isLinkPreviewEnabled) {
        Logger2.debug2(TAG, "Setting linkPreviewEnabled to " + isLinkPreviewEnabled);
        boolean viewIsVisible = disabledLayout.getVisibility() == View.VISIBLE;
        boolean viewIsGone = disabledLayout.getVisibility() == View.GONE;
        // Same early return as the loading toggle, based on disabledLayout: enabled means it is
        // already GONE, disabled means it is already VISIBLE.
        if ((isLinkPreviewEnabled && viewIsGone) || (!isLinkPreviewEnabled && viewIsVisible)) {
            Logger2.debug2(TAG, "Already " + (isLinkPreviewEnabled ? "enabled" : "disabled") + ", ignoring");
            return;
        }

        disabledLayout.setVisibility(!isLinkPreviewEnabled ? View.VISIBLE : View.GONE);
        if (!isLinkPreviewEnabled) {
            // Disabling drops any click listener, so setPreviewDisabledViewClickListener must be
            // called after this to take effect.
            disabledLayout.setOnClickListener(null);
        }

        previewBitmap = null;
    }

    public void setPreviewDisabledViewClickListener(final OnClickListener onClickListener) {
        disabledLayout.setOnClickListener(onClickListener);
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Rebuilt on each size change so the overlay matches the new width and height in pixels.
        backgroundTransform = BitmapUtils.overlayTransformation(getContext(), backgroundResId, w, h);
        previewBitmap = null;
    }

    @Override
    protected void dispatchDraw(final Canvas canvas) {
        // Image previews go through the offscreen path; any other MIME type, or null metadata,
        // draws the children directly.
        if (metadata != null && isImageType(metadata.contentMimeType)) {
            if (previewBitmap == null) {
                // Children are drawn once into a full-size ARGB bitmap, then transformed. Later
                // frames reuse previewBitmap until something resets it.
                final Bitmap scratchBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
                super.dispatchDraw(new Canvas(scratchBitmap));
                previewBitmap = backgroundTransform.transform(scratchBitmap);
            }
            canvas.drawBitmap(previewBitmap, 0f, 0f, null);
        } else {
            super.dispatchDraw(canvas);
        }
    }

    public final void showNoPreview() {
        Logger2.debug2(TAG, "Not metadata or mime-type is available, showing no preview view");

        previewContainer.setVisibility(View.GONE);
        image.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.GONE);

        shortLayout.setVisibility(View.VISIBLE);
        shortIcon.setImageResource(AppResources.DrawableRes.ic_placeholder_url_error);
        shortText.setText(AppResources.StringRes.msg_chat_error_no_preview_available);

        previewBitmap = null;
    }

    public final void showImagePreview(@NonNull final String contentUrl, final Picasso picasso) {
        previewContainer.setVisibility(View.GONE);
        shortLayout.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.GONE);

        image.setVisibility(View.VISIBLE);
        image.setOnClickListener(view -> onImageClick(contentUrl, view));

        // Shows the placeholder while loading and the error drawable on failure; all three
        // outcomes go through imageTarget.
        picasso.load(contentUrl)
                .placeholder(ContextCompat.getDrawable(getContext(), AppResources.DrawableRes.ic_placeholder_url))
                .error(ContextCompat.getDrawable(getContext(), AppResources.DrawableRes.ic_placeholder_url_error))
                .into(imageTarget);
    }

    @SuppressWarnings("unused")
    private void onImageClick(@NonNull final String contentUrl, View view) {
        openUrl(contentUrl);
    }

    public final void showFilePreview(@NonNull final String contentUrl) {
        previewContainer.setVisibility(View.GONE);
        image.setVisibility(View.GONE);

        shortLayout.setVisibility(View.VISIBLE);
        shortLayout.setOnClickListener(view -> onFileClick(contentUrl, view));

        shortIcon.setImageResource(AppResources.DrawableRes.ic_placeholder_url_file);
        shortText.setText(AppResources.StringRes.msg_chat_link_preview_file);

        previewBitmap = null;
    }

    @SuppressWarnings("unused")
    private void onFileClick(@NonNull final String contentUrl, View view) {
        openUrl(contentUrl);
    }

    public final void showLinkPreview(@NonNull final Metadata metadata, final Picasso picasso) {
        previewContainer.setVisibility(View.VISIBLE);
        shortLayout.setVisibility(View.GONE);
        image.setVisibility(View.GONE);

        BasicMetadata basicMetadata = metadata.basic;
        //noinspection deprecation
        titleText.setText(Html.fromHtml(basicMetadata.title));
        // Only the authority is shown, the host plus any user info and port, not the path or
        // query.
        urlText.setText(Uri.parse(basicMetadata.url).getAuthority());

        // With no image URL no load starts, and the icon keeps whatever it showed before.
        if (!TextUtils.isEmpty(basicMetadata.image)) {
            picasso.load(basicMetadata.image)
                    .placeholder(ContextCompat.getDrawable(getContext(), AppResources.DrawableRes.ic_placeholder_url))
                    .error(ContextCompat.getDrawable(getContext(), AppResources.DrawableRes.ic_placeholder_url_error))
                    .into(iconTarget);
        }
        previewContainer.setOnClickListener(view -> onLinkClick(basicMetadata, view));

        final OptionalMetadata optionalMetadata = metadata.optional;
        // The description row is shown only for a non-null, non-empty description; otherwise it is
        // removed from the layout.
        if (optionalMetadata != null && optionalMetadata.description != null && !optionalMetadata.description.isEmpty()) {
            descriptionText.setVisibility(View.VISIBLE);
            //noinspection deprecation
            descriptionText.setText(Html.fromHtml(optionalMetadata.description));
        } else {
            descriptionText.setVisibility(View.GONE);
        }

        previewBitmap = null;
    }

    @SuppressWarnings("unused")
    private void onLinkClick(@NonNull BasicMetadata basicMetadata, View view) {
        openUrl(basicMetadata.url);
    }

    private void openUrl(@NonNull String url) {
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));

        try {
            final Context context = getContext();
            if (context != null) {
                // ACTION_VIEW with the URL as data lets the system choose an app to open it.
                context.startActivity(intent);
            }
        } catch (ActivityNotFoundException ignore) {
        }
    }

    public static boolean isSupportedContentType(final String mimeType) {
        // Matches case-insensitively against the downloader's default content types; a null
        // mimeType matches none, since equalsIgnoreCase(null) is false.
        for (String contentType : Downloader.COMPANION.getDEFAULT_CONTENT_TYPES()) {
            if (contentType.equalsIgnoreCase(mimeType)) {
                return true;
            }
        }

        return false;
    }

    public static boolean isImageType(final String mimeType) {
        // Case-sensitive prefix check: "image/png" is true, while "IMAGE/PNG", "video/mp4" and
        // null are false.
        return mimeType != null && mimeType.startsWith("image/");
    }
}
