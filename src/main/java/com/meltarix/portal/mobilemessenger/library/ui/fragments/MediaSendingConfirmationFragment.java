/*
 * Shows a preview of a picked image, GIF or video, and hands the media to the host's
 * OnMediaConfirmedListener when the confirm button is tapped. The preview is loaded on the first
 * global layout, once the thumbnail's size is known; still images go through Picasso with the
 * chosen rotation, and each rotate tap adds 90 degrees. With rotation 0 the original URI is passed
 * on at once. Otherwise the work runs on an IO thread, where an image is re-encoded into a
 * temporary file whose URI is passed instead. Rotation survives recreation through saved state and
 * later screens through default shared preferences.
 */
package com.meltarix.portal.mobilemessenger.library.ui.fragments;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.inject.Inject;

import pl.droidsonroids.gif.GifImageView;

import rx.Single;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import com.meltarix.portal.mobilemessenger.gateway.log.Logger2;
import com.meltarix.portal.mobilemessenger.library.R;
import com.meltarix.portal.mobilemessenger.library.avatar.BitmapUtils;
import com.meltarix.portal.mobilemessenger.library.avatar.RotationUtils;
import com.meltarix.portal.mobilemessenger.library.image2.ChatImageLoader;
import com.meltarix.portal.mobilemessenger.library.storage.MessengerLibrary;
import com.meltarix.portal.mobilemessenger.library.ui.misc.PicassoVisibilityCallback;
import com.meltarix.portal.mobilemessenger.mime.MediaMimeTypes;

/**
 * Displays a thumbnail of the selected media content (image, GIF or video)
 * and asks for confirmation to continue.
 */
public final class MediaSendingConfirmationFragment extends Fragment {

    public static final String TAG = "MediaSendingConfirmationFragment";

    private static final String ARG_MEDIA_URI = "media_uri";

    private static final String ARG_MEDIA_TYPE = "media_type";

    /**
     * One key serves both the saved-instance Bundle and the default SharedPreferences, so each
     * holds the rotation under the same name.
     */
    private static final String PREF_ROTATION = "pref_rotation";

    private static final String ARG_SENDING = "state_is_sending";

    /**
     * Public and not assigned in this class; the host has to set it before the confirm button is
     * tapped, since both confirm paths call it.
     */
    public OnMediaConfirmedListener listener;

    private Uri mediaUri;

    private String mediaType;

    private SharedPreferences preferences;

    private View progress;

    private GifImageView thumbnail;

    @Inject
    public ChatImageLoader imageLoader;

    @Inject
    public MediaMimeTypes mediaUtils;

    private View confirmFab;

    private ImageButton rotateRightButton;

    /**
     * Degrees added on top of the source's own rotation; onRotateClicked keeps it at 0, 90, 180 or
     * 270.
     */
    private int rotation = 0;

    private boolean sending = false;

    /**
     * Creates a new instance with the given media URI.
     *
     * @param mediaUri a URI of the media data
     */
    public static MediaSendingConfirmationFragment newInstance(Uri mediaUri, String mediaType) {
        MediaSendingConfirmationFragment fragment = new MediaSendingConfirmationFragment();
        Bundle arguments = new Bundle();
        arguments.putParcelable(ARG_MEDIA_URI, mediaUri);
        arguments.putString(ARG_MEDIA_TYPE, mediaType);
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * A callback interface for the host activity to respond to a confirmation
     * request from the user.
     */
    public interface OnMediaConfirmedListener {
        /**
         * Called when the user has confirmed to send the media attachment.
         */
        void onMediaConfirmed(Uri mediaUri, String mediaType);
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MessengerLibrary.INSTANCE.getComponent().inject(this);

        mediaUri = getArguments().getParcelable(ARG_MEDIA_URI);
        mediaType = getArguments().getString(ARG_MEDIA_TYPE);
        Logger2.debug2(TAG, "Starting with params: " + mediaUri + ", " + mediaType);
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Saved state wins over preferences. The preference holds the rotation stored at the last
        // confirm, so a fresh screen starts with that angle.
        if (savedInstanceState != null) {
            rotation = savedInstanceState.getInt(PREF_ROTATION, 0);
        } else {
            rotation = preferences.getInt(PREF_ROTATION, 0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_media_sending_confirmation, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // True only if the confirm button was disabled when state was saved.
        sending = savedInstanceState != null && savedInstanceState.getBoolean(ARG_SENDING, false);
        thumbnail = view.findViewById(R.id.media_thumbnail);
        progress = view.findViewById(android.R.id.progress);
        rotateRightButton = view.findViewById(R.id.btn_rotate_right);
        // Load the thumbnail once the view has been laid out and its size is known
        thumbnail.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override public void onGlobalLayout() {
                        // GIFs are shown from the URI as they are: no resizing, no rotation and no
                        // rotate button.
                        if (MediaMimeTypes.isGif(mediaType)) {
                            thumbnail.setImageURI(mediaUri);
                            progress.setVisibility(View.GONE);
                        } else if (("content".equals(mediaUri.getScheme()) && !MediaMimeTypes.isVideo(mediaType)) || MediaMimeTypes.isImage(mediaType)) {
                            loadRotatedThumbnail();
                            setupRotateButton();
                        } else {
                            // Remaining media, such as videos, get a single thumbnail bitmap, and
                            // the progress view is hidden here since no Picasso callback runs.
                            Bitmap thumbnailBitmap = BitmapUtils.loadThumbnailFromUri(getContext(), mediaUri);
                            if (thumbnailBitmap != null) {
                                thumbnail.setImageBitmap(thumbnailBitmap);
                            } else {
                                // no video preview => fill thumbnail view with placeholder icon
                                // The placeholder is padded by twice margin_xlarge on every side
                                // so the icon doesn't fill the whole preview.
                                int thumbnailPadding = getResources().getDimensionPixelSize(R.dimen.margin_xlarge) * 2;
                                thumbnail.setPadding(thumbnailPadding, thumbnailPadding, thumbnailPadding, thumbnailPadding);
                                thumbnail.setImageResource(R.drawable.ic_video_preview_not_available);
                            }
                            progress.setVisibility(View.GONE);
                        }
                        // Removing the listener makes the load run once; otherwise every later
                        // layout pass would reload the preview.
                        thumbnail.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                });
        confirmFab = view.findViewById(R.id.media_confirm_fab);
        confirmFab.setOnClickListener(this::onConfirmClicked);
        // If a send was in progress when state was saved, it is started again: controls are
        // disabled and progress is shown until it ends.
        if (sending) {
            onConfirmClicked(confirmFab);
        }
    }

    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving the rotation here restores it in onCreate on recreation, ahead of the stored
        // preference.
        outState.putInt(PREF_ROTATION, rotation);
        // The sending state is taken from the confirm button, which is disabled only while sending.
        outState.putBoolean(ARG_SENDING, !confirmFab.isEnabled());
    }

    void loadRotatedThumbnail() {
        com.squareup.picasso.RequestCreator request = imageLoader.picasso.load(mediaUri);
        // rotation in degrees applied to the request
        request.rotate(rotation);
        // Resizes to the thumbnail's measured size, which is only non-zero after layout; this is
        // why the load waits for the global layout callback.
        request.resize(thumbnail.getWidth(), thumbnail.getHeight())
                .centerInside()
                .into(thumbnail, new PicassoVisibilityCallback(thumbnail, sending ? null : progress));
    }

    private void onConfirmClicked(View view) {
        // With no rotation the original URI is passed straight to the listener. The rotation saved
        // to preferences is then 0.
        if (rotation == 0) {
            listener.onMediaConfirmed(mediaUri, mediaType);
            preferences.edit().putInt(PREF_ROTATION, rotation).apply();
        } else {
            // Passing false disables both buttons and shows progress for the duration of the
            // background work.
            setSending(false);
            // The uriFor mapping, which may decode and write a bitmap, runs on the IO scheduler.
            // The result or error comes back on the main thread.
            Single.just(MediaMimeTypes.isImage(mediaType))
                    .map(isImage -> uriFor(isImage))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(uri -> confirmMedia(uri), throwable -> onRotationError(throwable));
        }
    }

    /**
     * Only images are re-encoded; for other types the original URI is returned even when rotation
     * is non-zero.
     */
    private Uri uriFor(Boolean isImage) {
        if (isImage) {
            Uri rotatedUri = createRotatedImageUri();
            // An empty Uri signals that createRotatedImageUri failed. Throwing routes the failure
            // to onRotationError instead of confirming.
            if (Uri.EMPTY.equals(rotatedUri)) {
                throw new IllegalStateException("Rotated image could not be created");
            }
            return rotatedUri;
        }
        return mediaUri;
    }

    private void confirmMedia(Uri uri) {
        // The rotation is stored only after a successful rotate, so the next screen starts from
        // this angle.
        preferences.edit().putInt(PREF_ROTATION, rotation).apply();
        listener.onMediaConfirmed(uri, mediaType);
    }

    private void onRotationError(Throwable throwable) {
        Logger2.warn(TAG, "Couldn't rotate image", throwable);
        // Re-enables the buttons and hides progress so the user can try again.
        setSending(true);
    }

    /**
     * enable true means the controls are usable and progress is hidden; false means the reverse.
     */
    private void setSending(final boolean enable) {
        confirmFab.setEnabled(enable);
        rotateRightButton.setEnabled(enable);
        progress.setVisibility(enable ? View.GONE : View.VISIBLE);
    }

    private Uri createRotatedImageUri() {
        try (InputStream inputStream = getContext().getContentResolver().openInputStream(mediaUri)) {
            int currentRotation = RotationUtils.getRotationDegrees(getContext(), mediaUri);

            if (inputStream != null) {
                final Matrix matrix = new Matrix();
                // Adds the chosen rotation to the source's existing one, e.g. 270 + 90 = 360, and
                // 360 % 360 = 0.
                matrix.postRotate((this.rotation + currentRotation) % 360);
                final Bitmap origBitmap = BitmapFactory.decodeStream(inputStream);
                final Bitmap rotatedImage = Bitmap.createBitmap(origBitmap, 0, 0, origBitmap.getWidth(), origBitmap.getHeight(), matrix, false);

                // The file name is fixed, so each rotated confirm overwrites the previous
                // temporary image.
                File tempImage = new File(MessengerLibrary.INSTANCE.getComponent().mediaStorage().getTempDirectory().getPath(), "tmp_rotated_img.jpg");
                FileOutputStream fOut = null;

                // A failed write is printed and rethrown, so an empty Uri is returned.
                try {
                    fOut = new FileOutputStream(tempImage);
                    // PNG is kept only for exactly "image/png"; every other type is written as
                    // JPEG at quality 100.
                    rotatedImage.compress("image/png".equals(mediaType) ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, fOut);
                    fOut.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                    throw e;
                } finally {
                    if (fOut != null) {
                        try {
                            fOut.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                return Uri.fromFile(tempImage);
            }
        } catch (IOException e) {
            Logger2.error(TAG, "Cannot get image rotation angle" + mediaUri, e);
        }

        // Reached when the input stream is null or an IOException was logged; uriFor turns this
        // empty Uri into an error.
        return (new Uri.Builder()).build();
    }

    final void setupRotateButton() {
        // Only image types get a visible rotate button, although the listener is attached in every
        // case.
        rotateRightButton.setVisibility(MediaMimeTypes.isImage(mediaType) ? View.VISIBLE : View.GONE);
        rotateRightButton.setOnClickListener(this::onRotateClicked);
    }

    private void onRotateClicked(View view) {
        // Cycles through 0, 90, 180 and 270, e.g. 270 + 90 = 360, and 360 % 360 = 0, then reloads
        // the preview at the new angle.
        this.rotation = (this.rotation + 90) % 360;
        loadRotatedThumbnail();
    }
}
