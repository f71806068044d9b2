/*
 * Shows a single explanation screen during registration with a start button and a toolbar close
 * button. onViewCreated installs the toolbar as the activity's action bar, tints the close icon
 * with a theme color and records a page view. The start button, the close button and the home menu
 * item all go through closeActivity, which either restarts the app task or finishes the activity
 * with RESULT_OK.
 */
package com.meltarix.portal.mobilemessenger.library.ui.fragments;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.meltarix.portal.mobilemessenger.gateway.Analytics;
import com.meltarix.portal.mobilemessenger.library.R;
import com.meltarix.portal.mobilemessenger.library.ui.activities.TaskRestarter;
import com.meltarix.portal.mobilemessenger.library.avatar.DrawableUtils;
import com.meltarix.portal.mobilemessenger.library.avatar.MessengerUtils;

public final class RegistrationAppExplanationFragment extends Fragment implements View.OnClickListener {

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_registration_app_explanation, container, false);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.findViewById(R.id.btnStartNow).setOnClickListener(this);

        Toolbar toolbar = (Toolbar) view.findViewById(R.id.registration_toolbar);
        FragmentActivity activity = getActivity();
        if (activity != null) {
            // The result of getActivity() must be an AppCompatActivity, or this cast throws
            // ClassCastException.
            AppCompatActivity appCompatActivity = ((AppCompatActivity) activity);
            appCompatActivity.setSupportActionBar(toolbar);
            ActionBar ab = appCompatActivity.getSupportActionBar();
            // The header is a separate TextView inside the toolbar, so the built-in title is
            // hidden.
            ab.setDisplayShowTitleEnabled(false);
        }

        TextView toolbarTextView = (TextView) view.findViewById(R.id.registration_toolbar_text);
        toolbarTextView.setText(R.string.msg_registrationconfirmation_header);
        // The close button is found inside the toolbar under R.id.home, not android.R.id.home;
        // onOptionsItemSelected handles the latter.
        ImageButton closeButton = (ImageButton) toolbar.findViewById(R.id.home);

        Drawable drawable = androidx.core.content.ContextCompat.getDrawable(getContext(), R.drawable.ic_close);
        // The close icon is tinted with the modalNavigationBarTintColor attribute of the current
        // theme.
        drawable = DrawableUtils.tint(drawable, MessengerUtils.getThemeColor(getContext(), R.attr.modalNavigationBarTintColor));
        closeButton.setImageDrawable(drawable);
        closeButton.setOnClickListener( (v)-> { onHomeClicked(v); });

        Analytics.trackPageView("welcomeinfo");
    }

    private void onHomeClicked(View view) {
        closeActivity();
    }

    @Override
    public final void onClick(View v) {
        if (v.getId() == R.id.btnStartNow) {
            closeActivity();
        }
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        // Closing does not consume the event; the result of the super call is still returned.
        if (id == android.R.id.home) {
            closeActivity();
        }

        return super.onOptionsItemSelected(item);
    }

    private void closeActivity() {
        Activity activity = getActivity();
        if (activity != null) {
            // When TaskRestarter reports a restart, nothing more is done here and no result is
            // set.
            if (TaskRestarter.restartApp(activity)) return;

            activity.setResult(Activity.RESULT_OK);
            activity.finish();
        }
    }
}
