/*
 * Two-page pager for the sharing screen: page 0 holds a SimplifiedChatsFragment and page 1 a
 * MediaSelectionFragment, each titled from a string resource.
 */
package com.meltarix.portal.mobilemessenger.ui.sharing;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.meltarix.portal.mobilemessenger.R;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.MediaSelectionFragment;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.SimplifiedChatsFragment;

public final class SharingPagerAdapter extends FragmentPagerAdapter {

    private static final int PAGER_ITEMS = 2;
    /**
     * Both titles are resolved once in the constructor and only read afterwards.
     */
    private String[] titles = new String[PAGER_ITEMS];

    public SharingPagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        titles[0] = context.getString(R.string.msg_sharing_chats);
        titles[1] = context.getString(R.string.msg_sharing_contacts);
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return SimplifiedChatsFragment.newInstance();
            case 1:
                return new MediaSelectionFragment();
            default:
                throw new IllegalArgumentException("Unknown item for position: " + position);
        }
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // There is no range check here: a position other than 0 or 1 throws
        // ArrayIndexOutOfBoundsException.
        return titles[position];
    }

    @Override
    public int getCount() {
        return PAGER_ITEMS;
    }
}
