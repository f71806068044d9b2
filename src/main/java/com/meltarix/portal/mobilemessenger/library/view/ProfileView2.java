/*
 * Another user's profile screen as its presenter drives it: state arrives as a ProfileState
 * through showProfile or onStateChanged, while the chat, title and user names are set separately;
 * getHostContext is the only method returning a value.
 */
package com.meltarix.portal.mobilemessenger.library.view;

import android.content.Context;

import com.hannesdorfmann.mosby.mvp.MvpView;
import com.meltarix.portal.mobilemessenger.data.Chat;
import com.meltarix.portal.mobilemessenger.library.data.ChatTitle;
import com.meltarix.portal.mobilemessenger.library.presenter.ProfileState;

/**
 * Another user's profile as ProfilePresenter2 drives it (OtherUserProfileFragment).
 */
public interface ProfileView2 extends MvpView {

    Context getHostContext();

    void showProfile(ProfileState profileState);

    void onStateChanged(ProfileState state);

    void setActiveContactVisible(boolean visible);

    void setTitle(CharSequence title);

    void hideProgress();

    void bindChat(Chat chat);

    void showUserNames(ChatTitle title);
}
