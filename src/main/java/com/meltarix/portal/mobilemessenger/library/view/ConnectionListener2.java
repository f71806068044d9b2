package com.meltarix.portal.mobilemessenger.library.view;

import com.hannesdorfmann.mosby.mvp.MvpView;

/**
 * Shows the server connection state (ConnectionStateView), driven by ConnectionStatePresenter.
 */
public interface ConnectionListener2 extends MvpView {

    void showOnline(boolean animated);

    void showOffline(boolean animated);
}
