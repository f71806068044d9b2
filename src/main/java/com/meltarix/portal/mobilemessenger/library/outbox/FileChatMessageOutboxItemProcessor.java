/*
 * Resends a queued chat message as a file upload when the outbox hands it over. process casts the
 * item to ChatMessage, gets a FileTransferManager from the ServiceConnection, chains the upload
 * from resend onto it and subscribes on the io scheduler, then returns at once without waiting.
 * The result of the upload reaches the outbox only as a log line, so upload errors are logged
 * rather than thrown from process.
 */
package com.meltarix.portal.mobilemessenger.library.outbox;

import com.meltarix.portal.mobilemessenger.data.ChatMessage;
import com.meltarix.portal.mobilemessenger.gateway.log.Logger2;
import com.meltarix.portal.mobilemessenger.gateway.outbox.processor.ItemProcessor;
import com.meltarix.portal.mobilemessenger.library.manager.FileTransferManager;
import com.meltarix.portal.mobilemessenger.library.service.ServiceConnection;

import rx.Completable;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public final class FileChatMessageOutboxItemProcessor implements ItemProcessor {

    private final ServiceConnection serviceLocator;

    public FileChatMessageOutboxItemProcessor(final ServiceConnection serviceLocator) {
        this.serviceLocator = serviceLocator;
    }

    @Override
    public void process(final Object item) throws Exception {
        // The outbox must pass only ChatMessage items here; anything else fails this cast with
        // ClassCastException before any service lookup starts.
        final ChatMessage message = (ChatMessage) item;

        // flatMapCompletable starts the upload only once the service has been resolved, and a
        // failure to get the service takes the same error path as a failed upload.
        serviceLocator.getService(FileTransferManager.class)
                .flatMapCompletable(new Func1<FileTransferManager, Completable>() {
                    @Override
                    public Completable call(final FileTransferManager fileTransferManager) {
                        return resend(message, fileTransferManager);
                    }
                })
                .subscribeOn(Schedulers.io())
                .subscribe(new Action0() {
                    @Override
                    public void call() {
                        // Runs on an io thread after the upload Completable completes.
                        logResendSuccess();
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(final Throwable e) {
                        logResendError(e);
                    }
                });
    }

    /**
     * The Action0 handed to uploadAsync calls noop, so nothing extra runs when the upload invokes
     * that callback.
     */
    private static Completable resend(final ChatMessage message, final FileTransferManager fileTransferManager) {
        return fileTransferManager.uploadAsync(message, new Action0() {
            @Override
            public void call() {
                noop();
            }
        });
    }

    private static void logResendSuccess() {
        Logger2.verbose2("FileChatMessageOutboxItemProcessor", "Resending file success");
    }

    private static void logResendError(final Throwable e) {
        Logger2.warn("FileChatMessageOutboxItemProcessor", "Resending file error", e);
    }

    private static void noop() {
    }

}
