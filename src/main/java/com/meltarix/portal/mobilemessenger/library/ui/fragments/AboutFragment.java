/*
 * Shows the about screen: a navigation menu whose header text is filled from a format string and a
 * fixed version literal, where each menu entry opens a web page in place of this fragment.
 * onCreateView builds the menu and makes this fragment its item listener, onNavigationItemSelected
 * maps each entry to a page number, and showPage swaps in a WebViewFragment on the parent's back
 * stack. onResume sets the action bar title.
 */
package com.meltarix.portal.mobilemessenger.library.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;
import com.meltarix.portal.mobilemessenger.library.R;
import com.meltarix.portal.mobilemessenger.library.storage.MessengerLibrary;

import javax.annotation.Nonnull;
import javax.inject.Inject;

public class AboutFragment extends Fragment implements NavigationView.OnNavigationItemSelectedListener {

    public static final String TAG = "a";

    @Inject
    public com.meltarix.portal.mobilemessenger.library.preferences.UserPreferences tracker;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_about, container, false);

        NavigationView navigationView = (NavigationView) rootView.findViewById(R.id.navigation_view);
        // The header is inflated against navigationView only so its layout params resolve; attach
        // is false because addHeaderView adds it on the next lines.
        TextView header = (TextView)inflater.inflate(R.layout.header_about_menu, navigationView, false);
        header.setText(getString(R.string.msg_about_header, new Object[]{"2.2.0"}));
        navigationView.addHeaderView(header);
        navigationView.setNavigationItemSelectedListener(this);

        // Injection runs after the views are built, so tracker is still null during the steps
        // above.
        MessengerLibrary.INSTANCE.getComponent().inject(this);

        return rootView;
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public final boolean onNavigationItemSelected(@Nonnull MenuItem menuItem) {
        int id = menuItem.getItemId();

        // Each page number is the argument to WebViewFragment.newInstance: licences 2, terms 0,
        // imprint 1, encryption info 3. Returning true marks the item as handled; any other id
        // returns false.
        if (id == R.id.licences) {
            showPage(2);
            return true;
        } else if (id == R.id.termsAndConditions) {
            showPage(0);
            return true;
        } else if (id == R.id.imprint) {
            showPage(1);
            return true;
        } else if (id == R.id.encryption_info) {
            showPage(3);
            return true;
        }
        return false;
    }

    @Override
    public final void onResume() {
        super.onResume();

        // The title is set only when getActivity() returns an AppCompatActivity; any other result leaves the
        // action bar untouched.
        if (getActivity() != null && getActivity() instanceof AppCompatActivity) {
            AppCompatActivity appCompatActivity = (AppCompatActivity) getActivity();
            ActionBar actionBar = appCompatActivity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(R.string.msg_about_title);
            }
        }
    }

    private void showPage(int page) {
        WebViewFragment webViewFragment = WebViewFragment.newInstance(page);
        // replace takes this fragment out of fragmentContainer, and addToBackStack(null) lets Back
        // bring the about menu back.
        getParentFragmentManager().beginTransaction().replace(R.id.fragmentContainer, webViewFragment, WebViewFragment.TAG).addToBackStack(null).commit();
    }
}
