/*
 * Settings screen as its presenter sees it: getContext, getString and startActivity let the
 * presenter resolve strings and launch intents, alongside a time-zone toggle, a progress dialog,
 * error display and a push-disabled callback.
 */
package com.meltarix.portal.mobilemessenger.library.view;

import android.content.Context;
import android.content.Intent;

import com.hannesdorfmann.mosby.mvp.MvpView;

/**
 * The settings screen as PreferencePresenter drives it (MainPreferenceFragment).
 */
public interface PreferenceView extends MvpView {

    Context getContext();

    String getString(int resId);

    void startActivity(Intent intent);

    void setTimeZoneChecked(boolean isTimeZoneEnabled);

    void showProgressDialog(int message);

    void hideProgressDialog();

    void showError(int message);

    void onPushNotificationsDisabled();
}
