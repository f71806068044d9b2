package com.meltarix.portal.mobilemessenger.library.tracking2;

/**
 * Callbacks that feed the rating prompt (chats added and removed, invites, registration, the
 * prompt's own outcome), and whether the prompt is due.
 */
public interface PlaybackListener {
    boolean hasStoredState();

    boolean isPromptDue();

    void onChatAdded();

    void clearState();

    void onPromptAnswered();

    void onPromptShown();

    void onInviteAnswered(long chatId);

    void onUserInvited(long chatId);

    void setInitialChatCount(int chatCount);

    void onRegistered();

    void onChatRemoved();
}
