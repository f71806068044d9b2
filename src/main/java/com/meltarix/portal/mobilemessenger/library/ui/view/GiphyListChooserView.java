/*
 * Shows GIF search results in a horizontal list and lets the user search and page through them.
 * Search text from an observable is debounced and handed to the injected search manager. The
 * manager's events, observed on the main thread while the view is attached, switch between
 * spinner, empty text and list, and append items to the adapter. Scrolling near the end asks the
 * manager for the next page, and a tapped GIF goes to the selected callback. The view, adapter and
 * manager share the manager's request, the adapter's items and its loadingMore flag, and save and
 * restore them together.
 */
package com.meltarix.portal.mobilemessenger.library.ui.view;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jakewharton.rxbinding.widget.TextViewAfterTextChangeEvent;
import com.meltarix.portal.mobilemessenger.gateway.log.Logger2;
import com.meltarix.portal.mobilemessenger.library.AppResources;
import com.meltarix.portal.mobilemessenger.library.data.GiphyItem;
import com.meltarix.portal.mobilemessenger.library.manager.GiphySearchManager;
import com.meltarix.portal.mobilemessenger.library.storage.MessengerLibrary;
import com.meltarix.portal.mobilemessenger.library.ui.adapter.GiphyChooserAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.subscriptions.CompositeSubscription;

/**
 * Giphy view that displays GIFs and allows searching for more
 */
public class GiphyListChooserView extends FrameLayout implements GiphyChooserAdapter.GiphyChooserListener {

    static final String TAG = GiphyListChooserView.class.getSimpleName();
    @Inject
    public GiphySearchManager controller;
    @Inject
    public GiphyChooserAdapter adapter;
    private GiphySelectedCallback giphySelectedCallback;
    private RecyclerView recyclerView;
    private ProgressBar loadingSpinner;
    private TextView emptyText;
    /**
     * Holds both the search subscription and the controller-event subscription; clear() on detach
     * ends both but keeps the composite usable for the next attach.
     */
    private CompositeSubscription subscriptions = new CompositeSubscription();

    public GiphyListChooserView(final Context context) {
        super(context);
        initViews();
    }

    public GiphyListChooserView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public GiphyListChooserView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        inflate(getContext(), AppResources.Layout2.view_giphy_chooser, this);
        recyclerView = findViewById(AppResources.Id.view_giphy_recyclerview);
        loadingSpinner = findViewById(AppResources.Id.view_giphy_loading_spinner);
        emptyText = findViewById(AppResources.Id.view_giphy_empty_text);

        // Injection fills controller and adapter, which are null until this runs, so it must come
        // before the adapter is touched below.
        MessengerLibrary.INSTANCE.getComponent().giphyComponentBuilder().build().inject(this);

        // Routes adapter clicks to onGifClicked, which forwards them to giphySelectedCallback.
        adapter.listener = this;
        setupRecyclerView();
    }

    private void setupRecyclerView() {

        // Horizontal and not reversed, so "near the end" in the scroll check means near the
        // rightmost item.
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                // If no item is fully visible, findLastCompletelyVisibleItemPosition returns
                // RecyclerView.NO_POSITION, findViewByPosition gives null and the position falls
                // back to -1.
                View lastVisibleItem = layoutManager.findViewByPosition(layoutManager.findLastCompletelyVisibleItemPosition());
                int lastItemPosition = lastVisibleItem != null ? layoutManager.getPosition(lastVisibleItem) : -1;
                // Fires within the last four items: with 20 items, a last fully visible position
                // of 16 satisfies 16 >= 16. With -1 it fires only when the list has three or fewer
                // items, since -1 >= 3 - 4.
                if (lastItemPosition >= adapter.getItemCount() - 4 && !controller.request.isLastPage()) {
                    //We have almost reached the end. Let's load another page
                    recyclerView.post(this::requestNextPage);
                }
            }

            // Runs after the scroll callback returns. onScrolled fires many times per gesture, so
            // the loadingMore check stops repeated requests while a page is still loading. An empty
            // list shows no page yet (a new search's first one may be loading), so it asks for none.
            private void requestNextPage() {
                if (!adapter.loadingMore && adapter.getItemCount() > 0) {
                    controller.loadNextPage();
                }
            }
        });
    }

    /**
     * Acts only while the view is visible. The list is cleared only when search returns true, so
     * results for the new query are appended to an empty list.
     */
    public final void onSearchQueryChanged(@Nullable final String query) {
        if (getVisibility() == VISIBLE && (controller.search(query))) {
            adapter.clearItems();
        }
    }

    public final void subscribeToSearch(@NonNull final Observable<TextViewAfterTextChangeEvent> searchEventObservable) {
        // Debounce passes on only the last event after 300 ms of quiet, so fast typing causes one
        // search. RxJava's debounce emits on its computation scheduler, hence the switch to the
        // main thread before views are touched. Because onDetachedFromWindow clears this
        // subscription, it must be made again after a reattach.
        subscriptions.add(searchEventObservable
                .debounce(300, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        this::onSearchEvent,
                        GiphyListChooserView::logSearchError)
        );
    }

    private void onSearchEvent(final TextViewAfterTextChangeEvent searchEvent) {
        // Events with a null editable are dropped, so they never clear the list.
        if (searchEvent.editable() != null) {
            onSearchQueryChanged(searchEvent.editable().toString());
        }
    }

    private static void logSearchError(Throwable t) {
        Logger2.error(TAG, t.getLocalizedMessage(), t);
    }

    public void setGiphySelectedCallback(GiphySelectedCallback giphySelectedCallback) {
        this.giphySelectedCallback = giphySelectedCallback;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Subscribes on every attach; the matching clear in onDetachedFromWindow keeps events from
        // reaching a detached view.
        subscriptions.add(
                controller.events
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                this::onControllerEvent,
                                GiphyListChooserView::logControllerError)
        );
    }

    private static void logControllerError(Throwable t) {
        Logger2.error(TAG, t.getLocalizedMessage(), t);
    }

    private void showResults() {
        recyclerView.setVisibility(VISIBLE);
        emptyText.setVisibility(GONE);
        loadingSpinner.setVisibility(GONE);
    }

    @Override
    public final void onGifClicked(@NonNull final GiphyItem item) {
        if (giphySelectedCallback != null) {
            giphySelectedCallback.onGiphySelected(item);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        subscriptions.clear();
        super.onDetachedFromWindow();
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        // The adapter's items are copied into a new list, so adapter changes after saving do not
        // alter the saved state.
        return new SavedState(
                super.onSaveInstanceState(),
                getVisibility(),
                controller.request,
                new ArrayList<>(adapter.items));
    }

    @Override
    protected void onRestoreInstanceState(final Parcelable state) {
        // The cast assumes the state came from onSaveInstanceState of this class; any other
        // Parcelable throws ClassCastException.
        SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());
        // Saved visibility is kept only on tablets; on other devices the chooser always comes back
        // hidden.
        int visibility = getResources().getBoolean(AppResources.Bool.isTablet) ? savedState.visibility : GONE;
        setVisibility(visibility);
        controller.request = (GiphySearchManager.GiphyRequest) savedState.giphyControllerState;
        // Saved items are added to whatever the adapter already holds, and showResults then shows
        // the list even if it is empty.
        adapter.addItems(savedState.giphyItems);
        showResults();
    }

    private void onControllerEvent(final GiphySearchManager.GiphyItemsEvent giphyItemsEvent) {
        Logger2.debug2(TAG, "event is: " + giphyItemsEvent);
        // While a page loads, a list that already has items shows the adapter's loading-more
        // state; an empty list is swapped for the full spinner.
        if (giphyItemsEvent.loading) {
            if (adapter.getItemCount() > 0) {
                adapter.setLoadingMore(true);
            } else {
                recyclerView.setVisibility(GONE);
                emptyText.setVisibility(GONE);
                loadingSpinner.setVisibility(VISIBLE);
            }
        } else if (giphyItemsEvent.failed || (giphyItemsEvent.items.isEmpty() && adapter.getItemCount() <= 0)) {
            recyclerView.setVisibility(GONE);
            emptyText.setVisibility(VISIBLE);
            loadingSpinner.setVisibility(GONE);
        } else if (giphyItemsEvent.items.isEmpty() && adapter.getItemCount() > 0) {
            showResults();
            adapter.setLoadingMore(false);
        } else {
            // A non-empty result is appended, so each page extends the list rather than replacing
            // it.
            showResults();
            adapter.setLoadingMore(false);
            adapter.addItems(giphyItemsEvent.items);
        }
    }

    public interface GiphySelectedCallback {
        void onGiphySelected(@NonNull GiphyItem giphyItem);
    }

    static final class SavedState extends BaseSavedState {
        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(final Parcel source) {
                return new SavedState(source);
            }

            @Override
            public SavedState[] newArray(final int size) {
                return new SavedState[size];
            }
        };
        final int visibility;
        final Parcelable giphyControllerState;
        final List<GiphyItem> giphyItems;

        SavedState(final Parcelable superState, final int visibility,
                   final Parcelable giphyControllerState,
                   final List<GiphyItem> giphyItems) {
            super(superState);
            this.visibility = visibility;
            this.giphyControllerState = giphyControllerState;
            this.giphyItems = giphyItems;
        }

        /**
         * Fields are read in the order writeToParcel writes them: superclass state, visibility
         * int, controller state, then the item list.
         */
        SavedState(final Parcel in) {
            super(in);
            this.visibility = in.readInt();
            this.giphyControllerState = in.readParcelable(getClass().getClassLoader());
            this.giphyItems = new ArrayList<>();
            // Items are read into a fresh list with GiphyItem's class loader, which their
            // unparcelling needs.
            in.readList(this.giphyItems, GiphyItem.class.getClassLoader());
        }

        @Override
        public final void writeToParcel(final Parcel dest, final int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(this.visibility);
            dest.writeParcelable(this.giphyControllerState, flags);
            dest.writeList(this.giphyItems);
        }
    }
}
