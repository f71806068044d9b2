/*
 * Shows the device's media in a grid and returns the item the user picks to the calling activity.
 * A subclass supplies the CursorLoader query, the mapping from one cursor row to a MediaItem, and
 * the empty-list message. The loader starts in onActivityCreated, after the views exist.
 * onLoadFinished turns the cursor into a list for MediaThumbnailAdapter and leaves the cursor
 * rewound. A shared scrolling flag turns thumbnail autoplay off while the list moves and back on
 * when it stops, through the scroll listener, the child attach listener and the adapter's
 * autoplayGifs field.
 */
package com.meltarix.portal.mobilemessenger.library.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.squareup.picasso.Picasso;
import com.meltarix.portal.mobilemessenger.gateway.log.Logger2;
import com.meltarix.portal.mobilemessenger.library.AppResources;
import com.meltarix.portal.mobilemessenger.library.avatar.MessengerUtils;
import com.meltarix.portal.mobilemessenger.library.data.MediaItem;
import com.meltarix.portal.mobilemessenger.library.storage.MessengerLibrary;
import com.meltarix.portal.mobilemessenger.library.ui.adapter.MediaThumbnailAdapter;
import com.meltarix.portal.mobilemessenger.library.ui.misc.GridSpacingDecoration;
import com.meltarix.portal.mobilemessenger.mime.MediaMimeTypes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class MediaPickerFragment extends androidx.fragment.app.Fragment implements androidx.loader.app.LoaderManager.LoaderCallbacks,
        MediaThumbnailAdapter.MediaSelectionListener {

    protected static final String TAG = "r";

    RecyclerView recyclerView;
    MediaThumbnailAdapter adapter;
    /**
     * True while the scroll state is anything other than idle (0). ChildAttachListener reads it so
     * that newly attached thumbnails get the current autoplay setting.
     */
    boolean scrolling = false;

    private View progressView;
    private TextView emptyView;

    private Uri selectedUri;

    /**
     * Returns a PhotoPickerFragment with no arguments.
     */
    public static MediaPickerFragment newImagePicker() {
        return new PhotoPickerFragment();
    }

    /**
     * The limit is stored in the arguments under "video_size_limit" for VideoPickerFragment to
     * read.
     */
    public static MediaPickerFragment newVideoPicker(long sizeLimit) {
        VideoPickerFragment fragment = new VideoPickerFragment();
        Bundle arguments = new Bundle();
        arguments.putLong("video_size_limit", sizeLimit);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            // Restores the value saved under the same key in onSaveInstanceState(Bundle).
            selectedUri = savedInstanceState.getParcelable("selected_media_item_data");
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                        Bundle savedInstanceState) {
        return inflater.inflate(AppResources.Layout2.fragment_media_picker, container, false);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView = view.findViewById(AppResources.Id.media_recycler_view);
        // Pause thumbnail autoplay while the list is scrolling.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                                 @Override
                                 public final void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                                     super.onScrollStateChanged(recyclerView, newState);
                                     // Dragging and settling both count as scrolling, so work runs
                                     // only when the list switches between idle and moving. For
                                     // example, going from dragging (1) to settling (2) leaves
                                     // newValue equal to scrolling, so nothing runs.
                                     boolean newValue = newState != 0;
                                     if (newValue != scrolling) {
                                         scrolling = newValue;
                                         // Holders already on screen and the adapter both get
                                         // autoplay = !scrolling, so autoplay is on only while the
                                         // list is idle.
                                         setItemsScrolling(recyclerView, !scrolling);
                                         adapter.autoplayGifs = !scrolling;
                                     }
                                 }
                             }
        );
        int numColumns = getResources().getInteger(AppResources.IntegerRes.media_picker_column_count);
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), numColumns));
        recyclerView.addOnChildAttachStateChangeListener(new ChildAttachListener());

        int margin = getResources().getDimensionPixelSize(AppResources.Dimen.media_picker_thumbnail_margin);
        // The same column count drives both the grid and the spacing decoration, so the two stay
        // in step.
        recyclerView.addItemDecoration(new GridSpacingDecoration(margin, numColumns));

        Picasso picasso = MessengerLibrary.INSTANCE.getComponent().imageLoader().picasso;
        MediaMimeTypes mimeTypes = MessengerLibrary.INSTANCE.getComponent().mimeTypes();
        adapter = new MediaThumbnailAdapter(getActivity(), LayoutInflater.from(getActivity()), picasso,
                mimeTypes);
        // Item taps come back through the two onMediaSelected overloads.
        adapter.listener = this;
        // With a cache size of 0, no off-screen views are set aside in the view cache.
        recyclerView.setItemViewCacheSize(0);
        recyclerView.setAdapter(adapter);

        progressView = view.findViewById(AppResources.Id.media_progress);
        emptyView = view.findViewById(AppResources.Id.media_empty_view);
        // The message comes from the subclass.
        emptyView.setText(getEmptyMessageId());
    }

    /**
     * The boolean is passed straight to each holder's setAutoplay. The caller passes !scrolling,
     * so true means autoplay on. Only children currently laid out are changed.
     */
    static void setItemsScrolling(RecyclerView recyclerView, boolean scrolling) {
        int itemCount = recyclerView.getChildCount();
        for (int i = 0; i < itemCount; i++) {
            RecyclerView.ViewHolder viewHolder = recyclerView.getChildViewHolder(recyclerView.getChildAt(i));
            if (viewHolder instanceof MediaThumbnailAdapter.MediaViewHolder) {
                ((MediaThumbnailAdapter.MediaViewHolder) viewHolder).setAutoplay(scrolling);
            }
        }
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The progress view shows and the empty view hides until the first result arrives.
        emptyView.setVisibility(View.INVISIBLE);
        progressView.setVisibility(View.VISIBLE);
        // initLoader reuses an existing loader with id 7 after a configuration change, and
        // onCreateLoader runs only when none exists. It must not start before onViewCreated,
        // because onLoadFinished uses the views set up there.
        androidx.loader.app.LoaderManager.getInstance(this).initLoader(7, null, this);
    }

    @Override
    public final androidx.loader.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The query comes from the subclass.
        return createLoader();
    }

    @Override
    public final void onLoadFinished(androidx.loader.content.Loader loader, Object result) {
        Cursor data = (Cursor) result;
        // Progress is hidden for every result. A null or closed cursor leaves the list untouched
        // and the empty view hidden.
        progressView.setVisibility(View.INVISIBLE);
        if (data == null || data.isClosed()) {
            return;
        }
        Logger2.debug2(TAG, "Data count: " + data.getCount());
        // An empty result shows the empty view and returns without updating the adapter.
        if (data.getCount() == 0) {
            emptyView.setVisibility(View.VISIBLE);
            return;
        }
        List<MediaItem> mediaItems = loadItems(data);
        adapter.setMediaItems(mediaItems);
    }

    /**
     * Reads every row and then always rewinds the cursor, even if readItem throws. The cursor stays
     * open because the loader owns it. A null cursor yields an empty list.
     */
    private List<MediaItem> loadItems(Cursor cursor) {
        try {
            List<MediaItem> mediaItems = new ArrayList<>();
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    MediaItem item = readItem(cursor);
                    mediaItems.add(item);
                }
            }
            return mediaItems;
        } finally {
            if (cursor != null) {
                cursor.moveToPosition(-1);
            }
        }
    }

    @Override
    public final void onLoaderReset(androidx.loader.content.Loader loader) {
        // Clears the adapter when the loader's cursor is reset.
        adapter.setMediaItems(Collections.emptyList());
    }

    @Override
    public final void onMediaSelected(MediaItem item, String givenMimeType) {
        // The result carries the item's URI as data and the given MIME type under "media_type".
        // The activity is then finished with RESULT_OK, so the caller receives the pick.
        Intent data = new Intent();
        data.setData(item.uri);
        data.putExtra("media_type", givenMimeType);
        getActivity().setResult(Activity.RESULT_OK, data);
        getActivity().finish();
    }

    @Override
    public final void onMediaSelected(MediaItem mediaItem) {
        // This overload is the adapter's path for an item whose format is not supported. It builds
        // a long snackbar and logs the item's MIME type.
        Snackbar snackbar = Snackbar.make(recyclerView, AppResources.StringRes.msg_mediapicker_media_not_supported, Snackbar.LENGTH_LONG);
        Logger2.debug2(TAG, "Media format not supported:" + mediaItem.mimeType);
        MessengerUtils.styleSnackbar(snackbar, getActivity());
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A null selectedUri is stored as-is.
        outState.putParcelable("selected_media_item_data", selectedUri);
    }

    protected abstract int getEmptyMessageId();

    /**
     * Called by loadItems once for each cursor row, with the cursor already positioned on that
     * row.
     */
    protected abstract MediaItem readItem(Cursor cursor);

    protected abstract androidx.loader.content.CursorLoader createLoader();

    /**
     * When a thumbnail is attached or detached, it gets autoplay set from the current scrolling
     * flag. Holders of other types are found as null and skipped.
     */
    final class ChildAttachListener implements RecyclerView.OnChildAttachStateChangeListener {

        private MediaThumbnailAdapter.MediaViewHolder findViewHolder(View view) {
            RecyclerView.ViewHolder viewHolder = recyclerView.findContainingViewHolder(view);
            if (viewHolder instanceof MediaThumbnailAdapter.MediaViewHolder) {
                return (MediaThumbnailAdapter.MediaViewHolder) viewHolder;
            } else {
                return null;
            }
        }

        @Override
        public final void onChildViewAttachedToWindow(View view) {
            MediaThumbnailAdapter.MediaViewHolder viewHolder = findViewHolder(view);
            if (viewHolder != null) {
                viewHolder.setAutoplay(!scrolling);
            }
        }

        @Override
        public final void onChildViewDetachedFromWindow(View view) {
            MediaThumbnailAdapter.MediaViewHolder viewHolder = findViewHolder(view);
            if (viewHolder != null) {
                viewHolder.setAutoplay(!scrolling);
            }
        }
    }
}
