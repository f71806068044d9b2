/*
 * Backs a group room settings screen. Each public operation gets a RoomManager as a Single from
 * the service connection, makes one blocking room call on the io scheduler and reports the result
 * on the main thread. Member lists are fetched, shown as raw ids, then turned into list items with
 * names, pictures and contact flags. Successful invites, kicks and renames reload the members, and
 * renames also reload the name; change notifications for the watched chat reload both. All
 * subscriptions share one composite that detachView clears, and view access throws when no view is
 * attached.
 */
package com.meltarix.portal.mobilemessenger.library.presenter;

import com.hannesdorfmann.mosby.mvp.MvpBasePresenter;
import com.meltarix.portal.mobilemessenger.data.Chat;
import com.meltarix.portal.mobilemessenger.data.Profile;
import com.meltarix.portal.mobilemessenger.gateway.Analytics;
import com.meltarix.portal.mobilemessenger.gateway.data.ChatGateway;
import com.meltarix.portal.mobilemessenger.gateway.data.DataNotification;
import com.meltarix.portal.mobilemessenger.gateway.data.UserDataStore;
import com.meltarix.portal.mobilemessenger.gateway.log.Logger2;
import com.meltarix.portal.mobilemessenger.gateway.net.PhoneNumberFormatter;
import com.meltarix.portal.mobilemessenger.gateway.room.RoomManager;
import com.meltarix.portal.mobilemessenger.library.AppResources;
import com.meltarix.portal.mobilemessenger.library.avatar.ObservableThrottleKt;
import com.meltarix.portal.mobilemessenger.library.data.DisplayNameResolver;
import com.meltarix.portal.mobilemessenger.library.data.RoomMemberListItem;
import com.meltarix.portal.mobilemessenger.library.preferences.UserPreferences;
import com.meltarix.portal.mobilemessenger.library.service.ServiceConnection;
import com.meltarix.portal.mobilemessenger.library.view.RoomSettingsView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

import rx.Completable;
import rx.Single;
import rx.android.schedulers.AndroidSchedulers;
import rx.exceptions.Exceptions;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public final class RoomSettingsPresenter extends MvpBasePresenter<RoomSettingsView> {

    private final ServiceConnection serviceLocator;
    private final UserPreferences accountInfo;
    private final UserDataStore profileRepository;
    private final DisplayNameResolver nameResolver;
    /**
     * Shown for the member whose id equals the account label. buildMemberItems reads it, but it is
     * set from outside, so it stays null until assigned.
     */
    public String ownDisplayName;
    private final DataNotification dataNotification;
    private final ChatGateway chatSettingsRepository;
    /**
     * Cleared rather than unsubscribed on detach, so the same composite can take new work after
     * the view is attached again.
     */
    private CompositeSubscription subscriptions;
    /**
     * Passed to the name resolver for every member other than the account owner; also set from
     * outside.
     */
    public String roomName;

    @Override
    public RoomSettingsView getView() {
        return getAttachedView();
    }

    @Inject
    public RoomSettingsPresenter(final ServiceConnection serviceLocator, final UserPreferences accountInfo, final UserDataStore profileRepository,
                          final DisplayNameResolver nameResolver, final DataNotification dataNotification, final ChatGateway chatSettingsRepository) {
        this.serviceLocator = serviceLocator;
        this.accountInfo = accountInfo;
        this.profileRepository = profileRepository;
        this.nameResolver = nameResolver;
        this.dataNotification = dataNotification;
        this.chatSettingsRepository = chatSettingsRepository;
        subscriptions = new CompositeSubscription();
    }

    /**
     * Looks up a string resource through the view, so it throws when no view is attached.
     */
    public String getString(int res) {
        return getAttachedView().getString(res);
    }

    /**
     * Fetched again for every operation rather than cached; each caller chains its room call onto
     * this Single.
     */
    private Single<RoomManager> loadRoomApi() {
        return serviceLocator.getService(RoomManager.class);
    }

    public void loadRoomName(final String jid) {
        subscriptions.add(
                loadRoomApi()
                        .map(roomApi -> fetchRoomName(jid, roomApi))
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(name -> showRoomName(name),
                                e -> logRoomNameError(e)));
    }

    /**
     * Exceptions.propagate rethrows the IOException unchecked, so the map step fails the Single
     * and the error callback logs it. Every room call below wraps its IOException the same way.
     */
    private static String fetchRoomName(final String jid, final RoomManager roomManager) {
        try {
            return roomManager.getRoomName(jid);
        } catch (IOException e) {
            throw Exceptions.propagate(e);
        }
    }

    private void showRoomName(String name) {
        getAttachedView().showRoomTitle(name);
    }

    private static void logRoomNameError(Throwable e) {
        Logger2.error("RoomSettingsPresenter", "Getting room name failed", e);
    }

    /**
     * Thread hops: the member fetch runs on io, because subscribeOn applies to the source wherever
     * it sits in the chain. The raw id list is shown on the main thread, items are built on
     * computation because buildMemberItems does profile and name lookups, and the finished list is
     * submitted on the main thread.
     */
    public void loadMembers(final String roomJid) {
        subscriptions.add(
                loadRoomApi()
                        .map(roomApi -> fetchMembers(roomJid, roomApi))
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnSuccess(memberJids -> showMembers(memberJids))
                        .observeOn(Schedulers.computation())
                        .map(memberJids -> buildMemberItems(memberJids))
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeOn(Schedulers.io())
                        .subscribe(
                                memberList -> displayMembers(memberList),
                                e -> logMembersError(e)
                        ));
    }

    /**
     * Returns the member list untyped; the later steps treat its elements as id strings.
     */
    private static List fetchMembers(final String roomJid, final RoomManager roomManager) {
        try {
            return roomManager.getMembers(roomJid);
        } catch (IOException e) {
            throw Exceptions.propagate(e);
        }
    }

    private void showMembers(List memberJids) {
        getAttachedView().showMembers(memberJids);
    }

    private void displayMembers(List memberList) {
        getAttachedView().submitMembers(memberList);
    }

    private static void logMembersError(Throwable e) {
        Logger2.error("RoomSettingsPresenter", e.getLocalizedMessage(), e);
    }

    /**
     * Builds one item per id, in list order. For example, with account label a and ids [a, b], a
     * gets ownDisplayName and b gets the resolver's name for b within roomName. A missing profile
     * gives a null picture, and its inactive flag comes from Profile.isInactive on null.
     */
    private List<RoomMemberListItem> buildMemberItems(final Iterable<String> jids) {
        List<RoomMemberListItem> list = new ArrayList<>();
        for (String jid : jids) {
            Profile profile = profileRepository.findProfile(jid);
            String displayName = accountInfo.getLabel().equals(jid) ? ownDisplayName : nameResolver.getName(jid, roomName);
            Boolean activeContact = profileRepository.isContact(jid);
            String pictureLocalFile = profile == null ? null : profile.getPictureLocalFile();
            Boolean inactive = Profile.isInactive(profile);
            RoomMemberListItem query = new RoomMemberListItem(jid, displayName, pictureLocalFile, activeContact, inactive);
            list.add(query);
            Logger2.debug2("RoomSettingsPresenter", query.toString());
        }
        return list;
    }

    /**
     * The invite call runs in doOnSuccess on io, so a failure skips onInvited and goes to the
     * snackbar instead. On success the member list is reloaded.
     */
    public void inviteMembers(final String roomJid, final List<String> jids) {
        subscriptions.add(
                loadRoomApi()
                        .doOnSuccess(roomApi -> sendInvites(roomJid, jids, roomApi))
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeOn(Schedulers.io())
                        .subscribe(roomApi -> onInvited(roomJid, roomApi),
                                e -> onInviteError(e)));
    }

    /**
     * Adds the whole id list in a single room call.
     */
    private static void sendInvites(final String roomJid, final List jids, final RoomManager roomManager) {
        try {
            roomManager.addMembers(roomJid, jids);
        } catch (IOException e) {
            throw Exceptions.propagate(e);
        }
    }

    private void onInvited(final String roomJid, final RoomManager roomManager) {
        loadMembers(roomJid);
    }

    /**
     * Logs the failure and shows a snackbar; the member list shown is left as it was.
     */
    private void onInviteError(Throwable e) {
        Logger2.error("RoomSettingsPresenter", "failed to add room members", e);
        getAttachedView().showSnackbar(AppResources.StringRes.msg_roomsettings_error_inviting_members);
    }

    /**
     * On success the view is told the room was left; on failure a snackbar is shown. The value
     * passed to the success callback is the RoomManager, not room data.
     */
    public void leaveRoom(final String roomJid) {
        subscriptions.add(
                loadRoomApi()
                        .doOnSuccess(roomApi -> sendLeave(roomJid, roomApi))
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeOn(Schedulers.io())
                        .subscribe(
                                roomInfo -> onLeft(roomInfo),
                                e -> onLeaveError(e)));
    }

    private static void sendLeave(final String roomJid, final RoomManager roomManager) {
        try {
            roomManager.leaveRoom(roomJid);
        } catch (IOException e) {
            throw Exceptions.propagate(e);
        }
    }

    private void onLeft(RoomManager roomManager) {
        getAttachedView().onRoomLeft();
    }

    private void onLeaveError(Throwable e) {
        Logger2.error("RoomSettingsPresenter", "Faield to leave room", e);
        getAttachedView().showSnackbar(AppResources.StringRes.msg_roomsettings_error_leaving_room);
    }

    private RoomSettingsView getAttachedView() {
        if (!isViewAttached()) {
            throw new IllegalStateException("View not attached!");
        }
        return super.getView();
    }

    /**
     * Removes one member by wrapping its id in a one-element list. On success it logs, tracks an
     * analytics event and reloads the members.
     */
    public void kickMember(final String roomJid, final String jid) {
        subscriptions.add(loadRoomApi()
                .doOnSuccess(roomApi -> sendKick(roomJid, jid, roomApi))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(
                        roomApi -> onKicked(jid, roomJid, roomApi),
                        e -> onKickError(jid, e)));
    }

    private static void sendKick(final String roomJid, final String jid, final RoomManager roomManager) {
        try {
            roomManager.removeMembers(roomJid, Collections.singletonList(jid));
        } catch (IOException e) {
            throw Exceptions.propagate(e);
        }
    }

    private void onKicked(String jid, String roomJid, RoomManager roomManager) {
        Logger2.debug2("RoomSettingsPresenter", "Kicked room member " + jid);
        Analytics.trackEventWithAttributes("event", "group", "label", "removed");
        loadMembers(roomJid);
    }

    private void onKickError(String jid, Throwable e) {
        Logger2.error("RoomSettingsPresenter", "Failed to kick room member " + jid);
        getAttachedView().showSnackbar(AppResources.StringRes.msg_roomsettings_error_kicking_member);
    }

    /**
     * jid is used as the room id for the rename and for the follow-up reloads of the name and
     * members; a failure is only logged.
     */
    public void renameRoom(final String jid, final String name) {
        subscriptions.add(
                loadRoomApi()
                        .doOnSuccess(roomApi -> sendRename(jid, name, roomApi))
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeOn(Schedulers.io())
                        .subscribe(
                                roomApi -> onRenamed(jid, roomApi),
                                e -> logRenameError(e)));
    }

    private static void sendRename(final String jid, final String name, final RoomManager roomManager) {
        try {
            roomManager.renameRoom(jid, name);
        } catch (IOException e) {
            throw Exceptions.propagate(e);
        }
    }

    private void onRenamed(String jid, RoomManager roomManager) {
        Analytics.trackEventWithAttributes("event", "group", "label", "name");
        loadRoomName(jid);
        loadMembers(jid);
    }

    private static void logRenameError(Throwable e) {
        Logger2.error("RoomSettingsPresenter", "Failed to change room name", e);
    }

    /**
     * Runs applyMute off the main thread and only logs the outcome; the chat passed in is not
     * refreshed.
     */
    public void setMuted(final boolean muted, final Chat chat) {
        subscriptions.add(
                Completable.fromAction(() -> applyMute(muted, chat))
                        .subscribeOn(Schedulers.io())
                        .subscribe(() -> logMuteChanged(chat, muted),
                                e -> logMuteError(chat, e)));
    }

    /**
     * A muted chat is unmuted. An unmuted chat gets -1 as its mute-until time.
     */
    private void applyMute(boolean muted, Chat chat) {
        if (muted) {
            chatSettingsRepository.unmuteChat(chat);
        } else {
            chatSettingsRepository.muteChatUntil(chat, -1L);
        }
    }

    /**
     * Logs the resulting state, which is the inverse of the argument: muted=true in means the chat
     * was unmuted.
     */
    private static void logMuteChanged(Chat chat, boolean muted) {
        Logger2.debug2("RoomSettingsPresenter", chat.toString() + " muted=" + !muted);
    }

    private static void logMuteError(Chat chat, Throwable e) {
        Logger2.error("RoomSettingsPresenter", "Failed to change chat muted state from " + chat);
    }

    private Profile loadProfile(final String jid) throws Exception {
        return profileRepository.findProfile(jid);
    }

    /**
     * Loads the member's stored profile on io, then on the main thread opens the insert-contact
     * screen prefilled from that profile.
     */
    public void addContact(final String memberJid) {
        subscriptions.add(Single.fromCallable(() -> loadProfile(memberJid))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        profile -> onContactAdded(profile),
                        e -> logAddContactError(e)));
    }

    private void onContactAdded(final Profile profile) {
        getAttachedView().startActivity(PhoneNumberFormatter.createInsertContactIntent(profile));
    }

    private static void logAddContactError(Throwable e) {
        Logger2.error("RoomSettingsPresenter", "Failed to add new contact", e);
    }

    /**
     * Listens to throttled chat change ids for as long as the view stays subscribed; onChatChanged
     * ignores ids that belong to other chats.
     */
    public void observeChat(final Chat chat) {
        subscriptions.add(
                ObservableThrottleKt.throttleClicks(dataNotification.chatIdSubject)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                id -> onChatChanged(chat, id),
                                e -> logRoomError(e)));
    }

    /**
     * A null chat ignores every event. A matching id re-reads the chat by id on the main thread,
     * reloads the name and members using the chat's name as the room id, and passes the fresh chat
     * to the view.
     */
    private void onChatChanged(final Chat chat, final Long id) {
        if (chat != null && id.equals(chat.getId())) {
            Logger2.debug2("RoomSettingsPresenter", "Got ChatChangeEvent");
            Chat updated = chatSettingsRepository.getChatById(id);
            loadRoomName(updated.getName());
            loadMembers(updated.getName());
            getAttachedView().setChat(updated);
        }
    }

    private static void logRoomError(Throwable e) {
        Logger2.error("RoomSettingsPresenter", "error in room settings", e);
    }

    @Override
    public void detachView(final boolean retainInstance) {
        // Unsubscribes all pending room calls before the base detach, so their main-thread
        // callbacks cannot reach getAttachedView once the view is gone.
        subscriptions.clear();
        super.detachView(retainInstance);
    }
}
