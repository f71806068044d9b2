/*
 * Filters chats. It lets every group chat through and keeps a one-to-one chat only when the
 * profile looked up by the chat's name is not reported inactive.
 */
package com.meltarix.portal.mobilemessenger.library.rx.filter;

import com.meltarix.portal.mobilemessenger.data.Chat;
import com.meltarix.portal.mobilemessenger.data.Profile;
import com.meltarix.portal.mobilemessenger.gateway.data.UserDataStore;

import rx.functions.Func1;

public final class ActiveContactFilter implements Func1 {
    public ActiveContactFilter(UserDataStore profileRepository) {
        this.profileRepository = profileRepository;
    }

    private final UserDataStore profileRepository;

    @Override
    public final Object call(Object object) {
        Chat chat = (Chat)object;
        // Group chats skip the profile lookup entirely.
        return chat.isGroupChat() ||
            !Profile.isInactive(profileRepository.findProfile(chat.getName()));
    }
}
