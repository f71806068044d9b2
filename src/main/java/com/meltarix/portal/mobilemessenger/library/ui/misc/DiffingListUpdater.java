/*
 * Keeps a RecyclerView adapter's list in step with a stream of new lists by computing a DiffUtil
 * diff between each update and the list currently shown. zip pairs each update with the current
 * list, which itemsSubject supplies and re-emits after every applied diff. Diffs are applied on
 * the main thread: the adapter gets the new items and the diff is then dispatched to it. An
 * optional stream of other adapter actions passes through a gate driven by busySubject, which
 * applyDiff closes and reopens around each diff. An optional SortedIndexList merges pinned and
 * other items before the diff is computed.
 */
package com.meltarix.portal.mobilemessenger.library.ui.misc;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.meltarix.portal.mobilemessenger.gateway.log.Logger2;
import com.meltarix.portal.mobilemessenger.library.avatar.ListWithDiff;
import com.meltarix.portal.mobilemessenger.library.rx.SubjectGateOperator;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Func2;
import rx.subjects.BehaviorSubject;
import rx.subjects.PublishSubject;
import rx.subscriptions.CompositeSubscription;

public class DiffingListUpdater<T extends RecyclerView.Adapter & ItemListHolder<M>,
        M extends Comparable<M> & DiffingListUpdater.Identifiable> {

    static final String TAG = "e";

    /**
     * isSameItem decides whether two entries are the same row for DiffUtil, while equals decides
     * whether that row's contents changed.
     */
    public interface Identifiable<M> {
        boolean isSameItem(M other);
    }

    /**
     * onUpdate receives the applied list and the list it replaced, after the adapter has been
     * notified. onError receives failures from the diff stream.
     */
    public interface UpdateCallback<M> {
        void onUpdate(List<M> newItems, List<M> oldItems);
        void onError(Throwable throwable);
    }

    static final class DiffCallback<M extends Identifiable> extends DiffUtil.Callback {

        private final List<M> oldList;
        private final List<M> newList;

        DiffCallback(List<M> oldList, List<M> newList) {
            this.oldList = oldList;
            this.newList = newList;
        }

        @Override
        public final int getOldListSize() {
            return oldList.size();
        }

        @Override
        public final int getNewListSize() {
            return newList.size();
        }

        @Override
        public final boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
            return oldList.get(oldItemPosition).isSameItem(newList.get(newItemPosition));
        }

        @Override
        public final boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
            return oldList.get(oldItemPosition).equals(newList.get(newItemPosition));
        }
    }

    /**
     * Pairs one incoming update with the list currently shown. When a listFilter is set, the
     * update is split into pinned and other items, and the filter merges them with the current
     * list; the merged list becomes the new list. The result carries both the new list and its
     * diff.
     */
    private final Func2<List<M>, List<M>, ListWithDiff<M>> diffFunction = new Func2<List<M>, List<M>, ListWithDiff<M>>() {

        @Override
        public ListWithDiff<M> call(List<M> update, List<M> current) {
            if (DiffingListUpdater.this.listFilter != null) {
                SortedIndexList<M> indexList = DiffingListUpdater.this.listFilter;
                List<M> pinned = new ArrayList<M>(update.size());
                List<M> others = new ArrayList<M>(update.size());
                SortedIndexList.partitionPinned(update, pinned, others);
                update = indexList.merge(current, pinned, others);
            }
            Logger2.debug2(TAG, "Calculating diff between update: " + update + " and current: " + current);
            DiffCallback<M> diffCallback = new DiffCallback<M>(current, update);
            DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(diffCallback);
            return new ListWithDiff<M>(update, diffResult);
        }
    };

    final Observable<List<M>> updates;
    final T adapter;
    @Nullable final SortedIndexList<M> listFilter;
    @Nullable
    final Observable<Action0> actions;

    /**
     * Holds the list the adapter currently shows. Each emission is consumed by zip with exactly
     * one update, so one diff is computed per applied list.
     */
    BehaviorSubject<List<M>> itemsSubject;
    /**
     * Emits false when applyDiff starts changing the adapter and true when it has finished.
     */
    PublishSubject<Boolean> busySubject;

    private CompositeSubscription subscriptions;

    DiffingListUpdater(
            T adapter,
            Observable<List<M>> updates,
            @Nullable SortedIndexList<M> listFilter,
            @Nullable Observable<Action0> actions
    ) {
        this.adapter = adapter;
        // onBackpressureLatest keeps only the newest list when updates arrive faster than diffs
        // are applied, dropping the lists in between.
        this.updates = updates.onBackpressureLatest().doOnNext(list -> logUpdate(list));
        this.listFilter = listFilter;
        this.actions = actions;
        itemsSubject = BehaviorSubject.create();
        busySubject = PublishSubject.create();
        subscriptions = new CompositeSubscription();
    }

    private static void logUpdate(List it) {
        Logger2.debug2(TAG, "Next update received: " + it.size());
    }

    public final void dispatchTo(@Nullable final UpdateCallback<M> callback) {
        // Only the first call starts dispatching. Later calls return early until cancel has
        // cleared the subscriptions.
        if (subscriptions.hasSubscriptions()) {
            return;
        }

        // Up to 24 pending actions are buffered. A further overflow is signalled as an error,
        // which onActionError logs.
        if (actions != null) {
            // Other adapter updates are held back while a diff is being applied
            subscriptions.add(
                    actions
                            .onBackpressureBuffer(24)
                            .lift(new SubjectGateOperator<Action0>(busySubject))
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(
                                    action -> runAction(action),
                                    throwable -> onActionError(throwable)));
        }

        Logger2.debug2(TAG, "Enabling updates");

        // If itemsSubject already holds a list from an earlier run, skip(1) drops that replayed
        // list, so zip pairs the first update with the adapter list emitted below rather than a
        // stale one.
        Subscription diffSubscription =
                Observable.zip(updates, itemsSubject.asObservable().skip(itemsSubject.hasValue() ? 1 : 0), diffFunction)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                diff -> applyDiff(callback, diff),
                                error -> onDiffError(callback, error));
        subscriptions.add(diffSubscription);
        // Emitting the adapter's list after subscribing supplies zip's second input for the first
        // update; without it, no diff would ever be computed.
        itemsSubject.onNext(adapter.getItems());
    }

    /**
     * The order of steps matters. The adapter gets the new items before the diff is dispatched, so
     * the notifications match its contents. The callback runs next, and only then does
     * itemsSubject emit, which lets zip pair the following update with this list.
     */
    private void applyDiff(UpdateCallback callback, ListWithDiff<M> diff) {
        Logger2.debug2(TAG, "Diff calculated: " + diff.items);
        busySubject.onNext(false);
        List<M> old = adapter.getItems();
        adapter.setItems(diff.items);
        dispatchUpdates(diff.diffResult);
        if (callback != null) {
            callback.onUpdate(diff.items, old);
        }
        itemsSubject.onNext(diff.items);
        Logger2.debug2(TAG, "Finished diff dispatching");
        busySubject.onNext(true);
    }

    private static void onDiffError(UpdateCallback callback, Throwable error) {
        Logger2.error(TAG, "Failed to calculate diff", error);
        if (callback != null) {
            callback.onError(error);
        }
    }

    private static void runAction(Action0 action) {
        Logger2.debug2(TAG, "Calling other adapter update");
        action.call();
    }

    private static void onActionError(Throwable error) {
        Logger2.error(TAG, "Failed to update adapter with not diff update", error);
    }

    private void dispatchUpdates(DiffUtil.DiffResult diffResult) {
        diffResult.dispatchUpdatesTo(adapter);
    }

    /**
     * Stops both streams. A later dispatchTo can start them again, and itemsSubject still holds
     * the last applied list at that point.
     */
    public final void cancel() {
        if (subscriptions != null) {
            Logger2.debug2(TAG, "Canceling updates");
            subscriptions.clear();
        }
    }

    /**
     * listFilter and actions are public fields that are set directly before build; either may stay
     * null.
     */
    public static final class Builder<T extends RecyclerView.Adapter & ItemListHolder<M>,
            M extends Comparable<M> & DiffingListUpdater.Identifiable> {

        private T adapter;
        private Observable<List<M>> updates;
        public SortedIndexList<M> listFilter;
        public Observable<Action0> actions;

        private Builder(T adapter, Observable<List<M>> updates) {
            this.adapter = adapter;
            this.updates = updates;
        }

        public static <T extends RecyclerView.Adapter & ItemListHolder<M>,
                M extends Comparable<M> & DiffingListUpdater.Identifiable>
        Builder<T, M> of(T adapter, Observable<List<M>> updates) {
            return new Builder<T, M>(adapter, updates);
        }

        public final DiffingListUpdater<T, M> build() {
            return new DiffingListUpdater<T, M>(adapter, updates, listFilter, actions);
        }
    }
}
