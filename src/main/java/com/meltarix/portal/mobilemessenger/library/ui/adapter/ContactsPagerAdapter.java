package com.meltarix.portal.mobilemessenger.library.ui.adapter;

import android.content.Context;

import com.meltarix.portal.mobilemessenger.library.AppResources;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.ContactsListFragment;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.TrustedUsersFragment;

/**
 * Simple pager adapter for grouping ContactsListFragment and TrustedUsersFragment
 */
public final class ContactsPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {

    private final String[] pageTitles;

    /**
     * Titles are indexed by page position and must stay in the same order as the cases in getItem(int).
     */
    public ContactsPagerAdapter(Context context, androidx.fragment.app.FragmentManager fm) {
        super(fm);
        pageTitles = new String[2];
        pageTitles[0] = context.getString(AppResources.StringRes.msg_contacts_all);
        pageTitles[1] = context.getString(AppResources.StringRes.msg_contacts_verified);
    }

    @Override
    public androidx.fragment.app.Fragment getItem(final int position) {
        switch (position) {
            case 0:
                return new ContactsListFragment();
            case 1:
                return new TrustedUsersFragment();
            default:
                // Only positions 0 and 1 exist, matching the two titles that getCount() counts.
                throw new IllegalArgumentException("Invalid position: " + position);
        }
    }

    @Override
    public CharSequence getPageTitle(final int position) {
        // A position outside 0..1 throws ArrayIndexOutOfBoundsException.
        return pageTitles[position];
    }

    @Override
    public int getCount() {
        return pageTitles.length;
    }
}
