/*
 * Shows one of a fixed set of documents in a WebView created in code, chosen by an integer type
 * stored in the arguments. Two types load links from string resources, two load HTML bundled in
 * the app's assets, and the encryption page also sets the action bar title. Any other type pops
 * the back stack instead of showing anything.
 */
package com.meltarix.portal.mobilemessenger.library.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.appcompat.app.ActionBar;

import com.meltarix.portal.mobilemessenger.library.AppResources;

public class WebViewFragment extends androidx.fragment.app.Fragment {

    public static final String TAG = "aq";

    private static final String B_TYPE = "bType";

    private static final int LEGAL_NOTE = 0;
    private static final int IMPRINT = 1;
    private static final int OPEN_SOURCE = 2;
    private static final int ENCRYPTION = 3;

    /**
     * Created in onCreateView, so it is set by the time onActivityCreated loads content.
     */
    WebView webView;

    /**
     * Callers pass 0 to 3 directly, since the matching constants are private; other values make
     * the fragment pop itself.
     */
    public static WebViewFragment newInstance(int bType) {
        WebViewFragment webViewFragment = new WebViewFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(B_TYPE, bType);
        webViewFragment.setArguments(bundle);
        return webViewFragment;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.webView = new WebView(getContext());
        return webView;
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        switch (getArguments().getInt(B_TYPE)) {
            case LEGAL_NOTE:
                webView.loadUrl(getString(AppResources.StringRes.registration_legalNoteLink));
                return;
            case IMPRINT:
                webView.loadUrl(getString(AppResources.StringRes.imprint_link));
                return;
            case OPEN_SOURCE:
                webView.loadUrl("file:///android_asset/html/open_source_licences.html");
                return;
            case ENCRYPTION:
                String encLink = getString(AppResources.StringRes.encryption_info_url);
                // The resource holds a file name resolved inside the bundled html asset folder.
                webView.loadUrl("file:///android_asset/html/" + encLink);
                // The cast requires the host to be an AppCompatActivity. The title is set only when an action bar
                // exists.
                ActionBar actionBar = ((androidx.appcompat.app.AppCompatActivity) getActivity()).getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setTitle(AppResources.StringRes.msg_userprofile_title_encryption);
                    return;
                }
                return;
            default:
                // Unknown types leave the fragment by popping the parent manager's back stack.
                getParentFragmentManager().popBackStack();
                return;
        }
    }
}
