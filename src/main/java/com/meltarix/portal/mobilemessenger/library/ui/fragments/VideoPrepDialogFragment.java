/*
 * Shows a non-cancelable progress dialog while a video, identified by its Uri, is being prepared,
 * driven entirely by events from the injected EventBus. While resumed it is subscribed:
 * TransferProgress events update a progress bar scaled to 10000 and a size line, and a MessageUri
 * or UploadResult for the same Uri closes the dialog. Sticky copies of those two results are
 * checked on resume, so a result posted while the dialog was paused still closes it. The cancel
 * button cancels the Future carried by the latest progress event.
 */
package com.meltarix.portal.mobilemessenger.library.ui.fragments;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.concurrent.Future;

import javax.inject.Inject;

import org.greenrobot.eventbus.ThreadMode;

import com.meltarix.portal.mobilemessenger.gateway.log.Logger2;
import com.meltarix.portal.mobilemessenger.library.AppResources;
import com.meltarix.portal.mobilemessenger.library.model.MessageUri;
import com.meltarix.portal.mobilemessenger.library.model.TransferProgress;
import com.meltarix.portal.mobilemessenger.library.model.UploadResult;
import com.meltarix.portal.mobilemessenger.library.storage.MessengerLibrary;

public final class VideoPrepDialogFragment extends androidx.fragment.app.DialogFragment implements View.OnClickListener {
    private static final String TAG = "VideoPrep";
    private static final String KEY_MEDIAFILE_URI = "mediaFileUri";
    /**
     * Divisor for both the byte-to-KB and KB-to-MB steps, so sizes are in binary units.
     */
    private static final long SIZE_KILO = 1024;

    @Inject
    public org.greenrobot.eventbus.EventBus eventBus;

    private Uri mediaFileUri;

    private TextView statusText;
    private ProgressBar progressBar;
    private View cancelButton;

    private char decimalSeparator;
    /**
     * Replaced by every progress event; null hides the cancel button and makes a click do nothing.
     */
    private Future<Void> encodingFuture;

    public static void show(androidx.fragment.app.FragmentManager fragmentManager, Uri uri) {
        // The tag lookup keeps a second dialog from being added while one is already in this
        // manager.
        if (fragmentManager.findFragmentByTag(TAG) == null) {
            final VideoPrepDialogFragment dialog = new VideoPrepDialogFragment();
            final Bundle arguments = new Bundle(1);
            arguments.putParcelable(KEY_MEDIAFILE_URI, uri);
            dialog.setArguments(arguments);

            fragmentManager.beginTransaction()
                    .add(dialog, TAG)
                    .commit();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MessengerLibrary.INSTANCE.getComponent().inject(this);

        final Bundle extras = getArguments();
        // Every result event is compared with this Uri through equals, so it must be present;
        // show() is what puts it in the arguments.
        mediaFileUri = extras.getParcelable(KEY_MEDIAFILE_URI);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                  final ViewGroup container,
                  final Bundle savedInstanceState) {

        // The default locale's separator, so a size shows as 4,7 MB in locales that use a comma.
        final NumberFormat formatter = NumberFormat.getInstance();
        if (formatter instanceof DecimalFormat) {
            decimalSeparator = ((DecimalFormat) formatter).getDecimalFormatSymbols().getDecimalSeparator();
        } else {
            decimalSeparator = '.';
        }

        // Back press and outside touches are ignored; only a result event for this Uri closes the
        // dialog.
        setCancelable(false);
        final View view = inflater.inflate(AppResources.Layout.fragment_dialog_video_prep, container, false);
        progressBar = view.findViewById(AppResources.Id.progressBar);
        statusText = view.findViewById(AppResources.Id.textViewStatus);
        cancelButton = view.findViewById(AppResources.Id.cancel);
        cancelButton.setOnClickListener(this);

        // 10000 steps give two decimal places of a percent.
        progressBar.setMax(10000);

        // initial scrolling
        final ScrollView scrollView = view.findViewById(AppResources.Id.scrollView);
        // Posted so the scroll runs after layout, when the content height is known.
        scrollView.post(() -> scrollToBottom(scrollView));

        return view;
    }

    private static void scrollToBottom(ScrollView view) {
        view.fullScroll(View.FOCUS_DOWN);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Unregistered in onPause, so events posted while paused are missed except for the sticky
        // copies read below.
        eventBus.register(this);

        final MessageUri messageUri = getStickyEvent(MessageUri.class);
        final UploadResult uploadResult = getStickyEvent(UploadResult.class);

        // Either result for this Uri means the work finished or failed before this resume.
        if ((messageUri != null && mediaFileUri.equals(messageUri.uri))
                || (uploadResult != null && mediaFileUri.equals(uploadResult.uri))) {
            // We are already done
            dismiss();
        }
    }

    private <T> T getStickyEvent(Class<T> clazz) {
        final Object all = eventBus.getStickyEvent(clazz);
        if (all != null) {
            // remove sticky event before it comes in normal event handler
            eventBus.removeStickyEvent(all);
            // The removal makes each sticky result one-shot: a later resume no longer finds it.
            return (T) all;
        }

        return null;
    }

    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(TransferProgress progress) {
        // Example: fraction 0.12345 gives 1234.5 + 0.5 = 1235.0, truncated to 1235 of 10000.
        final int newProgress = (int) (progress.fraction * 10000.0 + 0.5); // round to nearest
        encodingFuture = progress.task;
        cancelButton.setVisibility(encodingFuture != null ? View.VISIBLE : View.INVISIBLE);
        progressBar.setProgress(newProgress);

        final long sizeInBytes;
        final int statusResId;
        // Size source priority: a positive bytesTotal with the transcoded label, else a positive
        // messageId with the estimated label, else bytesDone with the original label.
        if (progress.bytesTotal > 0) {
            sizeInBytes = progress.bytesTotal;
            statusResId = AppResources.StringRes.msg_videoencoding_status_size_transcoded;
        } else if (progress.messageId != null && progress.messageId > 0) {
            sizeInBytes = progress.messageId;
            statusResId = AppResources.StringRes.msg_videoencoding_status_size_estimated;
        } else {
            sizeInBytes = progress.bytesDone;
            statusResId = AppResources.StringRes.msg_videoencoding_status_size_original;
        }

        // Example: 5,000,000 bytes gives 4882 KB, which takes the middle branch: 4882 / 1024 = 4
        // and 4882 * 10 / 1024 % 10 = 47 % 10 = 7, so the text is 4.7 MB.
        final long sizeKb = sizeInBytes / SIZE_KILO; // round down

        String sizeStr;
        // From 10 MB up only whole megabytes are shown, for example 15,000 KB becomes 14 MB.
        if (sizeKb >= 10 * SIZE_KILO) {
            sizeStr = (sizeKb / SIZE_KILO) + " MB";
        } else if (sizeKb >= SIZE_KILO) {
            final StringBuilder sb = new StringBuilder();
            sb.append(sizeKb / SIZE_KILO).append(Character.toString(decimalSeparator)).append(sizeKb * 10 / SIZE_KILO % 10).append(
                    " MB");
            sizeStr = sb.toString();
        } else {
            // Below 1024 KB whole kilobytes are shown; under 1024 bytes this reads 0 KB.
            sizeStr = sizeKb + " KB";
        }

        // The status resource takes the size text as its single format argument.
        String msg = getString(statusResId, sizeStr);
        statusText.setText(msg);
    }

    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(MessageUri messageUri) {
        // Encoding of the desired movie is done...
        if (mediaFileUri.equals(messageUri.uri)) {
            Logger2.debug2(TAG, "Closing dialog - all done");
            dismiss();
        }
    }

    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(UploadResult uploadResult) {
        // something wrong happened - bad for UI but worse for user ;-)
        if (mediaFileUri.equals(uploadResult.uri)) {
            Logger2.debug2(TAG, "Closing dialog because of failure");
            dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        final Future<Void> future = encodingFuture;
        if (future != null) {
            if (future.isCancelled()) {
                Logger2.info2(TAG, "Future is already canceled");
            } else {
                // cancel(true) also requests an interrupt of the running task; an already
                // cancelled future is only logged.
                final boolean success = future.cancel(true);
                Logger2.debug2(TAG, "User wants to cancel, success: " + success);
            }
        }
    }

    @Override
    public void onPause() {
        // Pairs with the register call in onResume, so events arrive only while the dialog is
        // resumed.
        eventBus.unregister(this);

        super.onPause();
    }
}
