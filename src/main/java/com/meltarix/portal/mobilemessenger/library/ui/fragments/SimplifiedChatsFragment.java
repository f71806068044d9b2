/*
 * Loads the chat list on an IO thread, passes each chat through a chain of filters chosen from the
 * fragment arguments, sorts the rest by most recent last message and shows them in a RecyclerView
 * on the main thread. onCreate must run before onActivityCreated because the pipeline reads the
 * filter fields it sets, and onViewCreated supplies the views that the pipeline's callbacks touch.
 * Tapping a chat posts a FileAttachment with the chat's id, name and type to the event bus.
 * onDestroy cancels a pending load and disconnects the chat service.
 */
package com.meltarix.portal.mobilemessenger.library.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.meltarix.portal.mobilemessenger.data.Chat;
import com.meltarix.portal.mobilemessenger.data.ChatMessage;
import com.meltarix.portal.mobilemessenger.gateway.data.ChatGateway;
import com.meltarix.portal.mobilemessenger.gateway.data.ChatMessageStore;
import com.meltarix.portal.mobilemessenger.gateway.data.UserDataStore;
import com.meltarix.portal.mobilemessenger.library.R;
import com.meltarix.portal.mobilemessenger.library.avatar.AvatarLoader;
import com.meltarix.portal.mobilemessenger.library.avatar.TimeSource;
import com.meltarix.portal.mobilemessenger.library.rx.filter.ActiveContactFilter;
import com.meltarix.portal.mobilemessenger.library.rx.filter.AlwaysTrueFilter;
import com.meltarix.portal.mobilemessenger.library.rx.filter.ChatVisibilityTransformer;
import com.meltarix.portal.mobilemessenger.library.rx.filter.JidChatFilter;
import com.meltarix.portal.mobilemessenger.library.rx.filter.ObservableCastTransformer;
import com.meltarix.portal.mobilemessenger.library.rx.filter.OneToOneOrGroupFilter;
import com.meltarix.portal.mobilemessenger.library.chat.ChatDisplayProvider;
import com.meltarix.portal.mobilemessenger.library.model.FileAttachment;
import com.meltarix.portal.mobilemessenger.library.preferences.UserPreferences;
import com.meltarix.portal.mobilemessenger.library.service.ConnectionManager;
import com.meltarix.portal.mobilemessenger.library.service.ServiceConnection;
import com.meltarix.portal.mobilemessenger.library.storage.MessengerLibrary;
import com.meltarix.portal.mobilemessenger.library.ui.adapter.ChatListAdapter2;

import org.greenrobot.eventbus.EventBus;

import java.util.List;
import java.util.concurrent.Callable;

import javax.inject.Inject;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.functions.Func2;
import rx.schedulers.Schedulers;

public final class SimplifiedChatsFragment
    extends Fragment
    implements ChatListAdapter2.OnChatClickListener
{
    /**
     * Held so onDestroy can unsubscribe, which stops a late result from reaching showChats after
     * the fragment is gone.
     */
    private Subscription chatsSubscription;
    RecyclerView chatsRecyclerView;
    View emptyView;
    View progressView;
    @Inject
    public ChatGateway chatRepository;
    @Inject
    public ServiceConnection chatService;
    @Inject
    public ChatMessageStore chatMessageRepository;
    @Inject
    public UserDataStore profileStore;
    @Inject
    public UserPreferences settingsStore;
    @Inject
    public ChatDisplayProvider contactFormatter;
    @Inject
    public AvatarLoader avatarLoader;
    @Inject
    public EventBus eventBus;
    @Inject
    public TimeSource imageLoader;
    @Inject
    public ConnectionManager typingService;
    /**
     * Set in onCreate from the arguments and applied in onActivityCreated; each is either a real
     * filter or a pass-through.
     */
    Func1<Chat, Boolean> inactiveUsersFilter;
    Func1<Chat, Boolean> emptyGroupsFilter;
    Observable.Transformer<Chat, Chat> nonMemberGroupsTransformer;

    public SimplifiedChatsFragment() {
    }

    /**
     * With these arguments, inactive-user chats and empty groups are filtered out, while
     * non-member groups stay visible through the pass-through cast transformer.
     */
    public static SimplifiedChatsFragment newInstance() {
        SimplifiedChatsFragment fragment = new SimplifiedChatsFragment();

        Bundle args = new Bundle(3);
        args.putBoolean("argDisplayInactiveUsersChats", false);
        args.putBoolean("argDisplayEmptyGroups", false);
        args.putBoolean("argDisplayNonMemberGroups", true);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MessengerLibrary.INSTANCE.getComponent().inject(this);
        Bundle arguments = getArguments();
        // Only an explicit true flag swaps in the pass-through; null arguments or a false flag
        // apply the filter. For example, newInstance stores false here, so ActiveContactFilter is
        // used.
        inactiveUsersFilter =
            arguments == null || !arguments.getBoolean("argDisplayInactiveUsersChats", false)
                ? new ActiveContactFilter(profileStore)
                : new AlwaysTrueFilter<>();
        emptyGroupsFilter =
            arguments == null || !arguments.getBoolean("argDisplayEmptyGroups", false)
                ? new OneToOneOrGroupFilter()
                : new AlwaysTrueFilter<>();
        // The getBoolean default is false, so a fragment built without arguments applies
        // ChatVisibilityTransformer, whereas newInstance stores true and gets
        // ObservableCastTransformer.
        nonMemberGroupsTransformer =
            arguments == null || !arguments.getBoolean("argDisplayNonMemberGroups", false)
                ? new ChatVisibilityTransformer(chatService, settingsStore)
                : new ObservableCastTransformer<>();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_simplified_chats, container, false);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        chatsRecyclerView = (RecyclerView) view.findViewById(R.id.chats_recycler_view);
        progressView = view.findViewById(R.id.progress);
        emptyView = view.findViewById(android.R.id.empty);
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The progress view is hidden again in both the success and the error callbacks.
        progressView.setVisibility(View.VISIBLE);
        // fromCallable defers getChatList until subscription, and subscribeOn(Schedulers.io())
        // moves that call and the whole chain off the main thread.
        chatsSubscription = Observable.fromCallable(new Callable() {
            public final Object call() throws Exception {
                return loadChats();
            }
        })
            .flatMap(new Func1() {
                public final Object call(Object p1) {
                    return Observable.from((List)p1);
                }
            }).filter(new JidChatFilter())
            .filter(inactiveUsersFilter)
            .filter(emptyGroupsFilter)
            .compose(nonMemberGroupsTransformer)
            .toSortedList(new Func2() {
                public final Object call(Object p1, Object p2) {
                    return
                        compareChats((Chat) p1, (Chat) p2);
                }
            }).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Action1() {
                public final void call(Object p1) {
                    showChats((List)p1);
                }
            }, new Action1<Throwable>() {
                // An error only hides the progress view; neither the empty view nor a list is
                // shown.
                public final void call(Throwable error) {
                    progressView.setVisibility(View.GONE);
                }
            });
    }

    private List loadChats() throws Exception {
        return chatRepository.getChatList();
    }

    private void showChats(List chats) {
        progressView.setVisibility(View.GONE);
        // An empty result shows the empty view and leaves the RecyclerView without an adapter.
        if (chats.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            ChatListAdapter2 chatListAdapter = new ChatListAdapter2(
                    getActivity(),
                    contactFormatter,
                    avatarLoader,
                    profileStore,
                    imageLoader
            );
            // The adapter is new, so the clear and removal notice cover whatever its constructor
            // put in chats before the sorted list is inserted at position 0.
            int size = chatListAdapter.chats.size();
            chatListAdapter.chats.clear();
            chatListAdapter.notifyItemRangeRemoved(0, size);
            chatListAdapter.chats.addAll(chats);
            chatListAdapter.notifyItemRangeInserted(0, chats.size());
            // Setting the listener routes row taps back to onChatClicked.
            chatListAdapter.listener = this;
            chatsRecyclerView.setAdapter(chatListAdapter);
        }
    }

    // Most recent last message first; chats without messages go last.
    final Integer compareChats(Chat chat1, Chat chat2) {
        ChatMessage message1 = findLastMessage(chat1);
        ChatMessage message2 = findLastMessage(chat2);

        // Example: chat1 has no message and chat2 has one, so the result is 1 and chat1 sorts
        // after chat2.
        if (message1 == null && message2 == null) {
            return 0;
        } else if (message1 == null) {
            return 1;
        } else if (message2 == null) {
            return -1;
        } else {
            long time1 = message1.getProperTime();
            long time2 = message2.getProperTime();

            if (time1 == time2) {
                return 0;
            } else {
                // Example: time1 = 1000 and time2 = 2000 gives 1, so chat1, the older one, is
                // placed after chat2.
                return time1 < time2 ? 1 : -1;
            }
        }
    }

    private ChatMessage findLastMessage(Chat chat) {
        // Asks for at most one message; an empty result becomes null, which compareChats ranks
        // last.
        List<ChatMessage> latest = chatMessageRepository.getLatest(chat.getId(), 1);
        return latest.isEmpty() ? null : latest.get(0);
    }

    @Override
    public final void onChatClicked(Chat chat) {
        // The chat's id, name and type are copied into the posted event; whichever bus subscriber
        // receives it acts on the tap.
        FileAttachment attachment = new FileAttachment(
                chat.getId(),
                chat.getName(),
                chat.getType()
        );
        eventBus.post(attachment);
    }

    @Override
    public final void onDestroy() {
        // The subscription is null if onActivityCreated never ran, so it is checked before
        // unsubscribing.
        if (chatsSubscription != null) {
            chatsSubscription.unsubscribe();
        }
        if (chatService != null) {
            chatService.disconnect();
        }
        super.onDestroy();
    }
}
