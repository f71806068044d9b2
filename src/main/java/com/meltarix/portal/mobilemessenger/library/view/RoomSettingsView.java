/*
 * Group settings screen as its presenter drives it: the presenter resolves strings and starts
 * intents through it, and pushes the title, members as plain names or as list items, snackbar
 * messages, the chat and a left-room notice.
 */
package com.meltarix.portal.mobilemessenger.library.view;

import android.content.Intent;

import com.hannesdorfmann.mosby.mvp.MvpView;
import com.meltarix.portal.mobilemessenger.data.Chat;
import com.meltarix.portal.mobilemessenger.library.data.RoomMemberListItem;

import java.util.List;

/**
 * The group settings screen as RoomSettingsPresenter drives it (RoomSettingsFragment).
 */
public interface RoomSettingsView extends MvpView {

    String getString(int resId);

    void startActivity(Intent intent);

    void showRoomTitle(String title);

    void showMembers(List<String> members);

    void submitMembers(List<RoomMemberListItem> members);

    void showSnackbar(int messageResId);

    void onRoomLeft();

    void setChat(Chat chat);
}
