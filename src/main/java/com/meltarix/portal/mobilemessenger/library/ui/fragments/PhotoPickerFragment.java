/*
 * Image picker that asks MediaStore for external images other than GIFs, newest by date taken
 * first, and turns each row into a MediaItem. Each item's content URI is built from the row's id.
 */
package com.meltarix.portal.mobilemessenger.library.ui.fragments;

import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.meltarix.portal.mobilemessenger.library.AppResources;
import com.meltarix.portal.mobilemessenger.library.data.MediaItem;

public final class PhotoPickerFragment extends MediaPickerFragment {

    @Override
    protected final androidx.loader.content.CursorLoader createLoader() {
        String[] projection = {MediaStore.Images.Media._ID, MediaStore.Images.Media.MIME_TYPE};
        // The parameterized selection drops GIF rows. Rows with a NULL MIME type are dropped too,
        // because a SQL != comparison with NULL is never true.
        String selection = MediaStore.Images.Media.MIME_TYPE + " != ?";
        String[] selectionArgs = new String[]{"image/gif"};
        String sortOrder = MediaStore.Images.Media.DATE_TAKEN + " DESC";
        return new androidx.loader.content.CursorLoader(getActivity(),
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection,
                selection,
                selectionArgs,
                sortOrder
        );
    }

    @Override
    protected final int getEmptyMessageId() {
        return AppResources.StringRes.msg_mediapicker_photos_empty;
    }

    @Override
    protected final MediaItem readItem(Cursor cursor) {
        long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media._ID));
        String mimType = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.MIME_TYPE));
        // The id is appended to the external images URI. For example, id 42 gives that URI
        // followed by "/42".
        Uri contentUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
        return new MediaItem(id, contentUri, mimType);
    }
}
