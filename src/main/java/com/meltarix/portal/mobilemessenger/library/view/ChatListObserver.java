/*
 * Callbacks the chat list presenter calls on its screen: three dialog requests, load-progress
 * notices, a switch between loading and content states, and feedback given as resource ids, a
 * string for showMessage and a plurals for showError.
 */
package com.meltarix.portal.mobilemessenger.library.view;

import com.hannesdorfmann.mosby.mvp.MvpView;
import com.meltarix.portal.mobilemessenger.library.data.ChatListItem;

import java.util.List;

/**
 * The chat list as ChatListPresenter drives it (ChatListFragment).
 */
public interface ChatListObserver extends MvpView {

    void showFeedbackDialog();

    void showTimeZoneDialog();

    void showOptInDialog();

    void onLoadStarted();

    void onChatsRendered(List<ChatListItem> chats);

    void onChatsChanged();

    void showLoadingState();

    void showContentState();

    void onLoadCompleted();

    void showMessage(int stringRes);

    void showError(int pluralsRes);

    void onRemovalCanceled(ChatListItem item);
}
