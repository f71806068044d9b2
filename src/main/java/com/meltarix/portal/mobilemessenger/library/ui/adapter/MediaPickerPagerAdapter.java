/*
 * Supplies the two pages of the media picker: photos at position 0 and videos at position 1.
 * Titles are loaded once from resources in the same order. Only the video page receives the
 * conversation id given to the constructor, and positions other than 0 and 1 throw.
 */
package com.meltarix.portal.mobilemessenger.library.ui.adapter;

import android.content.Context;

import com.meltarix.portal.mobilemessenger.library.AppResources;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.MediaPickerFragment;

/**
 * Simple pager adapter for the photo and video media picker pages
 */
public final class MediaPickerPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {

    private final String[] titles;
    private final long conversationId;

    public MediaPickerPagerAdapter(Context context, androidx.fragment.app.FragmentManager fm, long conversationId) {
        super(fm);
        // Title indices must match the cases in getItem, and the array length is what getCount
        // reports.
        titles = new String[2];
        titles[0] = context.getString(AppResources.StringRes.msg_mediapicker_photos);
        titles[1] = context.getString(AppResources.StringRes.msg_mediapicker_videos);
        this.conversationId = conversationId;
    }

    @Override
    public androidx.fragment.app.Fragment getItem(int position) {
        switch (position) {
            case 0: {
                return MediaPickerFragment.newImagePicker();
            }
            case 1: {
                return MediaPickerFragment.newVideoPicker(conversationId);
            }
            default: {
                throw new IllegalArgumentException("Invalid position: " + position);
            }
        }
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }

    @Override
    public int getCount() {
        return titles.length;
    }

}
