/*
 * Lists device videos for the media picker. It queries MediaStore for MP4 files smaller than the
 * size limit passed in the arguments, newest first by date taken, and turns each cursor row into a
 * MediaItem whose URI points at that video's external content entry.
 */
package com.meltarix.portal.mobilemessenger.library.ui.fragments;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.meltarix.portal.mobilemessenger.library.R;
import com.meltarix.portal.mobilemessenger.library.data.MediaItem;

public final class VideoPickerFragment extends MediaPickerFragment {

    private long videoSizeLimit;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Bundle.getLong returns 0 when the key is absent, and then the "SIZE < 0" filter matches
        // no video.
        videoSizeLimit = getArguments().getLong("video_size_limit");
    }

    @Override
    protected androidx.loader.content.CursorLoader createLoader() {
        String[] projection = new String[]{MediaStore.Video.Media._ID, MediaStore.Video.Media.MIME_TYPE};
        // The two placeholders are filled in order from restrictionArgs: first the size limit,
        // then the MIME type "video/mp4".
        String videoSizeRestriction = MediaStore.Video.Media.SIZE + " < ? AND " + MediaStore.Video.Media.MIME_TYPE + " = ?";
        String[] restrictionArgs = new String[]{String.valueOf(videoSizeLimit), "video/mp4"};
        String orderBy = MediaStore.Video.Media.DATE_TAKEN + " DESC";
        return new androidx.loader.content.CursorLoader(getActivity(),
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, videoSizeRestriction, restrictionArgs,
                orderBy);
    }

    @Override
    protected int getEmptyMessageId() {
        return R.string.msg_mediapicker_videos_empty;
    }

    @Override
    protected MediaItem readItem(Cursor c) {
        // Both column lookups work because the projection requests exactly these two columns.
        long id = c.getLong(c.getColumnIndex(MediaStore.Video.Media._ID));
        String mimeType = c.getString(c.getColumnIndex(MediaStore.Video.Media.MIME_TYPE));
        // Appends the row id as a path segment, e.g. id 42 gives the external video content URI
        // followed by "/42".
        Uri uri = Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
        return new MediaItem(id, uri, mimeType);
    }
}
