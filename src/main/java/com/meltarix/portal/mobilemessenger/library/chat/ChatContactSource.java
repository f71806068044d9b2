/*
 * Contract for changing a chat's mute setting as a Completable and loading a contact's profile
 * state as a Single.
 */
package com.meltarix.portal.mobilemessenger.library.chat;

import com.meltarix.portal.mobilemessenger.data.Chat;
import com.meltarix.portal.mobilemessenger.library.presenter.ProfileState;

import rx.Completable;
import rx.Single;

public interface ChatContactSource {

    Completable setChatMuted(Chat chat, boolean isMuted);

    Single<ProfileState> loadContactProfile(String contactJid);
}
