/*
 * Runs Giphy searches page by page and reports them as GiphyItemsEvent values on a
 * BehaviorSubject. The current GiphyRequest holds the query and page; search replaces it and
 * cancels a running fetch, while loadNextPage moves to the next page only when allowed and idle.
 * Each fetch emits a loading event, requests 25 items on the io scheduler, maps them to GiphyItems
 * and, on the main thread, emits the items or a failed event. A short page marks the request as
 * its last.
 */
package com.meltarix.portal.mobilemessenger.library.manager;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import rx.Single;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.exceptions.Exceptions;
import rx.schedulers.Schedulers;
import rx.subjects.BehaviorSubject;

import com.meltarix.portal.giphy.GiphyService;
import com.meltarix.portal.giphy.model.GiphyImages;
import com.meltarix.portal.giphy.model.GiphyResult;
import com.meltarix.portal.mobilemessenger.gateway.log.Logger2;
import com.meltarix.portal.mobilemessenger.library.data.GiphyItem;

/**
 * Handles asynchronous giphy search requests and sends the results to an
 * event subject.
 */

public class GiphySearchManager {

    private static final String TAG = "j";

    private static final int PAGE_SIZE = 25;

    private final GiphyService giphyClient;
    /**
     * Replays the latest event to each new subscriber, so a late observer still sees the current
     * loading, items or failed state.
     */
    public final BehaviorSubject<GiphyItemsEvent> events;
    /**
     * EMPTY_REQUEST cannot page, so loadNextPage does nothing until search has run.
     */
    public GiphyRequest request = GiphyRequest.EMPTY_REQUEST;

    private Subscription subscription;

    public GiphySearchManager(final GiphyService giphyClient) {
        this.giphyClient = giphyClient;
        events = BehaviorSubject.create();
    }

    /**
     * No further page is requested while a fetch is still in flight.
     */
    public final void loadNextPage() {
        if (request.hasNextPage()) {
            // A subscription counts as in flight until it is unsubscribed, which also happens once
            // the Single delivers its result.
            if (hasActiveRequest()) {
                return;
            }
            request = GiphyRequest.nextPage(request);
            Logger2.debug2(TAG, "Loading next page of: " + request);
            fetchPage();
        }
    }

    public final boolean search(final String value) {
        // Repeating the current query returns false and fetches nothing. An empty query still runs
        // the first time, since hasQuery rejects EMPTY_REQUEST by identity.
        if (!request.hasQuery(value)) {
            if (hasActiveRequest()) {
                // Cancelling keeps the old query's results from being published after the new
                // ones.
                subscription.unsubscribe();
            }
            request = GiphyRequest.newQuery(value);
            Logger2.debug2(TAG, "Searching with new query: " + request);
            fetchPage();
            return true;
        } else {
            return false;
        }
    }

    private boolean hasActiveRequest() {
        return subscription != null && !subscription.isUnsubscribed();
    }

    private void fetchPage() {

        // initiate loading
        subscription = Single.fromCallable(this::prepareRequest)
                .map(this::fetchGifs)
                .map(GiphySearchManager::toItems)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::publishItems, this::publishError);
    }

    private GiphyRequest prepareRequest() throws Exception {
        // Reads request when the fetch actually starts, after emitting an empty loading event.
        events.onNext(new GiphyItemsEvent(Collections.emptyList(), true, false));
        return request;
    }

    private GiphyResult fetchGifs(final GiphyRequest query) {
        try {
            // Page 2 gives offset 50, asking for items 50 to 74.
            final int offset = query.page * PAGE_SIZE;
            GiphyResult receivedGifs = null;

            // An empty query asks for trending gifs instead of searching.
            if ("".equals(query.query)) {
                final retrofit2.Response<GiphyResult> response = giphyClient.api.getTrendingGifs(PAGE_SIZE, offset, giphyClient.apiKey, "g").execute();
                if (response.isSuccessful()) {
                    receivedGifs = response.body();
                }
            } else {
                final retrofit2.Response<GiphyResult> response = giphyClient.api.searchForGifs(query.query, PAGE_SIZE, offset, giphyClient.apiKey, "g").execute();
                if (response.isSuccessful()) {
                    receivedGifs = response.body();
                }
            }
            if (receivedGifs != null) {
                return receivedGifs;
            }
            // A failed response and a null body both end here; the unchecked wrapper lets the
            // IOException leave map, and publishError checks it as the cause.
            throw Exceptions.propagate(new IOException("Failed to get items from giphy API"));
        } catch (final IOException e) {
            throw Exceptions.propagate(e);
        }
    }

    private void publishItems(final List<GiphyItem> gifs) {
        // A page of, say, 12 items marks the request final, so loadNextPage stops asking.
        if (gifs.isEmpty() || gifs.size() < PAGE_SIZE) {
            request.setLastPage();
        }
        events.onNext(new GiphyItemsEvent(Collections.unmodifiableList(gifs), false, false));
    }

    private void publishError(final Throwable throwable) {
        // Other errors publish nothing, leaving the loading event as the latest.
        if (throwable.getCause() instanceof IOException) {
            events.onNext(new GiphyItemsEvent(Collections.emptyList(), false, true));
        }
    }

    /**
     * A missing rendition falls back to the next one checked, and a url with no source stays an
     * empty string.
     */
    private static List<GiphyItem> toItems(GiphyResult itemDetailList) {
        final List<com.meltarix.portal.giphy.model.GiphyItem> dataList = itemDetailList.data;
        final List<GiphyItem> giphyItems = new ArrayList<>(dataList.size());
        for (com.meltarix.portal.giphy.model.GiphyItem dto : dataList) {
            GiphyImages images = dto.images;
            final String id = dto.id;

            String previewUrl = "";
            String gifPreviewUrl = "";
            String gifUrl = "";

            if (images != null) {
                if (images.fixedHeightSmallStill != null) {
                    previewUrl = images.fixedHeightSmallStill.url;
                } else {
                    if (images.fixedHeightStill != null) {
                        previewUrl = images.fixedHeightStill.url;
                    }
                }

                if (images.fixedHeightSmall != null) {
                    gifPreviewUrl = images.fixedHeightSmall.url;
                } else {
                    if (images.fixedHeightDownsampled != null) {
                        gifPreviewUrl = images.fixedHeightDownsampled.url;
                    }
                }
                if (images.original != null) {
                    gifUrl = images.original.url;
                }
            }
            giphyItems.add(new GiphyItem(id, previewUrl, gifPreviewUrl, gifUrl));
        }
        return giphyItems;
    }


    public static final class GiphyRequest implements Parcelable {

        static final int MAX_LOADABLE_PAGES = 100;
        /**
         * Page 101 is past the 100-page limit, so hasNextPage is false for it from the start.
         */
        static final GiphyRequest EMPTY_REQUEST = new GiphyRequest("", MAX_LOADABLE_PAGES + 1);
        final String query;
        final int page;
        /**
         * Not written to the parcel, so a restored request always starts with it false.
         */
        private boolean finalPage;

        GiphyRequest(final String query, final int page) {
            this.query = query;
            this.page = page;
        }

        GiphyRequest(final Parcel in) {
            query = in.readString();
            page = in.readInt();
        }

        public static final Creator<GiphyRequest> CREATOR = new Creator<GiphyRequest>() {
            @Override
            public GiphyRequest createFromParcel(final Parcel in) {
                return new GiphyRequest(in);
            }

            @Override
            public GiphyRequest[] newArray(final int size) {
                return new GiphyRequest[size];
            }
        };

        @Override
        public final int describeContents() {
            return 0;
        }

        final boolean hasQuery(final String query) {
            return this != EMPTY_REQUEST && query.equals(this.query);

        }

        static GiphyRequest nextPage(final GiphyRequest query) {
            return new GiphyRequest(query.query, query.page + 1);
        }

        static GiphyRequest newQuery(final String query) {
            return new GiphyRequest(query, 0);
        }

        final boolean hasNextPage() {
            // Pages 0 to 99 may be followed by another; page 100 or a final page may not.
            return page < MAX_LOADABLE_PAGES && !finalPage;
        }

        @Override
        public final void writeToParcel(final Parcel dest, final int flags) {
            dest.writeString(query);
            dest.writeInt(page);
        }

        @Override
        public final String toString() {
            return "GiphyRequest{" +
                    "query='" + query + '\'' +
                    ", page=" + page +
                    '}';
        }

        final void setLastPage() {
            finalPage = true;
        }

        public final boolean isLastPage() {
            return finalPage;
        }
    }

    public static final class GiphyItemsEvent {

        public final List<GiphyItem> items;
        public final boolean loading;
        public final boolean failed;

        GiphyItemsEvent(final List<GiphyItem> items, final boolean isLoading, final boolean error) {
            this.items = items;
            loading = isLoading;
            failed = error;
        }

        @Override
        public final boolean equals(final Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            GiphyItemsEvent that = (GiphyItemsEvent) o;

            if (loading != that.loading) return false;
            if (failed != that.failed) return false;
            return items.equals(that.items);
        }

        @Override
        public final int hashCode() {
            int result = items.hashCode();
            result = 31 * result + (loading ? 1 : 0);
            result = 31 * result + (failed ? 1 : 0);
            return result;
        }

        @Override
        public final String toString() {
            // When both flags are set, loading wins.
            if (loading) {
                return "GiphyItemsEvent: loading";
            } else if (failed) {
                return "GiphyItemsEvent: failed";
            } else {
                return "GiphyItemsEvent: " + items.size() + " items";
            }
        }
    }
}
