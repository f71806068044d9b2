/*
 * Own-profile screen as its presenter sees it: plain setters and dialogs carry output, and
 * Observables carry input. The presenter subscribes to the click, text-change, key and back-press
 * streams; keyEvents is given a KeyEvent-to-Boolean function by the caller.
 */
package com.meltarix.portal.mobilemessenger.library.view;

import android.content.Context;
import android.view.KeyEvent;

import com.hannesdorfmann.mosby.mvp.MvpView;

import rx.Observable;
import rx.functions.Func1;

/**
 * The own-profile screen as ProfilePresenter drives it (EditProfileFragment).
 */
public interface ProfileView extends MvpView {

    Context getContext();

    void finishScreen();

    void showPhoneNumber(String number);

    void showTimeZone(String timeZone);

    void showNickname(String nickname);

    void showNicknameInput(String nickname);

    Observable<Void> nicknameClicks();

    Observable<KeyEvent> keyEvents(Func1<KeyEvent, Boolean> handled);

    Observable<String> nicknameChanges();

    void showMessage(int textId);

    void showProgressDialog(int messageId);

    void hideProgressDialog();

    Observable<Void> cancelClicks();

    Observable<Void> phoneClicks();

    Observable<Void> freeMessageIdClicks();

    void openRegistration();

    void openFragment(String url);

    Observable<Void> backPressEvents();
}
