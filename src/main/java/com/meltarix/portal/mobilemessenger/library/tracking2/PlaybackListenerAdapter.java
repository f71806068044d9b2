/*
 * Implements every PlaybackListener method with no effect, so a subclass overrides only the
 * callbacks it needs. Event arguments such as chatId and chatCount are ignored, and because of the
 * fixed answers an unmodified adapter never reports the rating prompt as due.
 */
package com.meltarix.portal.mobilemessenger.library.tracking2;

/**
 * Empty defaults, so implementers override only what they use. hasStoredState reports true and
 * isPromptDue false unless overridden.
 */
public class PlaybackListenerAdapter implements PlaybackListener {
    @Override
    public boolean hasStoredState() {
        return true;
    }

    @Override
    public boolean isPromptDue() {
        return false;
    }

    @Override
    public void onChatAdded() {
    }

    @Override
    public void clearState() {
    }

    @Override
    public void onPromptAnswered() {
    }

    @Override
    public void onPromptShown() {
    }

    @Override
    public void onInviteAnswered(long chatId) {
    }

    @Override
    public void onUserInvited(long chatId) {
    }

    @Override
    public void setInitialChatCount(int chatCount) {
    }

    @Override
    public void onRegistered() {
    }

    @Override
    public void onChatRemoved() {
    }
}
