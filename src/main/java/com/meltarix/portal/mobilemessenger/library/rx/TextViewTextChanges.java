/*
 * Streams a TextView's text as after-text-change events, starting with the current text.
 * Subscribing must happen on the main thread. It attaches a TextWatcher that forwards each
 * afterTextChanged callback, and it removes that watcher when the subscriber unsubscribes.
 */
package com.meltarix.portal.mobilemessenger.library.rx;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import com.jakewharton.rxbinding.internal.Preconditions;
import com.jakewharton.rxbinding.widget.TextViewAfterTextChangeEvent;

import rx.Observable;
import rx.Subscriber;
import rx.android.MainThreadSubscription;

public final class TextViewTextChanges implements Observable.OnSubscribe {
    final TextView textView;

    @Override
    public final void call(Object rawSubscriber) {
        Subscriber subscriber = (Subscriber) rawSubscriber;
        // Fails the subscription when it is called off the main thread, because the watcher is
        // attached to a view.
        MainThreadSubscription.verifyMainThread();
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public final void afterTextChanged(Editable editable) {
                // Edits that arrive after unsubscribing, but before the watcher is removed, are
                // dropped here.
                if (!subscriber.isUnsubscribed()) {
                    subscriber.onNext(TextViewAfterTextChangeEvent.create(textView, editable));
                }
            }

            @Override
            public final void beforeTextChanged(CharSequence chars, int ignore0, int ignore1, int ignore2) {
            }

            @Override
            public final void onTextChanged(CharSequence sequence, int ignore0, int ignore1, int ignore2) {
            }
        };
        textView.addTextChangedListener(textWatcher);
        // MainThreadSubscription runs onUnsubscribe on the main thread, so the watcher is detached
        // there even if unsubscribe is called from another thread.
        subscriber.add(new MainThreadSubscription() {
            @Override
            protected void onUnsubscribe() {
                textView.removeTextChangedListener(textWatcher);
            }
        });
        // Emit the current text right away
        subscriber.onNext(TextViewAfterTextChangeEvent.create(textView, textView.getEditableText()));
    }

    private TextViewTextChanges(TextView textView) {
        this.textView = textView;
    }

    public static Observable<TextViewAfterTextChangeEvent> textChanges(TextView view) {
        // A null view fails here, when textChanges is called, instead of later at subscribe time.
        Preconditions.checkNotNull(view, "view == null");
        return Observable.create(new TextViewTextChanges(view));
    }
}
